/*
 * Stand-in for the Google Maps Android API (CameraPosition): the real client loads its renderer
 * from the Google Play services app, which no machine here has. What the stand-in map's camera
 * looks at.
 */
package com.google.android.gms.maps.model;

/**
 * Camera target and zoom. The stand-in map has no tilt or bearing.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
