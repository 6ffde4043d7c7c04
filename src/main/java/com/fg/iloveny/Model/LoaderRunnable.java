package com.fg.iloveny.Model;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * Adds the loader row to its container and starts the loader animation, the background of
 * imageView.
 */
public class LoaderRunnable extends ContainerRunnable {

	public ImageView imageView;

	@Override
	public void run() {
		super.run();
		try {
			((AnimationDrawable) imageView.getBackground()).start();
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

}
