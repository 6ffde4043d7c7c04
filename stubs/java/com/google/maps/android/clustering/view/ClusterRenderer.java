/*
 * Stand-in for android-maps-utils (ClusterRenderer): the library builds on the Google Maps Android
 * API, whose renderer lives in the Google Play services app that no machine here has, so its
 * stand-in classes are used instead.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

/**
 * Turns a ClusterManager's groups of items into markers.
 */
public interface ClusterRenderer<T extends ClusterItem> {

    /**
     * Called on the main thread with the manager's current items, grouped by how close they lie on
     * screen; the map is brought to show exactly these.
     */
    void onClustersChanged(List<List<T>> clusters);

    /** The item whose marker this is, or null. */
    T getClusterItem(Marker marker);
}
