/*
 * Drives the adventure detail screen under Robolectric. Each test opens an adventure by id through
 * launch or open, then checks the region, title, gallery and stop rows, the favourite heart, or
 * the offline behaviour. open builds on launch and returns only once content rows exist and
 * loading reports no overlay. setNetwork changes the active network on the shadow
 * ConnectivityManager of the shared application, so it also applies to every screen opened later
 * in the same test.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Adventure detail (AdventureV2Activity), opened with the extras CoreExtendedActivity.goToDetail
 * puts for type 1, against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdventureTest {

    @Before
    public void setUp() {
        // Both calls run before every test; service() is also used in the tests to build the
        // expected media URLs from its root URL.
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void adventureShowsItsStopsAndACardOpensItsListing() {
        AdventureV2Activity adventure = open(701);

        assertEquals("Adirondacks", Harness.text(adventure, R.id.adventure_region));
        assertEquals("A Weekend in the Adirondacks", Harness.text(adventure, R.id.gallery_title));
        // The photo arrives after the rows, so the check waits for a BitmapDrawable; a drawable of
        // another type does not satisfy it.
        Harness.waitUntil("the gallery photo", () -> firstImage(adventure.findViewById(R.id.gallery_scrollview)).getDrawable() instanceof BitmapDrawable);
        ViewGroup stops = adventure.findViewById(R.id.adventure_content);
        // Narrative paragraphs and the name and address pairs of the stop cards come back in
        // screen order, so a card's position depends on the paragraphs placed before it.
        assertEquals(Arrays.asList(
                "Start the morning on Main Street in Lake Placid.",
                "Olympic Center", "2634 Main St, Lake Placid",
                "Adirondack Pancake House", "2520 Main St, Lake Placid",
                "After lunch, drive out to the gorge.",
                "High Falls Gorge", "4761 NY-86, Wilmington",
                "Mirror Lake Lodge", "77 Mirror Lake Dr, Lake Placid",
                "Fort Ticonderoga", "102 Fort Ti Rd, Ticonderoga"), Harness.texts(stops));
        // Counting one child per paragraph and per card, index 4 comes after the first paragraph,
        // two cards and the second paragraph, which is the High Falls Gorge card.
        View gorge = stops.getChildAt(4);
        Harness.waitUntil("the card's image", () -> ((ImageView) gorge.findViewById(R.id.collection_collection_item_image)).getDrawable() != null);

        gorge.findViewById(R.id.collection_collection_item_button).performClick();
        // The card's button starts the listing detail; assertDetail checks that its extras carry
        // type 2 and id 102.
        Intent listing = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(listing, 2, 102);
    }

    /** A swipe pages the gallery from the photo through each of the images, each with its picture and its bullet. */
    @Test
    public void galleryPagesThroughThePhotoAndThenEachImage() {
        AdventureV2Activity adventure = open(704);
        HorizontalScrollView gallery = adventure.findViewById(R.id.gallery_scrollview);
        // The scroll view's single child holds one page per picture, in the order of the list
        // below.
        ViewGroup pages = (ViewGroup) gallery.getChildAt(0);
        ViewGroup bullets = adventure.findViewById(R.id.gallery_navigation);
        String media = Harness.service().getRootUrl() + "media/";
        // The adventure's own photo comes first, then the gallery images; each URL carries its own
        // query, so a page showing the wrong picture fails the tag check.
        List<String> pictures = List.of(media + "adventure.png?a704", media + "gallery_1.png?a704-1", media + "gallery_3.png?a704-2", media + "region_lake.png?a704-3");
        assertEquals(pictures.size(), pages.getChildCount());
        for (int page = 0; page < pictures.size(); page++) {
            // The first page is shown on opening; every later page needs a swipe.
            if (page > 0) {
                long now = SystemClock.uptimeMillis();
                // Leftward drag over 80 ms from 10 px inside the right edge to 40 px past the
                // middle; with a 1000 px width it runs 990, then 500, then 460, which is 530 px,
                // over half the width.
                gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, gallery.getWidth() - 10, 10, 0));
                gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, gallery.getWidth() / 2f, 10, 0));
                gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, gallery.getWidth() / 2f - 40, 10, 0));
                // Frames are drawn so that the scroll settles before its position is checked.
                Harness.drawFrames(adventure, 600);
            }
            ImageView image = (ImageView) ((ViewGroup) pages.getChildAt(page)).getChildAt(0);
            assertEquals(pictures.get(page), image.getTag());
            // Page n must rest at exactly n widths, so the gallery snaps to whole pages; page 2 of
            // a 1000 px gallery gives scrollX 2000.
            assertEquals(page * gallery.getWidth(), gallery.getScrollX());
            Harness.waitUntil("the picture of page " + page, () -> image.getDrawable() instanceof BitmapDrawable);
            // The bullet at the same index as the page must be the active dot.
            assertEquals(R.drawable.progress_dot_collection_active, shadowOf(((ImageView) bullets.getChildAt(page)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theHeartKeepsTheAdventureForOfflineUseAndTakesItBack() {
        AdventureV2Activity adventure = open(702);
        View heart = adventure.findViewById(R.id.action_bar_love);
        assertEquals("Add to favorites", heart.getContentDescription());

        // The save completes later, so the change of content description marks it done.
        heart.performClick();
        Harness.waitUntil("the favourite", () -> "Remove from favorites".contentEquals(heart.getContentDescription()));
        // Idling 1500 ms lets the heart animation run on to the frame asserted next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(R.drawable.heart_like_top_with_shadow_00034, shadowOf(heart.getBackground()).getCreatedFromResId());

        // Offline, the screen shows the copy kept with the favourite.
        setNetwork(false);
        // A second screen for the same adventure, opened with no network, must fall back to the
        // copy kept by the favourite.
        AdventureV2Activity offline = open(702);
        assertEquals("Wine Country Escape", Harness.text(offline, R.id.gallery_title));
        assertEquals("Begin at the south end of Seneca Lake.", Harness.texts(offline.findViewById(R.id.adventure_content)).get(0));

        setNetwork(true);
        // The heart belongs to the first screen, which is still alive; the network is restored
        // first so that the removal can go through.
        heart.performClick();
        Harness.waitUntil("the favourite's removal", () -> "Add to favorites".contentEquals(heart.getContentDescription()));
    }

    @Test
    public void theHeartTappedWhileTheScreenLoadsTakesTheNextTap() {
        // launch rather than open, so the tap lands while the content is still loading.
        AdventureV2Activity adventure = launch(701);
        View heart = adventure.findViewById(R.id.action_bar_love);
        heart.performClick();
        // Both conditions are required: the favourite must take hold and the loading must also
        // finish, so a tap made during the load is kept and not dropped.
        Harness.waitUntil("the favourite, the screen loaded", () -> "Remove from favorites".contentEquals(heart.getContentDescription())
                && ((ViewGroup) adventure.findViewById(R.id.adventure_content)).getChildCount() > 0 && !loading(adventure));
        // The second tap comes only after this pause, so it is the one that must remove the
        // favourite.
        Harness.settle(1600);
        heart.performClick();
        Harness.waitUntil("the favourite's removal", () -> "Add to favorites".contentEquals(heart.getContentDescription()));
    }

    @Test
    public void offlineWithoutAKeptCopyTheScreenAlertsAndStaysEmpty() {
        // The network is cut before launch, and 703 has never been kept as a favourite, so there
        // is no copy to show.
        setNetwork(false);

        AdventureV2Activity adventure = launch(703);
        Harness.settle(500);

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("You are not connected to the internet. Please check your connection and try again.", shadowOf(alert).getMessage().toString());
        assertEquals(0, ((ViewGroup) adventure.findViewById(R.id.adventure_content)).getChildCount());
        assertTrue(Harness.text(adventure, R.id.gallery_title).isEmpty());
    }

    // region Helpers

    /** Opens the adventure as goToDetail does and waits until its stops are shown and the loader is gone. */
    private static AdventureV2Activity open(int id) {
        AdventureV2Activity adventure = launch(id);
        Harness.waitUntil("the adventure's stops", () -> ((ViewGroup) adventure.findViewById(R.id.adventure_content)).getChildCount() > 0 && !loading(adventure));
        return adventure;
    }

    /** Whether the loading overlay (CoreActivity.addProgressBar) lies over the container. */
    private static boolean loading(AdventureV2Activity adventure) {
        // The overlay is taken to be the container's last child; with an empty container
        // getChildAt(-1) returns null and the method reports false.
        ViewGroup container = adventure.findViewById(R.id.container);
        View top = container.getChildAt(container.getChildCount() - 1);
        return top instanceof ViewGroup && ((ViewGroup) top).getChildCount() > 0 && ((ViewGroup) top).getChildAt(0).getBackground() instanceof AnimationDrawable;
    }

    private static AdventureV2Activity launch(int id) {
        // Type 1 is the detail type used for adventures.
        return Harness.launchDetail(AdventureV2Activity.class, 1, id);
    }

    private static ImageView firstImage(ViewGroup gallery) {
        // Gallery scroll view, then its page strip, then the first page, then that page's first
        // child, the image.
        return (ImageView) ((ViewGroup) ((ViewGroup) gallery.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connected) {
            // A connected Wi-Fi network info; null on the other branch means no active network at
            // all.
            shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    // endregion
}
