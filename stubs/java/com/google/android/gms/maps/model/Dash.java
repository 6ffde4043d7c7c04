/*
 * Stand-in for the Google Maps Android API (Dash): the real client loads its renderer from the
 * Google Play services app, which no machine here has. A drawn piece of a stroke pattern.
 */
package com.google.android.gms.maps.model;

/**
 * A dash of the given length in pixels.
 */
public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0.0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
