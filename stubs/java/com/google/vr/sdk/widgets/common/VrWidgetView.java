/*
 * Stand-in for the Google VR SDK widgets (VrWidgetView): the real widgets render with their own
 * native VR renderer, which is not served here and can't run on these machines. This base view
 * holds the widget's own controls, as the real one does, so the app can look them up: an
 * ImageButton "info_button" and a LinearLayout "control_layout" holding the ImageButtons
 * "vr_mode_button" and "fullscreen_button". The ids are the app's own (the real SDK's resources
 * merge into the app's R), looked up by name.
 */
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Base of the panorama and video widgets.
 */
public class VrWidgetView extends FrameLayout {

    private boolean shutDown;

    public VrWidgetView(Context context) {
        super(context);
        addWidgetControls();
    }

    public VrWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addWidgetControls();
    }

    private void addWidgetControls() {
        Context context = getContext();

        ImageButton infoButton = new ImageButton(context);
        infoButton.setId(appId("info_button"));
        infoButton.setContentDescription("Info");
        addView(infoButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        LinearLayout controlLayout = new LinearLayout(context);
        controlLayout.setId(appId("control_layout"));
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageButton vrModeButton = new ImageButton(context);
        vrModeButton.setId(appId("vr_mode_button"));
        vrModeButton.setContentDescription("VR mode");
        controlLayout.addView(vrModeButton);

        ImageButton fullscreenButton = new ImageButton(context);
        fullscreenButton.setId(appId("fullscreen_button"));
        fullscreenButton.setContentDescription("Full screen");
        controlLayout.addView(fullscreenButton);

        addView(controlLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** The app's id of that name, or NO_ID when the app declares none. */
    private int appId(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return (id != 0) ? id : View.NO_ID;
    }

    /** The stand-in draws with ordinary views, so there is no renderer to pause. */
    public void pauseRendering() {
    }

    /** The stand-in draws with ordinary views, so there is no renderer to resume. */
    public void resumeRendering() {
    }

    /** Ends the widget; it loads and delivers nothing afterwards. */
    public void shutdown() {
        shutDown = true;
    }

    protected boolean isShutDown() {
        return shutDown;
    }
}
