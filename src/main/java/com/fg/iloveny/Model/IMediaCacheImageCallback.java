/*
 * Callback that receives the loaded bitmap, its target ImageView and a tag when an image load from
 * cache finishes.
 */
package com.fg.iloveny.Model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IMediaCacheImageCallback {
    public void loadImageFromCacheFinished(final Bitmap bitmap, final ImageView targetImageView, final Object tag);
}
