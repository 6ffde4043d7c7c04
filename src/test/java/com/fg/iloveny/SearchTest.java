/*
 * Robolectric tests for search. They cover the see-all results that open as a new MainActivity,
 * narrowing those results by keyword, filter or drawer listing type, the drawer's keyword search
 * that shows tiles, and the nearby search a detail opens. Results come in two forms: listing rows
 * read by names() through ListingsTest, and paired tiles read by tileNames() from the ListView
 * adapter's TileItem chain. seeAll() builds the results Intent by hand so a test can skip Home.
 * filter() drives the action bar's filter popup through Robolectric's latest PopupWindow and moves
 * to its regions tab when the option is not a category.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.Model.TileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search: the "see all" results of a listing type (a new MainActivity), the drawer's keyword
 * search and the nearby search a detail's "explore nearby" opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Places to Stay results in the order they are listed. Two tests compare whole lists against
     * it, so the order matters.
     */
    private static final List<String> PLACES_TO_STAY = Arrays.asList("Spa City Inn", "Catskill Mountain Campground",
            "Mirror Lake Lodge", "Midtown Skyline Hotel", "Seaway Harbor Resort", "Vineyard Cottage", "Falls View Hotel");

    @Test
    public void seeAllFromPlacesToStayListsThePlacesToStay() {
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Listings));
        ListingsTest.drawer(main, main.getString(R.string.Places_to_Stay));
        Harness.waitUntil("places to stay", () -> ListingsTest.loaded(main));

        // Search on a listing type does not search in place. It starts a new MainActivity with the
        // type as EXTRA_CATEGORY, "5" for Places to Stay.
        main.findViewById(R.id.action_bar_search).performClick();
        Intent toResults = Harness.nextStarted(MainActivity.class);
        assertEquals("5", toResults.getStringExtra("com.fg.iloveny.EXTRA_CATEGORY"));
        MainActivity results = Harness.launch(MainActivity.class, toResults);
        Harness.waitUntil("results", () -> ListingsTest.loaded(results));
        assertEquals(main.getString(R.string.Search_results), ((TextView) results.findViewById(R.id.listing_title)).getText().toString());
        // The rows must match PLACES_TO_STAY exactly, in order and with nothing extra.
        assertEquals(PLACES_TO_STAY, names(results));
    }

    @Test
    public void theKeywordBoxAndTheFilterNarrowTheResults() {
        // Opens the same results screen the previous test reached, without going through Home.
        MainActivity results = seeAll("5");
        EditText box = results.findViewById(R.id.listing_search_keyword_city);
        box.setText("Lake Placid");
        results.findViewById(R.id.listing_search_submit).performClick();
        // Both conditions are needed: loaded() alone could still hold for the list shown before
        // the submit.
        Harness.waitUntil("Lake Placid places", () -> ListingsTest.loaded(results) && names(results).equals(Arrays.asList("Mirror Lake Lodge")));

        // The keyword is cleared first so that the single New York City result comes from the
        // region filter alone.
        box.setText("");
        filter(results, "New York City");
        Harness.waitUntil("New York City places", () -> names(results).equals(Arrays.asList("Midtown Skyline Hotel")));
    }

    @Test
    public void aListingTypeFromTheDrawerOfTheResultsIsNarrowedToo() {
        // With no category the results start unnarrowed, until a type is picked from the drawer.
        MainActivity results = seeAll(null);
        // The results screen starts with the listing sub items open and shown.
        ListingsTest.drawer(results, results.getString(R.string.Attractions));
        Harness.waitUntil("attractions", () -> ListingsTest.loaded(results) && names(results).contains("Saratoga Spa State Park"));

        ((EditText) results.findViewById(R.id.listing_search_keyword_city)).setText("Cooperstown");
        results.findViewById(R.id.listing_search_submit).performClick();
        Harness.waitUntil("Cooperstown attractions", () -> names(results).equals(Arrays.asList("Baseball Hall of Fame")));
    }

    @Test
    public void keywordSearchFromTheDrawerShowsTilesThatOpenTheirDetail() {
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Search));
        EditText box = main.findViewById(R.id.listing_search_keyword_city);
        box.setText("Cooperstown");
        main.findViewById(R.id.listing_search_submit).performClick();
        // Waits for any tile first, then asserts the full list and its order.
        Harness.waitUntil("tiles", () -> !tileNames(main).isEmpty());
        assertEquals(Arrays.asList("Concerts on the Green", "Baseball Hall of Fame", "Cooperstown Classics"), tileNames(main));

        tile(main, "Baseball Hall of Fame").performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 2, 114);

        // Tapping the box fades the tiles out; a search sent before that fade ends shows its tiles.
        box.requestFocus();
        box.setText("Lake Placid");
        main.findViewById(R.id.listing_search_submit).performClick();
        Harness.waitUntil("Lake Placid tiles", () -> tileNames(main).contains("Olympic Center"));
        Harness.drawFrames(main, 1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listView).getVisibility());

        // Nothing found: the "no items" text instead of tiles.
        box.setText("Xylophone Quartz");
        main.findViewById(R.id.listing_search_submit).performClick();
        // With no match the no-items container shows and the tile list is set to GONE, not merely
        // emptied.
        Harness.waitUntil("no items", () -> main.findViewById(R.id.search_noitems_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void theSearchFilterSearchesTheCategoryChosen() {
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Search));
        filter(main, main.getString(R.string.Places_to_Stay));
        // Waiting for the full count, not just any tile, keeps the assert from reading a partly
        // filled list.
        Harness.waitUntil("tiles", () -> tileNames(main).size() == PLACES_TO_STAY.size());
        assertEquals(PLACES_TO_STAY, tileNames(main));
    }

    @Test
    public void exploreNearbyFromADetailSearchesAroundIt() {
        Harness.service();
        Harness.seedLocation();
        ListingsDetailActivity detail = Harness.launchDetail(ListingsDetailActivity.class, 2, 101);
        Harness.waitUntil("explore nearby", () -> detail.findViewById(R.id.nearby_more).isShown());
        detail.findViewById(R.id.nearby_more).performClick();

        // The detail's explore-nearby opens Home on a search; it is launched from the Intent the
        // tap sent.
        MainActivity main = Harness.launch(MainActivity.class, Harness.nextStarted(MainActivity.class));
        Harness.waitUntil("tiles", () -> !tileNames(main).isEmpty());
        // Only the first tile's place is fixed. The other tiles are checked as a set.
        assertEquals("Olympic Center", tileNames(main).get(0));
        assertTrue(tileNames(main).containsAll(Arrays.asList("Mirror Lake Lodge", "Adirondack Pancake House")));
    }

    // region helpers

    /** MainActivity from the intent Search.goToSearchResult sends for the category. */
    private static MainActivity seeAll(String category) {
        // Repeats what the Intent from Search.goToSearchResult carries: empty keywords and no map.
        // EXTRA_CATEGORY is added only when given, so null leaves the results unnarrowed. Service
        // and location are set up because Home is skipped.
        Harness.service();
        Harness.seedLocation();
        Intent intent = new Intent(Harness.app(), MainActivity.class)
                .putExtra("com.fg.iloveny.EXTRA_KEYWORDS", "")
                .putExtra("com.fg.iloveny.EXTRA_SHOWMAP", false);
        if (category != null) {
            intent.putExtra("com.fg.iloveny.EXTRA_CATEGORY", category);
        }
        MainActivity results = Harness.launch(MainActivity.class, intent);
        Harness.waitUntil("results", () -> ListingsTest.loaded(results));
        return results;
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Row names in list order, read through ListingsTest.
        for (View row : ListingsTest.rows(main)) {
            names.add(ListingsTest.name(row));
        }
        return names;
    }

    /** The names on the search's tiles, in order (two to a row), as its list holds them. */
    private static List<String> tileNames(MainActivity main) {
        // Each adapter item is one row of up to two tiles. The row's TileItem is the first tile
        // and its second field the next, and the chain stops at null or a tile with no name. So
        // three results in rows [A, B] and [C, nameless] read as A, B, C. A missing, hidden or
        // adapterless list gives an empty list, which lets callers poll.
        List<String> names = new ArrayList<>();
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; list != null && list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TileItem row = (TileItem) list.getAdapter().getItem(i);
            for (TileItem tile = row; tile != null && tile.name != null; tile = tile.second) {
                names.add(tile.name);
            }
        }
        return names;
    }

    private static View tile(MainActivity main, String name) {
        // Reads the laid-out child views, not the adapter, so only tiles on screen can be found.
        // Each row is checked for its first and then its second tile name, and the matching tile's
        // button is returned.
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int[] ids : new int[][] {{R.id.tile1_name, R.id.tile1_button}, {R.id.tile2_name, R.id.tile2_button}}) {
                TextView text = list.getChildAt(i).findViewById(ids[0]);
                if (text != null && name.equals(text.getText().toString())) {
                    return list.getChildAt(i).findViewById(ids[1]);
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The action bar's filter, then the option of that text (in the tab that holds it), then Close. */
    static void filter(MainActivity main, String option) {
        // The popup is reached only through Robolectric's latest PopupWindow, so it must be
        // showing before its content view is read.
        main.findViewById(R.id.action_bar_filter).performClick();
        Harness.waitUntil("filter popup", () -> shadowOf(Harness.app()).getLatestPopupWindow() != null
                && shadowOf(Harness.app()).getLatestPopupWindow().isShowing());
        View popup = shadowOf(Harness.app()).getLatestPopupWindow().getContentView();
        ViewGroup list = popup.findViewById(R.id.listing_filter_popup_list);
        // The categories tab is built once the list holds one row per category option.
        Harness.waitUntil("categories", () -> list.getChildCount() == main.getCategoriesAsOptions().length);
        // An option not among the categories is searched for in the regions tab, which is waited
        // on until its eleven rows include the option.
        if (Harness.viewWithText(popup, R.id.listing_filter_popup_list_item_button, option) == null) {
            popup.findViewById(R.id.listing_filter_popup_regions).performClick();
            Harness.waitUntil("regions", () -> list.getChildCount() == 11 && Harness.viewWithText(popup, R.id.listing_filter_popup_list_item_button, option) != null);
        }
        Harness.viewWithText(popup, R.id.listing_filter_popup_list_item_button, option).performClick();
        popup.findViewById(R.id.listing_filter_popup_close).performClick();
        // Waiting for the close keeps the next step from acting while the popup still covers the
        // screen.
        Harness.waitUntil("popup closed", () -> !shadowOf(Harness.app()).getLatestPopupWindow().isShowing());
    }

    // endregion
}
