package com.fg.iloveny.Model;

import android.animation.ObjectAnimator;
import android.util.Log;

/**
 * Runnable for animators so that exceptions can be handled.
 */
public class AnimatorRunnable implements Runnable {

    // Objects
    public ObjectAnimator animator;

    /**
     * Run.
     */
    public void run() {

        // Start the animator
        try {
            // Failures to start, including a null animator, are logged under "iloveny" instead of
            // escaping the caller.
            animator.start();
        } catch (Exception e) {
            Log.e("iloveny", Log.getStackTraceString(e));
        } // try

    } // run

} // AnimatorRunnable
