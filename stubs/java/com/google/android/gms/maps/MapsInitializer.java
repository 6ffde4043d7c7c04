/*
 * Stand-in for the Google Maps Android API (MapsInitializer): the real client loads its renderer
 * from the Google Play services app, which no machine here has. The stand-in needs no setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes for use before a map exists.
 */
public final class MapsInitializer {

    /** The result code for success (ConnectionResult.SUCCESS in the real API). */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return SUCCESS;
    }
}
