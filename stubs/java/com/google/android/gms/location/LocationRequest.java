/*
 * Stand-in for the Google Play services location API (LocationRequest): the real fused provider
 * runs inside the Google Play services app, which no machine here has. It keeps the interval,
 * which the stand-in client uses for its platform request; that request takes neither a fastest
 * interval nor a priority, so those are not kept.
 */
package com.google.android.gms.location;

/**
 * How often and how precisely updates are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
