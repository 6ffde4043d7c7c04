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
 * Keeps the items and has its renderer put them on the map. Rendering happens on cluster() and
 * when the camera comes to rest (the app registers the manager as the map's OnCameraIdleListener);
 * like the real manager, it is done later on the main thread, not inside the call. As the map's
 * OnMarkerClickListener it hands a click on an item's marker to the OnClusterItemClickListener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        /** Returns true when the click is consumed. */
        boolean onClusterItemClick(T item);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private Runnable pendingRender;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        ClusterRenderer<T> previous = this.renderer;
        this.renderer = renderer;
        if (previous != null && previous != renderer) {
            previous.onItemsChanged(Collections.<T>emptyList());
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

    /** Renders the current items on the main thread; a newer call replaces one still waiting. */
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
                renderer.onItemsChanged(snapshot);
            }
        };
        mainHandler.post(pendingRender);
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
