/*
 * Stand-in for the Flurry Analytics SDK (FlurryPerformance): the real SDK sends its metrics to the
 * Flurry service, which can't be reached here.
 */
package com.flurry.android;

/**
 * Which performance metrics the agent reports (a bit set).
 */
public final class FlurryPerformance {

    public static final int NONE = 0;
    /** Cold start (1) and screen time (2). */
    public static final int ALL = 3;

    private FlurryPerformance() {
    }
}
