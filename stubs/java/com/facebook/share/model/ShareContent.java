/*
 * Stand-in for the Facebook SDK (ShareContent): the real share dialog hands content to the
 * Facebook app or web, which can't be used here. The base of what ShareDialog shows.
 */
package com.facebook.share.model;

/**
 * Content to share.
 */
public abstract class ShareContent {

    ShareContent() {
    }
}
