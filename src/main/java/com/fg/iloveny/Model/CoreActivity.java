/*
 * Base activity that app screens can extend for shared behaviour: location tracking, geocoding
 * into regions, preference storage, alert dialogs, a loading overlay, keyboard handling, fonts,
 * runtime permissions and social sharing. onCreate looks up the container view and builds the
 * fused location client, its callback and a Socials helper. onResume starts location updates and
 * onPause stops them, and each fix is written to one private SharedPreferences file that the
 * geocoding methods read back. Alerts and the overlay are posted with runOnUiThread through the
 * small Runnable classes at the end, so those methods can be called from any thread. Typefaces are
 * cached in static fields shared by all instances, and a permission request keeps one pending
 * callback until onRequestPermissionsResult hands it the result.
 */
package com.fg.iloveny.Model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CoreActivity extends NetworkedActivity
{
	/**
	 * Name of the single SharedPreferences file that every save/load helper below reads and
	 * writes, so all keys here share one namespace.
	 */
	static public final String CORE_SHARED_PREFERENCES = "sk.psdcoding.iloveny.CORE_SHARED_PREFERENCES";
	/**
	 * Keys written by saveLocation; LAT and LONG hold decimal strings made by String.valueOf on
	 * the doubles, which geocodeCurrentLocationToRegionId parses back with Double.valueOf.
	 */
	static public final String PREFERENCES_LOCATION_NULL = "PREFERENCES_LOCATION_NULL";
	static public final String PREFERENCES_LOCATION_LAT = "PREFERENCES_LOCATION_LAT";
	static public final String PREFERENCES_LOCATION_LONG = "PREFERENCES_LOCATION_LONG";

	static public final Double NY_LATITUDE = 42.652602;
	static public final Double NY_LONGITUDE = -73.757388;
	/**
	 * Maps a region id to the county names in that region, matched by exact string equality in
	 * RegionByCounty. Ids 4 and 5 have no entry, so they are never returned, and no county name
	 * appears under two ids, so the HashMap's iteration order cannot change a lookup result.
	 */
	static public final HashMap<Integer, String[]> COUNTIES_TO_REGIONS;
	static
	{
		COUNTIES_TO_REGIONS = new HashMap<>();
		COUNTIES_TO_REGIONS.put(1, new String[]{"Franklin County", "Clinton County", "Essex County", "Lewis County", "Herkimer County", "Hamilton County", "Warren County", "Washington County", "Fulton County"});
		COUNTIES_TO_REGIONS.put(2, new String[]{"Richmond County", "Kings County", "Queens County", "New York County", "Bronx County"});
		COUNTIES_TO_REGIONS.put(3, new String[]{"St Lawrence County", "Jefferson County", "Oswego County"});
		COUNTIES_TO_REGIONS.put(6, new String[]{"Saratoga County", "Schenectady County", "Albany County", "Rensselaer County"});
		COUNTIES_TO_REGIONS.put(7, new String[]{"Delaware County", "Greene County", "Sullivan County", "Ulster County"});
		COUNTIES_TO_REGIONS.put(8, new String[]{"Oneida County", "Madison County", "Chenango County", "Broome County", "Otsego County", "Montgomery County", "Schoharie County"});
		COUNTIES_TO_REGIONS.put(9, new String[]{"Chautauqua County", "Cattaraugus County", "Allegany County"});
		COUNTIES_TO_REGIONS.put(10, new String[]{"Monroe County", "Wayne County", "Cayuga County", "Onondaga County", "Livingston County", "Ontario County", "Seneca County", "Yates County", "Schuyler County", "Tompkins County", "Cortland County", "Steuben County", "Chemung County", "Tioga County"});
		COUNTIES_TO_REGIONS.put(11, new String[]{"Niagara County", "Orleans County", "Genesee County", "Erie County", "Wyoming County"});
		COUNTIES_TO_REGIONS.put(12, new String[]{"Columbia County", "Dutchess County", "Orange County", "Putnam County", "Rockland County", "Westchester County"});
		COUNTIES_TO_REGIONS.put(13, new String[]{"Nassau County", "Suffolk County"});
	}

	public static final String GOOGLEPLAY = "http://bit.ly/1difHvp";
	public static final String GOOGLEPLAY_DIRECT = "https://play.google.com/store/apps/details?id=com.fg.iloveny";
	public static final String ITUNNES = "http://bit.ly/1t9qEof";

	public static final int TEN_METERS = 10;

	private static final long LOCATION_UPDATES_START_DIFFERENCE = 5 * 60;
	private static long locationUpdatesLastStart = 0;

	/**
	 * Millisecond durations; CreateLocationRequest uses TEN_SECONDS as the update interval and
	 * THREE_SECONDS as the fastest accepted interval.
	 */
	public static final int THREE_SECONDS = 3000;
	public static final int TEN_SECONDS = 10000;
	public static final int TWENTY_SECONDS = 20000;
	public static final int THIRTY_SECONDS = 30000;

	/**
	 * Integer codes for listing categories; the values are not assigned in declaration order, so
	 * refer to them by name rather than by position.
	 */
	public static final int LISTING_EVERYTHING = 8;
	public static final int LISTING_FOOD = 4;
	public static final int LISTING_ACCOMMODATIONS = 5;
	public static final int LISTING_EVENTS = 3;
	public static final int LISTING_ATTRACTIONS = 2;
	public static final int LISTING_ADVENTURES = 1;
	public static final int LISTING_PATHTHROUGHHISTORY = 9;
	public static final int LISTING_SEARCH = 6;
	public static final int LISTING_REGIONS = 7;
	public static final int LISTING_TASTENY = 10;
	public static final int LISTING_COLLECTIONS = 11;
	public static final int LISTING_CONCIERGE = 12;
	public static final int LISTING_KIOSK = 13;
	public static final int LISTING_PROMO = 14;
	public static final int LISTING_ARTICLE = 15;
	public static final int LISTING_LISTICLE = 16;
	public static final int LISTING_GALLERY = 17;
	public static final int LISTING_VIDEO = 18;
	public static final int LISTING_VR = 19;
	public static final int LISTING_EMAIL = 20;
	public static final int LISTING_CMS = 21;

	/**
	 * When false, onCreate skips all its setup and leaves the container, location client, callback
	 * and socials null; the location methods then throw inside their try blocks and only log.
	 */
	protected Boolean initCore = true;
	protected FrameLayout containerFrameLayout;

	protected FusedLocationProviderClient fusedLocationProviderClient;
	protected LocationCallback locationCallback;
	private Boolean locationByGPS = false;
	private Boolean locationByGPSReturnedLocation = false;
	/**
	 * When true, saveLocation removes location updates right after storing a fix.
	 */
	protected Boolean locationOnlyOnce = false;

	/**
	 * The one pending callback for a system permission prompt; set just before requestPermissions
	 * and cleared once onRequestPermissionsResult has called it.
	 */
	private IRequestPermissionsCallback requestPermissionsCallback = null;

	protected Socials socials;

	/**
	 * Set in onDestroy so code that still holds this activity can tell it has been destroyed.
	 */
	public Boolean activityShouldDestroy = false;

	/**
	 * The current loading overlay, or null; replaced by each addProgressBar call and set back to
	 * null only by RemoveProgressBarRunnable on the UI thread.
	 */
	private FrameLayout progressLayout;

	//variables for the softkeyboard
	protected Float scroll_x;
	/**
	 * Touch-down position stored by KeyboardOnTouchListener, together with scroll_x, and compared
	 * on touch-up; both stay null until the first ACTION_DOWN.
	 */
	protected Float scroll_y;

	/**
	 * Static caches, so each font file is loaded from assets once and then reused by every
	 * activity instance; the instance getters and the static Get... methods fill the same fields.
	 */
	private static Typeface americanTypewriterStdMed;
	private static Typeface archerSSmBook;
	private static Typeface archerSSmLight;
	private static Typeface HelveticaLtBold;
	private static Typeface HelveticaLtRoman;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All setup below depends on initCore; with it false none of these fields is assigned.
		if(initCore)
		{
			containerFrameLayout = (FrameLayout)findViewById(R.id.container);

			// Client and callback are built once and reused by every Start/RemoveLocationUpdates
			// pair, because removal matches on this same callback object.
			fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
			locationCallback = new LocationListener();

			//on activity creation create subclasses
			socials = new Socials();
		}
	}

	@Override
	protected void onStart()
	{
		// Analytics session paired with onEndSession in onStop, so a session spans the time the
		// activity is visible.
		FlurryAgent.onStartSession(this);

		super.onStart();
	}


	@Override
	protected void onResume()
	{
		// Updates start on every resume and are removed on every pause, so fixes arrive only while
		// the activity is in the foreground.
		StartLocationUpdates();

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	protected void onPause()
	{
		RemoveLocationUpdates();

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Asks for high-accuracy fixes about every ten seconds, accepting them as often as every three
	 * seconds when they are available sooner.
	 */
	private LocationRequest CreateLocationRequest()
	{
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(TEN_SECONDS);
		locationRequest.setFastestInterval(THREE_SECONDS);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		return locationRequest;
	}

	public void StartLocationUpdates()
	{
		try
		{
			// Both fine and coarse permission must already be granted; otherwise no request is
			// made and nothing is reported, so callers that need location must obtain permission
			// first, for example through requestPermissionsWithCallback.
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			   && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// A null Looper delivers callbacks on the calling thread's looper, which is the
				// main thread when called from onResume.
				fusedLocationProviderClient.requestLocationUpdates(CreateLocationRequest(), locationCallback, null);
			}
		} catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
			Debug.Write("CoreActivity - StartLocationUpdates - e:\n" + Log.getStackTraceString(e));
		}
	}

	public void RemoveLocationUpdates()
	{
		try
		{
			// Removal only matches updates registered with this same locationCallback instance.
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		} catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
			Debug.Write("CoreActivity - RemoveLocationUpdates - e:\n" + Log.getStackTraceString(e));
		}
	}

	/**
	 * Stores one fix in preferences, where geocodeCurrentLocationToRegionId later reads it; called
	 * for each location the LocationListener receives.
	 */
	private void saveLocation(Location location)
	{
		Debug.Write("CoreActivity - saveLocation - start");

		Debug.Write("CoreActivity - saveLocation - location: " + location);
		String locLat = String.valueOf(location.getLatitude());
		String locLong = String.valueOf(location.getLongitude());

		// Clears the "no location" flag and stores both coordinates as strings; each write is a
		// separate synchronous commit.
		saveToPreferencesBoolean(false, PREFERENCES_LOCATION_NULL);
		saveToPreferencesString(locLat, PREFERENCES_LOCATION_LAT);
		saveToPreferencesString(locLong, PREFERENCES_LOCATION_LONG);

		// One-shot mode: after the first stored fix, updates stop until the next
		// StartLocationUpdates, which onResume triggers again.
		if(locationOnlyOnce)
			RemoveLocationUpdates();
	}

	/**
	 * Asks the platform Geocoder for at most one match and returns its coordinates.
	 * getFromLocationName blocks until it resolves; the method returns null when there is no match
	 * or when the lookup throws.
	 */
	public LatLng geocodeAddressToLatLng(String address)
	{
		try
		{
			Geocoder coder = new Geocoder(this, Locale.getDefault());

			List<Address> geocodeResults = coder.getFromLocationName(address, 1);
			if (geocodeResults.size() > 0)
			{
				Address geocodeResult = geocodeResults.get(0);
				return new LatLng(geocodeResult.getLatitude(), geocodeResult.getLongitude());
			}
			{
				return null;
			}
		} catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Checks the given counties in order and returns the region id of the first one found in
	 * COUNTIES_TO_REGIONS, or 0 when none matches. Example: {"Unknown", "Kings County", "Erie
	 * County"} skips the first name, finds Kings County under 2 and returns 2 without looking at
	 * Erie. Names must match exactly, including case and punctuation.
	 */
	public static int RegionByCounty(String[] counties)
	{
		for (String c: counties)
		{
			for(Map.Entry<Integer, String[]> entry : COUNTIES_TO_REGIONS.entrySet())
			{
				for(String e : entry.getValue())
				{
					if(e.equals(c))
					{
						return entry.getKey();
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Result pair returned by geocodeCurrentLocationToRegionId: regionId is 0 and zip is "" when
	 * unknown.
	 */
	public class CurrentLocationRegion
	{
		public int regionId = 0;
		public String zip = "";
		CurrentLocationRegion(int regionId, String zip)
		{
			this.regionId = regionId;
			this.zip = zip;
		}
	}

	/**
	 * Reverse-geocodes the last saved location into a region id and a postal code. If no
	 * coordinates were saved, loadFromPreferencesString returns null and Double.valueOf(null)
	 * throws; that is caught like any other failure, so the result is (0, "").
	 */
	public CurrentLocationRegion geocodeCurrentLocationToRegionId()
	{
		int regionId = 0;
		String zip = "";

		try
		{
			Geocoder coder = new Geocoder(this, Locale.getDefault());

			// Up to five addresses near the point are requested; more results give more chances to
			// find a postal code and a county name.
			List<Address> geocodeResults = coder.getFromLocation(Double.valueOf(loadFromPreferencesString(CoreActivity.PREFERENCES_LOCATION_LAT)), Double.valueOf(loadFromPreferencesString(CoreActivity.PREFERENCES_LOCATION_LONG)), 5);
			if (geocodeResults.size() > 0)
			{
				String zipCode = null;
				ArrayList<String> subAdminAreas = new ArrayList<>();

				for (Address resultX : geocodeResults)
				{
					// Keeps the first non-null postal code across results while collecting every
					// non-empty county (sub-admin area) name in result order, so RegionByCounty
					// prefers the county of the earliest result.
					if(zipCode == null && resultX.getPostalCode() != null)
					{
						zipCode = resultX.getPostalCode();
					}
					String subAdminArea = resultX.getSubAdminArea();
					if(subAdminArea != null && !subAdminArea.isEmpty())
					{
						subAdminAreas.add(subAdminArea);
					}
				}

				// With no county names the region stays 0 without calling RegionByCounty.
				regionId = (subAdminAreas.size() > 0) ? RegionByCounty(subAdminAreas.toArray(new String[0])): 0;
				zip = (zipCode != null) ? zipCode : "";
			}
		} catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}

		return new CurrentLocationRegion(regionId, zip);
	}

	/**
	 * Writes with commit(), which blocks until the value is stored; a null value removes the key
	 * under SharedPreferences rules.
	 */
	public void saveToPreferencesString(String value, String key)
	{
		SharedPreferences preferences = getSharedPreferences(CORE_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Returns null when the key was never written or has been removed.
	 */
	public String loadFromPreferencesString(String key)
	{
		SharedPreferences preferences = getSharedPreferences(CORE_SHARED_PREFERENCES, MODE_PRIVATE);
		return preferences.getString(key, null);
	}

	public void saveToPreferencesBoolean(Boolean value, String key)
	{
		SharedPreferences preferences = getSharedPreferences(CORE_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	/**
	 * A key that was never written reads as false.
	 */
	public Boolean loadFromPreferencesBoolean(String key)
	{
		SharedPreferences preferences = getSharedPreferences(CORE_SHARED_PREFERENCES, MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}

	public FrameLayout getContainer()
	{
		return containerFrameLayout;
	}

	/**
	 * Returns the result of checkForNetwork; when it reports no network, also shows the network
	 * alert, which can finish the activity when its button is pressed if alertFinishActivity is
	 * true.
	 */
	public Boolean checkForNetworkWithAlert(Boolean alertFinishActivity)
	{
		if (!checkForNetwork())
		{
			showAlert(getString(R.string.network_alert_title), getString(R.string.network_alert_noNetwork), alertFinishActivity);
			return false;
		}
		return true;
	}
	/**
	 * Returns true when either the network or the GPS provider is enabled. When both are off it
	 * also posts a dialog offering Close or the system location settings; the settings button
	 * opens them, removes the saved coordinates and finishes this activity.
	 */
	protected Boolean checkForLocalizationSettings()
	{
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if(!network_enabled && !gps_enabled)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.location_error))
				.setMessage(getString(R.string.location_error_msg_off))
				.setNeutralButton(R.string.Close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.Location_Settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
						// Writing null removes these keys, so loadFromPreferencesString then
						// returns null and geocodeCurrentLocationToRegionId falls back to (0, "").
						saveToPreferencesString(null, PREFERENCES_LOCATION_LAT);
						saveToPreferencesString(null, PREFERENCES_LOCATION_LONG);
						finish();
					}
				});

				AlertRunnable alertRunnable = new AlertRunnable();
				alertRunnable.builder = builder;
				runOnUiThread(alertRunnable);
		}

		return (network_enabled || gps_enabled);
	}
	/**
	 * Shows a one-button dialog on the UI thread; if finishActivity is true, pressing the button
	 * also finishes this activity. finishActivity must not be null, as AlertOnClickListener
	 * unboxes it on click.
	 */
	public void showAlert(final String title, final String message, Boolean finishActivity)
	{
		AlertOnClickListener alertOnClickListener = new AlertOnClickListener();
		alertOnClickListener.finish = finishActivity;

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton(R.string.network_alert_neutralButton, alertOnClickListener);

		AlertRunnable alertRunnable = new AlertRunnable();

		alertRunnable.builder = builder;
		runOnUiThread(alertRunnable);
	}
	/**
	 * Same as the three-argument overload with no message strip.
	 */
	public void addProgressBar(final Boolean transparent, final ViewGroup viewGroup)
	{
		addProgressBar(transparent, viewGroup, null);
	}

	/**
	 * Replaces any current overlay with a new full-size FrameLayout holding the animated loader
	 * image, centred, and, when message is non-null, a text strip at the bottom. The overlay goes
	 * into viewGroup, or into the activity's container when viewGroup is null.
	 */
	public void addProgressBar(final Boolean transparent, final ViewGroup viewGroup, String message)
	{
		//removing progress layout, if any exists
		removeProgressBar();

		//adding progress layout
		progressLayout = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		progressLayout.setLayoutParams(layoutParams);
		// true selects R.color.shadow as background and false selects R.color.transparent.
		if(transparent == true)
		{
			progressLayout.setBackgroundColor(getResources().getColor(R.color.shadow));
		}
		else
		{
			progressLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}

		if(progressLayout == null)
		{
			return;
		}
		// The image must be the overlay's first child: AddProgressBarRunnable starts the animation
		// by casting the background of child 0 to AnimationDrawable.
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setBackgroundResource(R.drawable.loader_animation);
		if(progressLayout != null) progressLayout.addView(imageView);
		// Clicks on the overlay are consumed, so views below cannot be pressed while it is shown.
		progressLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//the empty listener consumes the click, so it is not forwarded down to lower ui elements
			}
		});

		if(message != null)
		{
			TextView textView = new TextView(this);
			textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// The strip uses the activity horizontal margin as padding on all four sides and takes
			// its text size in raw pixels from a dimension resource.
			final int  margin = (int)getResources().getDimension(R.dimen.activity_horizontal_margin);
			textView.setPadding(margin, margin, margin, margin);
			textView.setBackgroundColor(getResources().getColor(R.color.black));
			textView.setText(message);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_helvetica));
			textView.setTypeface(getHelveticaLtRoman());
			if(progressLayout != null) progressLayout.addView(textView);
		}

		//displaying progress layout
		if(progressLayout == null)
		{
			return;
		}
		// The runnable reads progressLayout when it runs, not when posted. Because removal of the
		// previous overlay was posted first, the UI thread removes the old overlay before adding
		// this one.
		AddProgressBarRunnable addRunnable = new AddProgressBarRunnable();

		addRunnable.viewGroup = viewGroup;
		runOnUiThread(addRunnable);
	}
	/**
	 * Posts removal of the current overlay; does nothing when there is none. progressLayout is
	 * cleared later on the UI thread, not here.
	 */
	public void removeProgressBar()
	{
		if (progressLayout != null)
		{
			try
			{
				RemoveProgressBarRunnable removeRunnable = new RemoveProgressBarRunnable();
				removeRunnable.layout = progressLayout;
				runOnUiThread(removeRunnable);

			} catch (Exception e) { }
		}
	}


	/**
	 * Calls finish() on the given activity from an AsyncTask's doInBackground, which runs on a
	 * worker thread.
	 */
	public void initFinishActivityBackground(Activity activity)
	{
		finishActivityBackground finishActivityBackgroundThread = new finishActivityBackground();
		finishActivityBackgroundThread.execute(activity);
	}
	public class finishActivityBackground extends AsyncTask<Activity, Void, Void>
	{
		@Override
		protected Void doInBackground(Activity... activities)
		{
			activities[0].finish();
			return null;
		}
	}


	/**
	 * Hides the soft keyboard using the container's window token; if the container is null,
	 * because initCore was false or after onDestroy, the exception is caught and logged.
	 */
	public void hideKeyboard()
	{
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(containerFrameLayout.getWindowToken(), 0);
		} catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

	/**
	 * Sets the window's soft-input state to hidden on the UI thread; the setting stays on the
	 * window after the keyboard is hidden.
	 */
	protected void hideKeyboardStrong()
	{
		runOnUiThread(new HideKeyboardStrongRunnable());
	}

	/**
	 * Each call returns a new listener; a click on the view hides the keyboard.
	 */
	protected View.OnClickListener getSoftKeyboardHideOnClickListener()
	{
		return new KeyboardOnClickListener();
	}

	/**
	 * Each call returns a new listener that hides the keyboard on a tap but lets drags through.
	 */
	protected View.OnTouchListener getSoftKeyboardOnTouchListener()
	{
		return new KeyboardOnTouchListener();
	}


	/**
	 * Returns whether a package with this name is installed; the argument is a package id, such as
	 * the ones in Socials, not a URI.
	 */
	public boolean isAppInstalled(String uri)
	{
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try
		{
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Free space on the internal files partition in whole mebibytes, truncated: 3,000,000,000
	 * available bytes give 2861. Newer releases use the long getters; the older path casts to long
	 * before multiplying so the product cannot overflow int.
	 */
	public long freeMemory()
	{
		StatFs stat = new StatFs(getFilesDir().getPath());

		long bytesAvailable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			bytesAvailable = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1048576;
		}
		else
		{
			bytesAvailable = ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / 1048576;
		}
		return bytesAvailable;
	}
	/**
	 * Adds one leading zero to numbers shorter than eight digits: 1234567 gives "01234567". Only
	 * one zero is ever added, so 123456 gives "0123456"; numbers of eight or more digits are
	 * returned unchanged.
	 */
	public String fixDate(Integer date)
	{
		if (date.toString().length() < 8)
		{
			return "0" + date.toString();
		}
		return date.toString();
	}

	/**
	 * Physical display size in pixels including system bars, taken from getRealSize.
	 */
	public float getScreenSize(Boolean isHeight)
	{
		int width;
		int height;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		width = size.x;
		height = size.y;

		if (isHeight)
		{
			return height;
		}
		else
		{
			return width;
		}
	}

	/**
	 * Top edge of the window's visible display frame, which equals the status bar height while the
	 * status bar is shown.
	 */
	public int getStatusBarHeight()
	{
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	/**
	 * Height from getMetrics, which leaves out some system decoration, so it can be smaller than
	 * getScreenSize(true).
	 */
	public float getUseableScreenHeight()
	{
		float screenHeight;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenHeight = outMetrics.heightPixels;

		return screenHeight;
	}

	public CoreImageLoadingListener getCoreImageLoadingListener()
	{
		return new CoreImageLoadingListener();
	}
	/**
	 * Image loader listener that puts the loaded bitmap on imageView, which callers must assign
	 * before loading completes. Other callbacks do nothing, and failures while setting the bitmap,
	 * including OutOfMemoryError, are only logged.
	 */
	public class CoreImageLoadingListener implements ImageLoadingListener
	{
		public ImageView imageView;

		@Override
		public void onLoadingStarted(String imageUri, View view)
		{

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			try
			{
				imageView.setImageBitmap(loadedImage);
			} catch (Exception e)
			{
				Log.e("iloveny", e.toString());
			}
			catch (OutOfMemoryError e2)
			{
				Log.e("iloveny", e2.toString());
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{

		}
	}

	/**
	 * Loads the font from assets on first use and caches it in the static field; later calls from
	 * any instance return the same Typeface.
	 */
	public Typeface getAmericanTypewriterStdMed()
	{
		if (americanTypewriterStdMed == null)
		{
			americanTypewriterStdMed = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypewriterStd-Med.otf");
		}
		return americanTypewriterStdMed;
	}
	public Typeface getArcherSSmBook()
	{
		if (archerSSmBook == null)
		{
			archerSSmBook = Typeface.createFromAsset(getAssets(), "fonts/Archer/ArcherSSm-Book.otf");
		}
		return archerSSmBook;
	}
	public Typeface getArcherSSmLight()
	{
		if (archerSSmLight == null)
		{
			archerSSmLight = Typeface.createFromAsset(getAssets(), "fonts/Archer/ArcherSSm-Light.otf");
		}
		return archerSSmLight;
	}
	public Typeface getHelveticaLtBold()
	{
		if (HelveticaLtBold == null)
		{
			HelveticaLtBold = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT Bold.ttf");
		}
		return HelveticaLtBold;
	}
	/**
	 * Static variant usable with any Context; it shares the cache with getHelveticaLtBold, so
	 * whichever runs first loads the font.
	 */
	public static Typeface GetHelveticaBold(Context context)
	{
		if (HelveticaLtBold == null)
		{
			HelveticaLtBold = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica LT Bold.ttf");
		}
		return HelveticaLtBold;
	}
	/**
	 * Runs the task once after the delay on its own Timer, which is cancelled after the run so
	 * its thread ends.
	 */
	public static void scheduleOnce(final TimerTask task, long delay)
	{
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					// If the task throws, the finally block still cancels the timer.
					task.run();
				}
				finally
				{
					timer.cancel();
				}
			}
		}, delay);
	}
	public Typeface getHelveticaLtRoman()
	{
		if (HelveticaLtRoman == null)
		{
			HelveticaLtRoman = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTCom-Roman.ttf");
		}
		return HelveticaLtRoman;
	}
	/**
	 * Static variant that shares the cache with getHelveticaLtRoman.
	 */
	public static Typeface GetHelveticaRoman(Context context)
	{
		if (HelveticaLtRoman == null)
		{
			HelveticaLtRoman = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTCom-Roman.ttf");
		}
		return HelveticaLtRoman;
	}

	public Socials getSocials()
	{
		return socials;
	}
	/**
	 * Sharing helpers bound to this activity; each method either opens a share screen or shows a
	 * toast when the target app is missing.
	 */
	public class Socials
	{
		/**
		 * Target codes accepted as the where argument of shareSelfie.
		 */
		public static final int SELFIE_FB = 0;
		public static final int SELFIE_IG = 1;
		public static final int SELFIE_TW = 2;
		public static final int SELFIE_EMAIL = 3;

		/**
		 * Package names checked with isAppInstalled before sharing to that app.
		 */
		private static final String FB_APP_ID = "com.facebook.katana";
		private static final String TW_APP_ID = "com.twitter.android";

		/**
		 * Needs the Facebook app installed, otherwise shows a toast. A bitmap takes precedence:
		 * when both are given only the photo is shared, and with neither it only logs.
		 */
		public void shareFacebook(String shareUrl, Bitmap shareBitmap)
		{
			if(isAppInstalled(FB_APP_ID))
			{
				if(shareBitmap != null)
				{
					SharePhoto sharePhoto = new SharePhoto.Builder()
						.setBitmap(shareBitmap)
						.build();

					SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
						.addPhoto(sharePhoto)
						.build();

					ShareDialog shareDialog = new ShareDialog(CoreActivity.this);
					shareDialog.show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
				}
				else if(shareUrl != null)
				{
					ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(shareUrl))
						.build();

					ShareDialog shareDialog = new ShareDialog(CoreActivity.this);
					shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
				}
				else
				{
					Log.e("iloveny", "Socials - shareFacebook - missing link");
				}
			}
			else
			{
				Toast.makeText(CoreActivity.this, getString(R.string.facebook_toast_not_installed), Toast.LENGTH_LONG).show();
			}
		}

		public void shareTwitter(String text, Bitmap shareBitmap, int userId, int socialId)
		{
			shareTwitter(text, shareBitmap, userId, socialId, null);
		}
		/**
		 * Needs the Twitter app installed, otherwise shows a toast. The link is the direct store
		 * URL with utmInfo appended when utmInfo is given, such as
		 * "?utm_source=twitter&utm_tour=..." from shareSelfie, and the short link otherwise; a
		 * malformed URL is logged and the tweet goes without a link.
		 */
		public void shareTwitter(String text, Bitmap shareBitmap, int userId, int socialId, String utmInfo)
		{
			if(isAppInstalled(TW_APP_ID))
			{
				TweetComposer.Builder builder = new TweetComposer.Builder(CoreActivity.this).text(text);

				try
				{
					URL url;
					if(utmInfo != null)
					{
						String urlString = CoreActivity.GOOGLEPLAY_DIRECT;
						urlString += utmInfo;
						url = new URL(urlString);
					}
					else
					{
						url = new URL(CoreActivity.GOOGLEPLAY);
					}
					builder.url(url);
				} catch (Exception e)
				{
					Log.e("iloveny", Log.getStackTraceString(e));
				}

				// An image is attached only when there is a bitmap and socialId is positive. It is
				// PNG-encoded into selfie_<userId>_<socialId>.jpg in the external pictures
				// directory, for example userId 11 and socialId 5 give selfie_11_5.jpg, and passed
				// through the FileProvider authority, which must match the manifest's provider.
				// Any failure is logged and the composer opens without the image.
				if(shareBitmap != null && socialId > 0)
				{
					try
					{
						File r = CoreActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						if(r != null)
						{
							String filePath = r.getPath() + "/" + "selfie_" + String.valueOf(userId) + "_" + String.valueOf(socialId) + ".jpg";
							try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
								shareBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
							}

							File f = new File(filePath);
							if(f.isFile())
							{
								Uri uri = FileProvider.getUriForFile(CoreActivity.this, "com.fg.iloveny.provider", f);
								builder.image(uri);
							}
						}
					}
					catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
					catch (OutOfMemoryError e2)
					{
						Log.e("iloveny", Log.getStackTraceString(e2));
					}
				}

				builder.show();
			}
			else
			{
				Toast.makeText(CoreActivity.this, getString(R.string.twitter_toast_not_installed), Toast.LENGTH_LONG).show();
			}
		}

		public void shareEmail(String text, String url, String title, Bitmap shareBitmap, int userId, int socialId)
		{
			shareEmail(text, url, title, shareBitmap, userId, socialId, false);
		}
		/**
		 * Builds an HTML email and opens ACTION_SEND; does nothing when text is null or empty.
		 * When utmInfo is true the site link carries utm_source=email and the URL-encoded text, so
		 * "Wine Trail" becomes utm_tour=Wine+Trail, while the visible link text stays the bare
		 * site address.
		 */
		public void shareEmail(String text, String url, String title, Bitmap shareBitmap, int userId, int socialId, Boolean utmInfo)
		{
			if (text != null && !text.isEmpty())
			{
				Intent Email = new Intent(Intent.ACTION_SEND);
				Email.setType("text/html");
				Email.putExtra(Intent.EXTRA_SUBJECT, "I'm exploring " + text);

				String emailText = "https://www.travel-guide.example";
				if(utmInfo)
				{
					try
					{
						emailText = "https://www.travel-guide.example?utm_source=email&utm_tour=" + URLEncoder.encode(text, "utf-8");
					} catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
				}
				else
				{
					emailText = "https://www.travel-guide.example";
				}

				emailText = "<p>I'm exploring " + "\"" + text + "\" with I Love NY app! Start your journey at <a href=\"" + emailText + "\">https://www.travel-guide.example</a></p>";
				// The optional url is added as plain text in its own paragraph, not as a link.
				if (url != null && !url.isEmpty())
				{
					emailText += "<p>Check it out: " + url + "" + "</p>";
				}
				emailText += "<p>Download the app and find the things you love.</p>";
				emailText += "<p>iPhone: <a href=\"" + CoreActivity.ITUNNES + "\">iTunnes</a> | Android: <a href=\"" + CoreActivity.GOOGLEPLAY + "\">GooglePlay</a></p>";

				// The image is written and attached as in shareTwitter; the read-permission flag
				// lets the receiving mail app open the FileProvider URI.
				if(shareBitmap != null && socialId > 0)
				{
					try
					{
						File r = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						if(r != null)
						{
							String filePath = r.getPath() + "/" + "selfie_" + String.valueOf(userId) + "_" + String.valueOf(socialId) + ".jpg";
							try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
								shareBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
							}

							File f = new File(filePath);
							if(f.isFile())
							{
								Uri uri = FileProvider.getUriForFile(CoreActivity.this, "com.fg.iloveny.provider", f);
								Email.putExtra(Intent.EXTRA_STREAM, uri);
								Email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
						}
					}
					catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
					catch (OutOfMemoryError e2)
					{
						Log.e("iloveny", Log.getStackTraceString(e2));
					}

				}

				Email.putExtra(Intent.EXTRA_TEXT, emailText);
				startActivity(Email);
			}
		}

		public void shareSelfie(int where, int socialId, String text)
		{
			shareSelfie(where, socialId, text, false);
		}
		/**
		 * Loads the stored selfie synchronously from the internal files directory, with user id 11
		 * and the given socialId, then dispatches on where. With a bitmap, FB opens a photo
		 * dialog, IG opens a generic image chooser, and TW and EMAIL delegate to shareTwitter and
		 * shareEmail with UTM info. Without one it shows a toast and falls back to link-only
		 * sharing for FB, TW and EMAIL; SELFIE_IG does nothing further.
		 */
		public void shareSelfie(int where, int socialId, String tourTitle, Boolean utmInfo)
		{
			ImageLoader imageLoader = ImageLoader.getInstance();
			Bitmap bitmap = null;
			try
			{
				bitmap = imageLoader.loadImageSync("file://" + CoreActivity.this.getFilesDir().getPath() + "/" + "selfie_" + String.valueOf(11) + "_" + String.valueOf(socialId) + ".jpg");
			}
			catch (Exception e)
			{
				Log.e("iloveny", Log.getStackTraceString(e));
			}
			catch (OutOfMemoryError e2)
			{
				Log.e("iloveny", Log.getStackTraceString(e2));
			}

			String tourText = "I'm exploring New York State with the #iloveny app ";

			if(bitmap != null)
			{
				if (where == SELFIE_FB)
				{
					if(isAppInstalled(FB_APP_ID))
					{
						SharePhoto sharePhoto = new SharePhoto.Builder()
							.setBitmap(bitmap)
							.build();

						SharePhotoContent.Builder sharePhotoContentBuilder = new SharePhotoContent.Builder().addPhoto(sharePhoto);

						ShareDialog shareDialog = new ShareDialog(CoreActivity.this);
						shareDialog.show(sharePhotoContentBuilder.build(), ShareDialog.Mode.AUTOMATIC);
					}
					else
					{
						Toast.makeText(CoreActivity.this, CoreActivity.this.getString(R.string.facebook_toast_not_installed), Toast.LENGTH_LONG).show();
					}
				}
				else if (where == SELFIE_IG)
				{
					try
					{
						// Uses the same file name that shareTwitter and shareEmail write for user
						// 11, so each share overwrites that file.
						File r = CoreActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						if(r != null)
						{
							String filePath = r.getPath() + "/" + "selfie_" + String.valueOf(11) + "_" + String.valueOf(socialId) + ".jpg";
							try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
								bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
							}

							File f = new File(filePath);
							if(f.isFile())
							{
								Intent share = new Intent(Intent.ACTION_SEND);
								share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(CoreActivity.this, "com.fg.iloveny.provider", f));

								share.setType("image/*");
								share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								CoreActivity.this.startActivity(Intent.createChooser(share, CoreActivity.this.getString(R.string.selfie_share)));
							}
						}
					}
					catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
					catch (OutOfMemoryError e2)
					{
						Log.e("iloveny", Log.getStackTraceString(e2));
					}
				}
				else if (where == SELFIE_TW)
				{
					if(tourTitle != null && tourTitle.length() < 64)
					{
						tourText = "I'm exploring " + tourTitle + " with the #iloveny app ";
					}
					try
					{
						// URLEncoder.encode declares an encoding exception, so the call is
						// wrapped; a null title is encoded as an empty utm_tour value.
						shareTwitter(tourText, bitmap, 11, socialId, "?utm_source=twitter&utm_tour=" + URLEncoder.encode(tourTitle != null ? tourTitle : "", "utf-8"));
					} catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
				}
				else if (where == SELFIE_EMAIL)
				{
					// A null title makes shareEmail return without opening anything.
					shareEmail(tourTitle, null, null, bitmap, 11, socialId, true);
				}
			}
			else
			{
				Toast.makeText(CoreActivity.this, CoreActivity.this.getString(R.string.selfie_missing_image), Toast.LENGTH_LONG).show();
				if (where == SELFIE_FB)
				{
					shareFacebook(CoreActivity.GOOGLEPLAY, null);
				}
				else if (where == SELFIE_TW)
				{
					if(tourTitle != null && tourTitle.length() < 64)
					{
						tourText = "I'm exploring " + tourTitle + " with the #iloveny app ";
					}
					try
					{
						shareTwitter(tourText, null, 11, 0, "?utm_source=twitter&utm_tour=" + URLEncoder.encode(tourTitle != null ? tourTitle : "", "utf-8"));
					}
					catch (Exception e)
					{
						Log.e("iloveny", Log.getStackTraceString(e));
					}
				}
				else if (where == SELFIE_EMAIL)
				{
					// socialId 0 means shareEmail attaches no image.
					shareEmail(tourTitle, null, null, null, 0, 0, true);
				}
			}
		}
	}

	/**
	 * Deletes every entry in the app's data directory, the parent of the cache directory, except
	 * "lib", showing a toast for each entry deleted in full. It then deletes the files in the
	 * external pictures directory where shares write selfies; entries that fail to delete are left
	 * without notice.
	 */
	public void clearApplicationData(Context context)
	{
		File cacheDirectory = getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists())
		{
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames)
			{
				if (!fileName.equals("lib"))
				{
					if (deleteDir(new File(applicationDirectory, fileName)))
					{
						Toast.makeText(context, context.getResources().getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		//selfies
		File r = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(r != null && r.exists())
		{
			String[] fileNames = r.list();
			for (String fileName : fileNames)
			{
				File f = new File(r.getPath() + "/" + fileName);
				f.delete();
			}
		}
	}

	/**
	 * Deletes the whole cache directory tree, including the directory itself, and shows a toast on
	 * success; any exception is swallowed.
	 */
	public static void deleteCache(Context context)
	{
		try
		{
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory())
			{
				if (deleteDir(dir))
				{
					Toast.makeText(context, context.getResources().getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Depth-first delete: children first, then the directory itself, returning false at the first
	 * failure, so part of the tree may remain. A plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir != null && dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Turns off child and padding clipping on v, if it is a ViewGroup, and on each ancestor
	 * ViewGroup, so a child can draw outside its parents. The walk stops at a view with no parent,
	 * which is left unchanged, or at a parent that is not a View.
	 */
	public void disableClipOnParents(View v)
	{
		try
		{
			if (v.getParent() == null)
			{
				return;
			}
	
			if (v instanceof ViewGroup)
			{
				((ViewGroup) v).setClipChildren(false);
				((ViewGroup) v).setClipToPadding(false);
			}
	
			if (v.getParent() instanceof View)
			{
				disableClipOnParents((View) v.getParent());
			}
		} catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

	/**
	 * Looks up the framework's action bar container by resource name; the result is null when no
	 * such view exists in this window.
	 */
	public View getActionBarContainer()
	{
		return getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar_container", "id", "android"));
	}


	/**
	 * True only when accessibility is on and touch exploration is also enabled.
	 */
	public boolean isAccessibilityEnabled()
	{
		AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
		boolean isEnabled = accessibilityManager.isEnabled();
		boolean isExplore = accessibilityManager.isTouchExplorationEnabled();

		return isEnabled && isExplore;
	}


	/**
	 * Checks or requests permissions and always ends by calling requestPermissionCallback with the
	 * request code, the permissions and their grant results, either at once or after the system
	 * prompt. Below Android M permissions are granted at install, so it reports their current
	 * status without prompting.
	 */
	public void requestPermissionsWithCallback(final String[] permissions, final int requestCode, final boolean breakAfterFirstGranted, final IRequestPermissionsCallback requestPermissionCallback, String noticationText)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			int[] grantResults = new int[permissions.length];
			for (int i = 0; i < permissions.length; i++)
			{
				grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
			}
			requestPermissionCallback.requestPermissionsDone(requestCode, permissions, grantResults);
		}
		else
		{
			boolean needsPrompt = false;
			// In "any one" mode no prompt is needed if at least one permission is already granted:
			// {FINE, COARSE} with only COARSE granted calls back at once. In the other mode a
			// single missing permission triggers the prompt. With an empty array the first mode
			// prompts and the second calls back at once.
			if (breakAfterFirstGranted)
			{
				needsPrompt = true;
				for (int i = 0; i < permissions.length; i++)
				{
					if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED)
					{
						needsPrompt = false;
						break;
					}
					else
					{
						needsPrompt = true;
					}
				}
			}
			else
			{
				for (int i = 0; i < permissions.length; i++)
				{
					if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
					{
						needsPrompt = true;
						break;
					}
				}
			}

			// No prompt is needed, so the callback runs synchronously with the current grant
			// status of each permission.
			if (!needsPrompt)
			{
				int[] grantResults = new int[permissions.length];
				for (int i = 0; i < permissions.length; i++)
				{
					grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
				}
				requestPermissionCallback.requestPermissionsDone(requestCode, permissions, grantResults);
			}
			else
			{
				// With explanation text a dialog is shown first; its button re-enters this method
				// with null text, so the explanation appears once before the system prompt.
				if (noticationText != null)
				{
					new AlertDialog.Builder(this)
						.setTitle(getString(R.string.Permissions_Explanation_Title))
						.setMessage(noticationText)
						.setNeutralButton(R.string.Permissions_Explanation_Button, new RequestPermissionsWithCallbackExplanationSeen(permissions, requestCode, breakAfterFirstGranted, requestPermissionCallback))
						.show();
				}
				else
				{
					// Only one callback is held; a second request before the first result arrives
					// replaces it.
					this.requestPermissionsCallback = requestPermissionCallback;
					requestPermissions(permissions, requestCode);
				}
			}
		}
	}
	

	/**
	 * Nulling the container makes later hideKeyboard calls, and overlay calls without a viewGroup,
	 * throw inside their try blocks and only log.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		activityShouldDestroy = true;

		containerFrameLayout = null;
	}

	/**
	 * Delivers the result to the pending callback once and then clears it, so results with no
	 * pending callback are only passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (this.requestPermissionsCallback != null)
		{
			this.requestPermissionsCallback.requestPermissionsDone(requestCode, permissions, grantResults);
			this.requestPermissionsCallback = null;
		}
	}
	
	/********************************************************************
	 ************************EMBEDDED CLASSES****************************
	 ********************************************************************/
	private class RemoveProgressBarRunnable implements Runnable
	{
		public FrameLayout layout;
		/**
		 * Runs on the UI thread: detaches the given overlay from its parent and clears
		 * progressLayout only if no newer overlay has replaced it. A layout without a parent
		 * throws, and the exception is ignored.
		 */
		public void run()
		{
			try
			{
				((ViewGroup)layout.getParent()).removeView(layout);
				if(progressLayout == layout) progressLayout = null;
			} catch (Exception e) { }
		}
	}
	private class AddProgressBarRunnable implements Runnable
	{
		public ViewGroup viewGroup;
		/**
		 * Adds the current progressLayout, read now rather than when posted, then starts the
		 * loader animation; failures such as a null container are logged.
		 */
		public void run()
		{
			try
			{
				if(viewGroup != null)
				{
					viewGroup.addView(progressLayout);
				}
				else
				{
					containerFrameLayout.addView(progressLayout);
				}
				((AnimationDrawable)((ImageView)progressLayout.getChildAt(0)).getBackground()).start();
			} catch (Exception e)
			{
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
	}
	private class AlertRunnable implements Runnable
	{
		public AlertDialog.Builder builder;
		/**
		 * Exceptions from show, for example when the activity window is no longer valid, are
		 * swallowed.
		 */
		public void run()
		{
			try
			{
				builder.show();
			} catch (Exception e) { }
		}
	}
	private class AlertOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * Must not be null, since onClick unboxes it.
		 */
		public Boolean finish;

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			if(finish)
			{
				CoreActivity.this.finish();
			}
		}
	}
	private class HideKeyboardStrongRunnable implements Runnable
	{
		public void run()
		{
			CoreActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}
	private class KeyboardOnClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			hideKeyboard();
		}
	}
	private class KeyboardOnTouchListener implements View.OnTouchListener
	{
		/**
		 * Treats a touch as a tap when it ends exactly where it began. A down at (120.0, 300.0)
		 * and an up at the same point hides the keyboard and consumes the event; any movement
		 * returns false so the view handles it normally. An up with no recorded down unboxes null,
		 * throws, and also returns false.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			try
			{
				if(event.getAction() == android.view.MotionEvent.ACTION_DOWN)
				{
					scroll_x = event.getX();
					scroll_y = event.getY();
				}
				else if(event.getAction() == android.view.MotionEvent.ACTION_UP)
				{
					if(scroll_x == event.getX() && scroll_y == event.getY())
					{
						hideKeyboard();
						return true;
					}
				}
			}
			catch(Exception e) {}

			return false;
		}
	}

	/**
	 * Holds the original request arguments so the explanation dialog's button can replay the
	 * request.
	 */
	private class RequestPermissionsWithCallbackExplanationSeen implements DialogInterface.OnClickListener
	{
		String[] permissions;
		int requestCode;
		boolean anyOne;
		IRequestPermissionsCallback callback;

		RequestPermissionsWithCallbackExplanationSeen(final String[] permissions, final int requestCode, final boolean anyOne, final IRequestPermissionsCallback callback)
		{
			this.permissions = permissions;
			this.requestCode = requestCode;
			this.anyOne = anyOne;
			this.callback = callback;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			// Null text stops the explanation from showing again and leads to the system prompt.
			CoreActivity.this.requestPermissionsWithCallback(this.permissions, this.requestCode, this.anyOne, this.callback, null);
		}
	}

	/**
	 * Receives fused location batches and stores each fix through saveLocation.
	 */
	private class LocationListener extends LocationCallback
	{
		public LocationListener()
		{

		}

		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			super.onLocationResult(locationResult);

			if (locationResult != null)
			{
				try
				{
					// Every location in the batch is saved in order, so the last one stays stored;
					// with locationOnlyOnce, updates are removed after the first save but the rest
					// of the batch is still saved.
					for (Location location : locationResult.getLocations())
					{
						if (location != null)
						{
							saveLocation(location);
						}
					}

				}
				catch(Exception e)
				{
					Log.e("iloveny", Log.getStackTraceString(e));
					Debug.Write("CoreActivity - LocationListener - e:\n" + Log.getStackTraceString(e));
				}
			}
		}
	}
}
