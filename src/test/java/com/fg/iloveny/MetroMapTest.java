/*
 * Opens the metro map from Home's action bar with the stored location set to Lake Placid, then
 * checks the marker set, marker icons, the info bubble's texts and the activity its button starts,
 * the category filter popup, clustering on zoom, and the way back to the list. homeAtLakePlacid
 * writes the coordinates to shared preferences once Home shows its tiles. openMap then presses the
 * map button and waits for MetroMapFragment in the container, and map fetches the fragment's
 * GoogleMap. waitForMarkers compares marker titles, using a cluster's icon text when it has no
 * title, and needs the markers unchanged for half a second. That way a later rebuild cannot
 * replace them after the check.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Model.CoreActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The metro map, from Home's map button: markers for the listings around the stored location,
 * clustered when the map zooms out, the info bubble that opens a detail, the category filter, and
 * back to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MetroMapTest {

    /** Lake Placid, where the stand-in's data has an attraction, a restaurant, a stay, an adventure and a tour. */
    private static final String LAT = "44.2820";
    /**
     * Kept as a string because it is stored with putString, like LAT.
     */
    private static final String LONG = "-73.9830";
    /** The markers of the places near Lake Placid, each on its own at the map's first zoom. */
    private static final String[] NEARBY = {"101-attraction", "308-restaurant", "401-accomodation", "701-adventure", "801-adventure"};

    @Test
    public void mapButtonShowsNearbyMarkersWhoseBubbleOpensTheDetailAndTheFilterNarrowsThem() {
        MainActivity home = homeAtLakePlacid();
        MetroMapFragment fragment = openMap(home);
        GoogleMap map = map(fragment);
        // Passes only when the set of titles equals NEARBY exactly, with nothing more or less.
        waitForMarkers(map, NEARBY);

        Marker lodge = marker(map, "401-accomodation");
        map.performMarkerClick(lodge);
        // The tapped marker switches to the dark icon.
        assertEquals(R.drawable.map_marker_dark, lodge.getIcon().getResourceId());
        View bubble = fragment.getView().findViewById(R.id.metro_map_infowindow);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bubble must show both the name and the distance text.
        assertTrue(Harness.texts(bubble).containsAll(Arrays.asList("Mirror Lake Lodge", "0.35 Miles Away")));
        bubble.findViewById(R.id.metro_map_infowindow_button).performClick();
        Harness.assertDetail(Harness.nextStarted(ListingsDetailActivity.class), 5, 401);

        fragment.getView().findViewById(R.id.metro_map_filter).performClick();
        View filter = shadowOf(Harness.app()).getLatestPopupWindow().getContentView();
        // Two taps on Attractions and then Places to Stay must leave only the stay marker, as the
        // wait below checks.
        tap(filter, "Attractions");
        tap(filter, "Attractions");
        tap(filter, "Places to Stay");
        tap(filter, "GO");
        Harness.settle(600); // the popup fades out, then the map fetches for the chosen category
        waitForMarkers(map, "401-accomodation");

        // The same action bar leads back, and the test waits for MainFragment in the container.
        home.findViewById(R.id.action_bar_metro).performClick();
        Harness.waitUntil("the list", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }

    @Test
    public void adventureBubbleOpensTheTourOrTheAdventureByItsCollectionAndOnlyTheChosenMarkerIsDark() {
        MainActivity home = homeAtLakePlacid();
        MetroMapFragment fragment = openMap(home);
        GoogleMap map = map(fragment);
        waitForMarkers(map, NEARBY);
        View button = fragment.getView().findViewById(R.id.metro_map_infowindow_button);

        Marker tour = marker(map, "801-adventure");
        map.performMarkerClick(tour);
        // The same bubble button serves each marker; 801 must start StartActivity and 701
        // AdventureV2Activity, though both titles end in "adventure".
        button.performClick();
        Harness.assertDetail(Harness.nextStarted(StartActivity.class), 11, 801);

        Marker adventure = marker(map, "701-adventure");
        map.performMarkerClick(adventure);
        button.performClick();
        Harness.assertDetail(Harness.nextStarted(AdventureV2Activity.class), 1, 701);
        // Choosing the second marker sets the first back to the plain icon.
        assertEquals(R.drawable.map_marker, tour.getIcon().getResourceId());
        assertEquals(R.drawable.map_marker_dark, adventure.getIcon().getResourceId());
    }

    @Test
    public void withoutLocationPermissionTheMapStillShowsItsMarkers() {
        MainActivity home = homeAtLakePlacid();
        // Permissions are denied after Home has loaded but before the map opens.
        shadowOf(Harness.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        waitForMarkers(map(openMap(home)), NEARBY);
    }

    @Test
    public void zoomedOutTheNearbyPlacesShowAsOneClusterWithTheirCountWhichSplitsAsTheMapZoomsIn() {
        GoogleMap map = map(openMap(homeAtLakePlacid()));
        waitForMarkers(map, NEARBY);

        // What a pinch does: the camera moves and the map calls the app's camera listeners.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.2820, -73.9830), 10));
        // At zoom 10 the five nearby places merge into one cluster titled by its count, "5", while
        // 102-attraction shows on its own.
        waitForMarkers(map, "5", "102-attraction");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.2820, -73.9830), 13));
        // At zoom 13 the cluster splits back into the five separate markers.
        waitForMarkers(map, NEARBY);
    }

    /** Home, once it shows its tiles (leaving it while it still loads is Home's matter), with the location then stored at Lake Placid. */
    private static MainActivity homeAtLakePlacid() {
        MainActivity home = Harness.launchToHome();
        Harness.waitUntil("Home's tiles", () -> Harness.texts(home.getWindow().getDecorView()).contains("Capital Region Taste NY Store"));
        // Settles after the tiles show, before the preferences are written.
        Harness.settle(300);
        // commit writes synchronously, so the map reads the new coordinates when it opens.
        Harness.app().getSharedPreferences(CoreActivity.CORE_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CoreActivity.PREFERENCES_LOCATION_LAT, LAT)
                .putString(CoreActivity.PREFERENCES_LOCATION_LONG, LONG)
                .commit();
        return home;
    }

    private static MetroMapFragment openMap(MainActivity home) {
        home.findViewById(R.id.action_bar_metro_map).performClick();
        Harness.waitUntil("the map", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MetroMapFragment);
        return (MetroMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static GoogleMap map(MetroMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        Harness.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** Waits until the map shows markers with these titles (a cluster's: its count) and no rebuild has replaced them for half a second. */
    private static void waitForMarkers(GoogleMap map, String... titles) {
        Set<String> expected = new TreeSet<>(Arrays.asList(titles));
        // One-element arrays give the polling lambda state it can change between calls.
        List<Marker>[] last = new List[1];
        long[] since = new long[1];
        Harness.waitUntil("markers " + expected, () -> {
            List<Marker> markers = map.getMarkers();
            // A list that differs from the previous poll restarts the half-second clock.
            if (!markers.equals(last[0])) {
                last[0] = markers;
                since[0] = System.currentTimeMillis();
            }
            return expected.equals(titles(markers)) && System.currentTimeMillis() - since[0] >= 500;
        });
    }

    private static Set<String> titles(List<Marker> markers) {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : markers) {
            // Cluster markers have no title, so their count is read from the icon text.
            titles.add(marker.getTitle() != null ? marker.getTitle() : marker.getIcon().getText());
        }
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the string, ignoring
        // case, so only exact matches are kept.
        found.removeIf(view -> !text.contentEquals(((TextView) view).getText()));
        // Exactly one match is required, so a label that is ambiguous fails instead of clicking
        // the wrong view.
        assertEquals("one view with " + text, 1, found.size());
        found.get(0).performClick();
        Harness.settle(100);
    }
}
