/*
 * Exercises the listing detail screen under Robolectric. Each test opens a listing or event by
 * content type and id through the helpers, which call Harness.launchDetail. It then waits with
 * Harness.waitUntil for the parts that load in the background, drives the views, and reads the
 * intent the app started next through shadowOf(app).getNextStartedActivity. setUp runs before each
 * test, ahead of any launch, so the activity's first requests find the web service and a location
 * already in place. The helpers locate views by layout structure: action rows by their label, the
 * gallery's first page, and the map obtained asynchronously.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.fg.iloveny.Model.NetworkedActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Listing detail (ListingsDetailActivity, types 2-10), opened with the extras
 * CoreExtendedActivity.goToDetail puts, against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void setUp() {
        // Runs before the activity exists, because the detail starts requesting its data as soon
        // as it is created.
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void listingShowsItsContentAndItsMapCallAndWebsiteLeadOn() {
        // open returns only once the action rows are visible, so by then the title, description
        // and address fields are filled for type 2, id 101.
        ListingsDetailActivity detail = open(2, 101);

        assertEquals("Olympic Center", Harness.text(detail, R.id.gallery_title));
        assertEquals("Home of the 1932 and 1980 Winter Games, with a museum and public skating.", Harness.text(detail, R.id.listing_description));
        assertEquals("2634 Main St\nLake Placid, NY 12946", Harness.text(detail, R.id.map_address));
        // The gallery image arrives after the texts, so this polls instead of checking once.
        Harness.waitUntil("the gallery image", () -> galleryBitmap(detail) != null);
        // The tags are rendered as HTML through loadDataWithBaseURL, so the check reads the last
        // data the shadow recorded rather than any view text.
        ShadowWebView tags = shadowOf((WebView) detail.findViewById(R.id.tags));
        assertTrue(tags.getLastLoadDataWithBaseURL().data.contains("<img class=\"icon-wheelchair\" src=\"images/icon_wheelchair.png\"></span>Accessible"));

        // The map helper waits for both the asynchronous map and its first marker before the
        // marker position is read.
        GoogleMap map = map(detail);
        assertEquals(new LatLng(44.2848, -73.9851), map.getMarkers().get(0).getPosition());
        // The click is deliberately away from the marker (44.0, -74.0). The expected daddr still
        // carries the listing's own 44.2848,-73.9851 with zoom 15, so any tap on the map navigates
        // to the listing.
        map.performMapClick(new LatLng(44.0, -74.0));
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // the following tap started.
        Intent navigate = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=44.2848,-73.9851&z=15"), navigate.getData());

        // The call row is labelled with the phone number itself, and tapping it dials that number
        // without placing the call (ACTION_DIAL, not ACTION_CALL).
        tapAction(detail, "518-555-0101");
        Intent call = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:518-555-0101"), call.getData());

        tapAction(detail, "Visit Website");
        // The website is opened inside the app through WebWrapperActivity, with the address passed
        // in EXTRA_URL rather than as intent data.
        assertEquals("https://example.org/olympic-center", Harness.nextStarted(WebWrapperActivity.class).getStringExtra(WebWrapperActivity.EXTRA_URL));
    }

    @Test
    public void eventShowsItsDatesAndSavesThemToTheCalendar() throws Exception {
        // Fetches the same event the activity loads, so the expected dates come from the data and
        // not from constants.
        JSONObject event = NetworkedActivity.PerformRequestToWebserviceOnThread("listing-item/event?id=201", true);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("MMMM d, yyyy - h:mma", Locale.US);

        ListingsDetailActivity detail = open(3, 201);

        // No phone or website: no call or website row, only share and the calendar.
        assertEquals("[Share Events, Save to Calendar]", Harness.texts(detail.findViewById(R.id.actions)).toString());
        // starttime and endtime are in seconds, so they are multiplied by 1000 before formatting.
        // For example, 1700000000 becomes 1700000000000 ms, and the screen shows it in the "MMMM
        // d, yyyy - h:mma" pattern.
        assertEquals(shown.format(event.getLong("starttime") * 1000), Harness.text(detail, R.id.dates_from_text));
        assertEquals(shown.format(event.getLong("endtime") * 1000), Harness.text(detail, R.id.dates_to_text));

        tapAction(detail, "Save to Calendar");
        Intent calendar = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // The calendar intent uses the startdate and enddate strings parsed as MM/dd/yyyy, which
        // gives midnight of that day in the default zone, not the starttime seconds shown on
        // screen.
        assertEquals(day.parse(event.getString("startdate")).getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(day.parse(event.getString("enddate")).getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Saratoga Farmers' Market", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void shareSendsTheListingToFacebookTwitterAndEmail() {
        ListingsDetailActivity detail = open(2, 101);
        // Sharing to Facebook posts the gallery bitmap, so the image must be loaded before the
        // share is tried.
        Harness.waitUntil("the gallery image", () -> galleryBitmap(detail) != null);

        // Without the Facebook app a toast says so and nothing is shared.
        Object sharedBefore = ShareDialog.getLastShown();
        // No Facebook package is installed yet, so this share must stop at the toast.
        share(detail, R.id.share_popup_fb);
        assertEquals("The Facebook app is not installed.", ShadowToast.getTextOfLatestToast());
        // An unchanged last-shown dialog proves nothing was handed to ShareDialog.
        assertSame(sharedBefore, ShareDialog.getLastShown());

        // Installing both packages through the shadow package manager makes the app see the
        // Facebook and Twitter apps from here on; this must come after the not-installed check.
        shadowOf(Harness.app().getPackageManager()).installPackage(Harness.packageInfo("com.facebook.katana"));
        shadowOf(Harness.app().getPackageManager()).installPackage(Harness.packageInfo("com.twitter.android"));

        share(detail, R.id.share_popup_fb);
        SharePhotoContent photo = (SharePhotoContent) ShareDialog.getLastShown();
        // assertSame requires the very bitmap object from the gallery, not an equal copy.
        assertSame(galleryBitmap(detail), photo.getPhotos().get(0).getBitmap());

        share(detail, R.id.share_popup_tw);
        TweetComposer.Builder tweet = TweetComposer.Builder.getLastShown();
        assertEquals("I'm exploring Olympic Center with the #iloveny app https://example.org/olympic-center", tweet.getText());
        // The shared picture is a content URI whose file name carries the type and id, here
        // selfie_2_101.jpg for type 2, id 101.
        Uri picture = Uri.parse("content://com.fg.iloveny.provider/pictures/selfie_2_101.jpg");
        assertEquals(picture, tweet.getImage());

        share(detail, R.id.share_popup_email);
        Intent email = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("I'm exploring Olympic Center", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Check it out: https://example.org/olympic-center"));
        // The e-mail attaches the same picture URI that the tweet used.
        assertEquals(picture, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void nearbyTilesOpenTheirDetail() {
        ListingsDetailActivity detail = open(3, 201);
        ListView nearby = detail.findViewById(R.id.listView);
        // Nearby tiles load after the detail itself, so this waits for the list's first row.
        Harness.waitUntil("the nearby tiles", () -> nearby.getChildCount() > 0);
        assertEquals("Nearby", Harness.text(detail, R.id.nearby_headline));

        View firstRow = nearby.getChildAt(0);
        assertEquals("Broadway Chicken Kitchen", ((TextView) firstRow.findViewById(R.id.tile1_name)).getText().toString());
        // Each row holds several tiles; tile1 is the first of the row, and its button rather than
        // the row starts the detail.
        firstRow.findViewById(R.id.tile1_button).performClick();
        Intent tile = Harness.nextStarted(ListingsDetailActivity.class);
        // The tapped tile must open type 4, id 304, which is a different content type from the
        // event (type 3) it was shown on.
        Harness.assertDetail(tile, 4, 304);
    }

    @Test
    public void offlineAFavoriteShowsItsStoredCopy() {
        ListingsDetailActivity online = open(2, 101);
        online.findViewById(R.id.action_bar_love).performClick();
        // Saving the favorite happens off the click, so this polls getFavorites().is(2, 101) until
        // it holds.
        Harness.waitUntil("favorited", () -> online.getFavorites().is(2, 101));
        // Clearing the active network info makes the app see no connection for the rest of the
        // test.
        shadowOf((ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Uses launch and not open, since this test waits only for the stored title and not for
        // the action rows.
        ListingsDetailActivity offline = launch(2, 101);
        Harness.waitUntil("the stored copy", () -> Harness.text(offline, R.id.gallery_title).equals("Olympic Center"));
    }

    // region Helpers

    /** Opens the detail as goToDetail does and waits until its action rows are shown. */
    private static ListingsDetailActivity open(int type, int id) {
        ListingsDetailActivity detail = launch(type, id);
        // The action rows becoming visible marks the point where the loaded listing has been bound
        // to the views.
        Harness.waitUntil("the detail's actions", () -> detail.findViewById(R.id.actions).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static ListingsDetailActivity launch(int type, int id) {
        return Harness.launchDetail(ListingsDetailActivity.class, type, id);
    }

    /** The bitmap shown on the gallery's first page (its pages are FrameLayouts holding an ImageView). */
    private static Bitmap galleryBitmap(ListingsDetailActivity detail) {
        // The gallery scroll view's first child is the strip of pages; its first page is a group
        // whose first child is the ImageView.
        ViewGroup pages = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.gallery_scrollview)).getChildAt(0);
        ImageView first = (ImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        // Returns null until a BitmapDrawable is set, which is what the callers' waitUntil polls
        // on.
        return first.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) first.getDrawable()).getBitmap() : null;
    }

    private static GoogleMap map(ListingsDetailActivity detail) {
        // A one-element array holds the map because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) detail.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        Harness.waitUntil("the map's marker", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /** Taps the action row showing the text. */
    private static void tapAction(ListingsDetailActivity detail, String label) {
        LinearLayout actions = detail.findViewById(R.id.actions);
        // Rows are matched on the exact text of actions_text; the first match wins, and the click
        // goes to actions_button, not to the row.
        for (int i = 0; i < actions.getChildCount(); i++) {
            View row = actions.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.actions_text)).getText().toString())) {
                row.findViewById(R.id.actions_button).performClick();
                return;
            }
        }
        // A missing label fails the test immediately instead of tapping nothing.
        throw new AssertionError("no action row " + label);
    }

    /** Opens the share popup from its row, picks the choice and waits for its fade-out. */
    private static void share(ListingsDetailActivity detail, int choice) {
        // Type 2 listings label their share row "Share Attractions", while events show "Share
        // Events", so this helper fits only type 2.
        tapAction(detail, "Share Attractions");
        PopupWindow popup = shadowOf(Harness.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(choice).performClick();
        // Advances the main looper 600 ms so the popup's fade-out ends before it is checked as
        // closed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(popup.isShowing());
    }

    // endregion
}
