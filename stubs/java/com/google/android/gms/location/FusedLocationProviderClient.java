/*
 * Stand-in for the Google Play services location API (FusedLocationProviderClient): the real fused
 * provider runs inside the Google Play services app, which no machine here has. This client hands
 * on to the platform LocationManager: one platform listener per enabled provider (GPS, network),
 * each fix delivered to the callback as a LocationResult.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location updates for an activity.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates for the callback, replacing any earlier request for it. A null looper means
     * the calling thread's looper. Needs a location permission (the platform throws
     * SecurityException without one).
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        synchronized (listeners) {
            unregister(callback);
            List<LocationListener> registered = new ArrayList<>();
            for (String provider : PROVIDERS) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                    }
                };
                locationManager.requestLocationUpdates(provider, request.interval, 0.0f, listener, looper);
                registered.add(listener);
            }
            listeners.put(callback, registered);
        }
        return Tasks.forResult(null);
    }

    /** Stops the updates started for the callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            unregister(callback);
        }
        return Tasks.forResult(null);
    }

    private void unregister(LocationCallback callback) {
        List<LocationListener> registered = listeners.remove(callback);
        if (registered == null) return;
        for (LocationListener listener : registered) {
            locationManager.removeUpdates(listener);
        }
    }
}
