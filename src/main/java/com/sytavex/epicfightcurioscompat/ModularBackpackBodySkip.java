/*
 * Keeps a per-thread nesting count: calls to push and pop bracket a region, and shouldSkip is true
 * while this thread has an unmatched push.
 */
package com.sytavex.epicfightcurioscompat;

public final class ModularBackpackBodySkip {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private ModularBackpackBodySkip() {
    }

    public static void push() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void pop() {
        int depth = DEPTH.get() - 1;
        // At zero or below the entry is removed, so an extra pop resets the count to zero instead
        // of going negative.
        if (depth <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(depth);
        }
    }

    public static boolean shouldSkip() {
        return DEPTH.get() > 0;
    }
}
