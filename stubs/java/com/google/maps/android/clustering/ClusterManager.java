/*
 * Stand-in for android-maps-utils (ClusterManager): the library builds on the Google Maps Android
 * API, whose renderer lives in the Google Play services app that no machine here has, so its
 * stand-in classes are used instead.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items, groups those that lie close together on screen at the camera's zoom, and has
 * its renderer put the groups on the map. This happens on cluster() and when the camera comes to
 * rest (the app registers the manager as the map's OnCameraIdleListener); like the real manager,
 * it is done later on the main thread, not inside the call. As the map's OnMarkerClickListener it
 * hands a click on an item's marker to the OnClusterItemClickListener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        /** Returns true when the click is consumed. */
        boolean onClusterItemClick(T item);
    }

    /** Items at most this far apart on screen (dp) are one group: about a marker's width. */
    private static final double GROUP_DISTANCE_DP = 40.0;
    /** Map tiles are 256 dp wide; at zoom z the world is 256 * 2^z dp wide. */
    private static final double TILE_SIZE_DP = 256.0;
    /** The Mercator projection stops at this latitude. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private Runnable pendingRender;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        ClusterRenderer<T> previous = this.renderer;
        this.renderer = renderer;
        if (previous != null && previous != renderer) {
            previous.onClustersChanged(Collections.<List<T>>emptyList());
        }
        cluster();
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        synchronized (items) {
            items.addAll(newItems);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Groups and renders the current items on the main thread; a newer call replaces one still waiting. */
    public void cluster() {
        final List<T> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        if (pendingRender != null) {
            mainHandler.removeCallbacks(pendingRender);
        }
        pendingRender = new Runnable() {
            @Override
            public void run() {
                if (pendingRender == this) pendingRender = null;
                renderer.onClustersChanged(group(snapshot, map.getCameraPosition().zoom));
            }
        };
        mainHandler.post(pendingRender);
    }

    /**
     * The items in groups, by where they lie on screen at the zoom: each item not yet grouped, in
     * order, takes every other ungrouped item within GROUP_DISTANCE_DP of it.
     */
    private static <T extends ClusterItem> List<List<T>> group(List<T> items, float zoom) {
        double worldDp = TILE_SIZE_DP * Math.pow(2.0, zoom);
        double[] x = new double[items.size()];
        double[] y = new double[items.size()];
        for (int i = 0; i < items.size(); i++) {
            LatLng position = items.get(i).getPosition();
            double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.latitude)));
            x[i] = (position.longitude / 360.0 + 0.5) * worldDp;
            y[i] = (0.5 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / (2.0 * Math.PI)) * worldDp;
        }
        boolean[] grouped = new boolean[items.size()];
        List<List<T>> groups = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (grouped[i]) continue;
            List<T> group = new ArrayList<>();
            for (int j = i; j < items.size(); j++) {
                if (!grouped[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= GROUP_DISTANCE_DP) {
                    grouped[j] = true;
                    group.add(items.get(j));
                }
            }
            groups.add(group);
        }
        return groups;
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item == null || onClusterItemClickListener == null) return false;
        return onClusterItemClickListener.onClusterItemClick(item);
    }
}
