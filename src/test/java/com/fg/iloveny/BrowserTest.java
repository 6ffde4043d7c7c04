/*
 * Exercises the in-app browser under Robolectric. open puts the address in EXTRA_URL and launches
 * the screen. The shadow WebView loads nothing, so the test calls the WebViewClient callbacks by
 * hand and reads the shadow's last loaded URL to see what the screen asked for. The second test
 * removes the active network before launch to check the alert and the closing path.
 */
package com.fg.iloveny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser (WebWrapperActivity), opened with the extra its callers put (About, listing
 * websites, links in CMS pages).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Before
    public void setUp() {
        Harness.service();
        Harness.seedLocation();
    }

    @Test
    public void thePageLoadsAndOpenInBrowserHandsOnThePageShown() {
        WebWrapperActivity browser = open("www.iloveny.com");
        WebView web = browser.findViewById(R.id.browser);
        ShadowWebView page = shadowOf(web);
        View openInBrowser = browser.findViewById(R.id.action_bar_openbrowser);

        assertEquals("Website", ((TextView) browser.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals("https://www.iloveny.com", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, openInBrowser.getVisibility());
        // The open-in-browser button stays disabled until the page reports finished.
        assertFalse(openInBrowser.isEnabled());
        // The engine reports the page loaded (Robolectric's WebView loads nothing itself).
        page.getWebViewClient().onPageStarted(web, "https://www.iloveny.com", null);
        page.getWebViewClient().onPageFinished(web, "https://www.iloveny.com");
        assertTrue(openInBrowser.isEnabled());

        // A link followed in the page loads in the same view, and that page is the one handed on.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.iloveny.com/things-to-do"));
        assertEquals("https://www.iloveny.com/things-to-do", page.getLastLoadedUrl());
        // A link to a phone number is handed on to the phone app, and the page stays.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "tel:5185551234"));
        Intent call = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:5185551234"), call.getData());
        assertEquals("https://www.iloveny.com/things-to-do", page.getLastLoadedUrl());
        // The button hands on the page last loaded, not the address the screen was opened with.
        openInBrowser.performClick();
        Intent view = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.iloveny.com/things-to-do"), view.getData());
    }

    @Test
    public void withoutNetworkItAlertsAndClosesWithoutLoading() {
        shadowOf((ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        WebWrapperActivity browser = open("www.iloveny.com");
        Harness.settle(100);

        // Null shows that no load was requested at all.
        assertNull(shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Connection", shadowOf(alert).getTitle().toString());
        // The neutral button is the one that closes the screen.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Harness.settle(100);
        assertTrue(browser.isFinishing());
    }

    private static WebWrapperActivity open(String url) {
        Intent intent = new Intent(Harness.app(), WebWrapperActivity.class);
        intent.putExtra(WebWrapperActivity.EXTRA_URL, url);
        return Harness.launch(WebWrapperActivity.class, intent);
    }
}
