/*
 * Adds view to container when run, logging any exception instead of throwing it. Both fields must
 * be set before it runs.
 */
package com.fg.iloveny.Model;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ContainerRunnable implements Runnable {

	public ViewGroup container;
	public View view; 
	
	public void run() {
		try {
			container.addView(view);
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}
	
}
