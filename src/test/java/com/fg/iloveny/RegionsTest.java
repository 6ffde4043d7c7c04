/*
 * Robolectric tests that go from the drawer's Regions list to a region's detail screen, then from
 * its "More" link back to Home, and that save and drop the region with the favourite heart. The
 * first test chains screens the same way at each step: it taps a view, reads the Intent that tap
 * started through Harness.nextStarted, and launches the next activity from that same Intent. This
 * makes each check cover what one screen hands to the next. Every test runs on a 3000dp-tall
 * screen.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * Regions (drawer Regions) and a region's detail: gallery, top tiles by category with "More",
 * featured content and its favourite heart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class RegionsTest {

    @Test
    public void aRegionFromTheDrawerShowsItsTopListingsAndMore() {
        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Regions));
        LinearLayout rows = main.findViewById(R.id.region_listing_container);
        // The rows fill in after the screen opens. Waiting for all eleven matters because row()
        // fails at once when a name is not yet there.
        Harness.waitUntil("region rows", () -> rows.getChildCount() == 11);
        row(rows, "Capital - Saratoga").performClick();
        // The tap does not open RegionActivity by itself. nextStarted returns the Intent it sent,
        // and the Capital - Saratoga row must carry region id 6.
        Intent toRegion = Harness.nextStarted(RegionActivity.class);
        assertEquals(6, toRegion.getIntExtra("com.fg.iloveny.EXTRA_REGIONID", 0));

        // Launching from the captured Intent ties the detail screen to the row that was tapped.
        RegionActivity region = Harness.launch(RegionActivity.class, toRegion);
        // Featured Content is the marker that the detail's content has arrived. The texts are then
        // read once for every check below.
        Harness.waitUntil("region detail", () -> Harness.texts(region.getWindow().getDecorView()).contains(region.getString(R.string.Featured_Content)));
        List<String> texts = Harness.texts(region.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(region.getString(R.string.Top_Attractions), "Saratoga Spa State Park",
                region.getString(R.string.More_Attractions), region.getString(R.string.Top_Places_to_Stay), "Spa City Inn")));

        // "More" opens Home on this region and category.
        Harness.viewWithText(region.getWindow().getDecorView(), R.id.offline_detail_item_more, region.getString(R.string.More_Attractions)).performClick();
        // The Intent to Home only flags EXTRA_METRO. The region and category travel through
        // preferences and are read back as strings: region "6", category "2".
        Intent more = Harness.nextStarted(MainActivity.class);
        assertTrue(more.hasExtra("com.fg.iloveny.EXTRA_METRO"));
        assertEquals("6", region.loadFromPreferencesString("PREFERENCES_METRO_REGIONID"));
        assertEquals("2", region.loadFromPreferencesString("PREFERENCES_METRO_CATEGORY"));
    }

    @Test
    public void theHeartKeepsTheRegionAsAFavoriteWithItsImagesAndRemovesIt() {
        // Service and location are set up here because the region screen is launched directly with
        // id 6 and not reached from Home.
        Harness.service();
        Harness.seedLocation();
        RegionActivity region = Harness.launch(RegionActivity.class, new Intent(Harness.app(), RegionActivity.class).putExtra("com.fg.iloveny.EXTRA_REGIONID", 6));
        View heart = region.findViewById(R.id.action_bar_love);

        heart.performClick();
        // The wait is on the heart's content description turning to UnFavorite, which happens once
        // the save has finished, not at the click.
        Harness.waitUntil("region favorited", () -> region.getString(R.string.UnFavorite).contentEquals(heart.getContentDescription()));
        // The favourite is kept under the pair (7, 6). The first gallery image saved offline,
        // image_7_6_0.png, is named after the same pair.
        assertTrue(region.getFavorites().is(7, 6));
        File image = region.getFileStreamPath("image_7_6_0.png");
        Harness.waitUntil("gallery image kept offline", image::exists);

        // The heart's frame animation (1.2 s) ends before it takes another tap.
        Harness.settle(1600);
        // No AnimationDrawable left on the background means the animation is over, so the second
        // tap counts as an unfavourite.
        assertFalse(heart.getBackground() instanceof AnimationDrawable);
        heart.performClick();
        Harness.waitUntil("region unfavorited", () -> region.getString(R.string.Favorite).contentEquals(heart.getContentDescription()));
        assertFalse(region.getFavorites().is(7, 6));
    }

    // region helpers

    private static View row(ViewGroup rows, String name) {
        // Returns the first row whose listing_item_text equals the name exactly. An absent name
        // fails the test instead of returning null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.listing_item_text);
            if (name.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no region " + name);
    }

    // endregion
}
