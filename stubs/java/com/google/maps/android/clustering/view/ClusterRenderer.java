/*
 * Stand-in for android-maps-utils (ClusterRenderer): the library builds on the Google Maps Android
 * API, whose renderer lives in the Google Play services app that no machine here has, so its
 * stand-in classes are used instead.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;

/**
 * Turns a ClusterManager's items into markers. (The stand-in manager does not group items: it
 * hands the renderer the items themselves.)
 */
public interface ClusterRenderer<T extends ClusterItem> {

    /** Called on the main thread with the manager's current items; the map is brought to show exactly these. */
    void onItemsChanged(Collection<T> items);

    /** The item whose marker this is, or null. */
    T getClusterItem(Marker marker);
}
