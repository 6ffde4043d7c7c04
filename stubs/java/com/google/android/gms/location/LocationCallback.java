/*
 * Stand-in for the Google Play services location API (LocationCallback): the real fused provider
 * runs inside the Google Play services app, which no machine here has.
 */
package com.google.android.gms.location;

/**
 * Receives the fixes a FusedLocationProviderClient delivers.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
