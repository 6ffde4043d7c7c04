package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fg.iloveny.Core.Cache.StoreKt;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.DrawerItem;
import com.fg.iloveny.Model.OfflineMetroProviderKt;
import com.fg.iloveny.Model.NetworkedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/**
 * Runs the program as its host would: the stand-in web service on a free port of this machine, the
 * app pointed at it, a location stored and granted, and the main looper idled while the app's
 * background threads work.
 */
public final class Harness {

    public static final double LATITUDE = 42.6526;
    public static final double LONGITUDE = -73.7562;

    private static WebService service;

    private Harness() {
    }

    /** Starts the stand-in once per class loader and points the app's settings at it. */
    public static WebService service() {
        if (service == null) {
            try {
                service = WebService.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(NetworkedActivity.WEBSERVICE_URL_SETTING, service.getBaseUrl());
            System.setProperty(NetworkedActivity.GOOGLE_APIS_URL_SETTING, service.getRootUrl());
            System.setProperty(NetworkedActivity.MEDIA_URL_SETTING, service.getRootUrl());
        }
        return service;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app keeps some state in static fields, which outlive a test in the same class loader; a
     * new test starts from a fresh launch's values.
     */
    public static void resetAppState() {
        CoreExtendedActivity.currentRegion = 0;
        CoreExtendedActivity.currentZip = null;
        MainFragment.fromHomeCms = false;
        StoreKt.SetTemporaryValueInt(0L, "MainActivity_regionId", 0);
        OfflineMetroProviderKt.setOfflineInUse(false);
        try {
            Field lastMasterRegion = MainFragment.class.getDeclaredField("lastMasterRegion");
            lastMasterRegion.setAccessible(true);
            lastMasterRegion.setInt(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants the location permissions and stores a location, as the splash's location fix does. */
    public static void seedLocation() {
        seedLocation(LATITUDE, LONGITUDE);
    }

    private static void seedLocation(double latitude, double longitude) {
        resetAppState();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app().getSharedPreferences(CoreActivity.CORE_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CoreActivity.PREFERENCES_LOCATION_LAT, String.valueOf(latitude))
                .putString(CoreActivity.PREFERENCES_LOCATION_LONG, String.valueOf(longitude))
                .commit();
    }

    /**
     * On the splash: the explanation of the location permission, then the system prompt, both
     * granted, then a location fix as the device's location provider gives it.
     */
    public static void grantLocationAndFix(ActivityController<LoadingActivity> splash, double latitude, double longitude) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app()).grantPermissions(location);
        splash.pause().resume();
        splash.get().onRequestPermissionsResult(0, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        await(what, condition, () -> shadowOf(Looper.getMainLooper()).idle(), 20);
    }

    /** Idles the main looper for a while, so posted and timed work can run. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent intent = shadowOf(app()).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
                intent = shadowOf(app()).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The screen, opened with the extras CoreExtendedActivity.goToDetail puts for the type and id. */
    public static <T extends Activity> T launchDetail(Class<T> screen, int type, int id) {
        return launch(screen, new Intent(app(), screen).putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", type).putExtra("com.fg.iloveny.EXTRA_LISTINGID", id));
    }

    /** From the launcher: the splash, through the filter requests, to Home. */
    public static MainActivity launchToHome() {
        return launchToHomeAt(LATITUDE, LONGITUDE);
    }

    /** The splash, then Home, with the location stored at the point. */
    public static MainActivity launchToHomeAt(double latitude, double longitude) {
        service();
        seedLocation(latitude, longitude);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        return launch(MainActivity.class, nextStarted(MainActivity.class));
    }

    /** The text view with the id that shows the text, under root; null if there is none. */
    public static View viewWithText(View root, int id, String text) {
        if (root.getId() == id && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Like waitUntil, with the main looper's clock running (frames, animations, delayed work). */
    public static void awaitTicking(String what, BooleanSupplier condition) {
        await(what, condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)), 5);
    }

    /** Runs the main looper's step and pauses until the condition holds; fails after the timeout. */
    private static void await(String what, BooleanSupplier condition, Runnable step, long pauseMillis) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The intent carries the extras CoreExtendedActivity.goToDetail puts for the type and id. */
    public static void assertDetail(Intent intent, int type, int id) {
        assertEquals(type, intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 0));
        assertEquals(id, intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
    }

    /** The text of the screen's text view with the id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The popup window shown last, while it is shown. */
    public static PopupWindow popup() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** How many of the stand-in's recorded queries of the route start with the text. */
    public static int recorded(String route, String start) {
        return (int) service().getRecorded(route).stream().filter(query -> query.startsWith(start)).count();
    }

    /** An installed package of the name, for the package manager. */
    public static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    /** The child of the list that shows the text. */
    public static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Idles the main looper frame by frame, drawing the screen each frame as the display would. */
    public static void drawFrames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Taps the menu once the screen is drawn and has settled, as a user would, then the drawer's item. */
    public static void openDrawerItem(MainActivity home, String title) {
        awaitTicking("the screen drawn", () -> home.findViewById(R.id.container).getHeight() > 0);
        settle(300);
        home.findViewById(R.id.action_bar_menu).performClick();
        ListView drawer = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((DrawerItem) drawer.getAdapter().getItem(i)).text)) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
