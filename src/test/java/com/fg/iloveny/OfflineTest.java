/*
 * Exercises the app's offline cache under Robolectric. Each test sets the active network type
 * through the connectivity shadow and runs the splash (LoadingActivity) against the service. It
 * then waits on the last-run day and the lock that the sync writes to shared preferences, and
 * reads the cache file back from the files directory. Offline cases point the service URL system
 * property at a closed local port, so Home and the region screen have to build their lists from
 * the stored records. The @After method puts the URL back, so a test that leaves the service down
 * does not affect the next one.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.NetworkedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The offline cache: the daily sync the splash starts on Wi-Fi, and the Home feed and region detail
 * built from it when the web service doesn't answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void serviceBack() {
        // Undoes the URL that serviceDown() sets, using the base URL of the service Harness runs.
        System.setProperty(NetworkedActivity.WEBSERVICE_URL_SETTING, Harness.service().getBaseUrl());
    }

    // Job: daily cache sync

    @Test
    public void splashOnWifiStoresRegionsMetroListsAndCmsWithTheirImages() throws Exception {
        // The sync needs Wi-Fi; syncRunsOnlyOnWifiAndOnlyOnceADay checks the mobile case.
        network(ConnectivityManager.TYPE_WIFI);
        splash();
        awaitSync();

        // The cache file holds one array per category, keyed by the names used below.
        JSONObject cache = cache();
        // Comparing sets of ids ignores the order of the array and any repeated records.
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13)), ids(cache.getJSONArray("regions")));
        // Category ids are paired by index with the cache key each is stored under, so both arrays
        // must stay the same length and order; for example, category 1 is compared with the
        // adventures array.
        int[] categories = {1, 11, 2, 3, 4, 5, 9, 10};
        String[] names = {"adventures", "collections", "attractions", "events", "food", "accommodations", "paththroughhistory", "tasteny"};
        for (int i = 0; i < categories.length; i++) {
            // The expected ids come from the service's own metro listing around the fixed New York
            // coordinates rather than from a fixed list, so the cached ids must match whatever the
            // service returns.
            JSONObject listed = NetworkedActivity.PerformRequestToWebserviceOnThread("metro?lat=" + CoreActivity.NY_LATITUDE + "&long=" + CoreActivity.NY_LONGITUDE + "&category=" + categories[i], true);
            assertEquals(names[i], ids(listed.getJSONArray("list")), ids(cache.getJSONArray(names[i])));
        }
        // Every CMS record the service lists must be cached, and no other.
        JSONObject cms = NetworkedActivity.PerformRequestToWebserviceOnThread("listingcms/list", true);
        assertEquals(ids(cms.getJSONArray("records")), ids(cache.getJSONArray("listingCMS")));

        // The article's <img> now points at the local copy that ContentWebView fills in.
        JSONObject article = record(cache.getJSONArray("listingCMS"), 901);
        // The stored content keeps the {$NYCachedDirectory} placeholder instead of a real path,
        // and the file name joins the record id 901 with the image name.
        assertTrue(article.getString("content").contains("<img src=\"file://{$NYCachedDirectory}/listingCMS_html_901_cms_article.png\">"));
        // htmlImages names the same file as the rewritten src; the next test seeds such a list to
        // check that an article's images are deleted along with it.
        assertEquals("listingCMS_html_901_cms_article.png", article.getJSONArray("htmlImages").getString(0));

        // The images can still be arriving after the lock clears, so this waits on files, and only
        // a non-empty file counts. Listing 21 is accepted under either the plain or the tile
        // prefix.
        Harness.waitUntil("region, listing and CMS images", () -> storedImage("cached_image_7_") && storedImage("cached_image_2_")
                && (storedImage("cached_image_21_") || storedImage("cached_image_tile21_")));
    }

    /**
     * Yesterday's state is written by hand; writeCache gives every other category an empty array,
     * so the file has the shape the app writes.
     */
    @Test
    public void nextDaysSyncReplacesRecordsAndRemovesWhatTheServiceNoLongerLists() throws Exception {
        // Yesterday's cache: an attraction that is still listed, under an old name, and an
        // attraction and an article that the service no longer lists, each with its images.
        writeCache(new JSONObject()
                .put("attractions", new JSONArray("[{\"id\":106,\"name\":\"Old name\"},{\"id\":999,\"name\":\"Closed Museum\"}]"))
                .put("listingCMS", new JSONArray("[{\"id\":950,\"regionid\":\"6\",\"htmlImages\":[\"listingCMS_html_950_old.png\"]}]")));
        // Each file name either ends in the id of a record about to be dropped (999 or 950) or is
        // listed in that article's htmlImages; only the file's existence matters, not its content.
        for (String image : new String[] {"cached_image_2_999.png", "cached_image_21_950.png", "listingCMS_html_950_old.png"}) {
            write(image, "png");
        }
        // A last-run day of yesterday, in the same MMddyy form, lets the sync run again today.
        prefs().edit().putString(Cached.PREFERENCES_LASTRUN, day(-1)).commit();
        network(ConnectivityManager.TYPE_WIFI);

        splash();
        awaitSync();

        // Gathers every name stored under id 106, so a duplicate left by merging would appear as a
        // second entry instead of passing unnoticed.
        JSONArray attractions = cache().getJSONArray("attractions");
        List<String> saratoga = new ArrayList<>();
        for (int i = 0; i < attractions.length(); i++) {
            if (attractions.getJSONObject(i).getInt("id") == 106) {
                saratoga.add(attractions.getJSONObject(i).getString("name"));
            }
        }
        // Exactly one record for 106, carrying the name the service gives now.
        assertEquals(Arrays.asList("Saratoga Spa State Park"), saratoga);
        assertFalse(ids(attractions).contains(999));
        assertFalse(ids(cache().getJSONArray("listingCMS")).contains(950));
        // Every image of a dropped record must be gone from the files directory.
        for (String image : new String[] {"cached_image_2_999.png", "cached_image_21_950.png", "listingCMS_html_950_old.png"}) {
            assertFalse(image, file(image).exists());
        }
    }

    @Test
    public void syncRunsOnlyOnWifiAndOnlyOnceADay() {
        // With mobile data the splash must not sync at all: it writes no cache file and no
        // last-run day.
        network(ConnectivityManager.TYPE_MOBILE);
        splash();
        // A fixed wait, since there is no event to wait for when nothing should happen.
        Harness.settle(300);
        assertFalse(file(Cached.FILE_CACHED).exists());
        assertNull(prefs().getString(Cached.PREFERENCES_LASTRUN, null));

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, but with today already recorded, the sync is skipped.
        prefs().edit().putString(Cached.PREFERENCES_LASTRUN, day(0)).commit();
        splash();
        Harness.settle(300);
        assertFalse(file(Cached.FILE_CACHED).exists());
        // The default of true means an absent lock would fail this check, so the lock must be
        // stored as false.
        assertFalse(prefs().getBoolean(Cached.PREFERENCES_LOCK, true));
    }

    @Test
    public void syncKeepsTheCacheWhenTheServiceDoesNotAnswer() throws Exception {
        // The cache holds only 106 before the sync; with the service down it must keep that record
        // instead of being emptied.
        writeCache(new JSONObject().put("attractions", new JSONArray("[{\"id\":106,\"name\":\"Saratoga Spa State Park\"}]")));
        network(ConnectivityManager.TYPE_WIFI);
        Harness.service();
        serviceDown();

        Harness.seedLocation();
        // The splash is started without waiting for Home, since only the outcome of the sync is
        // checked.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // This wait ends only if the sync still records today and releases the lock when its
        // requests fail.
        awaitSync();

        assertEquals(new TreeSet<>(Arrays.asList(106)), ids(cache().getJSONArray("attractions")));
    }

    // Job: offline Home

    @Test
    public void homeShowsTheCachedItemsNearestFirstInMilesWhenTheServiceDoesNotAnswer() throws Exception {
        // The three tiles are nearest first, at 0.04, then 25.35, then 27.83 miles; only these
        // three are compared, so the rest of the cache doesn't affect the test.
        MainActivity home = offlineHome();

        // Everything (category 8) around Albany: Taste NY, history and attractions, with the
        // distance in miles that the tile reads out.
        assertEquals(Arrays.asList("Capital Region Taste NY Store 0.04 Miles Away", "Saratoga National Historical Park 25.35 Miles Away",
                "Saratoga Spa State Park 27.83 Miles Away"), tiles(home).subList(0, 3));
    }

    @Test
    public void homeOfflineKeepsToTheChosenRegionAndLeavesOutGalleryAndSignUpCards() throws Exception {
        MainActivity home = offlineHome();

        // Opens the region picker, picks Adirondacks, then switches to the CMS list so that only
        // articles are shown.
        home.findViewById(R.id.metro_region).performClick();
        Harness.settle(200);
        Harness.viewWithText(home.getWindow().getDecorView(), R.id.metro_region_popup_list_item_button, "Adirondacks").performClick();
        home.findViewById(R.id.metro_listing_cms).performClick();

        // Adirondacks (1) is in "1,3,6" but not in "7,10,11"; its gallery (type 17) and e-mail
        // sign-up (type 20) cards are left out.
        ListView list = home.findViewById(R.id.main_list);
        // Waits for one known Adirondacks article, then settles so that late rows are in place
        // before the absent ones are checked.
        Harness.waitUntil("the Adirondacks articles", () -> rows(list).contains("Five Historic Forts"));
        Harness.settle(300);
        List<String> shown = rows(list);
        // Each of these is excluded, by region, by card type, or because it isn't an article.
        for (String other : new String[] {"Ten Waterfalls Worth the Drive", "Get Trip Ideas by E-mail", "Autumn Colors Across the State", "Capital Region Taste NY Store"}) {
            assertFalse(other, shown.contains(other));
        }
    }

    @Test
    public void homeWithNothingCachedShowsTheEmptyRowWhenTheServiceDoesNotAnswer() {
        // Mobile data keeps the splash from syncing, so nothing is cached; the service goes down
        // only after the splash has produced the Home intent.
        network(ConnectivityManager.TYPE_MOBILE);
        Intent toMain = splash();
        serviceDown();

        MainActivity home = Harness.launch(MainActivity.class, toMain);
        // The empty row is matched by the app's own string resource, so the check holds in any
        // locale.
        Harness.waitUntil("the empty row", () -> Harness.texts(home.findViewById(R.id.main_list)).contains(home.getString(R.string.metro_list_noitems)));
    }

    @Test
    public void homeOfflineShowsACachedItemWithoutCoordinatesAfterTheOthers() throws Exception {
        // Record 199 has no latitude or longitude; the other two are the same places as in the
        // synced cache, so their distances match the first Home test.
        writeCache(new JSONObject()
                .put("attractions", new JSONArray("[{\"id\":199,\"type\":\"attraction\",\"name\":\"Albany Walking Tour\",\"regionid\":6,\"metro_color\":\"#ab2523\"},"
                        + "{\"id\":106,\"type\":\"attraction\",\"name\":\"Saratoga Spa State Park\",\"regionid\":6,\"latitude\":43.0545,\"longitude\":-73.8007,\"metro_color\":\"#ab2523\"}]"))
                .put("paththroughhistory", new JSONArray("[{\"id\":503,\"type\":\"pthistory\",\"name\":\"Saratoga National Historical Park\",\"regionid\":6,\"latitude\":43.0111,\"longitude\":-73.6479,\"metro_color\":\"#ab2523\"}]")));
        // Mobile data stops a sync from replacing this hand-written cache.
        network(ConnectivityManager.TYPE_MOBILE);
        Intent toMain = splash();
        serviceDown();

        MainActivity home = Harness.launch(MainActivity.class, toMain);
        Harness.waitUntil("offline tiles", () -> tiles(home).size() >= 3);

        // The walking tour has no distance to read out.
        assertEquals(Arrays.asList("Saratoga National Historical Park 25.35 Miles Away", "Saratoga Spa State Park 27.83 Miles Away",
                "Albany Walking Tour "), tiles(home));
    }

    // Job: offline region detail

    @Test
    public void regionDetailShowsTheCachedRegionWhenTheServiceDoesNotAnswer() throws Exception {
        // A full sync first; then the service goes down, so the region screen has to read region 6
        // from the cache.
        network(ConnectivityManager.TYPE_WIFI);
        splash();
        awaitSync();
        serviceDown();

        RegionActivity region = Harness.launch(RegionActivity.class, new Intent(Harness.app(), RegionActivity.class).putExtra(RegionListingFragment.EXTRA_REGIONID, 6));
        ListView list = region.findViewById(R.id.offline_detail_list);
        Harness.waitUntil("the cached region", () -> list.getAdapter().getCount() > 0);

        List<String> rows = rows(list);
        // The first seven rows in order: the heading, the region's name and description, Top
        // Attractions with the distance row before the name, then More Attractions.
        assertEquals(Arrays.asList("Region Guide", "Capital - Saratoga", "The state capital, mineral springs and horse racing.", "Top Attractions",
                "27.83 Miles Away", "Saratoga Spa State Park", "More Attractions"), rows.subList(0, 7));
        // The region's articles follow the same region filter as Home.
        assertTrue(rows.contains("Five Historic Forts"));
        assertFalse(rows.contains("Ten Waterfalls Worth the Drive"));
        View row = null;
        // The loop stops at the first row that names the park, which the sublist check above has
        // already shown is present.
        for (int i = 0; row == null; i++) {
            View view = list.getAdapter().getView(i, null, list);
            row = Harness.texts(view).contains("Saratoga Spa State Park") ? view : null;
        }
        ImageView tile = row.findViewById(R.id.offline_detail_item_tiles_imageview_1);
        // The picture is loaded from the files the sync stored, so the drawable appears some time
        // after the row.
        Harness.waitUntil("the tile's kept picture", () -> tile.getDrawable() != null);
    }

    @Test
    public void regionDetailWithNothingCachedAlertsWhenTheServiceDoesNotAnswer() {
        // No sync has run, so there is no cache file, and with the service down the screen can
        // only alert.
        Harness.service();
        Harness.seedLocation();
        serviceDown();

        RegionActivity region = Harness.launch(RegionActivity.class, new Intent(Harness.app(), RegionActivity.class).putExtra(RegionListingFragment.EXTRA_REGIONID, 6));
        Harness.waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(region.getString(R.string.cached_error_load_msg), shadowOf(alert).getMessage().toString());
    }

    // Helpers

    private static void network(int type) {
        // Installs a connected network of the given type, which every later connection check sees
        // until the next call.
        ConnectivityManager connectivity = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the launcher through the splash; returns the intent it starts Home with. */
    private static Intent splash() {
        Harness.service();
        Harness.seedLocation();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        return Harness.nextStarted(MainActivity.class);
    }

    /** The sync records the day when it starts and clears the lock once the records are stored. */
    private static void awaitSync() {
        String today = day(0);
        Harness.waitUntil("the cache sync", () -> today.equals(prefs().getString(Cached.PREFERENCES_LASTRUN, null))
                && !prefs().getBoolean(Cached.PREFERENCES_LOCK, true));
    }

    /** The day key the sync stores, for today plus the given number of days. */
    private static String day(int offset) {
        // The L suffix makes the product a long; as an int, days times 86400000 would overflow
        // beyond about 24.8 days. For example, an offset of -1 gives yesterday as MMddyy.
        return new SimpleDateFormat("MMddyy", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /** Points the app at a port where nothing listens. */
    private static void serviceDown() {
        // Port 0 lets the system choose a free port; the socket closes at the end of the try
        // block, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(NetworkedActivity.WEBSERVICE_URL_SETTING, "http://localhost:" + socket.getLocalPort() + "/api/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Home on Wi-Fi after the splash's sync has stored the records, with the service then down, once it shows the cached tiles. */
    private static MainActivity offlineHome() {
        network(ConnectivityManager.TYPE_WIFI);
        Intent toMain = splash();
        awaitSync();
        serviceDown();
        MainActivity home = Harness.launch(MainActivity.class, toMain);
        Harness.waitUntil("offline tiles", () -> tiles(home).size() >= 3);
        return home;
    }

    private static SharedPreferences prefs() {
        // The preferences file that holds the sync's last-run day and lock.
        return Harness.app().getSharedPreferences(CoreActivity.CORE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File file(String name) {
        return new File(Harness.app().getFilesDir(), name);
    }

    private static void write(String name, String content) throws Exception {
        Files.write(file(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A cache file as the app writes it: every category, here empty unless given. */
    private static void writeCache(JSONObject records) throws Exception {
        // Every category key gets an array; optJSONArray returns null for a key not given, and
        // that selects an empty array.
        JSONObject cache = new JSONObject();
        for (String name : new String[] {"adventures", "collections", "attractions", "events", "food", "accommodations", "regions", "paththroughhistory", "tasteny", "listingCMS"}) {
            cache.put(name, records.optJSONArray(name) != null ? records.getJSONArray(name) : new JSONArray());
        }
        write(Cached.FILE_CACHED, cache.toString());
    }

    private static JSONObject cache() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(Cached.FILE_CACHED).toPath()), StandardCharsets.UTF_8));
    }

    private static Set<Integer> ids(JSONArray records) throws Exception {
        // A TreeSet, so comparisons ignore order and repeated ids.
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < records.length(); i++) {
            ids.add(records.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    private static JSONObject record(JSONArray records, int id) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getInt("id") == id) {
                return records.getJSONObject(i);
            }
        }
        // Fails with the missing id instead of returning null.
        throw new AssertionError("no record " + id);
    }

    private static boolean storedImage(String prefix) {
        // listFiles returns null when the directory can't be read, which the null check covers.
        File[] files = Harness.app().getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        return files != null && Arrays.stream(files).anyMatch(f -> f.length() > 0);
    }

    /** The texts of every row of the list, as its adapter builds them. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // getView gets no view to reuse, so every row is built fresh, including rows not on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(Harness.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** What each Home tile reads out: its name and distance or date. */
    private static List<String> tiles(MainActivity home) {
        List<String> tiles = new ArrayList<>();
        collectTiles(home.findViewById(R.id.main_list), tiles);
        return tiles;
    }

    private static void collectTiles(View view, List<String> tiles) {
        // A hidden view and everything below it are skipped, so tiles the app hides are not
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Tiles are recognised by their button id and read from the content description; a tile
        // without a distance reads its name followed by a space, as in "Albany Walking Tour ".
        if (view.getId() == R.id.metro_list_item_button && view.getContentDescription() != null) {
            tiles.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }
}
