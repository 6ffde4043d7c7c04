/*
 * Builds an AnimationDrawable frame by frame from drawable resources whose names are a prefix
 * followed by a zero-padded index. Frames can be loaded in forward or reverse order. Each time the
 * last frame is selected, an optional callback is called. When the callback returns true, the
 * callback and view are released, so it does not fire again.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;

/**
 * An Animation drawable with a callback
 *
 */
public class AdvancedAnimationDrawable extends AnimationDrawable {

	/**
	 * Stays false while frames are being added, so frame selection during loading does not reach
	 * the callback.
	 */
	private boolean isInitialized = false;
	private IAdvancedAnimationDrawableCallback callback;
	private View view = null;

	public AdvancedAnimationDrawable() {

	}

	public void initAnimation (Context context, String name, int fromIndex, int toIndex, int digitsInFilenames, float durationInMilliseconds, IAdvancedAnimationDrawableCallback callback) {

		this.initAnimation(context, name, fromIndex, toIndex, digitsInFilenames, durationInMilliseconds, callback, null);
	}

	public void initAnimation (Context context, String name, int fromIndex, int toIndex, int digitsInFilenames, float durationInMilliseconds, IAdvancedAnimationDrawableCallback callback, View view) {

		this.initAnimation(context, name, fromIndex, toIndex, digitsInFilenames, durationInMilliseconds, callback, view, false);
	}

	public void initAnimation (Context context, String name, int fromIndex, int toIndex, int digitsInFilenames, float durationInMilliseconds, IAdvancedAnimationDrawableCallback callback, View view, boolean reverseOrder) {

		this.isInitialized = false;
		this.callback = callback;
		this.view = view;
		// The duration is divided by the index difference, not by the frame count. For example,
		// indexes 0 to 9 with 900 ms give 10 frames of 100 ms each, 1000 ms in total.
		float time = durationInMilliseconds / (((float)toIndex) - ((float)fromIndex));

		if (reverseOrder == false) {

			for (int i = fromIndex; i <= toIndex; i++) {

				String number = String.valueOf(i);
				// Pads on the left with zeros, so index 7 with 3 digits becomes "007". An index
				// that already has enough digits is kept as it is.
				while (number.length() < digitsInFilenames) {

					number = "0" + number;
				}

				// getIdentifier returns 0 when no drawable has this name, and getDrawable then
				// throws; the catch logs it and skips the frame, so missing frames shorten the
				// animation.
				int id = context.getResources().getIdentifier(name + number, "drawable", context.getPackageName());

				// Out-of-memory errors are caught too, so the loop goes on with the remaining
				// frames. Frames are appended, so calling initAnimation again adds to the existing
				// frames.
				try {
				
					this.addFrame(context.getResources().getDrawable(id), Math.round(time));
				}catch (Exception e) {
					Log.e("iloveny", "Exception: " + name + number + "\n" + Log.getStackTraceString(e));
				}catch (OutOfMemoryError e) {
					Log.e("iloveny", "Exception: " + name + number + "\n" + Log.getStackTraceString(e));
				}
			}
		}else {

			// Reverse order adds the toIndex image first, so the last frame, which triggers the
			// callback, is the fromIndex image.
			for (int i = toIndex; i >= fromIndex; i--) {
				
				String number = String.valueOf(i);
				while (number.length() < digitsInFilenames) {
					
					number = "0" + number;
				}

				int id = context.getResources().getIdentifier(name + number, "drawable", context.getPackageName());

				try {

					this.addFrame(context.getResources().getDrawable(id), Math.round(time));
				}catch (Exception e) {
					Log.e("iloveny", "Exception: " + name + number + "\n" + Log.getStackTraceString(e));
				}catch (OutOfMemoryError e) {
					Log.e("iloveny", "Exception: " + name + number + "\n" + Log.getStackTraceString(e));
				}
			}
		}
		
		this.isInitialized = true;
	}

	@Override
	public boolean selectDrawable (int idx) {

		final boolean res = super.selectDrawable(idx);

		// The callback runs only when the selection succeeded, loading has finished, and the
		// selected index is the last frame. If the callback returns false, it is kept and runs
		// again each time the last frame is reached.
		if (res == true && this.isInitialized == true && this.callback != null) {

			boolean endAnimation = (idx == (this.getNumberOfFrames() - 1)) ? true : false;

			if (endAnimation == true && this.callback != null) {

				if (this.callback.animationDrawableFinished(this, this.view)) {

					this.callback = null;
					this.view = null;
				}
			}
		}

		return res;
	}

	/**
	 * Attaches or replaces the callback and view after loading, for example after clear or after a
	 * callback returned true.
	 */
	public void addCallbackAndView (IAdvancedAnimationDrawableCallback callback, View view) {

		this.callback = callback;
		this.view = view;
	}

	public void clear () {

		this.callback = null;
		this.view = null;
	}
}
