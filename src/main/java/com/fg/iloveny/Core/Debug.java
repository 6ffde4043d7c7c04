/*
 * Keeps a persisted debug flag plus an in-memory log. The flag gates logging, the developer button
 * and mailing the log. Initialize loads the flag from shared preferences, and EnableDebug
 * overwrites it. Rapid repeated taps passed through OpenSettings open the debug settings popup.
 */
package com.fg.iloveny.Core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fg.iloveny.Custom.DebugSettingsPopupWindow;
import com.fg.iloveny.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Debug
{
	public static final String PREFERENCES_ENABLED = "prefs_debug_enabled";
	/**
	 * Stays false until Initialize or EnableDebug runs.
	 */
	private static Boolean ENABLED = false;
	private static final String PASS = "DEBUG_PASSWORD_PLACEHOLDER";
	private static final String DEV_EMAIL = "dev@vendor.example";
	private static long lastClick = 0;
	private static int clickedTimes = 0;
	private static String currentLog = "";

	public static void Initialize(Context context)
	{
		ENABLED = context.getSharedPreferences("sk.psdcoding.iloveny.CORE_SHARED_PREFERENCES", Context.MODE_PRIVATE).getBoolean(PREFERENCES_ENABLED, false);
	}

	public static Boolean IsEnabled()
	{
		return ENABLED;
	}

	public static void OpenSettings(FrameLayout layout)
	{
		Date date = new Date();
		// A tap within 3000 ms of the previous one extends the streak, otherwise it restarts at 1.
		// Taps at 0, 1, 2, 3, 4 and 5 seconds open the popup on the sixth, and each further quick
		// tap opens it again.
		if (date.getTime() - lastClick <= 3000) ++clickedTimes;
		else clickedTimes = 1;
		lastClick = date.getTime();

		if (clickedTimes >= 6) DebugSettingsPopupWindow.NewPopupWindow(layout);
	}

	public static Boolean EnableDebug(Context context, String password)
	{
		// The result is stored whether or not the password matches, so a wrong entry also turns
		// debugging off.
		ENABLED = password.equals(PASS);
		SharedPreferences.Editor edit = context.getSharedPreferences("sk.psdcoding.iloveny.CORE_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit();
		edit.putBoolean(PREFERENCES_ENABLED, ENABLED);
		edit.commit();
		return ENABLED;
	}

	@SuppressLint("InflateParams")
	public static void AddDeveloperButton(final Activity activity, FrameLayout layout)
	{
		if (ENABLED)
		{
			Button button = (Button) LayoutInflater.from(layout.getContext()).inflate(R.layout.button_debug, layout, false);
			layout.addView(button);
			button.setOnClickListener(v -> SendToDeveloper(activity));
		}
	}

	public static void Write(String message)
	{
		// Entries are separated by a blank line, which SendToDeveloper turns into line breaks.
		if (ENABLED) currentLog += message + "\n\n";
	}

	public static void SendToDeveloper(Activity activity)
	{
		if (ENABLED && activity != null)
		{
			Date date = new Date();
			String body = "<h2>Debug log from ILNY app</h2>"
						  + "<p>Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date) + "</p>"
						  + "<p>Device Model: " + Build.MODEL + "</p>"
						  + "<p>OS: " + Build.VERSION.RELEASE + "</p>"
						  + "<p></p><p>Current Log:<br><br>" + currentLog.replace("\n", "<br>")
						  + "</p>";
			// The log is cleared as soon as the body is built, before the send intent is started.
			currentLog = "";

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DEV_EMAIL});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ILNY app debug");
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);

			activity.startActivity(emailIntent);
		}

	}
}
