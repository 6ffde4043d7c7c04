/*
 * Stand-in for ExoPlayer 2 (DefaultHttpDataSourceFactory): the real library is not served here,
 * and its decoders and renderers need a device's media stack. It keeps the user agent it is given.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Data sources that read over HTTP.
 */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "DefaultHttpDataSourceFactory{userAgent=" + userAgent + "}";
    }
}
