/*
 * Configures process-wide services once at application start: Firebase through the app's helper,
 * the shared Universal Image Loader instance, Twitter, Flurry analytics and Facebook app event
 * logging.
 */
package com.fg.iloveny;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.fg.iloveny.Core.FirebaseKt;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.twitter.sdk.android.core.Twitter;

public class ILoveNY2Application extends Application {
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	
	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseKt.InitInstance(getApplicationContext());

        // RGB_565 uses two bytes per pixel instead of four and images skip the memory cache by
        // default. IN_SAMPLE_INT decodes at a size reduced by an integer factor, and loading
        // starts after 50 ms.
        DisplayImageOptions displayImageOptionsDefault = new DisplayImageOptions.Builder().
				bitmapConfig(Bitmap.Config.RGB_565)
				.delayBeforeLoading(50)
				.cacheInMemory(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// Two loader threads and a weakly referenced memory cache limit memory use; the loader
		// must be initialized here before any screen displays an image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPoolSize(2)
			.memoryCache(new WeakMemoryCache())
			.defaultDisplayImageOptions(displayImageOptionsDefault)
			.build();
		ImageLoader.getInstance().init(config);
        Twitter.initialize(this);
		// Uncaught exceptions and background sessions are reported, and the API key comes from a
		// string resource.
		new FlurryAgent.Builder()
				.withDataSaleOptOut(false)
				.withCaptureUncaughtExceptions(true)
				.withIncludeBackgroundSessionsInMetrics(true)
				.withLogLevel(Log.VERBOSE)
				.withPerformanceMetrics(FlurryPerformance.ALL)
				.build(this, getString(R.string.flurry_apikey));
        AppEventsLogger.activateApp(this);
	}
}
