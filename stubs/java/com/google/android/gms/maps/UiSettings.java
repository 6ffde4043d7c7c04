/*
 * Stand-in for the Google Maps Android API (UiSettings): the real client loads its renderer from
 * the Google Play services app, which no machine here has. The stand-in map draws no controls and
 * takes no gestures; it keeps the settings it is given.
 */
package com.google.android.gms.maps;

/**
 * The map's controls and gestures.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{zoomControls=" + zoomControlsEnabled + ", scroll=" + scrollGesturesEnabled
                + ", zoom=" + zoomGesturesEnabled + ", tilt=" + tiltGesturesEnabled
                + ", rotate=" + rotateGesturesEnabled + "}";
    }
}
