/*
 * Stand-in for ExoPlayer 2 (DefaultRenderersFactory): the real library is not served here, and its
 * decoders and renderers need a device's media stack.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * The standard renderers.
 */
public class DefaultRenderersFactory implements RenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
