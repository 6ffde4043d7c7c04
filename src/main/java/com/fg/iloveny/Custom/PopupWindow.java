/*
 * A generic full-screen popup built from any layout resource. `NewPopupWindow` inflates the
 * layout, shows it centered over `rootView` and fades it in over 400 ms. After the fade it calls
 * the optional callback with the window, so the caller can wire up the content. `Hide` fades out
 * over the same time and dismisses the window at the end.
 */
package com.fg.iloveny.Custom;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PopupWindow extends android.widget.PopupWindow {

    // Constructor
    private PopupWindow( final View contentView, final int width, final int height ) {
        // Private, so popups are created only through `NewPopupWindow`.
        super( contentView, width, height );
    }


    // Static methods
    public static PopupWindow NewPopupWindow( final ViewGroup rootView, final int layoutResourceId ) {
        return NewPopupWindow( rootView, layoutResourceId, null );
    }

    public static PopupWindow NewPopupWindow( final ViewGroup rootView, final int layoutResourceId, final IPopupWindowCallback callback ) {
        final View controlView = LayoutInflater.from( rootView.getContext() ).inflate( layoutResourceId, rootView, false );
        final PopupWindow popupWindow = new PopupWindow( controlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        popupWindow.showAtLocation( rootView, Gravity.CENTER, 0, 0 );
        controlView.setAlpha( 0 );
        // The callback fires only after the fade-in animation ends; a null callback is skipped.
        controlView.animate().alpha( 1 ).withEndAction( () -> { if (callback != null) callback.OnShow( popupWindow ); } ).setDuration( 400 );
        return popupWindow;
    }


    // Public methods
    public void Hide() {
        getContentView().animate().alpha( 0 ).setDuration( 400 ).withEndAction( this::dismiss );
    }
}
