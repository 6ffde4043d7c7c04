/*
 * Stand-in for the Google Play services location API (LocationServices): the real fused provider
 * runs inside the Google Play services app, which no machine here has. The stand-in client hands
 * on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

/**
 * Entry point to the location clients.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
