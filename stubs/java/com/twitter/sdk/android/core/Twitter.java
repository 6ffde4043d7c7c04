/*
 * Stand-in for the Twitter Kit SDK (Twitter): the real kit talks to Twitter, which can't be
 * reached here. It logs that it was set up.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

/**
 * Sets up the kit.
 */
public final class Twitter {

    private static final String TAG = "Twitter";

    private Twitter() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getPackageName());
    }
}
