/*
 * Stand-in for the Google Maps Android API (Projection): the real client loads its renderer from
 * the Google Play services app, which no machine here has. A snapshot of what the stand-in map's
 * camera showed when GoogleMap.getProjection was called.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Relates the map view to the globe.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
