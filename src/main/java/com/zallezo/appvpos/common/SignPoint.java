package com.zallezo.appvpos.common;

/**
 * One touch point of a signature; start marks the first point of a stroke.
 */
public class SignPoint {
    /**
     * Immutable, with final fields and no setters, so one point can sit in several lists.
     */
    private final int x;
    private final int y;
    private final boolean start;

    public SignPoint(int x, int y, boolean start) {
        this.x = x;
        this.y = y;
        this.start = start;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isStart() {
        return start;
    }
}
