/*
 * Stand-in for the Google Maps Android API (Polyline): the real client loads its renderer from the
 * Google Play services app, which no machine here has. A polyline keeps its points, stroke and
 * pattern.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line on a GoogleMap. Made by GoogleMap.addPolyline.
 */
public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private List<PatternItem> pattern;

    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = (pattern == null) ? null : Collections.unmodifiableList(new ArrayList<>(pattern));
    }

    /** Test-facing: the points, in order. */
    public List<LatLng> getPoints() {
        return points;
    }

    /** Test-facing: the stroke pattern, or null for a solid line. */
    public List<PatternItem> getPattern() {
        return pattern;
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
