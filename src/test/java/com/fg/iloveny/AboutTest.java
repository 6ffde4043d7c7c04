/*
 * Drives the About screen the way a user reaches it, under Robolectric, through the shared Harness
 * helpers. setUp marks the walkthrough as seen, launches Home, opens About from the drawer and
 * waits for its views. It then empties the record of started activities, so each test reads only
 * the intents its own taps start. Every test works on the same Home activity through the view ids
 * and drawer labels the user sees.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fg.iloveny.Model.CoreActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * About (AboutFragment), reached as a user reaches it: from the launcher to Home, then the drawer's
 * "More" row.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private MainActivity home;

    @Before
    public void setUp() {
        // The user has seen the walkthrough already, so Home doesn't lay it over the screen.
        Harness.app().getSharedPreferences(CoreActivity.CORE_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("PREFERENCES_WALKTROUGH", true).commit();
        // Starts Home the way the launcher does.
        home = Harness.launchToHome();
        fromDrawer("More");
        // The drawer switch settles asynchronously, so the test waits for an About view before it
        // goes on.
        Harness.waitUntil("About", () -> home.findViewById(R.id.about_website) != null);
        // Intents started while launching are dropped here, so nextStarted in a test sees only
        // what that test's taps start.
        shadowOf(Harness.app()).clearNextStartedActivities();
    }

    @Test
    public void pagesOpenInTheInAppBrowserTheAppsInTheStoreAndCreditsItsLinks() {
        // Each link opens the in-app browser, so the URL is read from the WebWrapperActivity
        // intent.
        assertEquals("www.iloveny.com", browserUrlAfterTapping(home, R.id.about_website));
        assertEquals("www.facebook.com/iloveny", browserUrlAfterTapping(home, R.id.about_facebook));
        assertEquals("twitter.com/i_love_ny", browserUrlAfterTapping(home, R.id.about_twitter));
        assertEquals("taste.ny.gov", browserUrlAfterTapping(home, R.id.about_tasteNy));
        assertEquals("www.iloveny.com/things-to-do/path-through-history", browserUrlAfterTapping(home, R.id.about_history));

        // Store buttons start an ACTION_VIEW intent with a market URI instead.
        assertEquals(Uri.parse("market://details?id=com.fg.iloveny"), storePageAfterTapping(R.id.about_reviewapp));
        assertEquals(Uri.parse("market://details?id=gov.ny.its.nysparks"), storePageAfterTapping(R.id.about_parksApp));
        // This app's button exists in the layout but stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.about_fishWildlifeApp).getVisibility());

        home.findViewById(R.id.about_created).performClick();
        // The credits screen is launched from the very intent the About tap started, and its links
        // are checked the same way.
        CreditsActivity credits = Harness.launch(CreditsActivity.class, Harness.nextStarted(CreditsActivity.class));
        assertEquals("esd.ny.gov", browserUrlAfterTapping(credits, R.id.about_state));
        assertEquals("counterintuity.com", browserUrlAfterTapping(credits, R.id.about_created));
    }

    @Test
    public void shareTheAppOffersFacebookTwitterAndEmail() {
        // Both social apps' packages are installed so their share targets can be reached.
        shadowOf(Harness.app().getPackageManager()).installPackage(Harness.packageInfo("com.facebook.katana"));
        shadowOf(Harness.app().getPackageManager()).installPackage(Harness.packageInfo("com.twitter.android"));

        home.findViewById(R.id.about_shareapp).performClick();
        View popup = home.getContainer().findViewById(R.id.share_popup_container);
        assertTrue(popup.isShown());

        popup.findViewById(R.id.share_popup_fb).performClick();
        // Each target is checked through what its library last showed or through the started
        // e-mail intent.
        assertEquals(Uri.parse("http://bit.ly/1difHvp"), ((ShareLinkContent) ShareDialog.getLastShown()).getContentUrl());
        popup.findViewById(R.id.share_popup_tw).performClick();
        assertEquals("#iloveny http://bit.ly/1difHvp", TweetComposer.Builder.getLastShown().getText());
        popup.findViewById(R.id.share_popup_email).performClick();
        Intent email = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("I am exploring ILoveNY", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Android: <a href=\"http://bit.ly/1difHvp\">GooglePlay</a>"));

        popup.findViewById(R.id.share_popup_close).performClick();
        // Gives the popup's closing animation time to finish before its visibility is checked.
        Harness.settle(600);
        assertFalse(popup.isShown());
    }

    @Test
    public void shareTheAppAgainAfterLeavingAboutShowsThePopup() {
        home.findViewById(R.id.about_shareapp).performClick();
        home.getContainer().findViewById(R.id.share_popup_close).performClick();
        Harness.settle(600);

        // Leaving About and coming back must not keep the closed popup from opening again.
        fromDrawer("Home");
        fromDrawer("More");
        Harness.waitUntil("About", () -> home.findViewById(R.id.about_website) != null);
        home.findViewById(R.id.about_shareapp).performClick();
        assertTrue(home.getContainer().findViewById(R.id.share_popup_container).isShown());
    }

    @Test
    public void clearCacheDeletesTheKeptData() throws Exception {
        File favourites = new File(home.getFilesDir(), "favorites_list.json");
        File cachedImage = new File(home.getFilesDir(), "cached_image_2_101.png");
        assertTrue(favourites.createNewFile() && cachedImage.createNewFile());

        home.findViewById(R.id.about_cache_clear).performClick();
        assertFalse(favourites.exists());
        assertFalse(cachedImage.exists());
        assertEquals("The cache has been cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sixTapsOnTheLogoAndThePasswordTurnOnTheDebugButtonThatMailsTheLog() {
        View logo = home.findViewById(R.id.logo);
        PopupWindow before = shadowOf(Harness.app()).getLatestPopupWindow();
        // Five taps must open no new popup window.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        assertSame(before, shadowOf(Harness.app()).getLatestPopupWindow());
        // The sixth tap opens the password form.
        logo.performClick();
        PopupWindow popup = shadowOf(Harness.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View form = popup.getContentView();
        TextView description = form.findViewById(R.id.description);

        ((EditText) form.findViewById(R.id.password)).setText("guess");
        form.findViewById(R.id.submit).performClick();
        // The form keeps its text and adds one result line, so only the ending is checked.
        assertTrue(description.getText().toString().endsWith("Wrong password inserted, try again!"));

        ((EditText) form.findViewById(R.id.password)).setText("DEBUG_PASSWORD_PLACEHOLDER");
        form.findViewById(R.id.submit).performClick();
        assertTrue(description.getText().toString().endsWith("Correct password inserted, activating."));

        // The debug button appears only after Home is shown again.
        fromDrawer("Home");
        Harness.waitUntil("the debug button", () -> debugButton(home) != null);
        debugButton(home).performClick();
        // Tapping it starts an e-mail intent with the fixed recipient and subject.
        Intent email = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"dev@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("ILNY app debug", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // region Helpers

    /** Opens the drawer with the menu button and taps the row showing the label. */
    private void fromDrawer(String label) {
        // Opens the drawer and waits out its animation before reading rows.
        home.findViewById(R.id.action_bar_menu).performClick();
        Harness.settle(250);
        ListView rows = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built from the adapter instead of read from the visible children, so
            // rows outside the screen are found too.
            View row = rows.getAdapter().getView(i, null, rows);
            if (Harness.texts(row).contains(label)) {
                rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
                // Waits out the drawer closing and the screen switch.
                Harness.settle(250);
                return;
            }
        }
        // A missing label fails the test instead of tapping nothing.
        throw new AssertionError("no drawer row " + label);
    }

    /**
     * Static and taking any activity, so the credits screen can use it as well as Home.
     */
    private static String browserUrlAfterTapping(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        return Harness.nextStarted(WebWrapperActivity.class).getStringExtra(WebWrapperActivity.EXTRA_URL);
    }

    private Uri storePageAfterTapping(int button) {
        home.findViewById(button).performClick();
        Intent intent = shadowOf(Harness.app()).getNextStartedActivity();
        // A store tap must start a view intent; the returned URI is checked by the caller.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private static Button debugButton(MainActivity home) {
        // The button is found by its text among the touchable views, and null while it is absent
        // lets waitUntil poll for it.
        for (View view : home.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && "Debug".contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        return null;
    }

    // endregion
}
