/*
 * Stand-in for the Google Maps Android API (CameraUpdate): the real client loads its renderer from
 * the Google Play services app, which no machine here has. It carries where the camera should go;
 * the stand-in GoogleMap works out the resulting camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory. Either a target with a zoom (NaN keeps the current
 * zoom) or a box to fit with a padding in pixels.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return (bounds != null)
                ? "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}"
                : "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
