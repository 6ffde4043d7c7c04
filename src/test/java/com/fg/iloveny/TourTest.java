/*
 * Robolectric tests for audio tours. They cover the drawer's tour list and its paging, a tour's
 * start screen and its save-for-offline toggle, and the tour pager with its directions, stop
 * audio, location popups, gallery, stops list and payoff page. They also cover opening saved and
 * unsaved tours offline. setUp pauses the Choreographer and registers a MediaPlayer create
 * listener, so each player the code creates lands in players. playing() scans that list for one in
 * STARTED state, which is how the tests tell whether audio runs. startTour() opens tour 804's
 * start screen, optionally switches to manual, and launches DetailActivity from the Intent Explore
 * sends.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.Collection.DetailActivity;
import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Collection.TransportationFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio tours: the list from the drawer, a tour's start screen and the tour's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /**
     * The tour's listing id, used both in the start Intent and in the saved favourites.
     */
    private static final int TOUR = 804;
    private static final String TOUR_NAME = "Saratoga Springs Stroll";

    /**
     * Filled by the create listener with each player made during a test. A new test instance
     * starts it empty, and a test that starts a second tour clears it itself.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The payoff page bobs its arrow for as long as it is shown: frames come only as the clock
        // advances, so idling never runs that loop forever.
        ShadowChoreographer.setPaused(true);
        // Every MediaPlayer made from here on is recorded, even one never started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void drawerAudioToursOpensATourStartScreenThatSavesAndStartsTheTour() throws Exception {
        MainActivity home = Harness.launchToHome();

        ListView list = openTourList(home);
        // Waits for the tour tiles, then checks the heading row is there too.
        Harness.awaitTicking("tour tiles", () -> Harness.texts(list).contains(TOUR_NAME));
        assertTrue(Harness.texts(list).contains("Audio Tours"));
        Harness.rowWith(list, TOUR_NAME).findViewById(R.id.collection_main_list_item_button).performClick();

        StartActivity start = Harness.launch(StartActivity.class, Harness.nextStarted(StartActivity.class));
        // Each string must appear somewhere on the start screen. The stats line keeps the
        // four-space gaps the screen shows.
        List<String> data = List.of(TOUR_NAME, "Capital - Saratoga", "4 Stops    10.1 Miles    About 1.0 Hours",
                "Congress Park", "Saratoga Spa State Park", "Saratoga National Historical Park", "Bring a cup for the springs.");
        Harness.awaitTicking("tour data", () -> Harness.texts(start.getWindow().getDecorView()).containsAll(data));

        // The network toggle saves the tour. The button then reads Online Mode, and
        // favorites_list.json holds the tour's listingId and name.
        start.findViewById(R.id.collection_start_toggle_network).performClick();
        Harness.awaitTicking("saved for offline use", () -> Harness.texts(start.getWindow().getDecorView()).contains(start.getString(R.string.Online_Mode)));
        String favorites = new String(Files.readAllBytes(new File(start.getFilesDir(), "favorites_list.json").toPath()));
        assertTrue(favorites.contains("\"listingId\":" + TOUR) && favorites.contains(TOUR_NAME));

        // Explore sends the tour id, autoplay on when manual was not picked, and the tour's whole
        // data as a JSON string in EXTRA_DATA.
        start.findViewById(R.id.collection_start_explore).performClick();
        Intent toTour = Harness.nextStarted(DetailActivity.class);
        assertEquals(TOUR, toTour.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
        assertTrue(toTour.getBooleanExtra("com.fg.iloveny.EXTRA_AUTOPLAY", false));
        assertEquals(TOUR_NAME, new JSONObject(toTour.getStringExtra("com.fg.iloveny.EXTRA_DATA")).getString("name"));
    }

    @Test
    public void aTourDrawsTheWayPlaysItsStopsAndEndsOnThePayoff() throws Exception {
        DetailActivity tour = startTour(true);
        ViewPager pager = tour.findViewById(R.id.pager);

        // First page: the way from where the user is to the start, drawn on the map and in steps.
        GoogleMap map = mapOf(fragment(tour, TransportationFragment.class).getView());
        // One polyline draws the route. Marker 0 is the seeded user location and marker 1 the
        // tour's start.
        Harness.awaitTicking("directions", () -> map.getPolylines().size() == 1);
        assertEquals(new LatLng(Harness.LATITUDE, Harness.LONGITUDE), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(43.079, -73.786), map.getMarkers().get(1).getPosition());
        assertTrue(Harness.texts(pager).contains("Head north"));
        assertPlaying(tour);

        // The last page: congratulations, the hearts and buttons animated in, recommendations.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        View email = tour.findViewById(R.id.button_email);
        // Waits for the more-arrow to show, then checks the email button has reached full scale 1.
        Harness.awaitTicking("the payoff animation", () -> tour.findViewById(R.id.collection_payoff_more_arrow).getVisibility() == View.VISIBLE);
        assertEquals(1f, email.getScaleX(), 0.001f);
        assertNotNull(tour.findViewById(R.id.collection_payoff_heart).getBackground());
        assertTrue(Harness.texts(pager).contains("You finished " + TOUR_NAME + "!"));
        ViewGroup recommendations = tour.findViewById(R.id.collection_payoff_recommendations_container);
        List<String> tiles = Harness.texts(recommendations);
        // In a recommendation tile the distance text comes before the name, so index 0 is the
        // distance and index 1 the name.
        assertEquals("Spa City Inn", tiles.get(1));
        assertEquals("0.05 Miles Away", tiles.get(0));
        // No player is in STARTED state on the payoff page.
        assertNull("no audio on the payoff page", playing());
        Harness.rowWith(recommendations, "Spa City Inn").findViewById(R.id.metro_list_item_button).performClick();
        Intent recommended = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(recommended, 5, 403);
    }

    @Test
    public void autoplayShowsWhereAStopIsFirstAndPlaysItWhenClosedManualPlaysNothing() {
        DetailActivity tour = startTour(true);
        ViewPager pager = tour.findViewById(R.id.pager);
        // With autoplay the first stop's audio starts on its own.
        Harness.awaitTicking("the first stop's audio", () -> playing() != null);

        // Page 2 first shows the stop's location popup, and the previous stop's audio is stopped.
        pager.setCurrentItem(2);
        Harness.awaitTicking("the stop's location", () -> Harness.popup() != null && Harness.texts(Harness.popup().getContentView()).contains("19 Roosevelt Dr, Saratoga Springs"));
        assertNull("the last stop's audio stopped", playing());
        GoogleMap map = mapOf(Harness.popup().getContentView());
        Harness.awaitTicking("the stop on the map", () -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(43.0545, -73.8007), map.getMarkers().get(0).getPosition());
        Harness.popup().getContentView().findViewById(R.id.collection_popup_navigate).performClick();
        // Navigate starts a maps Intent with the stop's coordinates as destination and zoom 15.
        assertEquals("http://maps.google.com/maps?daddr=43.0545,-73.8007&z=15", shadowOf(tour).getNextStartedActivity().getDataString());
        assertNull("nothing plays while the location shows", playing());

        // Submitting closes the popup and only then starts the stop's audio.
        Harness.popup().getContentView().findViewById(R.id.collection_popup_submit).performClick();
        Harness.awaitTicking("the stop's audio", () -> Harness.popup() == null && playing() != null);

        // Finishing the autoplay tour and clearing players lets the manual check start from
        // nothing.
        tour.finish();
        players.clear();
        DetailActivity manual = startTour(false);
        ViewPager manualPager = manual.findViewById(R.id.pager);
        // Makes sure the first page exists before moving to page 2.
        fragment(manual, TransportationFragment.class);
        manualPager.setCurrentItem(2);
        // After a second of settling, manual mode has shown no popup and created no player.
        Harness.settle(1000);
        assertNull(Harness.popup());
        assertTrue(players.isEmpty());
    }

    @Test
    public void aStopsGalleryTheStopsListAndAListingOfTheTourLeadOn() throws Exception {
        DetailActivity tour = startTour(true);
        ViewPager pager = tour.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Harness.awaitTicking("the information page", () -> Harness.texts(pager).contains("Taste the mineral water at the park's springs."));
        // Page 1's child view is found by its text, since a ViewPager's child order need not
        // follow page positions.
        View gallery = pager.getChildAt(pagerChildWith(pager, "Taste the mineral water at the park's springs.")).findViewById(R.id.gallery_scrollview);
        tap(gallery);
        Intent lightbox = Harness.nextStarted(LightboxActivity.class);
        assertEquals(0, lightbox.getIntExtra(LightboxActivity.EXTRA_POSITION, -1));
        // The data is JSON, so the slash in the media path is escaped.
        assertTrue(lightbox.getStringExtra(LightboxActivity.EXTRA_DATA).contains("media\\/tour.png"));

        tour.findViewById(R.id.action_bar_list).performClick();
        Harness.awaitTicking("the stops", () -> Harness.popup() != null);
        List<String> stops = Harness.texts(Harness.popup().getContentView());
        assertTrue(stops.toString(), stops.containsAll(List.of("On this Tour:", "Congress Park", "Saratoga Spa State Park", "Saratoga National Historical Park", "More Nearby")));
        // The stops list names the stops and More Nearby, but not the transport page's Getting to
        // title.
        assertFalse(stops.contains("Getting to Congress Park"));
        Harness.rowWith((ViewGroup) Harness.popup().getContentView().findViewById(R.id.collection_popup_list), "More Nearby")
                .findViewById(R.id.collection_popup_window_item_button).performClick();
        // Picking More Nearby moves the pager to item 4 and starts its audio.
        Harness.awaitTicking("the last stop", () -> pager.getCurrentItem() == 4 && playing() != null);

        // Opening a listing from More Nearby sends its detail Intent and stops the audio.
        View listing = Harness.rowWith((ViewGroup) pager.getChildAt(pagerChildWith(pager, "More Nearby")).findViewById(R.id.collection_collection_content), "Spa City Inn");
        listing.findViewById(R.id.collection_collection_item_button).performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 5, 403);
        assertNull("the audio stops for the listing", playing());
    }

    @Test
    public void theTourListPagesToItsEndAndWithoutAnAnswerShowsOnlyItsHeading() {
        MainActivity home = Harness.launchToHome();
        ListView list = openTourList(home);
        Harness.awaitTicking("tour tiles", () -> Harness.texts(list).contains(TOUR_NAME));
        // The first load holds the heading, ten tours and a loader row, 12 in all.
        assertEquals("the heading, a page of ten and the loader", 12, list.getAdapter().getCount());
        list.setSelection(11);
        // Scrolling to row 11 loads the next page. The wait ends when the last row is on screen
        // and has text.
        Harness.awaitTicking("the last page", () -> list.getLastVisiblePosition() == 11 && !Harness.texts(list.getChildAt(list.getChildCount() - 1)).isEmpty());
        // The next page brings one tour in place of the loader, so the count stays 12 and the last
        // row's loader is GONE.
        assertEquals("the heading and eleven tours", 12, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.loader).getVisibility());

        // Offline, going Home and back to the tour list leaves only the heading row.
        goOffline();
        Harness.openDrawerItem(home, home.getString(R.string.Home));
        ListView offline = openTourList(home);
        Harness.awaitTicking("the list settled", () -> offline.getAdapter().getCount() == 1);
        assertEquals(List.of("Audio Tours"), Harness.texts(offline));
    }

    @Test
    public void offlineASavedTourOpensFromItsCopyAndAnUnsavedOneHasNothingToOpen() throws Exception {
        StartActivity online = launchStart(TOUR);
        Harness.awaitTicking("tour data", () -> Harness.texts(online.getWindow().getDecorView()).contains(TOUR_NAME));
        online.findViewById(R.id.collection_start_toggle_network).performClick();
        Harness.awaitTicking("saved for offline use", () -> Harness.texts(online.getWindow().getDecorView()).contains(online.getString(R.string.Online_Mode)));
        // The stop audio is saved too. Exactly one finished audio_ file must exist, not counting
        // .part files.
        Harness.awaitTicking("its audio saved", () -> online.getFilesDir().list((dir, name) -> name.startsWith("audio_") && !name.endsWith(".part")).length == 1);

        goOffline();
        // Offline, the saved tour opens from its copy, and its detail plays the saved audio.
        StartActivity saved = launchStart(TOUR);
        Harness.awaitTicking("the saved copy", () -> Harness.texts(saved.getWindow().getDecorView()).contains("Saratoga Spa State Park"));
        saved.findViewById(R.id.collection_start_explore).performClick();
        DetailActivity tour = Harness.launch(DetailActivity.class, Harness.nextStarted(DetailActivity.class));
        assertPlaying(tour);

        // Tour 805 was never saved, so offline it shows no data and Explore sends no EXTRA_DATA.
        // The tour screen then shows an unknown-error alert whose neutral button finishes it.
        StartActivity unsaved = launchStart(805);
        Harness.settle(500);
        assertFalse(Harness.texts(unsaved.getWindow().getDecorView()).contains("Catskills Waterfalls"));
        unsaved.findViewById(R.id.collection_start_explore).performClick();
        Intent empty = Harness.nextStarted(DetailActivity.class);
        assertFalse(empty.hasExtra("com.fg.iloveny.EXTRA_DATA"));
        DetailActivity nothing = Harness.launch(DetailActivity.class, empty);
        Harness.awaitTicking("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nothing.getString(R.string.network_unknown_error), shadowOf(alert).getMessage().toString());
        alert.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        Harness.awaitTicking("the tour closed", nothing::isFinishing);
    }

    // region helpers

    /** The drawer's Audio Tours, and its list once shown. */
    private static ListView openTourList(MainActivity home) {
        // The fragment tagged Collection.MainFragment and its view may both be missing right after
        // the drawer tap, so both are waited on before main_list is read.
        Harness.openDrawerItem(home, home.getString(R.string.Audio_Tours));
        Harness.awaitTicking("the tour list", () -> home.getSupportFragmentManager().findFragmentByTag("Collection.MainFragment") != null
                && home.getSupportFragmentManager().findFragmentByTag("Collection.MainFragment").getView() != null);
        return home.getSupportFragmentManager().findFragmentByTag("Collection.MainFragment").getView().findViewById(R.id.main_list);
    }

    /** A tour's start screen from the intent the tour list sends (MainActivity.goToCollection). */
    private static StartActivity launchStart(int id) {
        // Carries only the listing id.
        Intent intent = new Intent(Harness.app(), StartActivity.class).putExtra("com.fg.iloveny.EXTRA_LISTINGID", id);
        return Harness.launch(StartActivity.class, intent);
    }

    /** The start screen, then its Explore button. */
    private DetailActivity startTour(boolean autoplay) {
        // Waits for the tour data before any button is tapped.
        StartActivity start = launchStart(TOUR);
        Harness.awaitTicking("tour data", () -> Harness.texts(start.getWindow().getDecorView()).contains(TOUR_NAME));
        if (!autoplay) {
            start.findViewById(R.id.collection_start_manual).performClick();
        }
        start.findViewById(R.id.collection_start_explore).performClick();
        return Harness.launch(DetailActivity.class, Harness.nextStarted(DetailActivity.class));
    }

    private void assertPlaying(DetailActivity tour) throws Exception {
        // Waits for a started player, then checks there is exactly one finished audio_ file, of
        // the same size as stubs/media/stop.wav, and that it is the playing player's data source.
        // This shows the stop plays from the local copy.
        Harness.awaitTicking("the stop's audio", () -> playing() != null);
        File[] audio = tour.getFilesDir().listFiles((dir, name) -> name.startsWith("audio_") && !name.endsWith(".part"));
        assertEquals(1, audio.length);
        assertEquals(Files.size(new File("stubs/media/stop.wav").toPath()), audio[0].length());
        assertEquals(DataSource.toDataSource(audio[0].getPath()), shadowOf(playing()).getDataSource());
    }

    /** The player that is playing, or null. */
    private MediaPlayer playing() {
        // Returns the first player in STARTED state. Paused, stopped or prepared players count as
        // not playing.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        return null;
    }

    /** The page fragment of that type, once the pager has made it. */
    private static <T extends Fragment> T fragment(DetailActivity tour, Class<T> type) {
        // The lambda cannot assign a local, so the match goes into a list. It is read only after
        // the wait has seen a fragment of that type with a view.
        List<T> found = new ArrayList<>();
        Harness.awaitTicking(type.getSimpleName(), () -> {
            for (Fragment fragment : tour.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found.add(type.cast(fragment));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static GoogleMap mapOf(View page) {
        // A one-element array carries the map out of the async callback, since lambdas capture
        // only effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) page.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        Harness.awaitTicking("the map", () -> map[0] != null);
        return map[0];
    }

    /** The index of the pager's child page that shows the text. */
    private static int pagerChildWith(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Harness.texts(pager.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no page with " + text);
    }

    /** A finger down and up in the middle of the view. */
    private static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // The centre in the view's own coordinates. A down and an up 50 ms apart at the same point
        // make a tap, not a drag.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void goOffline() {
        // A null active network is how the app is put offline.
        shadowOf(Harness.app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    // endregion
}
