/*
 * Stand-in for ExoPlayer 2 (Util): the real library is not served here, and its decoders and
 * renderers need a device's media stack.
 */
package com.google.android.exoplayer2.util;

import android.os.Build;

/**
 * Helpers.
 */
public final class Util {

    /** The platform's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
