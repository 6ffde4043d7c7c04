/*
 * Callback that receives a cache filename, a tag and a position when audio loading from cache
 * finishes.
 */
package com.fg.iloveny.Model;

public interface IMediaCacheAudioCallback {
    public void loadAudioFromCacheFinished(final String cacheFilename, final String tag, final int position);
}
