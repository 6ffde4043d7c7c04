/*
 * Stand-in for the Google Maps Android API (BitmapDescriptorFactory): the real client loads its
 * renderer from the Google Play services app, which no machine here has. The descriptors keep
 * the resource, or the text, they were made from.
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    /**
     * The stand-in's own (the app does not call it): a plain image showing the text, which the
     * stand-in cluster renderer gives a cluster marker for its count.
     */
    public static BitmapDescriptor fromText(String text) {
        return new BitmapDescriptor(0, text);
    }
}
