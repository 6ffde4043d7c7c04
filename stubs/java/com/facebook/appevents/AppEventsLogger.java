/*
 * Stand-in for the Facebook SDK (AppEventsLogger): the real SDK reports app events to Facebook,
 * which can't be reached here. It logs what it is given.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/**
 * App event reporting.
 */
public final class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }
}
