/*
 * Robolectric tests that open Events from Home through the drawer and check the calendar by
 * reading the grid's CalendarGridItem and the list's CalendarListItem adapters directly. events()
 * waits until every month is loaded, and loaded() treats any loader row as unfinished. titles()
 * keeps one entry per adapter row, so its indexOf is an adapter position that item() and
 * setSelection can use. filter() opens the category popup, taps a category and closes the popup.
 * Two tests change the setup before launch: one filters while months are still loading, the other
 * turns touch exploration on.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.GridView;
import android.widget.ListView;

import com.fg.iloveny.Model.CalendarGridItem;
import com.fg.iloveny.Model.CalendarListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The events calendar (drawer Events): month grid, day list, the category filter and an event's
 * detail.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void theCalendarListsTheDaysEventsAndOpensAnEvent() {
        MainActivity main = events();
        GridView grid = main.findViewById(R.id.calendar_grid);
        boolean today = false;
        // The OR collects across every cell, so the check passes if at least one grid cell is
        // flagged current.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            today |= ((CalendarGridItem) grid.getAdapter().getItem(i)).current;
        }
        assertTrue(today);
        assertTrue(titles(main).contains("Saratoga Farmers' Market"));

        ListView list = main.findViewById(R.id.calendar_list);
        // Non-event rows are "" in titles(), so this index is the event's adapter position, not
        // its place among events only.
        int position = titles(main).indexOf("Niagara Falls Illumination");
        CalendarListItem event = item(main, "Niagara Falls Illumination");
        assertEquals("Greater Niagara \u2022 8:00 PM - 11:00 PM", event.text);
        // row() searches only the list's laid-out children, so the event must be scrolled into
        // view and the looper idled until its row view exists.
        list.setSelection(position);
        Harness.waitUntil("event row", () -> row(list, event) != null);
        row(list, event).performClick();
        Intent detail = Harness.nextStarted(ListingsDetailActivity.class);
        Harness.assertDetail(detail, 3, 206);
    }

    /**
     * A day tapped in the grid brings the list to that day: the list's last day that the grid
     * shows, of next year from March on, whose id (month, day, year) is smaller than today's.
     */
    @Test
    public void aDayTappedInTheGridBringsTheListToIt() {
        MainActivity main = events();
        GridView grid = main.findViewById(R.id.calendar_grid);
        ListView list = main.findViewById(R.id.calendar_list);
        int header = -1;
        int cell = -1;
        // Matches are overwritten as the loops go on, so header and cell end at the last day
        // header whose id equals a clickable grid cell's id; with no match cell stays -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CalendarListItem day = (CalendarListItem) list.getAdapter().getItem(i);
            for (int j = 0; day.isDay && j < grid.getAdapter().getCount(); j++) {
                CalendarGridItem gridDay = (CalendarGridItem) grid.getAdapter().getItem(j);
                if (gridDay.clickable && gridDay.id == day.id) {
                    header = i;
                    cell = j;
                }
            }
        }
        // getView builds a fresh cell view for that position, and the test clicks its button
        // rather than a view on screen.
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.button).performClick();
        int tapped = header;
        // tapped copies header because the lambda needs an effectively final value; awaitTicking
        // advances the looper clock so a smooth scroll can move the list.
        Harness.awaitTicking("the list at the day", () -> list.getFirstVisiblePosition() <= tapped && tapped <= list.getLastVisiblePosition());
    }

    @Test
    public void theCategoryFilterListsOnlyThatCategorysEvents() {
        // Filtered while the later months are still loading.
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Events));
        Harness.waitUntil("events", () -> titles(main).contains("Niagara Falls Illumination"));
        // This proves the filter below is applied before the later months finish loading.
        assertFalse(loaded(main));
        filter(main, "Music & Concerts");
        // Waiting on loaded() as well means the absence checks below run against the full filtered
        // list.
        Harness.waitUntil("music events", () -> loaded(main) && titles(main).contains("Concerts on the Green"));
        assertFalse(titles(main).contains("Niagara Falls Illumination"));
        assertFalse(titles(main).contains("Saratoga Farmers' Market"));
    }

    @Test
    public void withTouchExplorationOnlyTheListShowsAndTheFilterWorks() {
        // Accessibility and touch exploration are switched on in the shadow before Home launches,
        // so Events opens with them already on.
        AccessibilityManager accessibility = (AccessibilityManager) Harness.app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Events));
        Harness.waitUntil("events", () -> titles(main).contains("Niagara Falls Illumination"));
        assertEquals(View.GONE, main.findViewById(R.id.calendar_grid).getVisibility());

        filter(main, "Music & Concerts");
        Harness.waitUntil("music events", () -> titles(main).contains("Concerts on the Green"));
        assertFalse(titles(main).contains("Niagara Falls Illumination"));
    }

    // region helpers

    private static void filter(MainActivity main, String category) {
        main.findViewById(R.id.action_bar_filter).performClick();
        // The click may show the popup later, so the test waits for the application's latest popup
        // window to be showing.
        Harness.waitUntil("filter popup", () -> shadowOf(Harness.app()).getLatestPopupWindow() != null
                && shadowOf(Harness.app()).getLatestPopupWindow().isShowing());
        View popup = shadowOf(Harness.app()).getLatestPopupWindow().getContentView();
        // viewWithText returns null when no row shows the category, which makes this click throw.
        Harness.viewWithText(popup, R.id.metro_subcategory_popup_list_item_button, category).performClick();
        popup.findViewById(R.id.metro_subcategory_popup_close).performClick();
    }

    /** From the launcher to Home, then the drawer's Events, with every month loaded. */
    private static MainActivity events() {
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Events));
        Harness.waitUntil("events", () -> loaded(main) && titles(main).contains("Niagara Falls Illumination"));
        return main;
    }

    /** The list's months are loaded (no loader row left). */
    private static boolean loaded(MainActivity main) {
        ListView list = main.findViewById(R.id.calendar_list);
        // A missing or empty adapter counts as not loaded, so a check made before the list is
        // filled cannot pass trivially.
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return false;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CalendarListItem) list.getAdapter().getItem(i)).isLoader) {
                return false;
            }
        }
        return true;
    }

    /** The event rows' titles, in list order (day headers left out). */
    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        ListView list = main.findViewById(R.id.calendar_list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            CalendarListItem item = (CalendarListItem) list.getAdapter().getItem(i);
            // Day headers and loader rows add "" so that positions in the result stay equal to
            // adapter positions.
            titles.add(item.isItem ? item.title : "");
        }
        return titles;
    }

    private static CalendarListItem item(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.calendar_list);
        return (CalendarListItem) list.getAdapter().getItem(titles(main).indexOf(title));
    }

    private static View row(ListView list, CalendarListItem event) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.button);
            // The tag is compared by reference: the row's button must carry the very
            // CalendarListItem object taken from the adapter.
            if (button != null && button.getTag() == event) {
                return button;
            }
        }
        return null;
    }

    // endregion
}
