/*
 * Shows one web address inside a WebView, with an action bar button that hands the current page to
 * an external app. onCreate normalises the address, wires the button and a WebViewClient that
 * keeps web links in the view and tracks pageLoading, then loads the page if the network check
 * passes. onPause and onStop stop loading and record an interrupted load in loadInterrupted, which
 * onResume uses to reload the page.
 */
package com.fg.iloveny;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fg.iloveny.Model.ActionBarActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;

public class WebWrapperActivity extends ActionBarActivity {

    public static final String EXTRA_URL = "edu.cuny.baruch.EXTRA_URL";
    private String url;
    private WebView webView;
    private boolean pageLoading;
    private boolean loadInterrupted;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The normalised address is saved so a recreated activity reloads it without reading the
        // intent again.
        outState.putString("url", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_wrapper);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("url"))
                url = savedInstanceState.getString("url");
        }
        else {
            url = getIntent().getStringExtra(EXTRA_URL).replace("http://", "").replace("https://", "");
            url = "https://" + url;
        }

        //set actionBar title
        actionBarShowButtons(true, false, false, true, false);
        actionBarSetTitle(getString(R.string.Website));
        actionBarBackground(R.color.white);
        actionBarShowDelimiter();

        locationOnlyOnce = true;

        // Stays disabled until the first onPageFinished; a click then opens the WebView's current
        // address, falling back to the starting one.
        openBrowserButton.setEnabled(false);
        openBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Uri uri = webView.getUrl() != null ? Uri.parse(webView.getUrl()) : Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        webView = (WebView) findViewById(R.id.browser);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links are loaded inside this WebView; other schemes are handed to another app.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                // Any other scheme goes to an app that handles ACTION_VIEW, and the link is
                // ignored when no such app exists; true is returned either way, so the WebView
                // never loads such links itself.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException ex) {}
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Lets onPause and onStop tell whether a load was cut short.
                pageLoading = true;
                addProgressBar(true, null);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoading = false;
                removeProgressBar();
                openBrowserButton.setEnabled(true);
                super.onPageFinished(view, url);
            }
        });

        if (checkForNetwork())
            CoreExtendedActivity.SendScreenView(this, "Webwrapper - " + url, null, "Webwrapper - " + url);

        // Without a network the page is not loaded here, and onResume reloads only after an
        // interrupted load.
        if (checkForNetworkWithAlert(true)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            webView.onResume();
            // A load stopped by onPause or onStop is restarted with the WebView's current address,
            // or with the starting one when the WebView has none.
            if (loadInterrupted) {
                loadInterrupted = false;
                String current = webView.getUrl();
                webView.loadUrl(current != null ? current : url);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    protected void onPause() {
        try {
            // Combined with OR so that an interruption already recorded is not lost when
            // pageLoading is false by the time of a later stop.
            loadInterrupted |= pageLoading;
            webView.stopLoading();
            webView.onPause();
        }
        catch (Exception ex) {}
        super.onPause();
    }

    @Override
    protected void onStop() {
        try {
            loadInterrupted |= pageLoading;
            webView.stopLoading();
            webView.onPause();
        }
        catch (Exception ex) {}
        super.onStop();
    }
}
