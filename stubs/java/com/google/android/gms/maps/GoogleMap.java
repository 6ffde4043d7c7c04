/*
 * Stand-in for the Google Maps Android API (GoogleMap): the real client loads its renderer from the
 * Google Play services app, which no machine here has. This map draws nothing; it keeps the
 * markers, polylines, camera, listeners and settings it is given, works out what the camera shows
 * from the map view's size, and calls the listeners where the real map would: camera listeners
 * after each camera move (posted to the main looper), marker and info-window listeners when a click
 * is performed through performMarkerClick / performInfoWindowClick, the map-click listener through
 * performMapClick.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map a MapView hands to OnMapReadyCallback. Use it on the main thread.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed; false lets the map centre on the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Map tiles are 256 dp wide; at zoom z the world is 256 * 2^z dp wide. */
    private static final double TILE_SIZE_DP = 256.0;
    /** The view size assumed while the map view has not been laid out yet. */
    private static final int UNMEASURED_SIZE_DP = 256;
    /** The Mercator projection stops at this latitude. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final MarkerOwner markerOwner = new MarkerOwner();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2.0f);
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private boolean myLocationEnabled;

    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // region Content

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Test-facing: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test-facing: the polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    // endregion

    // region Settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, this needs a location permission and throws SecurityException without one. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = view.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) maxZoom = minZoom;
        clampCameraZoom();
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) minZoom = maxZoom;
        clampCameraZoom();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // endregion

    // region Listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // endregion

    // region Camera

    /** Moves the camera at once; the camera listeners are called from the main looper. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = resolve(update);
        postCameraEvents();
    }

    /** The stand-in does not animate: the camera ends where the real animation would end. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = resolve(update);
        postCameraEvents();
    }

    /** Where the camera is (the stand-in ClusterManager groups by its zoom; tests read it too). */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** What the camera shows now: a box around its target, sized from the zoom and the view size. */
    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    private void postCameraEvents() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view.isDestroyed()) return;
                CameraPosition position = cameraPosition;
                if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(position);
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private void clampCameraZoom() {
        float zoom = clampZoom(cameraPosition.zoom);
        if (zoom != cameraPosition.zoom) {
            cameraPosition = new CameraPosition(cameraPosition.target, zoom);
        }
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds != null) {
            return fit(update.bounds, update.padding);
        }
        LatLng target = (update.target != null) ? update.target : cameraPosition.target;
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        return new CameraPosition(target, clampZoom(zoom));
    }

    /** The camera that shows the whole box with padding pixels free on each side. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double tilePx = TILE_SIZE_DP * density();
        double width = Math.max(1.0, viewWidthPx() - 2.0 * padding);
        double height = Math.max(1.0, viewHeightPx() - 2.0 * padding);

        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east - west;
        if (lngSpan < 0) lngSpan += 360.0;
        double northY = mercatorY(bounds.northeast.latitude);
        double southY = mercatorY(bounds.southwest.latitude);
        double worldFraction = (northY - southY) / (2.0 * Math.PI);

        double zoomForWidth = (lngSpan > 0) ? log2(width * 360.0 / (tilePx * lngSpan)) : Double.POSITIVE_INFINITY;
        double zoomForHeight = (worldFraction > 0) ? log2(height / (tilePx * worldFraction)) : Double.POSITIVE_INFINITY;
        float zoom = clampZoom((float) Math.min(zoomForWidth, Math.min(zoomForHeight, maxZoom)));

        LatLng center = new LatLng(latitudeOfMercatorY((northY + southY) / 2.0), west + lngSpan / 2.0);
        return new CameraPosition(center, zoom);
    }

    private LatLngBounds visibleBounds() {
        double worldPx = TILE_SIZE_DP * density() * Math.pow(2.0, cameraPosition.zoom);
        LatLng target = cameraPosition.target;

        double lngSpan = Math.min(359.999999, 360.0 * viewWidthPx() / worldPx);
        double west = target.longitude - lngSpan / 2.0;
        double east = target.longitude + lngSpan / 2.0;

        // Pixel rows from the top of the world (north) down.
        double centerY = (0.5 - mercatorY(target.latitude) / (2.0 * Math.PI)) * worldPx;
        double topY = Math.max(0.0, centerY - viewHeightPx() / 2.0);
        double bottomY = Math.min(worldPx, centerY + viewHeightPx() / 2.0);
        double north = latitudeOfMercatorY((0.5 - topY / worldPx) * 2.0 * Math.PI);
        double south = latitudeOfMercatorY((0.5 - bottomY / worldPx) * 2.0 * Math.PI);

        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double viewWidthPx() {
        int width = view.getWidth();
        return (width > 0) ? width : UNMEASURED_SIZE_DP * density();
    }

    private double viewHeightPx() {
        int height = view.getHeight();
        return (height > 0) ? height : UNMEASURED_SIZE_DP * density();
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0));
    }

    private static double latitudeOfMercatorY(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp(y)) - Math.PI / 2.0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    // endregion

    // region Clicks

    /**
     * Test-facing: a tap on the marker. The marker-click listener gets it first; unless it returns
     * true, the camera moves to the marker and its info window opens, as on the real map.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) return;
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0));
        marker.showInfoWindow();
    }

    /** Test-facing: a tap on the marker's info window; goes to the info-window-click listener. */
    public void performInfoWindowClick(Marker marker) {
        if (!markers.contains(marker)) return;
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Test-facing: a tap on the map away from any marker. It closes an open info window. */
    public void performMapClick(LatLng point) {
        hideInfoWindow();
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /** Test-facing: the view the info-window adapter made for the open info window (null if none, or for the default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    // endregion

    /** What markers ask of the map that holds them. */
    private final class MarkerOwner implements Marker.Owner {

        @Override
        public void removeMarker(Marker marker) {
            if (marker == infoWindowMarker) hideInfoWindow();
            markers.remove(marker);
        }

        /**
         * Opens the marker's info window, closing any other. The adapter's view is used when it
         * gives one; otherwise the default window, which needs a title.
         */
        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) return;
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) window = infoWindowAdapter.getInfoContents(marker);
            }
            hideInfoWindow();
            if (window != null || marker.getTitle() != null) {
                infoWindowMarker = marker;
                infoWindowView = window;
            }
        }
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + cameraPosition + ", markers=" + markers.size() + ", polylines=" + polylines.size()
                + ", myLocationEnabled=" + myLocationEnabled + ", zoomRange=" + minZoom + "-" + maxZoom + "}";
    }
}
