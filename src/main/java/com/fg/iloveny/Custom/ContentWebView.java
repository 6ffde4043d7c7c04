/*
 * Renders an asset HTML template with its text, font and cache-directory placeholders filled in,
 * and, while resumed, polls the page's `TCH.Payload.version` every 100 ms. When that number
 * changes, it reads `TCH.Payload.actionData` as a JSON object and hands it to the weakly held
 * action callback. `onResume` creates the polling timer and `onPause` cancels it, so actions are
 * only delivered between those two calls. The `version` field is the state shared between polling
 * ticks.
 */
package com.fg.iloveny.Custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.fg.iloveny.Core.Core;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.fg.iloveny.Model.IContentWebViewHtmlProcessor;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ContentWebView extends WebView {

    /// Variables
    public WeakReference<IContentWebViewActionCallback> actionCallback = null;


    /// Components
    private int version = 0;
    private Timer timer = null;


    // Constructor
    public ContentWebView( Context context ) {
        super( context );

        Initialize();
    }


    public ContentWebView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        Initialize();
    }


    // Private methods
    private void Initialize() {
        // JavaScript must be on for `evaluateJavascript` polling and for the page's own scripts.
        getSettings().setJavaScriptEnabled( true );
        // Transparent, so whatever lies behind the view shows around the rendered HTML.
        setBackgroundColor( Color.TRANSPARENT );
    }


    // Public methods
    @Override
    public void onResume() {
        super.onResume();

        timer = new Timer();
        // First run after 100 ms, then every 100 ms. `TimerTask` runs on the timer thread, so each
        // tick posts to the UI thread, where `evaluateJavascript` is called.
        timer.schedule( new TimerTask() {
            @Override
            public void run() {
                post( () -> evaluateJavascript( "TCH.Payload.version;", result -> {
                    try {
                        // The result is the JSON form of the JS value, such as "3". If the payload
                        // is missing, "null" fails to parse, and the exception is logged on that
                        // tick.
                        final int version = Integer.parseInt( result );
                        if (version != ContentWebView.this.version) {
                            // Stored before the second evaluation so the next tick does not report
                            // the same version again.
                            ContentWebView.this.version = version;

                            evaluateJavascript( "TCH.Payload.actionData;", result1 -> {
                                try {
                                    // A JS object comes back as JSON text and parses directly.
                                    // Anything else throws and is logged.
                                    final JSONObject actionData = new JSONObject( result1 );
                                    final IContentWebViewActionCallback actionCallback = ContentWebView.this.actionCallback.get();
                                    if (actionCallback != null) {
                                        actionCallback.ProcessJsAction( actionData );
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e( "iloveny", Log.getStackTraceString( e ) );
                                }
                            } );
                        }
                    } catch (Exception e) {
                        android.util.Log.e( "iloveny", Log.getStackTraceString( e ) );
                    }
                } ) );
            }
        }, 100, 100 );
    }


    @Override
    public void onPause() {
        super.onPause();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Same as the full overload with no extra HTML processing step.
     */
    public void LoadHtmlData( final String filename, final String content, final String fontSize, final String lineHeight, final String fontFamily, final String fontFamilyFile ) {
        LoadHtmlData( filename, content, fontSize, lineHeight, fontFamily, fontFamilyFile, null );
    }


    public void LoadHtmlData( final String filename, final String content, final String fontSize, final String lineHeight, final String fontFamily, final String fontFamilyFile, final IContentWebViewHtmlProcessor htmlProcessor ) {
        // Reads the template text from the app's assets.
        final String html = Core.ReadAssetsFile( filename, getContext() );

        // An empty template leaves the current page untouched.
        if (!html.isEmpty()) {
            // Replacements run in this order. For example, a `fontSize` of "16" becomes "16px".
            // Because `{$content}` is inserted before `{$NYCachedDirectory}` is replaced, that
            // placeholder inside the content is filled too. Earlier placeholders inside the
            // content are left as written.
            final String constructedHtml = html.replace( "{$fontSize}", fontSize + "px" ).replace( "{$lineHeight}", lineHeight + "px" ).replace( "{$fontFamily}", fontFamily ).replace( "{$fontFamilyFile}", fontFamilyFile ).replace( "{$content}", content ).replace( "{$NYCachedDirectory}", getContext().getFilesDir().getAbsolutePath() );

            loadDataWithBaseURL( "file:///android_asset/", (htmlProcessor != null) ? htmlProcessor.ProcessHtml( constructedHtml ) : constructedHtml, "text/html", "utf-8", null );
        }
    }
}
