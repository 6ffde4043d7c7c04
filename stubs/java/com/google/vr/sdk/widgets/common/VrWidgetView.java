/*
 * Stand-in for the Google VR SDK widgets (VrWidgetView): the real widgets render with their own
 * native VR renderer, which is not served here and can't run on these machines. This base view
 * holds the widget's own controls, as the real one does, so the app can look them up: an
 * ImageButton "info_button" and a LinearLayout "control_layout" holding the ImageButtons
 * "vr_mode_button" and "fullscreen_button". The ids are the app's own (the real SDK's resources
 * merge into the app's R), looked up by name. The real buttons show the SDK's icons; each stand-in
 * button shows its word instead.
 */
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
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
        infoButton.setImageDrawable(new WordDrawable(context, "Info"));
        addView(infoButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        LinearLayout controlLayout = new LinearLayout(context);
        controlLayout.setId(appId("control_layout"));
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageButton vrModeButton = new ImageButton(context);
        vrModeButton.setId(appId("vr_mode_button"));
        vrModeButton.setContentDescription("VR mode");
        vrModeButton.setImageDrawable(new WordDrawable(context, "VR"));
        controlLayout.addView(vrModeButton);

        ImageButton fullscreenButton = new ImageButton(context);
        fullscreenButton.setId(appId("fullscreen_button"));
        fullscreenButton.setContentDescription("Full screen");
        fullscreenButton.setImageDrawable(new WordDrawable(context, "Full screen"));
        controlLayout.addView(fullscreenButton);

        addView(controlLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** A button's word in dark text, for the platform's light button it sits on. */
    private static final class WordDrawable extends Drawable {

        private final String word;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WordDrawable(Context context, String word) {
            this.word = word;
            paint.setColor(0xFF222222);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                    context.getResources().getDisplayMetrics()));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float x = bounds.exactCenterX() - paint.measureText(word) / 2;
            float y = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(word, x, y, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) Math.ceil(paint.measureText(word));
        }

        @Override
        public int getIntrinsicHeight() {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            return (int) Math.ceil(metrics.descent - metrics.ascent);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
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
