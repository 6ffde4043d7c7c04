package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.MetroListItem;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
        assertEquals("New York State", ((Button) home.findViewById(R.id.metro_region)).getText().toString());

        home.findViewById(R.id.metro_attractions).performClick();
        Harness.waitUntil("the attractions", () -> loaded(feed) && Harness.texts(feed).contains("Saratoga Spa State Park"));
        tileNamed(feed, "Saratoga Spa State Park").performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        assertEquals(2, detail.getIntExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 0));
        assertEquals(106, detail.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));

        List<List<String>> rows = rowsOf(feed);
        assertEachShownOnce(served("regionid=0&category=2", Harness.LATITUDE, Harness.LONGITUDE), rows);
        assertEquals(0, rowsShowing("Capital Region Taste NY Store", rows));
    }

    /**
     * Near Long Island the first page ends on a half row (Boldt Castle) and the second starts with
     * a video (Paddling the Thousand Islands); on the first page a large tile (Statue of Liberty)
     * follows a lone tiny one.
     */
    @Test
    public void everyTileShowsOnceAsTheFeedPages() {
        MainActivity home = launchToHomeAt(40.8, -73.59);
        ListView feed = home.findViewById(R.id.main_list);

        List<List<String>> rows = rowsOf(feed);

        List<String> served = served("regionid=0&category=8&collection=1", 40.8, -73.59);
        assertTrue(served.size() > 60 && served.contains("Paddling the Thousand Islands") && served.contains("Statue of Liberty"));
        assertEachShownOnce(served, rows);
    }

    /**
     * A location in Albany County: Home shows the Capital - Saratoga feed, registers the push
     * token for that region and shows that region's promo; the region popup then changes it.
     */
    @Test
    @Config(shadows = AlbanyGeocoder.class)
    public void regionComesFromTheStoredLocationAndFromThePopup() {
        MainActivity home = Harness.launchToHome();
        ListView feed = home.findViewById(R.id.main_list);
        Button region = home.findViewById(R.id.metro_region);
        assertEquals("Capital - Saratoga", region.getText().toString());
        assertEachShownOnce(served("regionid=6&category=8&collection=1", Harness.LATITUDE, Harness.LONGITUDE), rowsOf(feed));
        Harness.waitUntil("the region registration", () -> Harness.service().getRecorded("add-user-to-region").stream()
                .anyMatch(query -> query.startsWith("region=6&device_id=" + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken())));
        assertEquals("Saratoga Summer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        headerButton(home, R.id.metro_region).performClick();
        viewWithText(home.getContainer(), R.id.metro_region_popup_list_item_button, "Finger Lakes").performClick();
        Harness.waitUntil("the Finger Lakes feed", () -> loaded(feed) && Harness.texts(feed).contains("Finger Lakes"));
        assertEachShownOnce(served("regionid=10&category=8&collection=1", Harness.LATITUDE, Harness.LONGITUDE), rowsOf(feed));

        headerButton(home, R.id.metro_tasteny).performClick();
        Harness.waitUntil("the empty Taste NY feed", () -> loaded(feed) && Harness.texts(feed).contains(home.getString(R.string.metro_list_noitems)));
    }

    @Test
    public void subcategoryFilterNarrowsTheCategory() {
        MainActivity home = Harness.launchToHome();
        ListView feed = home.findViewById(R.id.main_list);
        home.findViewById(R.id.metro_attractions).performClick();
        Harness.waitUntil("the attractions", () -> loaded(feed) && Harness.texts(feed).contains("Saratoga Spa State Park"));

        home.findViewById(R.id.metro_subcategory).performClick();
        List<String> popup = Harness.texts(home.findViewById(R.id.metro_subcategory_popup_list));
        assertEquals(List.of("Arts & Culture", "Landmarks", "Museums", "Parks & Trails", "Sports & Recreation"), popup);
        viewWithText(home.getContainer(), R.id.metro_subcategory_popup_list_item_button, "Museums").performClick();
        Harness.waitUntil("GO", () -> "GO".equals(((Button) home.findViewById(R.id.metro_subcategory_popup_close)).getText().toString()));
        home.findViewById(R.id.metro_subcategory_popup_close).performClick();

        Harness.waitUntil("the museums", () -> loaded(feed) && !Harness.texts(feed).contains("Saratoga Spa State Park"));
        List<List<String>> rows = rowsOf(feed);
        assertEachShownOnce(served("regionid=0&category=2&subcategories[]=Museums", Harness.LATITUDE, Harness.LONGITUDE), rows);
        assertEquals(0, rowsShowing("Saratoga Spa State Park", rows));
    }

    // helpers

    private static MainActivity launchToHomeAt(double latitude, double longitude) {
        Harness.service();
        Harness.seedLocation();
        Harness.app().getSharedPreferences(CoreActivity.CORE_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CoreActivity.PREFERENCES_LOCATION_LAT, String.valueOf(latitude))
                .putString(CoreActivity.PREFERENCES_LOCATION_LONG, String.valueOf(longitude))
                .commit();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        return Harness.launch(MainActivity.class, Harness.nextStarted(MainActivity.class));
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
     * The names of the Home feed items that the stand-in service answers for the query, nearest
     * first; e-mail sign-up tiles show no name and are left out.
     */
    private static List<String> served(String query, double latitude, double longitude) {
        String url = Harness.service().getBaseUrl() + "metro?" + query + "&page=1&perpage=1000&lat=" + latitude + "&long=" + longitude;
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

    /** A geocoder that places every location in Albany County (zip 12207). */
    @Implements(Geocoder.class)
    public static class AlbanyGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setSubAdminArea("Albany County");
            address.setPostalCode("12207");
            return List.of(address);
        }
    }

    /** The view with the id that shows the text, under root. */
    private static View viewWithText(View root, int id, String text) {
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
