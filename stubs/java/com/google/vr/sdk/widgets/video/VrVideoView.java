/*
 * Stand-in for the Google VR SDK widgets (VrVideoView): the real widget plays video with its own
 * native VR renderer, which is not served here and can't run on these machines. This view decodes
 * nothing: it keeps the video it is given and, as a loaded video would, reports the load to its
 * event listener from the main looper.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.vr.sdk.widgets.common.VrWidgetView;

/**
 * A 360° video view.
 */
public class VrVideoView extends VrWidgetView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener eventListener;
    private Uri videoUri;
    private Options videoOptions;
    private long position;

    public VrVideoView(Context context) {
        super(context);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
    }

    /** Keeps the video and posts onLoadSuccess, unless another video is loaded or the view shut down first. */
    public void loadVideo(final Uri uri, Options options) {
        if (isShutDown()) return;
        videoUri = uri;
        videoOptions = options;
        position = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isShutDown() && videoUri == uri && eventListener != null) {
                    eventListener.onLoadSuccess();
                }
            }
        });
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
    }

    /** The playback position in milliseconds (where the last seek put it). */
    public long getCurrentPosition() {
        return position;
    }

    /** Test-facing: the video last loaded (null if none). */
    public Uri getLoadedVideoUri() {
        return videoUri;
    }

    /** Test-facing: the options the video was loaded with. */
    public Options getLoadedVideoOptions() {
        return videoOptions;
    }

    /**
     * The video's format and layout.
     */
    public static class Options {

        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }
}
