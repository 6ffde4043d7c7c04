/*
 * Stand-in for the Facebook SDK (SharePhoto): the real share dialog hands content to the Facebook
 * app or web, which can't be used here. It keeps the bitmap it is given.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * A photo to share.
 */
public final class SharePhoto {

    private final Bitmap bitmap;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String toString() {
        return "SharePhoto{bitmap=" + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null") + "}";
    }

    public static final class Builder {

        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
