/*
 * Stand-in for android-maps-utils (DefaultClusterRenderer): the library builds on the Google Maps
 * Android API, whose renderer lives in the Google Play services app that no machine here has, so
 * its stand-in classes are used instead. It adds one marker per item (no grouping into cluster
 * markers).
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one marker per item. Markers of items that stay are kept as they are (with any icon the
 * app set on them); items that go lose their marker; new items get one, built after
 * onBeforeClusterItemRendered has had its say.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final GoogleMap map;
    private final Map<T, Marker> markers = new LinkedHashMap<>();
    private final Map<Marker, T> items = new IdentityHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Called before the item's marker is added; subclasses set the marker's look here. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    @Override
    public void onItemsChanged(Collection<T> newItems) {
        Set<T> keep = new HashSet<>(newItems);
        for (T item : new ArrayList<>(markers.keySet())) {
            if (!keep.contains(item)) {
                Marker marker = markers.remove(item);
                items.remove(marker);
                marker.remove();
            }
        }
        for (T item : newItems) {
            if (markers.containsKey(item)) continue;
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            if (item.getTitle() != null) {
                options.title(item.getTitle());
                options.snippet(item.getSnippet());
            } else if (item.getSnippet() != null) {
                options.title(item.getSnippet());
            }
            onBeforeClusterItemRendered(item, options);
            Marker marker = map.addMarker(options);
            markers.put(item, marker);
            items.put(marker, item);
        }
    }

    /** The item's marker, or null when the item has none. */
    public Marker getMarker(T item) {
        return markers.get(item);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
