/*
 * Stand-in for the Google Maps Android API (VisibleRegion): the real client loads its renderer from
 * the Google Play services app, which no machine here has. The stand-in map computes the region
 * from its camera and its view size.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the map the camera shows. The stand-in map never tilts or rotates, so the region is
 * the box itself.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
