/*
 * Stand-in for ExoPlayer 2 (SimpleExoPlayer): the real library is not served here, and its
 * decoders and renderers need a device's media stack. This player decodes nothing: it keeps its
 * media source, play state and position (as set by seekTo) until released.
 */
package com.google.android.exoplayer2;

import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * A media player.
 */
public class SimpleExoPlayer {

    private static final String TAG = "SimpleExoPlayer";

    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private boolean released;

    SimpleExoPlayer() {
    }

    /** Takes the media to play; resetPosition starts it from the beginning. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            Log.w(TAG, "prepare ignored: the player is released");
            return;
        }
        this.mediaSource = mediaSource;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        Log.i(TAG, "prepare " + mediaSource + " at window " + windowIndex + ", " + positionMs + " ms");
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /** Lets go of the media; later prepare calls are ignored, as on the real player. */
    public void release() {
        released = true;
        mediaSource = null;
    }

    /** Test-facing: the media source being played (null before prepare and after release). */
    public MediaSource getMediaSource() {
        return mediaSource;
    }
}
