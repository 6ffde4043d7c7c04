/*
 * Stand-in for the Google Maps Android API (PolylineOptions): the real client loads its renderer
 * from the Google Play services app, which no machine here has. It keeps the stroke a polyline is
 * built with; the stand-in map draws nothing, so the points are not kept.
 */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addPolyline builds a polyline from.
 */
public final class PolylineOptions {

    private float width = 10.0f;
    private int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    float getWidth() {
        return width;
    }

    int getColor() {
        return color;
    }
}
