/*
 * Stand-in for the Google Maps Android API (Gap): the real client loads its renderer from the
 * Google Play services app, which no machine here has. An empty piece of a stroke pattern.
 */
package com.google.android.gms.maps.model;

/**
 * A gap of the given length in pixels.
 */
public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        this.length = Math.max(length, 0.0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
