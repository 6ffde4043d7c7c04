package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.Model.AppRater;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.DrawerItem;
import com.fg.iloveny.Model.MetroListItem;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Home: the feed of the region found from the stored location, its category buttons, filter and
 * region popups, paging, and tiles that open their detail.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeFeedOpensACategoryAndATileDetail() {
        MainActivity home = Harness.launchToHome();
        ListView feed = home.findViewById(R.id.main_list);
        Harness.waitUntil("the feed", () -> Harness.texts(feed).contains("Capital Region Taste NY Store"));

        home.findViewById(R.id.metro_attractions).performClick();
        Harness.waitUntil("the attractions", () -> loaded(feed) && Harness.texts(feed).contains("Saratoga Spa State Park"));
        tileNamed(feed, "Saratoga Spa State Park").performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 2, 106);

        List<List<String>> rows = rowsOf(feed);
        assertEachShownOnce(served("regionid=6&category=2", Harness.LATITUDE, Harness.LONGITUDE), rows);
        assertEquals(0, rowsShowing("Capital Region Taste NY Store", rows));
    }

    /**
     * The whole state seen from Long Island: the first page ends on a half row (Boldt Castle) and
     * the second starts with a video (Paddling the Thousand Islands); on the first page a large
     * tile (Statue of Liberty) follows a lone tiny one.
     */
    @Test
    public void everyTileShowsOnceAsTheFeedPages() {
        MainActivity home = Harness.launchToHomeAt(40.8, -73.59);
        ListView feed = home.findViewById(R.id.main_list);
        Harness.waitUntil("the Long Island feed", () -> loaded(feed));
        headerButton(home, R.id.metro_region).performClick();
        Harness.viewWithText(home.getContainer(), R.id.metro_region_popup_list_item_button, "New York State").performClick();
        Harness.waitUntil("the state's feed", () -> !loaded(feed) && "New York State".contentEquals(((Button) home.findViewById(R.id.metro_region)).getText()));

        assertEachShownOnce(served("regionid=0&category=8&collection=1", 40.8, -73.59), rowsOf(feed));
    }

    /**
     * A location in Albany County: Home shows the Capital - Saratoga feed and registers the push
     * token for that region; the region popup then changes it.
     */
    @Test
    public void regionComesFromTheStoredLocationAndFromThePopup() {
        String registration = "region=6&device_id=" + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken() + "&";
        int registered = Harness.recorded("add-user-to-region", registration);
        MainActivity home = Harness.launchToHome();
        ListView feed = home.findViewById(R.id.main_list);
        Button region = home.findViewById(R.id.metro_region);
        assertEquals("Capital - Saratoga", region.getText().toString());
        assertEachShownOnce(served("regionid=6&category=8&collection=1", Harness.LATITUDE, Harness.LONGITUDE), rowsOf(feed));
        Harness.waitUntil("the region registration", () -> Harness.recorded("add-user-to-region", registration) > registered);

        headerButton(home, R.id.metro_region).performClick();
        Harness.viewWithText(home.getContainer(), R.id.metro_region_popup_list_item_button, "Finger Lakes").performClick();
        Harness.waitUntil("the Finger Lakes feed", () -> loaded(feed) && Harness.texts(feed).contains("Finger Lakes"));
        assertEachShownOnce(served("regionid=10&category=8&collection=1", Harness.LATITUDE, Harness.LONGITUDE), rowsOf(feed));

        headerButton(home, R.id.metro_tasteny).performClick();
        Harness.waitUntil("the empty Taste NY feed", () -> loaded(feed) && Harness.texts(feed).contains(home.getString(R.string.metro_list_noitems)));
    }

    /** In the Finger Lakes (Ithaca), whose attractions are a park and a museum. */
    @Test
    public void subcategoryFilterNarrowsTheCategory() {
        MainActivity home = Harness.launchToHomeAt(42.44, -76.5);
        ListView feed = home.findViewById(R.id.main_list);
        // Home's first feed comes with its restore of the saved category, which clears the
        // subcategory selection; a user taps once the feed shows.
        Harness.waitUntil("the feed", () -> loaded(feed));
        home.findViewById(R.id.metro_attractions).performClick();
        Harness.waitUntil("the attractions", () -> loaded(feed) && Harness.texts(feed).contains("Watkins Glen State Park"));

        home.findViewById(R.id.metro_subcategory).performClick();
        List<String> popup = Harness.texts(home.findViewById(R.id.metro_subcategory_popup_list));
        assertEquals(List.of("Arts & Culture", "Landmarks", "Museums", "Parks & Trails", "Sports & Recreation"), popup);
        Harness.viewWithText(home.getContainer(), R.id.metro_subcategory_popup_list_item_button, "Museums").performClick();
        Harness.waitUntil("GO", () -> "GO".equals(((Button) home.findViewById(R.id.metro_subcategory_popup_close)).getText().toString()));
        home.findViewById(R.id.metro_subcategory_popup_close).performClick();

        Harness.waitUntil("the museums", () -> loaded(feed) && !Harness.texts(feed).contains("Watkins Glen State Park"));
        List<List<String>> rows = rowsOf(feed);
        assertEachShownOnce(served("regionid=10&category=2&subcategories[]=Museums", 42.44, -76.5), rows);
        assertEquals(0, rowsShowing("Watkins Glen State Park", rows));
    }

    /**
     * The first Home shows the walkthrough: its pages one after another with Next, the dot
     * following the page, and the overlay closing after the last page; it is not shown on the next
     * Home, and About shows it again.
     */
    @Test
    public void walkthroughShowsOnceOnHomeAndAgainFromAbout() {
        MainActivity home = Harness.launchToHome();
        ViewPager pager = walkthroughPager(home);
        LinearLayout dots = home.findViewById(R.id.walkthrough_navLayout);
        assertEquals(3, dots.getChildCount());

        List<String> titles = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            titles.add(shownPageTitle(pager));
            assertEquals(page, litDot(dots));
            home.findViewById(R.id.walkthrough_next).performClick();
            Harness.drawFrames(home, 400);
        }
        assertEquals(List.of("Welcome to I LOVE NY", "Plan on the Go", "Explore the Regions"), titles);
        Harness.waitUntil("the walkthrough to close", () -> home.findViewById(R.id.walkthrough_pager) == null);

        tapDrawerRow(home, "Inspiration");
        Harness.settle(500);
        assertEquals(null, home.findViewById(R.id.walkthrough_pager));

        tapDrawerRow(home, "More");
        Harness.waitUntil("About", () -> home.findViewById(R.id.about_walkthrough) != null);
        home.findViewById(R.id.about_walkthrough).performClick();
        assertEquals("Welcome to I LOVE NY", shownPageTitle(walkthroughPager(home)));
    }

    @Test
    public void promoFromTheSplashShowsOnHomeAndOpensItsContent() {
        MainActivity home = Harness.launchToHome();
        Harness.waitUntil("the promo of the location's region", () -> dialogOf(home, "Saratoga Summer") != null);
        AlertDialog promo = (AlertDialog) dialogOf(home, "Saratoga Summer");
        assertEquals("The farmers' market is open every week.", shadowOf(promo).getMessage().toString());

        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 3, 201);
    }

    /** Home after a splash whose promo request failed shows none; a promo shows on one Home only. */
    @Test
    public void promoShowsOnceAndNotWithoutOne() {
        Harness.service();
        Harness.seedLocation();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent toHome = Harness.nextStarted(MainActivity.class);
        Intent withoutPromo = new Intent(toHome);
        withoutPromo.removeExtra(MainActivity.EXTRA_PROMO);

        assertEquals(0, promosShownOnHome(withoutPromo));
        assertEquals(1, promosShownOnHome(toHome));
        assertEquals(0, promosShownOnHome(toHome));
    }

    @Test
    public void inspirationIsTheFeedOfTheCmsCategory() {
        MainActivity home = Harness.launchToHome();
        tapDrawerRow(home, "Inspiration");
        ListView feed = home.findViewById(R.id.main_list);
        Harness.waitUntil("the Inspiration feed", () -> loaded(feed) && !Harness.texts(feed).contains("Capital Region Taste NY Store"));

        assertEachShownOnce(served("regionid=6&category=21&collection=1", Harness.LATITUDE, Harness.LONGITUDE), rowsOf(feed));
    }

    /**
     * A fresh launch on the seventh launch, three days after the first, with location services
     * off: the rate prompt and the location alert show over Home. "Location Settings" opens the
     * system settings, forgets the stored location and closes the app.
     */
    @Test
    public void freshLaunchPromptsToRateAndToTurnLocationOn() {
        Harness.app().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis())
                .commit();
        LocationManager locations = (LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        MainActivity home = Harness.launchToHome();
        Harness.waitUntil("the location alert over Home", () -> dialogOf(home, home.getString(R.string.location_error)) != null
                && dialogOf(home, "Saratoga Summer") != null);
        assertTrue(dialogOf(home, "Rate I Love NY") != null);

        ((AlertDialog) dialogOf(home, home.getString(R.string.location_error))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Harness.app()).getNextStartedActivity().getAction());
        assertEquals(null, home.loadFromPreferencesString(CoreActivity.PREFERENCES_LOCATION_LAT));
        assertTrue(home.isFinishing());
    }

    /** The rate prompt needs seven launches and three days since the first; "No, thanks" ends it. */
    @Test
    public void ratePromptWaitsForSevenLaunchesAndThreeDays() {
        Context app = Harness.app();
        SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        for (int launch = 1; launch <= 6; launch++) {
            AppRater.app_launched(app);
        }
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(2).toMillis()).commit();
        AppRater.app_launched(app);
        assertEquals(null, dialogOf(app, "Rate I Love NY"));

        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).commit();
        AppRater.app_launched(app);
        Dialog rate = dialogOf(app, "Rate I Love NY");
        Harness.viewWithText(rate.getWindow().getDecorView(), View.NO_ID, "No, thanks").performClick();

        AppRater.app_launched(app);
        assertEquals(null, dialogOf(app, "Rate I Love NY"));
        assertEquals(8, rater.getLong("launch_count", 0));
    }

    // helpers

    /** How many promo popups a Home started with the intent shows. */
    private static int promosShownOnHome(Intent intent) {
        MainActivity home = Harness.launch(MainActivity.class, intent);
        ListView feed = home.findViewById(R.id.main_list);
        Harness.waitUntil("the feed", () -> Harness.texts(feed).contains("Capital Region Taste NY Store"));
        Harness.settle(300);
        return dialogOf(home, "Saratoga Summer") == null ? 0 : 1;
    }

    /**
     * The dialog with the title that the context shows. Work that an earlier test's activity left
     * running can still show its dialogs, so each is matched by its owner.
     */
    private static Dialog dialogOf(Context owner, String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != owner && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == owner && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                return dialog;
            }
        }
        return null;
    }

    /** The title of the walkthrough page that fills the pager. */
    private static String shownPageTitle(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return ((TextView) page.findViewById(R.id.walkthrough_block_title)).getText().toString();
            }
        }
        return null;
    }

    /** Lets the screen draw frames for a while, as the display does, so scrolls settle. */
    private static ViewPager walkthroughPager(MainActivity home) {
        Harness.waitUntil("the walkthrough", () -> home.findViewById(R.id.walkthrough_pager) != null
                && ((ViewPager) home.findViewById(R.id.walkthrough_pager)).getChildCount() > 0);
        return home.findViewById(R.id.walkthrough_pager);
    }

    /** The index of the lit walkthrough dot. */
    private static int litDot(LinearLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.walkthrough_dot_on) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the drawer with the menu button and taps the row with the label. */
    private static void tapDrawerRow(MainActivity home, String label) {
        home.findViewById(R.id.action_bar_menu).performClick();
        Harness.settle(300);
        ListView drawer = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerItem) drawer.getItemAtPosition(i)).text.equals(label)) {
                drawer.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, drawer.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /** The header's button, with the feed scrolled back to the top. */
    private static View headerButton(MainActivity home, int id) {
        ((ListView) home.findViewById(R.id.main_list)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(id);
    }

    /** True once the feed has loaded its last page: rows and no loader row left. */
    private static boolean loaded(ListView feed) {
        Adapter adapter = feed.getAdapter();
        if (adapter == null || adapter.getCount() < 2) {
            return false;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MetroListItem) adapter.getItem(i)).loader) {
                return false;
            }
        }
        return true;
    }

    /** Scrolls to the end, so each page loads as the list reaches it, then returns what each row shows. */
    private static List<List<String>> rowsOf(ListView feed) {
        Harness.waitUntil("the feed's last page", () -> {
            feed.setSelection(feed.getCount() - 1);
            return loaded(feed);
        });
        List<List<String>> rows = new ArrayList<>();
        for (int position = 1; position < feed.getCount(); position++) {
            feed.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            rows.add(Harness.texts(feed.getChildAt(position - feed.getFirstVisiblePosition())));
        }
        return rows;
    }

    /** Fails unless each name shows in exactly one row. */
    private static void assertEachShownOnce(List<String> names, List<List<String>> rows) {
        List<String> wrong = new ArrayList<>();
        for (String name : names) {
            int count = rowsShowing(name, rows);
            if (count != 1) {
                wrong.add(name + " in " + count + " rows");
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }

    private static int rowsShowing(String name, List<List<String>> rows) {
        int count = 0;
        for (List<String> row : rows) {
            if (row.contains(name)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The names of the Home feed items that the stand-in service answers for the query (all of
     * them unless it pages), nearest first; e-mail sign-up tiles show no name and are left out.
     */
    private static List<String> served(String query, double latitude, double longitude) {
        String url = Harness.service().getBaseUrl() + "metro?" + query + "&lat=" + latitude + "&long=" + longitude;
        try (InputStream in = new URL(url).openStream()) {
            JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("list");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).optString("type").equals("20")) {
                    names.add(list.getJSONObject(i).getString("name"));
                }
            }
            return names;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    /** The button of the tile that shows the name, among the rows on screen. */
    private static View tileNamed(ListView feed, String name) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View button = buttonOfTile((ViewGroup) feed.getChildAt(i), name);
            if (button != null) {
                return button;
            }
        }
        throw new AssertionError("no tile " + name + " on screen");
    }

    private static View buttonOfTile(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && name.contentEquals(((TextView) child).getText())) {
                return group.findViewById(R.id.metro_list_item_button);
            }
            if (child instanceof ViewGroup) {
                View found = buttonOfTile((ViewGroup) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
