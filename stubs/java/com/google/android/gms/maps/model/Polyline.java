/*
 * Stand-in for the Google Maps Android API (Polyline): the real client loads its renderer from the
 * Google Play services app, which no machine here has. A polyline keeps its stroke; the stand-in
 * map draws nothing, so its points and pattern are not kept.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A line on a GoogleMap. Made by GoogleMap.addPolyline.
 */
public final class Polyline {

    private final float width;
    private final int color;

    public Polyline(PolylineOptions options) {
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    /** The stand-in map draws nothing, so the pattern changes nothing here. */
    public void setPattern(List<PatternItem> pattern) {
    }

    /** Test-facing: the stroke width in pixels. */
    public float getWidth() {
        return width;
    }

    /** Test-facing: the stroke colour (ARGB). */
    public int getColor() {
        return color;
    }
}
