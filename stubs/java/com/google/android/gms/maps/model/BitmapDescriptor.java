/*
 * Stand-in for the Google Maps Android API (BitmapDescriptor): the real client loads its renderer
 * from the Google Play services app, which no machine here has. It only remembers which image a
 * marker was given: a drawable resource, or the text a plain image shows (a cluster's count).
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final String text;

    BitmapDescriptor(int resourceId, String text) {
        this.resourceId = resourceId;
        this.text = text;
    }

    /** Test-facing: the drawable resource id the descriptor was made from (0 for a text image). */
    public int getResourceId() {
        return resourceId;
    }

    /** Test-facing: the text the image shows (null for a resource image). */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return (text != null)
                ? "BitmapDescriptor{text=" + text + "}"
                : "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
