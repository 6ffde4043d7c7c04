/*
 * A full-screen popup with a title and a `ContentWebView` that renders an asset HTML template
 * containing the given text. Body and headline font sizes and line heights are taken from
 * dimension resources and converted from pixels to CSS px. The action callback is passed to the
 * web view, which delivers page actions only while polling. The owner must forward `onResume` and
 * `onPause` so that polling starts and stops with the screen.
 */
package com.fg.iloveny.Custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.fg.iloveny.R;

import java.lang.ref.WeakReference;

public class TextPopupWindow extends android.widget.PopupWindow {

    /// Components
    private ContentWebView content;


    // Constructor
    private TextPopupWindow( final View contentView, final int width, final int height ) {
        // Private, so `content` is always set by `NewPopupWindow` before `onResume` or `onPause`
        // can be called.
        super( contentView, width, height );
    }


    // Static methods
    public static TextPopupWindow NewPopupWindow( final ViewGroup rootView, final String title, final String filename, final String text, final IContentWebViewActionCallback callback ) {
        final android.widget.FrameLayout controlView = (android.widget.FrameLayout) LayoutInflater.from( rootView.getContext() ).inflate( R.layout.popupwindow_text, rootView, false );
        final TextPopupWindow popupWindow = new TextPopupWindow( controlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        final TextView titleView = (TextView) controlView.findViewById( R.id.title );
        titleView.setTypeface( CoreActivity.GetHelveticaBold( rootView.getContext() ) );
        titleView.setText( title );

        final Button close = (Button) controlView.findViewById( R.id.close );
        close.setOnClickListener( v -> popupWindow.Hide() );

        // The layout must contain a `ContentWebView` with id `content`.
        popupWindow.content = (ContentWebView) controlView.findViewById( R.id.content );
        // Stored as a weak reference, so the caller must hold the callback strongly elsewhere, or
        // actions stop once it is collected.
        popupWindow.content.actionCallback = new WeakReference<>( callback );

        final Context context = rootView.getContext();
        // Each pixel dimension is divided by density to get a dp value, used as CSS px. For
        // example, 32 px text at density 2.0 gives "16.0", and `LoadHtmlData` appends "px". Line
        // height adds the extra spacing first, so (32 + 8) / 2 gives "20.0". The processor then
        // fills the H2 placeholders in the same way, appending "px" itself.
        popupWindow.content.LoadHtmlData( filename, text, String.valueOf( context.getResources().getDimension( R.dimen.default_text_helvetica ) / context.getResources().getDisplayMetrics().density ), String.valueOf( (context.getResources().getDimension( R.dimen.default_text_helvetica ) + context.getResources().getDimension( R.dimen.default_line_height_extra )) / context.getResources().getDisplayMetrics().density ), "HelveticaRoman", "fonts/HelveticaNeueLTCom-Roman.ttf", html -> html.replace( "{$fontSizeH2}", String.valueOf( context.getResources().getDimension( R.dimen.default_headline_helvetica ) / context.getResources().getDisplayMetrics().density ) + "px" ).replace( "{$lineHeightH2}", String.valueOf( (context.getResources().getDimension( R.dimen.default_headline_helvetica ) + context.getResources().getDimension( R.dimen.default_line_height_extra )) / context.getResources().getDisplayMetrics().density ) + "px" ).replace( "{$fontFamilyH2}", "HelveticaBold" ).replace( "{$fontFamilyFileH2}", "fonts/Helvetica LT Bold.ttf" ) );

        popupWindow.showAtLocation( rootView, Gravity.CENTER, 0, 0 );
        controlView.setAlpha( 0 );
        controlView.animate().alpha( 1 ).setDuration( 400 );
        return popupWindow;
    }


    // Public methods
    public void onResume() {
        // Starts the web view's 100 ms action polling. Pair it with `onPause`.
        content.onResume();
    }


    /**
     * Cancels the polling timer so no actions arrive while paused.
     */
    public void onPause() {
        content.onPause();
    }


    // Private methods
    private void Hide() {
        // Fades out over 400 ms, then dismisses.
        getContentView().animate().alpha( 0 ).setDuration( 400 ).withEndAction( this::dismiss );
    }
}
