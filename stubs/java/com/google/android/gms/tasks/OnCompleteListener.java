/*
 * Stand-in for the Google Play services Tasks API (OnCompleteListener): the real one ships with the
 * Play services client libraries, which are not served here.
 */
package com.google.android.gms.tasks;

/**
 * Called when a Task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
