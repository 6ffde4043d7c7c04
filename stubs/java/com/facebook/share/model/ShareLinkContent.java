/*
 * Stand-in for the Facebook SDK (ShareLinkContent): the real share dialog hands content to the
 * Facebook app or web, which can't be used here. It keeps the link it is given.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share.
 */
public final class ShareLinkContent extends ShareContent {

    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    @Override
    public String toString() {
        return "ShareLinkContent{contentUrl=" + contentUrl + "}";
    }

    public static final class Builder {

        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
