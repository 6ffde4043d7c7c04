package com.fg.iloveny;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher's splash asks for the location and finds it (in Ithaca), then Home
 * welcomes the user to its region with content from the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesHomeOfTheLocationsRegion() {
        Harness.service();
        Harness.resetAppState();
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        Harness.grantLocationAndFix(splash, 42.44, -76.50);

        MainActivity home = Harness.launch(MainActivity.class, Harness.nextStarted(MainActivity.class));
        Harness.waitUntil("Home of the Finger Lakes", () -> Harness.texts(home.getWindow().getDecorView()).contains("Watkins Glen State Park"));
        assertEquals("Welcome to", ((TextView) home.findViewById(R.id.metro_welcome)).getText().toString());
        assertEquals("Finger Lakes", ((TextView) home.findViewById(R.id.metro_region)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_metro_map).getVisibility());
    }
}
