/*
 * Full-screen, focusable popup that asks for a password to turn on extra debug functions.
 * `NewPopupWindow` inflates the layout, styles and wires the title, close button, description,
 * password field and submit button, and keeps weak references to the views it needs later. It then
 * shows the popup and fades it in over 400 ms. `SubmitForm` hands the typed text to
 * `Debug.EnableDebug`. On success it shows a confirmation and fades out after two seconds; on
 * failure it asks the user to try again.
 */
package com.fg.iloveny.Custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class DebugSettingsPopupWindow extends android.widget.PopupWindow {

    /// Components
    private WeakReference<Context> context;
    /**
     * Weak references, so the popup does not keep the views alive. `SubmitForm` checks each one
     * before use.
     */
    private WeakReference<TextView> description;
    private WeakReference<EditText> password;


    // Constructor
    private DebugSettingsPopupWindow( final View contentView, final int width, final int height ) {
        // Private, so instances come only from `NewPopupWindow`, which fills in the references.
        super( contentView, width, height );
    }


    // Static methods
    public static DebugSettingsPopupWindow NewPopupWindow( final ViewGroup rootView ) {
        // `rootView` supplies layout parameters only (`attachToRoot` is false), because the popup
        // window, not the root view, hosts the inflated view.
        final android.widget.FrameLayout controlView = (android.widget.FrameLayout) LayoutInflater.from( rootView.getContext() ).inflate( R.layout.popupwindow_debug_settings, rootView, false );
        final DebugSettingsPopupWindow popupWindow = new DebugSettingsPopupWindow( controlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        // Focusable, so the password field can take keyboard input.
        popupWindow.setFocusable( true );

        final Context context = rootView.getContext();
        popupWindow.context = new WeakReference<>( context );

        final TextView title = (TextView) controlView.findViewById( R.id.title );
        title.setTypeface( CoreActivity.GetHelveticaBold( context ) );
        title.setText( context.getString( R.string.Debug_Settings ) );

        final Button close = (Button) controlView.findViewById( R.id.close );
        close.setOnClickListener( v -> popupWindow.Hide() );

        final TextView description = (TextView) controlView.findViewById( R.id.description );
        popupWindow.description = new WeakReference<>( description );
        description.setTypeface( CoreActivity.GetHelveticaRoman( context ) );
        description.setText( "Write correct password to activate extra debug functions." );

        final EditText password = (EditText) controlView.findViewById( R.id.password );
        password.setTypeface( CoreActivity.GetHelveticaRoman( context ) );

        final Button submit = (Button) controlView.findViewById( R.id.submit );
        popupWindow.password = new WeakReference<>( password );
        submit.setTypeface( CoreActivity.GetHelveticaBold( context ) );
        submit.setOnClickListener( v -> popupWindow.SubmitForm() );

        // Shown first, then made invisible and animated to full opacity over 400 ms, giving the
        // fade-in.
        popupWindow.showAtLocation( rootView, Gravity.CENTER, 0, 0 );
        controlView.setAlpha( 0 );
        controlView.animate().alpha( 1 ).setDuration( 400 );
        return popupWindow;
    }


    // Private methods
    private void Hide() {
        // Fades out over 400 ms and dismisses only when the animation ends.
        getContentView().animate().alpha( 0 ).setDuration( 400 ).withEndAction( this::dismiss );
    }


    private void SubmitForm() {
        // Any reference that is unset or cleared makes the submit do nothing.
        final Context context = (this.context != null) ? this.context.get() : null;
        final TextView description = (this.description != null) ? this.description.get() : null;
        final EditText password = (this.password != null) ? this.password.get() : null;

        if ((context != null) && (description != null) && (password != null)) {
            // The boolean result from `EnableDebug` picks which message replaces the description.
            if (Debug.EnableDebug( context, password.getText().toString() )) {
                description.setText( "Write correct password to activate extra debug functions.\n\nCorrect password inserted, activating." );

                // Leaves the success message on screen for 2000 ms before fading out. The one-shot
                // timer posts Hide to the UI thread.
                CoreActivity.scheduleOnce( new TimerTask() {
                    @Override
                    public void run() {
                        getContentView().post( () -> Hide() );
                    }
                }, 2000 );
            } else {
                // On failure the popup stays open and the typed password is left in the field.
                description.setText( "Write correct password to activate extra debug functions.\n\nWrong password inserted, try again!" );
            }
        }
    }
}
