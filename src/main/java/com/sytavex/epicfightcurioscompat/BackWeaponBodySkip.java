package com.sytavex.epicfightcurioscompat;

/**
 * Thread-local nesting counter marking an active back-weapon render
 * pass; {@link #shouldSkip} is true while at least one pass is open.
 */
public final class BackWeaponBodySkip {
    private static final ThreadLocal<Integer> DEPTH =
        ThreadLocal.withInitial(() -> 0);

    private BackWeaponBodySkip() {
    }

    public static void push() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void pop() {
        // At zero the thread-local is removed. An unmatched pop also removes it instead of going
        // negative.
        int depth = DEPTH.get() - 1;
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
