package com.fg.iloveny;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launcher to Home, with content from the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesHomeWithTheServiceContent() {
        Harness.service();
        Harness.seedLocation();
        org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup();

        Intent toMain = Harness.nextStarted(MainActivity.class);
        assertTrue(toMain.getBooleanExtra("com.fg.iloveny.EXTRA_APPLAUNCHED", false));
        assertTrue(toMain.getStringExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES").contains("attractions"));

        MainActivity home = Harness.launch(MainActivity.class, toMain);
        Harness.waitUntil("Home tiles", () -> Harness.texts(home.getWindow().getDecorView()).contains("Capital Region Taste NY Store"));
    }
}
