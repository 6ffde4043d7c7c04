/*
 * Stand-in for the Fabric SDK (Fabric): the real SDK starts kits that talk to the Fabric services,
 * which can't be reached here. It logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts kits.
 */
public final class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            Log.i(TAG, "with " + kit.getClass().getName() + " for " + context.getPackageName());
        }
        return singleton;
    }
}
