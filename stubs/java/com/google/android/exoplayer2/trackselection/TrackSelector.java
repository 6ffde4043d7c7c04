/*
 * Stand-in for ExoPlayer 2 (TrackSelector): the real library is not served here, and its decoders
 * and renderers need a device's media stack.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Chooses which tracks a player plays.
 */
public abstract class TrackSelector {
}
