/*
 * Stand-in for the Google Maps Android API (BitmapDescriptor): the real client loads its renderer
 * from the Google Play services app, which no machine here has. It only remembers which image a
 * marker was given.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test-facing: the drawable resource id the descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
