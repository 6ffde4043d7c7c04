/*
 * Stand-in for the Google VR SDK widgets (VrPanoramaView): the real widget renders with its own
 * native VR renderer, which is not served here and can't run on these machines. This view shows
 * the panorama bitmap it is given flat, in an ImageView behind the widget controls.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.vr.sdk.widgets.common.VrWidgetView;

/**
 * A 360° image view.
 */
public class VrPanoramaView extends VrWidgetView {

    private ImageView imageView;
    private Bitmap bitmap;

    public VrPanoramaView(Context context) {
        super(context);
        addImageView();
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addImageView();
    }

    private void addImageView() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 0: behind the widget controls.
        addView(imageView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        if (isShutDown()) return;
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /** Test-facing: the bitmap last loaded (null if none). */
    public Bitmap getLoadedBitmap() {
        return bitmap;
    }

    /**
     * How the image is laid out.
     */
    public static class Options {

        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }
}
