/*
 * Robolectric tests of the virtual reality screens: the list opened from the drawer and filtered
 * by region, a panorama experience opened from a tile, a video experience opened straight into the
 * viewer, and the notice shown for a region with no experiences. Each test drives the UI by clicks
 * and waits with Harness.awaitTicking for each condition before asserting. setUp pauses the
 * choreographer for all tests, so the viewer's frames run only as Harness moves the clock. The
 * private helpers open the list, filter it by region, find a visible text view and check the
 * loading fact.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/**
 * Virtual reality: the list from the drawer with its region filter, and the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class VrTest {

    @Before
    public void setUp() {
        // The viewer bobs its "more" arrow for as long as it is shown: frames come only as the
        // clock advances.
        ShadowChoreographer.setPaused(true);
        // The service and a seeded location are set up before any test launches an activity.
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void drawerVirtualRealityFiltersByRegionAndOpensAPanorama() {
        MainActivity home = Harness.launchToHome();
        ListView list = openVrList(home);
        Harness.awaitTicking("VR tiles", () -> Harness.texts(list).contains("Niagara Falls in 360"));
        // The adapter counts the heading row as well, so two tiles give a count of 3.
        assertEquals("the heading and two tiles", 3, list.getAdapter().getCount());

        // The region's name comes from MainActivity.getNameForRegion, so the test uses the same
        // label the filter popup shows.
        filterByRegion(home, MainActivity.getNameForRegion(2));
        Harness.awaitTicking("the region's tiles", () -> Harness.texts(list).contains("Top of the City in 360"));
        assertEquals("the heading and the region's tile", 2, list.getAdapter().getCount());
        assertTrue(Harness.texts(list).contains(MainActivity.getNameForRegion(2)));

        // The click goes to the tile's VR button, not to the row, and the started intent is
        // captured and then launched by hand.
        Harness.rowWith(list, "Top of the City in 360").findViewById(R.id.tile_vr_button).performClick();
        Intent toViewer = Harness.nextStarted(VrActivity.class);
        // The default of 0 makes a missing extra fail the check, not pass by chance.
        assertEquals(907, toViewer.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
        VrActivity viewer = Harness.launch(VrActivity.class, toViewer);
        VrPanoramaView panorama = viewer.findViewById(R.id.panorama);
        // The bitmap must be loaded first, because assertFactShownWhileLoading expects the loading
        // view to be gone already.
        Harness.awaitTicking("the panorama", () -> panorama.getLoadedBitmap() != null);
        assertFactShownWhileLoading(viewer);
        List<String> shown = List.of("Top of the City in 360", "Midtown at dusk.", viewer.getString(R.string.More_to_Explore), "Metropolitan Museum of Art", "Midtown Skyline Hotel");
        Harness.awaitTicking("the experience and more to explore", () -> Harness.texts(viewer.getWindow().getDecorView()).containsAll(shown));
    }

    @Test
    public void aVideoExperiencePlaysItsVideoWithTheViewersButtons() {
        VrActivity viewer = Harness.launchDetail(VrActivity.class, 19, 906);
        VrVideoView video = viewer.findViewById(R.id.video360);
        // Both conditions are awaited, so the checks below cannot run between the video loading
        // and the loading view hiding.
        Harness.awaitTicking("the video", () -> video.getLoadedVideoUri() != null && viewer.findViewById(R.id.vr_loading_view).getVisibility() == View.GONE);
        // The expected URL is built from the service's own root URL, so this check holds whatever
        // root Harness serves from.
        assertEquals(Harness.service().getRootUrl() + "media/video.mp4", video.getLoadedVideoUri().toString());
        assertEquals(VrVideoView.Options.FORMAT_DEFAULT, video.getLoadedVideoOptions().inputFormat);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertFactShownWhileLoading(viewer);
        ViewGroup overlay = viewer.findViewById(R.id.control_layout_overlay);
        assertNotNull(overlay.findViewById(R.id.vr_mode_button));
        assertNotNull(overlay.findViewById(R.id.fullscreen_button));
        // Only the video view is used for this experience, so the panorama never gets a bitmap.
        VrPanoramaView panorama = viewer.findViewById(R.id.panorama);
        assertNull(panorama.getLoadedBitmap());
    }

    @Test
    public void aRegionWithoutExperiencesAndNoAnswerShowTheNotice() {
        MainActivity home = Harness.launchToHome();
        ListView list = openVrList(home);
        Harness.awaitTicking("VR tiles", () -> Harness.texts(list).contains("Niagara Falls in 360"));
        String empty = home.getString(R.string.vr_main_list_empty);

        filterByRegion(home, MainActivity.getNameForRegion(1));
        Harness.awaitTicking("the notice", () -> Harness.texts(list).contains(empty));
        // The count is 2: the heading and the notice row.
        assertEquals(2, list.getAdapter().getCount());

        // With no active network the app sees no connection, so the next region's request gets no
        // answer and must still end in the same notice.
        shadowOf(Harness.app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        filterByRegion(home, MainActivity.getNameForRegion(11));
        Harness.awaitTicking("the notice", () -> Harness.texts(list).contains(empty));
        assertEquals(2, list.getAdapter().getCount());
    }

    // region helpers

    /** The loading view is gone, and holds the fact it faded in meanwhile. */
    private static void assertFactShownWhileLoading(VrActivity viewer) {
        assertEquals(View.GONE, viewer.findViewById(R.id.vr_loading_view).getVisibility());
        Harness.settle(500);
        assertTrue(((TextView) viewer.findViewById(R.id.vr_loading_fact)).getText().length() > 0);
    }

    /** The action bar's filter, a region, and GO. */
    private static void filterByRegion(MainActivity home, String region) {
        home.findViewById(R.id.action_bar_filter).performClick();
        // The wait covers the popup and a visible row with the region's text, since withText
        // passes over hidden views.
        Harness.awaitTicking("the region filter", () -> Harness.popup() != null && withText(Harness.popup().getContentView(), region) != null);
        Harness.settle(600);
        withText(Harness.popup().getContentView(), region).performClick();
        Harness.popup().getContentView().findViewById(R.id.listing_filter_popup_close).performClick();
        // Waiting for the popup to close keeps the next wait from reading the list before the
        // filter is applied.
        Harness.awaitTicking("the filter closed", () -> Harness.popup() == null);
    }

    private static ListView openVrList(MainActivity home) {
        Harness.openDrawerItem(home, home.getString(R.string.Virtual_Reality));
        // The fragment and its view are both awaited: getView is null until the view is made, and
        // the lookup below would throw.
        Harness.awaitTicking("the VR list", () -> home.getSupportFragmentManager().findFragmentByTag("VR.MainFragment") != null
                && home.getSupportFragmentManager().findFragmentByTag("VR.MainFragment").getView() != null);
        return home.getSupportFragmentManager().findFragmentByTag("VR.MainFragment").getView().findViewById(R.id.main_list);
    }

    /** The shown view whose text is that. */
    private static View withText(View view, String text) {
        // The search is depth first, in child order, and returns the first match. It compares the
        // full text exactly. A view that is not VISIBLE, and everything under a hidden group, is
        // skipped.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches, which the wait in filterByRegion depends on.
        return null;
    }

    // endregion
}
