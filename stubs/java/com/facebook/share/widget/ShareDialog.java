/*
 * Stand-in for the Facebook SDK (ShareDialog): the real dialog hands content to the Facebook app
 * or web, which can't be used here. It opens nothing; it logs the content and keeps the last
 * content shown, for a caller to read back.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

/**
 * Shares content through Facebook.
 */
public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    public enum Mode {
        AUTOMATIC
    }

    private static ShareContent lastShown;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content, Mode mode) {
        synchronized (ShareDialog.class) {
            lastShown = content;
        }
        Log.i(TAG, "show " + content + " mode=" + mode + " from " + activity.getClass().getName());
    }

    /** Test-facing: the content of the last show call (null if none). */
    public static synchronized ShareContent getLastShown() {
        return lastShown;
    }
}
