/*
 * Stand-in for ExoPlayer 2 (MediaSource): the real library is not served here, and its decoders
 * and renderers need a device's media stack.
 */
package com.google.android.exoplayer2.source;

/**
 * The media a player plays.
 */
public interface MediaSource {
}
