/*
 * Stand-in for android-maps-utils (DefaultClusterRenderer): the library builds on the Google Maps
 * Android API, whose renderer lives in the Google Play services app that no machine here has, so
 * its stand-in classes are used instead. A group of four or more items becomes one cluster marker
 * showing its count; the items of smaller groups get a marker each.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one marker per item shown on its own, and one per cluster. Markers of items that stay on
 * their own are kept as they are (with any icon the app set on them); items that go, or join a
 * cluster, lose their marker; new ones get one, built after onBeforeClusterItemRendered has had
 * its say. Cluster markers are made anew each time, at the middle of their items.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    /** Smaller groups are shown as their items. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<T, Marker> markers = new LinkedHashMap<>();
    private final Map<Marker, T> items = new IdentityHashMap<>();
    private final List<Marker> clusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Called before the item's marker is added; subclasses set the marker's look here. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    @Override
    public void onClustersChanged(List<List<T>> clusters) {
        Set<T> alone = new HashSet<>();
        for (List<T> cluster : clusters) {
            if (cluster.size() < MIN_CLUSTER_SIZE) alone.addAll(cluster);
        }
        for (T item : new ArrayList<>(markers.keySet())) {
            if (!alone.contains(item)) {
                Marker marker = markers.remove(item);
                items.remove(marker);
                marker.remove();
            }
        }
        for (Marker marker : clusterMarkers) {
            marker.remove();
        }
        clusterMarkers.clear();
        for (List<T> cluster : clusters) {
            if (cluster.size() >= MIN_CLUSTER_SIZE) {
                clusterMarkers.add(map.addMarker(new MarkerOptions().position(middle(cluster))
                        .icon(BitmapDescriptorFactory.fromText(String.valueOf(cluster.size())))));
                continue;
            }
            for (T item : cluster) {
                if (!markers.containsKey(item)) addItemMarker(item);
            }
        }
    }

    private void addItemMarker(T item) {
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

    private static LatLng middle(List<? extends ClusterItem> cluster) {
        double latitude = 0.0;
        double longitude = 0.0;
        for (ClusterItem item : cluster) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / cluster.size(), longitude / cluster.size());
    }

    /** The item's marker, or null when the item has none (it is not shown, or is in a cluster). */
    public Marker getMarker(T item) {
        return markers.get(item);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
