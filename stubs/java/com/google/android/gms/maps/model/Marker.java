/*
 * Stand-in for the Google Maps Android API (Marker): the real client loads its renderer from the
 * Google Play services app, which no machine here has. A marker keeps what it was given and asks
 * the map that holds it to remove it or show its info window.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap. Made by GoogleMap.addMarker.
 */
public final class Marker {

    /**
     * The map side of a marker; the stand-in GoogleMap implements it. (The map and its markers
     * live in different packages, as in the real API.)
     */
    public interface Owner {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, Owner owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Test-facing: the icon last given (null for the default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    /** Removes the marker from its map. */
    public void remove() {
        owner.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", snippet=" + snippet
                + ", icon=" + icon + ", anchor=" + anchorU + "," + anchorV + "}";
    }
}
