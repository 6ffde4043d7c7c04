/*
 * Stand-in for ExoPlayer 2 (RenderersFactory): the real library is not served here, and its
 * decoders and renderers need a device's media stack.
 */
package com.google.android.exoplayer2;

/**
 * Makes a player's renderers.
 */
public interface RenderersFactory {
}
