/*
 * Stand-in for the Google Maps Android API (MapView): the real client loads its renderer from the
 * Google Play services app, which no machine here has. This view draws no tiles; it holds one
 * GoogleMap that keeps the markers, lines and camera the app gives it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that shows a map. The host forwards its lifecycle to it; getMapAsync hands the map over
 * later on the main thread, never from inside the call.
 */
public class MapView extends FrameLayout {

    /** A plain light fill so the map's area shows on screen. */
    private static final int BACKGROUND_COLOR = 0xffe5e3df;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    /**
     * Posts the callback to the main looper; it gets the map unless the view has been destroyed
     * by then.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(getMap());
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    /** The stand-in keeps no map state beyond the view's life, so nothing is written. */
    public void onSaveInstanceState(Bundle outState) {
    }

    boolean isDestroyed() {
        return destroyed;
    }

    private GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }

    @Override
    public String toString() {
        return super.toString() + "{created=" + created + ", resumed=" + resumed + ", destroyed=" + destroyed + "}";
    }
}
