/*
 * Draws each single item's marker for the map's clustering library. Only the marker icon is set,
 * from the item's isActive flag, and everything else is left to DefaultClusterRenderer.
 */
package com.fg.iloveny.Model;

import android.content.Context;

import com.fg.iloveny.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Renders the metro-map items; the active item's marker is drawn apart from the others.
 */
public class MapClusterItemRenderer extends DefaultClusterRenderer<MapClusterItem> {

    public MapClusterItemRenderer(Context context, GoogleMap map, ClusterManager<MapClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions markerOptions) {
        // Called before an item's marker is drawn, so the icon follows isActive as read at that
        // moment: the dark marker when active, the plain one otherwise.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.isActive ? R.drawable.map_marker_dark : R.drawable.map_marker));
    }
}
