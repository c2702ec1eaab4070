package com.sytavex.epicfightcurioscompat;

/**
 * Per-thread nesting counter: while at least one {@link #push()} is outstanding,
 * {@link #shouldSkip()} reports that the body draw should be skipped.
 */
public final class ToolBeltBodySkip {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private ToolBeltBodySkip() { }

    /**
     * Each push needs a matching pop, typically in a finally. Otherwise the body stays skipped on
     * this thread.
     */
    public static void push() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void pop() {
        int depth = DEPTH.get() - 1;
        // A pop with no matching push clears the counter instead of letting it go negative.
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
