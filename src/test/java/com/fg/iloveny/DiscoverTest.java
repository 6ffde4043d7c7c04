/*
 * Drives Discover NY from Home. home launches the app and waits for Home's tiles; openDiscover
 * picks the drawer row and waits for three dealt cards; answerTopCard presses like or dislike and
 * waits for the card to leave its container. After nine answers the match popup appears, and
 * results reads every row of the ResultsFragment. FIRST_TAGGED links each card to a listing that
 * no other card tags, so whether that listing appears in the results shows whether its card was
 * liked. Card moves are animated, so every step waits with Harness.awaitTicking or settle before
 * reading views.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.ConciergeV3.ResultsFragment;
import com.fg.iloveny.Custom.ContentWebView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Discover NY, from the drawer: the card stack answered with the like and dislike buttons, a
 * card's detail popup, the info and match popups, and the results of the liked cards.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** Each card of the stand-in's data and the first listing it stands for (no other card tags it). */
    private static final Map<String, String> FIRST_TAGGED = new HashMap<>();

    static {
        // Twelve cards in all; keepGoing uses the map's size as the total number of cards to deal.
        FIRST_TAGGED.put("Chase Waterfalls", "Kaaterskill Falls");
        FIRST_TAGGED.put("Eat Like a Local", "Niagara Wing House");
        FIRST_TAGGED.put("Walk Through History", "Fort Ticonderoga");
        FIRST_TAGGED.put("Lakeside Getaway", "Mirror Lake Lodge");
        FIRST_TAGGED.put("City Lights", "Metropolitan Museum of Art");
        FIRST_TAGGED.put("Family Day Out", "Baseball Hall of Fame");
        FIRST_TAGGED.put("Along the Coast", "Montauk Point Lighthouse");
        FIRST_TAGGED.put("Glass and Gorges", "Corning Museum of Glass");
        FIRST_TAGGED.put("Island Castles", "Boldt Castle");
        FIRST_TAGGED.put("High Above the Hudson", "Walkway Over the Hudson");
        FIRST_TAGGED.put("Farm Fresh", "Taste NY Market at Todd Hill");
        FIRST_TAGGED.put("Freedom Trail", "Harriet Tubman Home");
    }

    @Test
    public void drawerItemDealsCardsAndAfterNineAnswersTheMatchPopupOpensTheResultsOfTheLikedOnes() {
        MainActivity home = home();
        View discover = openDiscover(home);
        // Discover opens with an intro popup, which is clicked away before any card is answered.
        View intro = latestPopup();
        assertTrue(Harness.texts(intro).get(0).startsWith("Swipe right on the places you love"));
        intro.performClick();

        List<String> liked = new ArrayList<>();
        List<String> disliked = new ArrayList<>();
        // The first three answers are likes and the next six dislikes, nine in total, which is
        // when the match popup is expected.
        for (int i = 0; i < 9; i++) {
            (i < 3 ? liked : disliked).add(answerTopCard(discover, i < 3));
        }
        matchPopup().findViewById(R.id.concierge_match_results).performClick();

        List<String> results = results(home);
        // Because each listed name is tagged by only its own card, every liked card's listing must
        // appear in the results and every disliked card's listing must not.
        for (String card : liked) {
            assertTrue(card + " in " + results, results.contains(FIRST_TAGGED.get(card)));
        }
        for (String card : disliked) {
            assertFalse(card + " in " + results, results.contains(FIRST_TAGGED.get(card)));
        }
    }

    @Test
    public void tappingACardShowsItsDetailWithGalleryTextMapAndTipsAndTheInfoButtonShowsTheInfo() {
        MainActivity home = home();
        View discover = openDiscover(home);
        latestPopup().performClick();
        // Child 0 of items_container is the card answerTopCard treats as the top one too.
        View card = ((ViewGroup) discover.findViewById(R.id.items_container)).getChildAt(0);
        String name = nameOf(card);

        // A down and an up event 50 ms apart at (10, 10) stand for the finger tap on the card.
        tap(card);
        View detail = latestPopup();
        // The map container becomes visible last, and the extra 500 ms lets the popup's animations
        // finish before texts are read.
        Harness.awaitTicking("the map of the detail", () -> detail.findViewById(R.id.map_container).getVisibility() == View.VISIBLE);
        settle(500);
        List<String> texts = Harness.texts(detail);
        assertEquals(name, texts.get(0));
        assertTrue(detail.findViewById(R.id.gallery_scrollview).isShown());
        // The deal is random, and a card without tips or text shows none.
        assertEquals(texts.toString(), ((JSONObject) card.getTag()).optJSONArray("tips").length() > 0, texts.contains("Tip"));
        ContentWebView content = detail.findViewById(R.id.content);
        // A card with content loads HTML containing paragraphs; otherwise the content web view
        // stays hidden.
        if (((JSONObject) card.getTag()).has("content")) {
            assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>"));
        } else {
            assertFalse(content.isShown());
        }
        GoogleMap map = map(detail.findViewById(R.id.mapView));
        Marker marker = map.getMarkers().get(0);
        // Clicking at the marker's own position starts directions, and the expected URL is built
        // from that position, so it holds for whichever card was dealt.
        map.performMapClick(marker.getPosition());
        Intent directions = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        LatLng at = marker.getPosition();
        assertEquals("http://maps.google.com/maps?daddr=" + at.latitude + "," + at.longitude + "&z=15", directions.getDataString());
        detail.findViewById(R.id.close).performClick();
        // Waits for the detail popup to be detached so that latestPopup returns the info popup
        // next.
        Harness.awaitTicking("the detail to close", () -> !detail.isAttachedToWindow());

        home.findViewById(R.id.action_bar_info).performClick();
        View info = latestPopup();
        assertEquals("Discover NY", ((TextView) info.findViewById(R.id.title)).getText().toString());
        ContentWebView infoContent = info.findViewById(R.id.content);
        // The info text is loaded into the web view later, so this waits for any loaded data
        // first.
        Harness.awaitTicking("the info text", () -> shadowOf(infoContent).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(infoContent).getLastLoadDataWithBaseURL().data.contains("Swipe right on the ideas you like"));
    }

    /** Guards the random pick: every card of the page is dealt, the last one too, and once all are seen the results open by themselves. */
    @Test
    public void keepGoingAfterTheMatchDealsEveryCardThenTheResultsOpenByThemselves() {
        MainActivity home = home();
        View discover = openDiscover(home);
        // Dismisses the intro popup.
        latestPopup().performClick();

        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            seen.add(answerTopCard(discover, i < 3));
        }
        View match = matchPopup();
        // "Stay" closes the match popup without opening the results, so the deal continues.
        match.findViewById(R.id.concierge_match_stay).performClick();
        Harness.awaitTicking("the match popup to close", () -> !match.isAttachedToWindow());
        // With twelve cards, the loop runs for i = 9, 10, 11, three more answers, all dislikes.
        for (int i = 9; i < FIRST_TAGGED.size(); i++) {
            seen.add(answerTopCard(discover, false));
        }

        // Every card name must have come up once, the last one included.
        assertTrue(seen.containsAll(FIRST_TAGGED.keySet()));
        // No button is tapped here; results waits until the ResultsFragment replaces the cards by
        // itself, and only the first liked card's listing is checked.
        assertTrue(results(home).contains(FIRST_TAGGED.get(seen.get(0))));
    }

    @Test
    public void aCardDraggedPastAThirdOfItsWidthIsAnsweredAndAShorterDragPutsItBack() {
        MainActivity home = home();
        View discover = openDiscover(home);
        latestPopup().performClick();
        View card = ((ViewGroup) discover.findViewById(R.id.items_container)).getChildAt(0);
        float x = card.getX();

        // A sixth of the width is below the answering distance, so after 600 ms the card must be
        // back at its start, within half a pixel, and still attached.
        drag(card, card.getWidth() / 6f);
        settle(600);
        assertEquals(x, card.getX(), 0.5f);
        assertTrue(card.isAttachedToWindow());

        // A drag of a third of the width answers the card, which is seen as the card losing its
        // parent.
        drag(card, card.getWidth() / 3f);
        Harness.awaitTicking("the dragged card answered", () -> card.getParent() == null);
    }

    /** From the launcher to Home, once Home shows its tiles (leaving Home while it still loads is another job's matter). */
    private static MainActivity home() {
        MainActivity home = Harness.launchToHome();
        // Waiting for a Home tile's text ensures Home finished loading before Discover is opened.
        Harness.waitUntil("Home's tiles", () -> Harness.texts(home.getWindow().getDecorView()).contains("Capital Region Taste NY Store"));
        Harness.settle(300);
        return home;
    }

    private static View openDiscover(MainActivity home) {
        home.findViewById(R.id.action_bar_menu).performClick();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Builds each drawer row through the adapter to read its texts, and clicks every row that
        // shows "Discover NY".
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (Harness.texts(drawer.getAdapter().getView(i, null, drawer)).contains("Discover NY")) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The Discover fragment's class is named Fragment, so it is written out in full.
        Harness.awaitTicking("Discover NY", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.fg.iloveny.ConciergeV3.Fragment);
        View discover = home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ViewGroup cards = discover.findViewById(R.id.items_container);
        // Discover deals three cards at once; fewer means the deal is not finished.
        Harness.awaitTicking("the cards", () -> cards.getChildCount() == 3);
        return discover;
    }

    /** Answers the top card with the heart or the cross, waits until it is gone, and returns its name. */
    private static String answerTopCard(View discover, boolean like) {
        ViewGroup cards = discover.findViewById(R.id.items_container);
        // After an answer the next card may still be moving in, so this waits for any card to be
        // present.
        Harness.awaitTicking("a card", () -> cards.getChildCount() > 0);
        View card = cards.getChildAt(0);
        String name = nameOf(card);
        discover.findViewById(like ? R.id.controls_positive : R.id.controls_negative).performClick();
        // The answered card is gone once it has no parent, and the extra 500 ms lets the next card
        // settle.
        Harness.awaitTicking(name + " answered", () -> card.getParent() == null);
        settle(500);
        return name;
    }

    private static String nameOf(View card) {
        return ((TextView) card.findViewById(R.id.item_name)).getText().toString();
    }

    /** What the results list shows, row by row. */
    private static List<String> results(MainActivity home) {
        Harness.awaitTicking("the results", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResultsFragment);
        ListView list = home.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        // The list fills after the fragment appears, so this waits for at least one row.
        Harness.awaitTicking("the results list", () -> list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is called with a null convertView for every position, so rows outside the
            // visible area are read too.
            texts.addAll(Harness.texts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    private static View latestPopup() {
        // Popups fade in, so this waits 500 ms before taking the latest one.
        settle(500);
        return shadowOf(Harness.app()).getLatestPopupWindow().getContentView();
    }

    private static View matchPopup() {
        View match = latestPopup();
        // The match popup is recognised by its results button and by being shown.
        Harness.awaitTicking("the match popup", () -> match.findViewById(R.id.concierge_match_results) != null && match.isShown());
        return match;
    }

    private static GoogleMap map(MapView mapView) {
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // Waits for the async map and its first marker, as callers read markers straight away.
        Harness.awaitTicking("the map", () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /** Presses the card, moves it sideways by dx, holds it there, and lets go. */
    private static void drag(View view, float dx) {
        // All three events share one down time; the move is stamped at +300 ms and the release at
        // +600 ms.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        try {
            // Also holds the card for 250 ms of real time between the move and the release, not
            // only in the event timestamps.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so drag keeps a plain signature.
            throw new IllegalStateException(e);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The up event comes 50 ms after the down at the same point, with no move between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void settle(long millis) {
        Harness.settle(millis);
    }
}
