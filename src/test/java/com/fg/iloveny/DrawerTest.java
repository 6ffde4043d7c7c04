/*
 * Checks the navigation drawer on a MainActivity reached through Harness.launchToHome. An open
 * drawer is detected by the content container's x offset equal to the drawer width, and a closed
 * one by an offset of zero. tapMenu opens the drawer; tapRow finds a row by its DrawerItem text,
 * scrolls it into view, and clicks it. The first test walks SECTIONS in order, and the second
 * checks that the section shown survives recreating the activity.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fg.iloveny.Model.DrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: the menu button opens it, each row opens its section, a tap on the
 * shifted content closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Each row, in the order tapped, and a text its section shows. */
    private static final String[][] SECTIONS = {
            {"Search", "Type a keyword or a city to search."},
            {"Home", "Capital Region Taste NY Store"},
            {"Virtual Reality", "Niagara Falls in 360"},
            {"Discover NY", "Tap the card to see more, swipe right if you love it or left to skip."},
            {"Regions", "Chautauqua - Allegheny"},
            {"Inspiration", "Five Historic Forts"},
            {"Events", "Greater Niagara \u2022 8:00 PM - 11:00 PM"},
            {"Attractions", "Saratoga Spa State Park"},
            {"Food & Drink", "Broadway Chicken Kitchen"},
            {"Places to Stay", "Spa City Inn"},
            {"Taste NY", "Capital Region Taste NY Store"},
            {"Path Through History", "Saratoga National Historical Park"},
            {"Favorites", "No favorites yet"},
            {"Audio Tours", "Saratoga Springs Stroll"},
            {"More", "Review the app"},
    };

    @Test
    public void menuOpensTheDrawerAndEachRowOpensItsSection() {
        MainActivity home = Harness.launchToHome();
        FrameLayout content = home.findViewById(R.id.container);
        // An open drawer shifts the content right by exactly this width.
        float drawerWidth = home.getResources().getDimension(R.dimen.navigation_drawer_width);

        for (String[] section : SECTIONS) {
            tapMenu(home);
            assertEquals(drawerWidth, content.getX(), 0.5f);
            // Tapping Listings keeps the drawer open and inserts its child rows right after it, as
            // the expected label list shows.
            if (section[0].equals("Attractions")) {
                tapRow(home, "Listings");
                Harness.settle(300);
                assertEquals(drawerWidth, content.getX(), 0.5f);
                assertEquals(List.of("Search", "Home", "Virtual Reality", "Discover NY", "Regions", "Inspiration", "Events", "Listings",
                        "Attractions", "Food & Drink", "Places to Stay", "Taste NY", "Path Through History", "Favorites", "Audio Tours", "More"), drawerLabels(home));
            }
            tapRow(home, section[0]);
            // Each section is known by a text it shows, which may take time to load.
            Harness.waitUntil(section[0], () -> Harness.texts(content).contains(section[1]));
            Harness.settle(300);
            // Once the section opens the drawer closes, bringing the content back to x = 0.
            assertEquals(section[0], 0f, content.getX(), 0.5f);
        }

        tapMenu(home);
        // With the drawer open, the container's last child is clicked to close the drawer without
        // changing the section, which is still "More".
        content.getChildAt(content.getChildCount() - 1).performClick();
        Harness.settle(300);
        assertEquals(0f, content.getX(), 0.5f);
        assertTrue(Harness.texts(content).contains("Review the app"));
    }

    @Test
    public void theSectionShownComesBackWhenTheScreenIsRecreated() {
        Harness.service();
        Harness.seedLocation();
        // Starts from LoadingActivity, then builds MainActivity from the intent it started, so the
        // activity gets the same extras as at launch.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Harness.nextStarted(MainActivity.class)).setup();
        tapMenu(controller.get());
        tapRow(controller.get(), "Events");
        Harness.waitUntil("Events", () -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventsFragment);

        // After recreate, controller.get() returns the new activity instance, which must show
        // EventsFragment again.
        controller.recreate();
        Harness.settle(300);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventsFragment);
    }

    private static void tapMenu(MainActivity home) {
        home.findViewById(R.id.action_bar_menu).performClick();
        Harness.settle(300);
    }

    private static List<String> drawerLabels(MainActivity home) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            labels.add(((DrawerItem) drawer.getItemAtPosition(i)).text);
        }
        return labels;
    }

    private static void tapRow(MainActivity home, String label) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        int position = drawerLabels(home).indexOf(label);
        // Scrolling the row into view and idling lets layout create its view, so getChildAt with
        // position minus first visible position finds it.
        drawer.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = drawer.getChildAt(position - drawer.getFirstVisiblePosition());
        // Clicks with the row view, position and adapter id, the same arguments a real tap passes.
        drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
