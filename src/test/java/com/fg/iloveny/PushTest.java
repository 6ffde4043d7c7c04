/*
 * Hands push messages to FirebaseService as hand-built intents, then uses the notification
 * manager's shadow to check what is shown and what intent each tap carries. A tap intent is
 * replayed into LoadingActivity, which passes the data on to MainActivity; Home then starts the
 * screen chosen by the message's listing_type. The data travels as JSON in the FIREBASE_DATA extra
 * throughout. The last test follows the token registrations the service records as the location,
 * the token and the region change.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fg.iloveny.Core.FirebaseKt;
import com.fg.iloveny.Core.FirebaseService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/**
 * Push: a message delivered to the app's messaging service, the notification it shows, and its tap
 * through the splash to the content.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The extra key that carries push data from the notification's intent through the splash to
     * Home.
     */
    private static final String FIREBASE_DATA = "com.fg.iloveny.EXTRA_FIREBASE_DATA";

    @Test
    public void notificationTapOpensTheVrContentThroughTheSplash() {
        Harness.service();
        Harness.seedLocation();

        // Listing type 19 with id 906 is expected to open the VR screen.
        deliver("See the falls in VR", "Stand at the brink of Niagara.", "19", "906");

        NotificationManager manager = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("See the falls in VR", shadowOf(shown.get(0)).getContentTitle().toString());

        // The tap's PendingIntent has to be immutable.
        assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(LoadingActivity.class, tap).setup();
        // Home is launched with the intent the splash started, and it then starts the VR screen
        // with the listing id from the push.
        MainActivity home = Harness.launch(MainActivity.class, Harness.nextStarted(MainActivity.class));

        Intent detail = Harness.nextStarted(VrActivity.class);
        assertEquals(906, detail.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
        // The data stays a JSON string, with listing_type kept as the string "19".
        assertTrue(home.getIntent().getStringExtra(FIREBASE_DATA).contains("\"listing_type\":\"19\""));
    }

    @Test
    public void aSecondNotificationOpensItsOwnContent() {
        Harness.service();
        Harness.seedLocation();

        deliver("See the falls in VR", "Stand at the brink of Niagara.", "19", "906");
        // The request code is the time in milliseconds; the second push comes later.
        Harness.settle(100);
        deliver("Get trip ideas", "Sign up for our e-mails.", "20", "908");

        NotificationManager manager = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification latest = null;
        // Keeps the last notification with the matching title, so the result doesn't depend on the
        // order the shadow returns them in.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            latest = "Get trip ideas".equals(shadowOf(shown).getContentTitle().toString()) ? shown : latest;
        }
        // A pending intent that reused the first push's request code could carry the first push's
        // data; listing_id 908 shows the second has its own.
        String data = shadowOf(latest.contentIntent).getSavedIntent().getStringExtra(FIREBASE_DATA);
        assertTrue(data, data.contains("\"listing_id\":\"908\""));
    }

    /** The push data, as the splash hands it to Home, opens the screen of its type. */
    @Test
    public void pushDataOpensItsScreenByType() {
        Harness.service();
        Harness.seedLocation();
        // Puts the data straight on the splash intent, without a notification, to check that the
        // splash hands it on to Home.
        Intent splash = new Intent(Harness.app(), LoadingActivity.class);
        splash.putExtra(FIREBASE_DATA, "{\"listing_type\":\"20\",\"listing_id\":\"908\"}");
        Robolectric.buildActivity(LoadingActivity.class, splash).setup();
        Intent toHome = Harness.nextStarted(MainActivity.class);

        Harness.launch(MainActivity.class, toHome);
        assertEquals(908, Harness.nextStarted(EmailFormActivity.class).getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));

        // The same Home intent is reused, and putExtra replaces the data, so each launch sees only
        // its own type.
        toHome.putExtra(FIREBASE_DATA, "{\"listing_type\":\"7\",\"listing_id\":\"10\"}");
        Harness.launch(MainActivity.class, toHome);
        assertEquals(10, Harness.nextStarted(RegionActivity.class).getIntExtra("com.fg.iloveny.EXTRA_REGIONID", 0));

        // Type 0 with an empty listing_id is routed by its url field to the web wrapper.
        toHome.putExtra(FIREBASE_DATA, "{\"listing_type\":\"0\",\"listing_id\":\"\",\"url\":\"https://www.iloveny.com/events\"}");
        Harness.launch(MainActivity.class, toHome);
        assertEquals("https://www.iloveny.com/events", Harness.nextStarted(WebWrapperActivity.class).getStringExtra(WebWrapperActivity.EXTRA_URL));
    }

    /**
     * Home registers the push token on the out-of-state list where the location is not placed in
     * a region (region 0: Philadelphia, which the geocoder gives no address); a new token updates that
     * registration and adds it to the editorial list; a region then takes it off out-of-state.
     * A message without a notification shows nothing.
     */
    @Test
    public void tokenIsRegisteredForTheHomeRegionAndKeptUpToDate() {
        // The requests recorded by the service are matched by exact text built from this token.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The zone offset comes from the app's own helper, so the expected text matches any time
        // zone the test runs in.
        String outOfState = "device_id=" + token + "&zoneOffset=" + FirebaseKt.getZoneOffset();
        // Earlier recordings are counted first, so the wait below needs a new registration.
        int registered = Harness.recorded("add-user-to-out-of-state", outOfState);
        // With these coordinates the region label reads New York State.
        MainActivity home = Harness.launchToHomeAt(39.9526, -75.1652);
        assertEquals("New York State", ((TextView) home.findViewById(R.id.metro_region)).getText().toString());
        Harness.waitUntil("the out-of-state registration", () -> Harness.recorded("add-user-to-out-of-state", outOfState) > registered
                && token.equals(Harness.app().getSharedPreferences(FirebaseKt.PREFS_FILE, Context.MODE_PRIVATE).getString(FirebaseKt.PREFS_OOS, null)));

        // A random token ensures that any recording of it comes from this test.
        String newToken = "token" + UUID.randomUUID().toString().replace("-", "");
        Intent tokenChanged = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        tokenChanged.putExtra("token", newToken);
        // Delivers NEW_TOKEN straight to the service.
        Robolectric.buildService(FirebaseService.class, tokenChanged).create().startCommand(0, 1);
        // The update carries both the new and the old id, and each expected request must be
        // recorded exactly once.
        Harness.waitUntil("the updated registrations", () -> Harness.recorded("update-user-to-out-of-state", "device_id=" + newToken + "&old_device_id=" + token + "&") == 1
                && Harness.recorded("add-user-to-editorial", "device_id=" + newToken + "&") == 1);

        // Placing the device in region 6 must take the new token off the out-of-state list.
        FirebaseKt.getInstance().RegisterForRegion(6);
        Harness.waitUntil("the out-of-state removal", () -> Harness.recorded("remove-user-from-out-of-state", "device_id=" + newToken + "&") == 1);

        // Data only, with no gcm.notification extras; since this test has posted no notification
        // before, the count must stay at zero.
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT");
        dataOnly.putExtra("listing_type", "19");
        dataOnly.putExtra("listing_id", "906");
        Robolectric.buildService(FirebaseService.class, dataOnly).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** A push message as the messaging service receives it. */
    private static void deliver(String title, String body, String listingType, String listingId) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("gcm.notification.title", title);
        push.putExtra("gcm.notification.body", body);
        push.putExtra("listing_type", listingType);
        push.putExtra("listing_id", listingId);
        Robolectric.buildService(FirebaseService.class, push).create().startCommand(0, 1);
    }
}
