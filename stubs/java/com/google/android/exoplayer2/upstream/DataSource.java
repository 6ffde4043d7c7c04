/*
 * Stand-in for ExoPlayer 2 (DataSource): the real library is not served here, and its decoders and
 * renderers need a device's media stack.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Where media bytes come from.
 */
public interface DataSource {

    /**
     * Makes data sources.
     */
    interface Factory {
    }
}
