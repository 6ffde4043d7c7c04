/*
 * Stand-in for ExoPlayer 2 (LoadControl): the real library is not served here, and its decoders
 * and renderers need a device's media stack.
 */
package com.google.android.exoplayer2;

/**
 * Decides how much media a player buffers.
 */
public interface LoadControl {
}
