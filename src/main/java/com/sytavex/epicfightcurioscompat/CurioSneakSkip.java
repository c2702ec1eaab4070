/*
 * Per-thread nesting counter. push() and pop() bracket a region, and shouldSkip() reports true
 * while any push() on the current thread is still unmatched.
 */
package com.sytavex.epicfightcurioscompat;

public final class CurioSneakSkip {
    /**
     * ThreadLocal keeps each thread's count separate.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private CurioSneakSkip() {
    }

    public static void push() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void pop() {
        int depth = DEPTH.get() - 1;
        // A pop() at zero also takes this branch, so the count never goes negative.
        if (depth <= 0) {
            DEPTH.remove();
            return;
        }
        DEPTH.set(depth);
    }

    public static boolean shouldSkip() {
        return DEPTH.get() > 0;
    }
}
