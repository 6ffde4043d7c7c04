/*
 * Draws a date dial: initClock stacks a background, a day hand and a month hand, all centred and
 * sized to the view. It then animates each hand's rotation to an angle taken from the given
 * calendar.
 */
package com.fg.iloveny.Model;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fg.iloveny.R;

import java.util.Calendar;

public class ClockView extends FrameLayout {

	public ClockView(Context context) {
		super(context);
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * removeAllViews lets repeated calls rebuild the dial without stacking copies. A null calendar
	 * just leaves the view empty.
	 */
	public void initClock(Calendar mCalendarClock) {
		
		removeAllViews();
		
		if (mCalendarClock != null) {
			
			// All three images share this one params object, so they fill the view in the same
			// way.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

        	ImageView clockBackground = new ImageView(getContext());
        	clockBackground.setLayoutParams(layoutParams);
        	clockBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	clockBackground.setImageResource(R.drawable.clock_background);
        	addView(clockBackground);
        	
        	ImageView clockMainHand = new ImageView(getContext());
        	clockMainHand.setLayoutParams(layoutParams);
        	clockMainHand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	clockMainHand.setImageResource(R.drawable.clock_mainhand);
        	addView(clockMainHand);
        	
        	ImageView clockHand = new ImageView(getContext());
        	clockHand.setLayoutParams(layoutParams);
        	clockHand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	clockHand.setImageResource(R.drawable.clock_hand);
        	addView(clockHand);
        	
            // The cast makes the division floating point. Day 15 of a 30-day month gives 15 / 30 *
            // 360 = 180 degrees, and the last day of any month gives 360.
            float angleDay = (float) mCalendarClock.get(Calendar.DAY_OF_MONTH) / mCalendarClock.getActualMaximum(Calendar.DAY_OF_MONTH) * 360f;
            // MONTH is zero-based, so January gives 0 degrees and July (6) gives 6 / 12 * 360 =
            // 180.
            float angleMonth = (float) mCalendarClock.get(Calendar.MONTH) / 12f * 360f;
			
        	ObjectAnimator objectAnimatorDay = ObjectAnimator.ofFloat(clockMainHand, "rotation", angleDay);
        	// Half a second per day of the month: day 15 runs for 7500 ms.
        	objectAnimatorDay.setDuration(Math.round(mCalendarClock.get(Calendar.DAY_OF_MONTH) / 2f * 1000f));
        	objectAnimatorDay.start();

        	ObjectAnimator objectAnimatorMonth = ObjectAnimator.ofFloat(clockHand, "rotation", angleMonth);
        	// Half a second per zero-based month: March (2) runs for 1000 ms, and January has zero
        	// duration.
        	objectAnimatorMonth.setDuration(Math.round(mCalendarClock.get(Calendar.MONTH) / 2f * 1000f));
        	objectAnimatorMonth.start();
    	}	
	}
}
