package com.fg.iloveny.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Images and audio kept in the app's files directory. Each load returns at once; the work runs on
 * its own thread, and the callback, if any, is called on the UI thread, also when loading failed.
 */
public class MediaCache {

    private static final String AUDIO_PREFIX = "audio_";

    public static void loadImageFromCache(CoreActivity activity, String url, String cacheFilename, ImageView imageView, Object tag, IMediaCacheImageCallback callback) {
        loadImageFromCache(activity, url, cacheFilename, imageView, tag, callback, null);
    }

    /**
     * The file cacheFilename in the files directory is used when there is one, then the file that
     * cacheUrl ("file://...") names; else the image is downloaded and stored as cacheFilename
     * (when given).
     */
    public static void loadImageFromCache(final CoreActivity activity, final String url, final String cacheFilename, final ImageView imageView, final Object tag, final IMediaCacheImageCallback callback, final String cacheUrl) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    File cacheFile = cacheFilename == null ? null : new File(activity.getFilesDir(), cacheFilename);
                    File cacheUrlFile = cacheUrl == null ? null : new File(cacheUrl.replace("file://", ""));
                    if (cacheFile != null && cacheFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
                    } else if (cacheUrlFile != null && cacheUrlFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(cacheUrlFile.getPath());
                    }

                    if (bitmap == null && url != null && !url.isEmpty()) {
                        bitmap = ImageLoader.getInstance().loadImageSync(url);
                        if (bitmap != null && cacheFile != null) {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(cacheFile)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                            }
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

                final Bitmap result = bitmap;
                if (callback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.loadImageFromCacheFinished(result, imageView, tag);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The audio file of a URL, kept in the files directory under a name made from the URL. It is
     * downloaded unless it is there already (or redownload is set). The callback gets the file's
     * name (null when loading failed), the URL as its tag, and the given position.
     */
    public static void loadAudioFromCache(final CoreActivity activity, final String url, final boolean redownload, final IMediaCacheAudioCallback callback, final int position) {
        new Thread() {
            @Override
            public void run() {
                String filename = GetAudioFilename(url);
                try {
                    File file = new File(activity.getFilesDir(), filename);
                    if (redownload || !file.exists()) {
                        File partFile = new File(activity.getFilesDir(), filename + ".part");
                        InputStream inputStream = new URL(url.replace(" ", "%20")).openStream();
                        try {
                            OutputStream outputStream = new FileOutputStream(partFile);
                            try {
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, read);
                                }
                            } finally {
                                outputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                        if (!partFile.renameTo(file)) {
                            filename = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                    filename = null;
                }

                final String result = filename;
                if (callback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.loadAudioFromCacheFinished(result, url, position);
                        }
                    });
                }
            }
        }.start();
    }

    private static String GetAudioFilename(String url) {
        return AUDIO_PREFIX + Integer.toHexString(url.hashCode());
    }
}
