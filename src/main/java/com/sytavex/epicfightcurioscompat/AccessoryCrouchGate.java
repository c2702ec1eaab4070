package com.sytavex.epicfightcurioscompat;

/** Marks, with nesting support, that an accessory posed render is in progress. */
public final class AccessoryCrouchGate {
    /**
     * A single static flag, so it is not kept per thread.
     */
    private static boolean active;

    private AccessoryCrouchGate() {}

    public static boolean isActive() {
        return active;
    }

    /**
     * Returns the previous value so a nested render can hand it back to end() instead of clearing
     * the flag for the outer render.
     */
    static boolean begin() {
        boolean previous = active;
        active = true;
        return previous;
    }

    static void end(boolean previous) {
        active = previous;
    }
}
