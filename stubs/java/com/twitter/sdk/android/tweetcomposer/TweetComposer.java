/*
 * Stand-in for the Twitter Kit SDK (TweetComposer): the real composer opens the Twitter app or
 * web, which can't be used here. show() opens nothing; it logs the tweet and keeps the last
 * builder shown, for a caller to read back.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.URL;

/**
 * Composes tweets.
 */
public final class TweetComposer {

    private static final String TAG = "TweetComposer";

    private TweetComposer() {
    }

    /**
     * A tweet: text, link and image.
     */
    public static class Builder {

        private static Builder lastShown;

        private final Context context;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            synchronized (Builder.class) {
                lastShown = this;
            }
            Log.i(TAG, "show text=" + text + " url=" + url + " image=" + image + " from " + context.getClass().getName());
        }

        /** Test-facing: the builder of the last show call (null if none). */
        public static synchronized Builder getLastShown() {
            return lastShown;
        }

        /** Test-facing: the tweet text. */
        public String getText() {
            return text;
        }

        /** Test-facing: the link. */
        public URL getUrl() {
            return url;
        }

        /** Test-facing: the image. */
        public Uri getImage() {
            return image;
        }
    }
}
