/*
 * Stand-in for the Google Maps Android API (PatternItem): the real client loads its renderer from
 * the Google Play services app, which no machine here has. One piece of a polyline's stroke
 * pattern.
 */
package com.google.android.gms.maps.model;

/**
 * A dash or a gap of a stroke pattern.
 */
public abstract class PatternItem {

    PatternItem() {
    }
}
