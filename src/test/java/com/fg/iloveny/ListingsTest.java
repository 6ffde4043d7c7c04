/*
 * Drives MainActivity under Robolectric from Home through the drawer into a listing type and
 * checks its rows, map markers, paging loader, detail intents and location panel. Each test starts
 * from Harness.launchToHome, and most go through attractions, which opens Listings ▸ Attractions
 * and waits for a first page. The static helpers then read rows out of listing_container, fetch
 * the GoogleMap through its asynchronous callback and pick markers by snippet. Waits poll a
 * condition with Harness.waitUntil, except where nothing is meant to change and only a settle
 * period can be used. The service test changes a JVM system property and sets it back in a finally
 * block.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.Model.DrawerItem;
import com.fg.iloveny.Model.NetworkedActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Listings of a type (drawer Listings ▸ a type): the paged list, its map, the detail a row or an
 * info window opens, and the location panel.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {

    @Test
    public void attractionsFromTheDrawerPageAndOpenTheirDetailFromRowAndMap() {
        // attractions returns only once at least ten rows are loaded and no page is loading.
        MainActivity main = attractions();
        List<View> rows = rows(main);
        assertEquals("Saratoga Spa State Park", name(rows.get(0)));
        GoogleMap map = map(main);
        // The map holds one marker per row plus the own-location marker; listingMarkers drops the
        // one whose snippet is "location" so the counts can match.
        assertEquals(rows.size(), listingMarkers(map).size());

        // Scrolling to the loader asks for the next page; a short page ends the paging.
        View loader = main.getListing().getLoader();
        View scroll = main.findViewById(R.id.listing_scrollview);
        // Waits until layout has put the loader below the viewport; before layout getBottom is 0,
        // and scrollTo(0, 0) would not move the list at all.
        Harness.waitUntil("list laid out with its loader", () -> loader.getParent() != null && loader.getBottom() > scroll.getHeight());
        scroll.scrollTo(0, loader.getBottom());
        // The loader being taken off its parent is the sign that paging has stopped.
        Harness.waitUntil("paging to end", () -> loader.getParent() == null);

        // The row click must start ListingsDetailActivity, and nextStarted returns the intent that
        // was started.
        rows.get(0).performClick();
        Intent fromRow = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(fromRow, 2, 106);

        // The marker's info window names the listing; tapping it opens that listing (not id -1).
        Marker falls = marker(map, "Kaaterskill Falls");
        map.performMarkerClick(falls);
        // The info window view is a Button whose text is the listing name.
        assertEquals("Kaaterskill Falls", ((Button) map.getInfoWindowView()).getText().toString());
        map.performInfoWindowClick(falls);
        Intent fromMap = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(fromMap, 2, 107);
    }

    @Test
    public void aPlaceTypedInTheLocationPanelMovesTheListingsThere() {
        MainActivity main = attractions();
        GoogleMap map = map(main);
        View panel = locationPanel(main, map);

        AutoCompleteTextView address = main.findViewById(R.id.listing_location_address);
        // A partial name; place suggestions arrive asynchronously, so the test polls until the
        // adapter has at least one item.
        address.setText("Lake Pl");
        Harness.waitUntil("place suggestions", () -> address.getAdapter() != null && address.getAdapter().getCount() > 0);
        assertEquals("Lake Placid, NY, USA", address.getAdapter().getItem(0));

        // Submits the first suggestion exactly as offered.
        address.setText((String) address.getAdapter().getItem(0));
        main.findViewById(R.id.listing_location_submit).performClick();
        // rows(main) is read again on each poll because the reload replaces the row views;
        // "Olympic Center" first shows the new place's listings.
        Harness.waitUntil("listings around Lake Placid", () -> !rows(main).isEmpty() && name(rows(main).get(0)).equals("Olympic Center"));
        LatLng target = map.getCameraPosition().target;
        // A tolerance of 0.05 accepts any latitude from 44.23 to 44.33.
        assertEquals(44.28, target.latitude, 0.05);
        Harness.waitUntil("panel closed", () -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void anAddressTheGeocoderDoesNotKnowKeepsThePanelOpenAndTheList() {
        MainActivity main = attractions();
        View panel = locationPanel(main, map(main));

        ((TextView) main.findViewById(R.id.listing_location_address)).setText("Nowhere At All");
        main.findViewById(R.id.listing_location_submit).performClick();
        // Nothing is supposed to change here, so there is no condition to poll; the test lets 800
        // ms pass, then checks that both the panel and the first row are unchanged.
        Harness.settle(800);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Saratoga Spa State Park", name(rows(main).get(0)));
    }

    @Test
    public void aListingTheServiceDoesNotAnswerShowsNoDataAndStopsLoading() {
        MainActivity main = Harness.launchToHome();
        // Saved so the finally block can set it back.
        String service = System.getProperty(NetworkedActivity.WEBSERVICE_URL_SETTING);
        // Points the service at port 1 on localhost, where the request is expected to fail.
        System.setProperty(NetworkedActivity.WEBSERVICE_URL_SETTING, "http://localhost:1/api/");
        try {
            drawer(main, main.getString(R.string.Listings));
            drawer(main, main.getString(R.string.Food_amp_Drink));
            // loaded needs one non-empty row and listingLoading false; here that row is the
            // no-data item.
            Harness.waitUntil("no data row", () -> loaded(main));
        } finally {
            System.setProperty(NetworkedActivity.WEBSERVICE_URL_SETTING, service);
        }
        ListingsFragment listings = (ListingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(main.getString(R.string.listing_nodataitem), name(rows(main).get(0)));
        // The done flag and the detached loader together show that loading has ended.
        assertTrue(listings.done);
        assertNull(main.getListing().getLoader().getParent());
    }

    // region helpers

    /** From the launcher to Home, then the drawer's Listings ▸ Attractions, with its first page. */
    static MainActivity attractions() {
        MainActivity main = Harness.launchToHome();
        drawer(main, main.getString(R.string.Listings));
        drawer(main, main.getString(R.string.Attractions));
        // Both conditions matter: loaded alone could pass on a partial first page.
        Harness.waitUntil("attraction rows", () -> loaded(main) && rows(main).size() >= 10);
        return main;
    }

    /** The listing shows a page and is not loading another. */
    static boolean loaded(MainActivity main) {
        // findFragmentById returns null before the fragment is added, and loaded then reports
        // false.
        ListingsFragment listings = (ListingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        return listings != null && !listings.listingLoading && !rows(main).isEmpty();
    }

    /** Opens the drawer with the action bar's menu button and taps the item of that text. */
    static void drawer(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.drawer_list);
        // Presses the menu button only when the list is not shifted and the container sits at x 0,
        // so an already open drawer is not toggled shut by a second press.
        if (list.getTranslationX() == 0 && main.findViewById(R.id.container).getX() == 0) {
            main.findViewById(R.id.action_bar_menu).performClick();
            Harness.settle(300);
        }
        // Searches linearly by DrawerItem.text and clicks the first match; if there is no match,
        // an AssertionError names the missing text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((DrawerItem) list.getAdapter().getItem(i)).text)) {
                // Passes a null view and uses the position as the id.
                list.performItemClick(null, i, i);
                Harness.settle(300);
                return;
            }
        }
        throw new AssertionError("no drawer item " + text);
    }

    /** The listing rows shown (the loader and other views left out). */
    static List<View> rows(MainActivity main) {
        List<View> rows = new ArrayList<>();
        LinearLayout container = main.findViewById(R.id.listing_container);
        // A null container, as before the listing layout exists, yields an empty list instead of
        // throwing.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Only children holding listing_item_text count, which leaves out the loader.
            if (row.findViewById(R.id.listing_item_text) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    static String name(View row) {
        TextView text = row.findViewById(R.id.listing_item_text);
        TextView top = row.findViewById(R.id.listing_item_top);
        // Uses listing_item_text when it is not empty and otherwise falls back to
        // listing_item_top.
        return text.getText().length() > 0 ? text.getText().toString() : top.getText().toString();
    }

    static GoogleMap map(MainActivity main) {
        // The one-element array lets the callback lambda store the map; the callback runs later,
        // so the method polls until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        Harness.waitUntil("map", () -> map[0] != null);
        return map[0];
    }

    /** Taps the map's own-location marker and waits for the location panel it opens. */
    private static View locationPanel(MainActivity main, GoogleMap map) {
        map.performMarkerClick(marker(map, "location"));
        View panel = main.findViewById(R.id.listing_location_layout);
        Harness.waitUntil("location panel", () -> panel.getVisibility() == View.VISIBLE);
        return panel;
    }

    private static List<Marker> listingMarkers(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Calling equals on the constant copes with markers that have a null snippet.
            if (!"location".equals(marker.getSnippet())) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private static Marker marker(GoogleMap map, String snippet) {
        for (Marker marker : map.getMarkers()) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        // The error lists every marker so a failure shows what the map did hold.
        throw new AssertionError("no marker " + snippet + " in " + map.getMarkers());
    }

    // endregion
}
