package com.sytavex.epicfightcurioscompat;

/**
 * Per-thread nesting counter; while it is above zero, backpack body rendering should be skipped.
 */
public final class BackpackBodySkip {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private BackpackBodySkip() {}

    public static void push() { DEPTH.set(DEPTH.get() + 1); }
    public static void pop() {
        // At zero the thread-local entry is removed. An unmatched pop leaves the depth at zero
        // rather than going negative.
        int next = DEPTH.get() - 1;
        if (next <= 0) DEPTH.remove(); else DEPTH.set(next);
    }
    public static boolean shouldSkip() { return DEPTH.get() > 0; }
}
