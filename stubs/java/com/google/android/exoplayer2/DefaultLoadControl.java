/*
 * Stand-in for ExoPlayer 2 (DefaultLoadControl): the real library is not served here, and its
 * decoders and renderers need a device's media stack.
 */
package com.google.android.exoplayer2;

/**
 * The standard buffering.
 */
public class DefaultLoadControl implements LoadControl {
}
