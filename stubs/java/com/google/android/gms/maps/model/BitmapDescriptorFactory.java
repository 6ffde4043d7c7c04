/*
 * Stand-in for the Google Maps Android API (BitmapDescriptorFactory): the real client loads its
 * renderer from the Google Play services app, which no machine here has. The descriptors keep
 * the resource they were made from.
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
