/*
 * Stand-in for android-maps-utils (ClusterItem): the library builds on the Google Maps Android API,
 * whose renderer lives in the Google Play services app that no machine here has, so its stand-in
 * classes are used instead.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An item a ClusterManager places on the map.
 */
public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
