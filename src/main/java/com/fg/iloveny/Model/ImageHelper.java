/*
 * Holds a task, meant for its own thread, that writes a bitmap as a PNG into the app's private
 * files directory under a given name.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;

public final class ImageHelper {
    // Constructor
    private ImageHelper() {
        // Do nothing
    }

    // ImageSaveToDeviceRunnable - Saves bitmap to device storage with background thread priority
    public static class ImageSaveToDeviceRunnable implements Runnable {
        /**
         * All three fields must be set before run; if any of them is null, run does nothing.
         */
        public CoreActivity coreActivity = null;
        public String filename = null;
        public Bitmap bitmap = null;

        @Override
        public void run() {
            if (this.coreActivity != null && this.filename != null && this.bitmap != null) {
                // Priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                FileOutputStream fos = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name and keeps it private to
                    // the app. openFileOutput rejects a name that contains a path separator.
                    fos = this.coreActivity.openFileOutput(this.filename, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality argument of 90 is ignored.
                    this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                }
                catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
                finally {
                    // Closed in finally so the stream is released even when compression throws.
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (Exception e) {
                            Log.e("iloveny", Log.getStackTraceString(e));
                        }
                    }
                }
            }
        }
    }
}
