/*
 * Shows a share panel that fades in and lets the user pick Facebook, Twitter or email.
 * NewPopupWindow inflates the layout, stores the root view and callback, shows the window and only
 * then calls initialize, which needs rootView to be set. A tap on the shadow, the close button or
 * a share button fades the panel out over 500 ms. When the fade ends, the window is dismissed and
 * the callback gets the chosen type, or 0 for shadow and close. The references are then cleared.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fg.iloveny.R;

public class SharePopupWindow extends PopupWindow {

    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_TWITTER = 2;
    public static final int TYPE_EMAIL = 3;

    /**
     * Stays 0 unless a share button was tapped, so the callback can tell a plain dismiss from a
     * choice.
     */
    private int selectedType = 0;

    private FrameLayout rootView = null;
    private SharePopupWindowCallback callback = null;

    private SharePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public static SharePopupWindow NewPopupWindow(LayoutInflater inflater, int width, int height, ViewGroup appRoot, int gravity, int offsetX, int offsetY, CoreActivity appCore, SharePopupWindowCallback cb) {
        FrameLayout popupRootView = (FrameLayout) inflater.inflate(R.layout.share_popup, appRoot, false);
        SharePopupWindow popup = new SharePopupWindow(popupRootView, width, height);
        popup.rootView = popupRootView;
        popup.callback = cb;
        popup.showAtLocation(appRoot, gravity, offsetX, offsetY);
        // Runs after showAtLocation; it starts the panel at alpha 0 and fades it to 1.
        popup.initialize(appCore);
        return popup;
    }

    private void initialize(CoreActivity appCore) {
        rootView.setAlpha(0);

        rootView.findViewById(R.id.share_popup_shadow).setOnClickListener(new HidePopupOnClickListener());

        // This listener makes the panel clickable, so taps inside it are consumed and do not hide
        // the popup.
        rootView.findViewById(R.id.share_popup_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally blank.
            }
        });

        TextView header = (TextView) rootView.findViewById(R.id.share_popup_headline);
        header.setTypeface(appCore.getHelveticaLtBold());

        ((Button) rootView.findViewById(R.id.share_popup_close)).setOnClickListener(new HidePopupOnClickListener());

        Button fb = (Button) rootView.findViewById(R.id.share_popup_fb);
        fb.setTypeface(appCore.getHelveticaLtBold());

        Button tw = (Button) rootView.findViewById(R.id.share_popup_tw);
        tw.setTypeface(appCore.getHelveticaLtBold());

        Button em = (Button) rootView.findViewById(R.id.share_popup_email);
        em.setTypeface(appCore.getHelveticaLtBold());

        fb.setOnClickListener(new HidePopupOnClickListener(TYPE_FACEBOOK));
        tw.setOnClickListener(new HidePopupOnClickListener(TYPE_TWITTER));
        em.setOnClickListener(new HidePopupOnClickListener(TYPE_EMAIL));

        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 1);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * The no-argument form keeps selectType at 0, which reports "nothing chosen" to the callback.
     */
    private class HidePopupOnClickListener implements View.OnClickListener {

        private int selectType = 0;

        HidePopupOnClickListener() {
            super();
        }

        HidePopupOnClickListener(int selectType) {
            this.selectType = selectType;
        }

        public void onClick(View v) {
            // The choice is written to the outer field before the fade so the end handler can read
            // it.
            selectedType = selectType;
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The window is dismissed before the callback runs. Both references are then
                    // nulled, so a later end event cannot call the callback again.
                    dismiss();
                    if (callback != null) {
                        callback.sharePopupTypeChosen(selectedType);
                    }
                    rootView = null;
                    callback = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.setDuration(500);
            animator.start();
        }
    }
}
