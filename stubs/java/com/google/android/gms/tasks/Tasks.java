/*
 * Stand-in for the Google Play services Tasks API (Tasks): the real one ships with the Play
 * services client libraries, which are not served here. The other stand-ins make their tasks here.
 */
package com.google.android.gms.tasks;

/**
 * Makes tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    /** A task that has already completed with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
