/*
 * Stand-in for ExoPlayer 2 (DefaultTrackSelector): the real library is not served here, and its
 * decoders and renderers need a device's media stack.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * The standard track choice.
 */
public class DefaultTrackSelector extends TrackSelector {
}
