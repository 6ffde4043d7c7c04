/*
 * Startup screen that asks for location permission and then, whatever the user answers, clears old
 * metro state, downloads filter data and a promo, and moves on to MainActivity. Control runs from
 * onCreate to the requestPermissionsDone callback, then to initialization, then to a 150 ms timer
 * task that runs InitializationThread's body, and finally to toMain. toMain needs saved latitude
 * and longitude preferences. Without them it stores fallback coordinates and tries once more
 * through MainLaterTimerTask after TWENTY_SECONDS. The region and zip found from the location
 * reach other screens through static fields on CoreExtendedActivity and a short-lived cached
 * value.
 */
package com.fg.iloveny;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fg.iloveny.Core.Cache.StoreKt;
import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IRequestPermissionsCallback;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoadingActivity extends CoreActivity implements IRequestPermissionsCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_loading);

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Clearing the saved metro region, category and subcategory choices here means each launch
        // starts with no metro filter.
        resetMetroFilter();
        Debug.Initialize(this);
        // Asks for fine and coarse location under request code 0, passing along the explanation
        // string. The result arrives in requestPermissionsDone.
        requestPermissionsWithCallback(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0, true, this, getString(R.string.Permissions_Location_Explanation));
    }

    /**
     * Permission callback. It logs each requested permission and whether it was granted, then
     * always goes on to initialization, so a denial does not stop startup. Only the logging is
     * inside the try, so a failure while building the log cannot block the launch.
     */
    @Override
    public void requestPermissionsDone(int requestCode, String[] permissions, int[] grantResults) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("LoadingActivity - requestPermissionsDone - location permissions:\n");
            sb.append("requestCode: " + requestCode + "\n");

            sb.append("permissions:\n");
            for(String permission : permissions) {
                sb.append(permission);
                sb.append("\n");
            }

            sb.append("grantResults:\n");
            for(int grantResult : grantResults) {
                // Logs true or false rather than the raw PERMISSION_GRANTED or PERMISSION_DENIED
                // codes.
                sb.append(grantResult == PackageManager.PERMISSION_GRANTED);
                sb.append("\n");
            }
            Debug.Write(sb.toString());
        } catch(Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }

        initialization();
    }

    /**
     * Sets PREFERENCES_LOCK to false and refreshes cached data, then delays the network work by
     * 150 ms with scheduleOnce. The task calls run() directly on InitializationThread, so its body
     * runs inside the timer task and no new thread is started.
     */
    private void initialization() {
        saveToPreferencesBoolean(false, "PREFERENCES_LOCK");

        Cached.updateCachedData(LoadingActivity.this, false, false);

        scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                new InitializationThread().run();
            }
        }, 150);
    }

    /**
     * Last step of startup, and it returns early if the activity is being torn down. With stored
     * coordinates it resolves the region, fetches the promo and opens MainActivity in a fresh
     * task. Otherwise it arranges the delayed second attempt.
     */
    private void toMain(JSONObject subcategories, JSONObject amenities) {
        if(activityShouldDestroy)
            return;

        Debug.Write("LoadingActivity - toMain - initial location: " + loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "," + loadFromPreferencesString("PREFERENCES_LOCATION_LONG"));
        if(loadFromPreferencesString("PREFERENCES_LOCATION_LAT") != null && loadFromPreferencesString("PREFERENCES_LOCATION_LONG") != null) {
            CurrentLocationRegion currentLocationRegion = geocodeCurrentLocationToRegionId();

            // The promo request is narrowed by zip only when geocoding returns one. An empty zip
            // keeps the plain promo endpoint and leaves CoreExtendedActivity.currentZip as it was.
            String url = "promo";
            if(!currentLocationRegion.zip.isEmpty()) {
                url = "promo?zip=" + currentLocationRegion.zip;
                CoreExtendedActivity.currentZip = currentLocationRegion.zip;
            }

            JSONObject promo = performRequestToWebserviceOnThread(url, true);
            CoreExtendedActivity.currentRegion = currentLocationRegion.regionId;

            // The first argument is the current Unix time in seconds plus 300, a point five
            // minutes ahead. For example, 1,000,000 s becomes 1,000,300.
            StoreKt.SetTemporaryValueInt(System.currentTimeMillis() / 1000L + 300L, "MainActivity_regionId", currentLocationRegion.regionId);

            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this loading screen and anything under it,
            // so Back from MainActivity does not come back here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.fg.iloveny.EXTRA_APPLAUNCHED", true);
            intent.putExtra("com.fg.iloveny.EXTRA_REGIONID", currentLocationRegion.regionId);

            // An EXTRA_FIREBASE_DATA string that this activity received is copied onto the
            // MainActivity intent. The null and hasExtra checks keep a plain launch from adding
            // it.
            Intent i = getIntent();
            if(i != null && i.hasExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA"))
                intent.putExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA", i.getStringExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA"));

            // Subcategories and promo are passed as JSON strings, and each is left out when its
            // request returned null.
            if(subcategories != null)
                intent.putExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES", subcategories.toString());
            if(promo != null)
                intent.putExtra("com.fg.iloveny.EXTRA_PROMO", promo.toString());

            startActivity(intent);
        } else {
            // No location yet. The code schedules a second attempt in TWENTY_SECONDS, sets
            // PREFERENCES_LOCATION_NULL and stores the NY_LATITUDE and NY_LONGITUDE fallback. The
            // retry then checks whatever coordinate strings are stored by that time, so these
            // fallback values pass its check unless something clears them first.
            MainLaterTimerTask timerTask = new MainLaterTimerTask();
            timerTask.subcategories = subcategories;
            scheduleOnce(timerTask, TWENTY_SECONDS);

            saveToPreferencesBoolean(true, "PREFERENCES_LOCATION_NULL");
            saveToPreferencesString(String.valueOf(NY_LATITUDE), "PREFERENCES_LOCATION_LAT");
            saveToPreferencesString(String.valueOf(NY_LONGITUDE), "PREFERENCES_LOCATION_LONG");
        }
    }

    /**
     * Second attempt, run by MainLaterTimerTask. Its success path is the same as toMain's, but
     * when coordinates are still missing it shows the location error alert and does not try again.
     */
    private void toMainLater(JSONObject subcategories) {
        if(activityShouldDestroy)
            return;

        Debug.Write("LoadingActivity - toMainLater - initial location 2nd attempt: " + loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "," + loadFromPreferencesString("PREFERENCES_LOCATION_LONG"));
        if(loadFromPreferencesString("PREFERENCES_LOCATION_LAT") != null && loadFromPreferencesString("PREFERENCES_LOCATION_LONG") != null) {
            CurrentLocationRegion currentLocationRegion = geocodeCurrentLocationToRegionId();

            String url = "promo";
            if(!currentLocationRegion.zip.isEmpty()) {
                url = "promo?zip=" + currentLocationRegion.zip;
                CoreExtendedActivity.currentZip = currentLocationRegion.zip;
            }

            JSONObject promo = performRequestToWebserviceOnThread(url, true);
            CoreExtendedActivity.currentRegion = currentLocationRegion.regionId;

            StoreKt.SetTemporaryValueInt(System.currentTimeMillis() / 1000L + 300L, "MainActivity_regionId", currentLocationRegion.regionId);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.fg.iloveny.EXTRA_APPLAUNCHED", true);
            intent.putExtra("com.fg.iloveny.EXTRA_REGIONID", currentLocationRegion.regionId);

            Intent i = getIntent();
            if(i != null && i.hasExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA"))
                intent.putExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA", i.getStringExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA"));

            if(subcategories != null)
                intent.putExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES", subcategories.toString());
            if(promo != null)
                intent.putExtra("com.fg.iloveny.EXTRA_PROMO", promo.toString());

            startActivity(intent);
        } else {
            showAlert(getResources().getString(R.string.location_error), getResources().getString(R.string.location_error_msg), true);
        }
    }

    /**
     * Writes null to the three metro preference keys so that no earlier metro region, category or
     * subcategory selection carries into this launch.
     */
    private void resetMetroFilter() {
        saveToPreferencesString(null, "PREFERENCES_METRO_REGIONID");
        saveToPreferencesString(null, "PREFERENCES_METRO_CATEGORY");
        saveToPreferencesString(null, "PREFERENCES_METRO_SUBCATEGORIES");
    }

    /**
     * Carries the subcategories fetched at startup across the delay to toMainLater. The field must
     * be set before the task is scheduled.
     */
    private class MainLaterTimerTask extends TimerTask {
        public JSONObject subcategories;

        @Override
        public void run() {
            toMainLater(subcategories);
        }
    }

    private class InitializationThread extends Thread {
        @Override
        public void run() {
            // Deletes entries whose names contain metro_, then makes three requests in order, each
            // one's result used before the next starts, and hands off to toMain.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Delete saved metro files from the app's "files" directory.
            File cacheDir = getCacheDir();
            // The app data directory is taken as the parent of the cache directory, and its files
            // subdirectory is scanned. Every entry whose name contains metro_ is removed with
            // deleteDir.
            File appDir = new File(cacheDir.getParent());
            if(appDir.exists()) {
                File filesDir = new File(appDir, "files");
                if(filesDir.exists()) {
                    for(String str : filesDir.list()) {
                        if(str.contains("metro_"))
                            deleteDir(new File(filesDir, str));
                    }
                }
            }

            JSONObject sub = performRequestToWebserviceOnThread("search/get-filter-values?subcategories=true", true);
            JSONObject amenities = performRequestToWebserviceOnThread("search/get-filter-values", true);

            // Amenities are saved only when the request succeeds, so a failed request keeps the
            // PREFERENCES_AMENITIESJSON value saved earlier.
            if(amenities != null) {
                saveToPreferencesString(amenities.toString(), "PREFERENCES_AMENITIESJSON");
            }

            JSONObject eventCategoriesResponse = performRequestToWebserviceOnThread("search/get-filter-values?event_categories=true", true);
            if(eventCategoriesResponse != null) {
                // getJSONObject throws when events_categories is missing or is not an object. The
                // error is logged and PREFERENCES_EVENT_SUBCATEGORIES keeps its earlier value.
                try {
                    JSONObject eventCategories = eventCategoriesResponse.getJSONObject(
                            "events_categories");
                    saveToPreferencesString(eventCategories.toString(), "PREFERENCES_EVENT_SUBCATEGORIES");
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }

            // Subcategories reach MainActivity only through the intent. Unlike the other two
            // lists, they are not saved to preferences.
            toMain(sub, amenities);

            super.run();
        }
    }
}
