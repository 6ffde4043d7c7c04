/*
 * Stand-in for the Google Play services Tasks API (Task): the real one ships with the Play services
 * client libraries, which are not served here. The stand-ins only hand out tasks that have already
 * completed with a result.
 */
package com.google.android.gms.tasks;

/**
 * The result of an operation. Every task the stand-ins make is already complete, so a listener
 * added to it runs at once, inside addOnCompleteListener.
 */
public class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public TResult getResult() {
        return result;
    }

    /** Every stand-in task completes with its result, so none fails. */
    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
