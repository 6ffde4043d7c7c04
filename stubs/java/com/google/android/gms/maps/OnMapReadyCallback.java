/*
 * Stand-in for the Google Maps Android API (OnMapReadyCallback): the real client loads its
 * renderer from the Google Play services app, which no machine here has.
 */
package com.google.android.gms.maps;

/**
 * Receives the map from MapView.getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
