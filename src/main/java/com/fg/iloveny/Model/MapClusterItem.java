/*
 * Holds one point for the map's clustering library: a fixed position, a title and a snippet. The
 * library reads these through the ClusterItem getters. The renderer reads isActive to draw the
 * selected item's marker with its own icon.
 */
package com.fg.iloveny.Model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A metro-map item; its title is "<id>-<type>". isActive marks the selected item.
 */
public class MapClusterItem implements ClusterItem {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /**
     * Left mutable so selection can change without rebuilding the item.
     */
    public boolean isActive = false;

    /**
     * The position is built once, here, and never changes.
     */
    public MapClusterItem(double latitude, double longitude, String title, String snippet) {
        this.position = new LatLng(latitude, longitude);
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }
}
