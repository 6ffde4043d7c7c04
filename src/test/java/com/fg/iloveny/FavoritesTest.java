/*
 * Robolectric tests for favorites. They launch detail or region screens directly, tap the heart
 * and check the stored favorites, then open the Favorites screen from the drawer to list and
 * delete them. The h3000dp qualifier makes the screen tall enough for every favorite row to be
 * laid out, because button() searches only the list's children. After the heart is tapped, its
 * content description switches between the UnFavorite and Favorite strings, and the tests wait on
 * that switch as the sign that the state changed. Deleting works by a long press, a short settle,
 * and then a tap on the delete view that the long press reveals.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Favorites: the heart on a detail screen keeps the item with an offline copy, the Favorites screen
 * lists the tiles and cards and deletes one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class FavoritesTest {

    @Test
    public void theHeartKeepsAListingAndAnArticleThatFavoritesListsAndDeletes() throws Exception {
        ListingsDetailActivity attraction = detail(2, 106, "Saratoga Spa State Park");
        heart(attraction);
        // The favorite is checked in the app's internal files: favorites_list.json holds an
        // "attractions" array whose first entry's dataObject carries the listing name.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(attraction.getFileStreamPath("favorites_list.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Saratoga Spa State Park", stored.getJSONArray("attractions").getJSONObject(0).getJSONObject("dataObject").getString("name"));
        // The offline image is named from type and id (2 and 106 give image_2_106.png); it is
        // written later, hence the wait.
        File image = attraction.getFileStreamPath("image_2_106.png");
        Harness.waitUntil("image kept offline", image::exists);
        heart(detail(15, 901, "Ten Waterfalls Worth the Drive"));

        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Favorites));
        ListView list = main.findViewById(R.id.listView);
        // texts() is empty while the list is hidden, so this wait also covers the Favorites screen
        // becoming visible.
        Harness.waitUntil("favorites", () -> texts(list).containsAll(List.of("Saratoga Spa State Park", "Ten Waterfalls Worth the Drive")));

        // A long press shows the tile's delete overlay; its button deletes the favorite.
        View tile = button(list, R.id.tile1_name, "Saratoga Spa State Park", R.id.tile1_button);
        tile.performLongClick();
        Harness.settle(100);
        // The delete view is looked up again after the long press and settle, since the overlay
        // appears only then.
        View delete = button(list, R.id.tile1_name, "Saratoga Spa State Park", R.id.tile1_delete_button);
        assertTrue(delete.isShown());
        delete.performClick();
        Harness.waitUntil("tile deleted", () -> !texts(list).contains("Saratoga Spa State Park"));
        assertFalse(main.getFavorites().is(2, 106));
        // Deleting the favorite also removes its offline image file.
        assertFalse(image.exists());

        View card = button(list, R.id.tile_article_title, "Ten Waterfalls Worth the Drive", R.id.tile_article_button);
        card.performLongClick();
        Harness.settle(100);
        button(list, R.id.tile_article_title, "Ten Waterfalls Worth the Drive", R.id.tile_delete_button).performClick();
        // Once the last favorite, the article card, is deleted, the empty state replaces the list.
        Harness.waitUntil("empty favorites", () -> main.findViewById(R.id.favorites_empty).isShown());
        assertEquals("No favorites yet", ((TextView) main.findViewById(R.id.favorites_empty_headline)).getText().toString());
    }

    @Test
    public void aRegionAmongTheFavoritesOpensTheRegion() {
        // RegionActivity is launched without the splash, so the service and the stored location
        // are set up first.
        Harness.service();
        Harness.seedLocation();
        RegionActivity region = Harness.launch(RegionActivity.class, new Intent(Harness.app(), RegionActivity.class).putExtra(MainActivity.EXTRA_REGIONID, 6));
        View heart = region.findViewById(R.id.action_bar_love);
        heart.performClick();
        // A region favorite is stored under type 7 with the region id, here 6.
        Harness.waitUntil("region favorited", () -> region.getFavorites().is(7, 6));

        MainActivity main = Harness.launchToHome();
        ListingsTest.drawer(main, main.getString(R.string.Favorites));
        ListView list = main.findViewById(R.id.listView);
        Harness.waitUntil("favorites", () -> texts(list).contains("Capital - Saratoga"));
        button(list, R.id.tile1_name, "Capital - Saratoga", R.id.tile1_button).performClick();
        // The region tile's button starts RegionActivity with the same region id as an extra.
        assertEquals(6, Harness.nextStarted(RegionActivity.class).getIntExtra(MainActivity.EXTRA_REGIONID, 0));
    }

    @Test
    public void theHeartTappedAgainRemovesTheFavorite() {
        ListingsDetailActivity detail = detail(4, 304, "Broadway Chicken Kitchen");
        heart(detail);
        assertTrue(detail.getFavorites().is(4, 304));
        // The heart's frame animation ends before it takes another tap.
        Harness.settle(1600);
        View heart = detail.findViewById(R.id.action_bar_love);
        heart.performClick();
        // The description returning to the Favorite string marks the second tap as handled.
        Harness.waitUntil("unfavorited", () -> detail.getString(R.string.Favorite).contentEquals(heart.getContentDescription()));
        assertFalse(detail.getFavorites().is(4, 304));
    }

    // region helpers

    /** The detail screen from the extras CoreExtendedActivity.goToDetail puts, with its data shown. */
    private static ListingsDetailActivity detail(int type, int id, String name) {
        // The service and location are prepared before launchDetail, which bypasses the splash
        // that would normally do this.
        Harness.service();
        Harness.seedLocation();
        ListingsDetailActivity detail = Harness.launchDetail(ListingsDetailActivity.class, type, id);
        Harness.waitUntil(name, () -> Harness.texts(detail.getWindow().getDecorView()).contains(name));
        return detail;
    }

    private static void heart(ListingsDetailActivity detail) {
        View heart = detail.findViewById(R.id.action_bar_love);
        heart.performClick();
        Harness.waitUntil("favorited", () -> detail.getString(R.string.UnFavorite).contentEquals(heart.getContentDescription()));
    }

    private static List<String> texts(ListView list) {
        // A hidden list reads as empty rather than returning texts that are not on screen.
        return list.isShown() ? Harness.texts(list) : List.of();
    }

    /** In the row whose text view (by id) shows the name, the view of the other id. */
    private static View button(ListView list, int textId, String name, int buttonId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            TextView text = row.findViewById(textId);
            if (text != null && text.isShown() && name.contentEquals(text.getText())) {
                // The text's direct parent is searched first, so in a row of several tiles the
                // button of the tile showing the name wins; otherwise the whole row is searched.
                return ((ViewGroup) text.getParent()).findViewById(buttonId) != null
                        ? ((ViewGroup) text.getParent()).findViewById(buttonId) : row.findViewById(buttonId);
            }
        }
        // The failure message lists the list's visible texts to show what was on screen instead.
        throw new AssertionError("no " + name + " in " + texts(list));
    }

    // endregion
}
