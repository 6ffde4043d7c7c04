/*
 * Shows a listing's email subscription form and sends the entered address to the webservice.
 * onCreate takes the listing id from saved state or the launching intent, wires the views and
 * starts InitializationThread. That thread fetches the listing record, finds its image in a local
 * file, a cached file or the record's remote URL, and then posts Task messages to a main-looper
 * handler. The handler reveals the headline, the image, the consent label and finally the form.
 * Submit needs consent and a valid email, then sends a subscribe request on a worker thread and
 * shows a success popup on the UI thread. The listing id and the record are read from several
 * threads, so each is guarded by its own lock.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fg.iloveny.Core.Core;
import com.fg.iloveny.Custom.ContentWebView;
import com.fg.iloveny.Custom.TextPopupWindow;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.google.android.gms.iid.InstanceID;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EmailFormActivity extends CoreExtendedActivity implements IContentWebViewActionCallback
{
	private int _listingId = 0;
	private final Object listingIdLocker = new Object ();

	private int GetListingId ()
	{
		synchronized (listingIdLocker)
		{
			return _listingId;
		}
	}

	private void SetListingId (int listingId)
	{
		synchronized (listingIdLocker)
		{
			_listingId = listingId;
		}
	}

	private JSONObject _data = null;
	private final Object dataLocker = new Object ();

	private JSONObject GetData ()
	{
		synchronized (dataLocker)
		{
			return _data;
		}
	}

	private void SetData (JSONObject data)
	{
		synchronized (dataLocker)
		{
			_data = data;
		}
	}

	/**
	 * Returns a deep copy made by serializing and reparsing _data. If _data is still null because
	 * loading has not finished or failed, toString throws, the error is logged and null is
	 * returned.
	 */
	private JSONObject GetDataForLocal ()
	{
		synchronized (dataLocker)
		{
			JSONObject data_ = null;

			try
			{
				data_ = new JSONObject (_data.toString ());
			}
			catch (Exception e)
			{
				Log.e ("iloveny", Log.getStackTraceString (e));
			}

			return data_;
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// Saving the id lets onCreate restore it after recreation instead of reading the intent
		// extra again.
		outState.putInt ("listingId", GetListingId ());
	}

	/**
	 * Runs the network and image work off the UI thread. Every view change is posted to uiHandler
	 * as a Task and handled in posting order, so "start" shows progress first and "end" comes
	 * last.
	 */
	private class InitializationThread extends Thread
	{
		/**
		 * Bound to the main looper, so handleMessage touches views on the UI thread whichever
		 * thread sends the message.
		 */
		private Handler uiHandler = new Handler (Looper.getMainLooper ())
		{
			@Override
			public void handleMessage (Message msg)
			{
				super.handleMessage (msg);

				final Task task = (Task)msg.obj;

				switch (task.type)
				{
					case "start":

						addProgressBar (true, null);

						break;

					case "end":

						removeProgressBar ();

						// The form is revealed on "end" whether or not any content loaded, so it
						// still appears after a failed request.
						email.setVisibility (View.VISIBLE);
						findViewById (R.id.submit_container).setVisibility (View.VISIBLE);

						break;

					case "headline":

						final TextView tv = (TextView)findViewById (R.id.headline);

						tv.setTypeface (getHelveticaLtBold ());
						tv.setText (task.text);
						tv.setVisibility (View.VISIBLE);

						break;

					case "gdpr":

						gdprContainer.setVisibility (View.VISIBLE);

						// Font size and line height are passed in density-independent units,
						// meaning pixels divided by density. A 28px label at density 2.0 gives
						// "14.0", and the line height adds the spacing dimension before dividing.
						gdpr.LoadHtmlData ("html/PrivacyPolicyLabel.html", task.text, String.valueOf (getResources ().getDimension (R.dimen.gdpr_label) / getResources ().getDisplayMetrics ().density), String.valueOf ((getResources ().getDimension (R.dimen.gdpr_label) + getResources ().getDimension (R.dimen.gdpr_label_line_spacing)) / getResources ().getDisplayMetrics ().density), "HelveticaRoman", "fonts/HelveticaNeueLTCom-Roman.ttf");

						break;

					case "image":

						final ImageView iv = (ImageView)findViewById (R.id.image);

						iv.setImageBitmap (task.bitmap);
						iv.setVisibility (View.VISIBLE);

						break;

					case "analytics":

						// Connectivity is checked again here, when the handler runs on the UI
						// thread, before the screen view is sent.
						if (checkForNetwork ())
							sendScreenView ("EmailForm - " + task.text, task.text, "EmailForm");

						break;
				}
			}
		};

		/**
		 * The type selects the handler case; text and bitmap are set only for the types that read
		 * them.
		 */
		private class Task
		{
			public String type;
			public String text;
			public Bitmap bitmap;

			Task (String type)
			{
				this.type = type;
			}
		}

		@Override
		public void run ()
		{
			super.run ();

			// send start message
			final Message startMsg = new Message ();
			startMsg.obj = new Task ("start");
			uiHandler.sendMessage (startMsg);

			// initialize
			JSONObject json = null;

			// Without network json stays null, so only "start" and "end" are sent and the progress
			// bar comes and goes with no content.
			if (checkForNetwork ())
			{
				final StringBuilder url = new StringBuilder ();

				// For listing 42 with stored lat 40.7 and long -74.0 this builds
				// "listingcms/42?lat=40.7&long=-74.0&iid=" followed by the instance id.
				url.append ("listingcms/").append (GetListingId ());
				url.append ("?lat=").append (loadFromPreferencesString ("PREFERENCES_LOCATION_LAT")).append ("&long=").append (loadFromPreferencesString ("PREFERENCES_LOCATION_LONG"));
				url.append ("&iid=").append (InstanceID.getInstance (EmailFormActivity.this).getId ());

				json = performRequestToWebserviceOnThread (url.toString (), true);
			}

			if (json != null)
			{
				try
				{
					final JSONObject data = json.getJSONObject ("record");
					SetData (data);

					Bitmap bitmap = null;

					try
					{
						bitmap = ImageLoader.getInstance ().loadImageSync ("file://" + getFilesDir ().getPath () + "/image_" + String.valueOf (20) + "_" + String.valueOf (GetListingId ()) + ".png");
					}
					catch (Exception e)
					{
						Log.e ("iloveny", Log.getStackTraceString (e));
					}
					catch (OutOfMemoryError e)
					{
						Log.e ("iloveny", Log.getStackTraceString (e));
					}

					if (bitmap == null)
					{
						try
						{
							bitmap = ImageLoader.getInstance ().loadImageSync ("file://" + getFilesDir ().getPath () + "/cached_image_" + String.valueOf (20) + "_" + String.valueOf (GetListingId ()) + ".png");
						}
						catch (Exception e)
						{
							Log.e ("iloveny", Log.getStackTraceString (e));
						}
						catch (OutOfMemoryError e)
						{
							Log.e ("iloveny", Log.getStackTraceString (e));
						}
					}

					if (bitmap == null)
					{
						if (checkForNetwork ())
						{
							try
							{
								bitmap = ImageLoader.getInstance ().loadImageSync (data.getJSONObject ("images").getString ("image"));
							}
							catch (Exception e)
							{
								Log.e ("iloveny", Log.getStackTraceString (e));
							}
							catch (OutOfMemoryError e)
							{
								Log.e ("iloveny", Log.getStackTraceString (e));
							}
						}
					}

					// Whichever source succeeded, the bitmap is written to image_20_<id>.png so
					// the first lookup finds it next time. A failed write is only logged and the
					// image is still shown. PNG is lossless, so the quality value 90 is ignored.
					if (bitmap != null)
					{
						try
						{
							try (FileOutputStream fout = openFileOutput ("image_" + String.valueOf (20) + "_" + String.valueOf (GetListingId ()) + ".png", MODE_PRIVATE))
							{
								bitmap.compress (Bitmap.CompressFormat.PNG, 90, fout);
							}
						}
						catch (Exception ex)
						{
							Log.e ("iloveny", Log.getStackTraceString (ex));
						}

						// send image message
						final Message msg = new Message ();
						final Task task = new Task ("image");
						task.bitmap = bitmap;
						msg.obj = task;
						uiHandler.sendMessage (msg);
					}

					if (data.has ("name"))
					{
						// send analytics message
						final Message msg = new Message ();
						final Task task = new Task ("analytics");
						task.text = data.getString ("name");
						msg.obj = task;
						uiHandler.sendMessage (msg);
					}

					if (data.has ("email_text"))
					{
						// send headline message
						final Message msg = new Message ();
						final Task task = new Task ("headline");
						task.text = data.getString ("email_text");
						msg.obj = task;
						uiHandler.sendMessage (msg);
					}

					// With a missing or empty gdpr field the label is just a Privacy Policy link.
					// Otherwise the gdpr text becomes a toggle-check link before it. The onclick
					// names match the actions handled in ProcessJsAction.
					String gdpr = "";

					if (data.has ("gdpr"))
						gdpr = data.getString ("gdpr");

					if (gdpr.isEmpty ())
						gdpr = "<p><a id=\"show-privacy-policy\" onclick=\"TCH.Payload.Set ('show-privacy-policy', '');\">Privacy Policy.</a></p>";
					else
						gdpr = "<p><a id=\"toggle-check\" onclick=\"TCH.Payload.Set ('toggle-check', '');\">" + gdpr + "</a> <a id=\"show-privacy-policy\" onclick=\"TCH.Payload.Set ('show-privacy-policy', '');\">Privacy Policy.</a></p>";

					// send gdpr message
					final Message msg = new Message ();
					final Task task = new Task ("gdpr");
					task.text = gdpr;
					msg.obj = task;
					uiHandler.sendMessage (msg);
				}
				catch (Exception e)
				{
					// A JSON error, such as a missing "record", skips the remaining messages.
					// "end" is still sent because it sits outside this try.
					Log.e ("iloveny", Log.getStackTraceString (e));
				}
			}

			// send end message
			final Message endMsg = new Message ();
			endMsg.obj = new Task ("end");
			uiHandler.sendMessage (endMsg);
		}
	}

	private LinearLayout gdprContainer;
	private ContentWebView gdpr;
	private EditText email;
	private ImageView check;
	/**
	 * Starts false, so Submit refuses until the check image or the toggle-check link flips it.
	 */
	private boolean consentGiven = false;

	/**
	 * Held weakly so these fields do not keep the popups alive; onStop clears them after
	 * dismissing.
	 */
	private WeakReference<TextPopupWindow> textPopupWindow;
	private WeakReference<PopupWindow> successPopupWindow;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// super.onCreate runs twice. The first call has initCore, initActionBar and
		// initCoreExtended cleared. The second comes after the layout is set, with initAndroid
		// cleared and those three set.
		initCore = initActionBar = initCoreExtended = false;

		super.onCreate (savedInstanceState);

		setContentView (R.layout.activity_email_form);

		initAndroid = false;
		initCore = initActionBar = initCoreExtended = true;

		super.onCreate (savedInstanceState);

		// A saved id takes precedence over the intent. A missing extra gives 0, and Submit does
		// nothing for ids of 0 or less.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey ("listingId"))
				SetListingId (savedInstanceState.getInt ("listingId"));
		}
		else
		{
			SetListingId (getIntent ().getIntExtra ("com.fg.iloveny.EXTRA_LISTINGID", 0));
		}

		// action bar
		actionBarSetTitleImage (R.drawable.action_bar_image_main);
		actionBarShowButtons (false, false, false, false, false);
		actionBarShowUpBlack ();
		findViewById (R.id.action_bar_dummy_end).setVisibility (View.VISIBLE);
		actionBarBackground (R.color.white);
		actionBarShowDelimiter ();

		email = (EditText)findViewById (R.id.email);
		email.setTypeface (getHelveticaLtRoman ());

		gdprContainer = (LinearLayout)findViewById (R.id.gdpr_container);
		check = (ImageView)findViewById (R.id.gdpr_check);
		check.setOnClickListener (view -> ToggleConsent ());

		gdpr = (ContentWebView)findViewById (R.id.gdpr);
		// Registers this activity as the web view's action callback, so the label's link actions
		// reach ProcessJsAction.
		gdpr.actionCallback = new WeakReference<IContentWebViewActionCallback> (this);

		final Button submit = (Button)findViewById (R.id.submit);
		submit.setOnClickListener (view -> Submit ());

		final TextView submitText = (TextView)findViewById (R.id.submit_text);
		submitText.setTypeface (getHelveticaLtBold ());

		// initialize in non-ui-thread
		final InitializationThread initializationThread = new InitializationThread ();
		initializationThread.setPriority (Thread.MIN_PRIORITY);
		initializationThread.start ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();

		// Forwards the lifecycle to the web view and to any open text popup; onPause does the
		// same.
		gdpr.onResume ();

		final TextPopupWindow textPopupWindow_ = textPopupWindow != null ? textPopupWindow.get () : null;

		if (textPopupWindow_ != null)
			textPopupWindow_.onResume ();
	}

	@Override
	protected void onStop ()
	{
		// Dismisses both popups and drops their references once the activity is no longer visible.
		super.onStop ();

		final TextPopupWindow textPopupWindow_ = textPopupWindow != null ? textPopupWindow.get () : null;

		if (textPopupWindow_ != null)
		{
			textPopupWindow_.dismiss ();
			textPopupWindow = null;
		}

		final PopupWindow successPopupWindow_ = successPopupWindow != null ? successPopupWindow.get () : null;

		if (successPopupWindow_ != null)
		{
			successPopupWindow_.dismiss ();
			successPopupWindow = null;
		}
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();

		gdpr.onPause ();

		final TextPopupWindow textPopupWindow_ = textPopupWindow != null ? textPopupWindow.get () : null;

		if (textPopupWindow_ != null)
			textPopupWindow_.onPause ();
	}

	/**
	 * Dispatches on the "action" string; unknown actions are ignored and any exception is logged.
	 */
	@Override
	public void ProcessJsAction (JSONObject action)
	{
		try
		{
			switch (action.getString ("action"))
			{
				case "toggle-check":

					ToggleConsent ();

					break;

				case "show-privacy-policy":

					// If the record never loaded, GetDataForLocal returns null and this throws.
					// The catch below logs it, so no popup opens.
					final String text = GetDataForLocal ().getString ("privacy_policy");

					TextPopupWindow window = TextPopupWindow.NewPopupWindow ((ViewGroup)findViewById (R.id.container), getString (R.string.Privacy_Policy), "html/PrivacyPolicy.html", text, EmailFormActivity.this);
					// The popup is kept weakly so onResume, onPause and onStop can forward to it
					// or dismiss it.
					textPopupWindow = new WeakReference<TextPopupWindow> (window);
					window.onResume ();

					break;

				case "go-to-url":

					// When both listingType and listingId are present, this opens the listing
					// detail; otherwise it opens data.url in WebWrapperActivity.
					final JSONObject data = action.getJSONObject ("data");

					// go to detail
					if (data.has ("listingType") && data.has ("listingId"))
						goToDetail (data.getInt ("listingType"), data.getInt ("listingId"));
					else
					{

						// else go to website
						final Intent intent = new Intent (this, WebWrapperActivity.class);
						intent.putExtra ("edu.cuny.baruch.EXTRA_URL", data.getString ("url"));
						startActivity (intent);
					}

					break;
			}
		}
		catch (Exception e)
		{
			Log.e ("iloveny", Log.getStackTraceString (e));
		}
	}

	/**
	 * Flips consent and swaps the check drawable to match, so the image always shows the current
	 * state.
	 */
	public void ToggleConsent ()
	{
		consentGiven = !consentGiven;

		if (consentGiven)
			check.setImageDrawable (getResources ().getDrawable (R.drawable.check_active));
		else
			check.setImageDrawable (getResources ().getDrawable (R.drawable.check));
	}

	/**
	 * Prevents a second request while one is running. It is set in Submit and cleared in the
	 * runOnUiThread block, both on the UI thread.
	 */
	private boolean sending = false;

	/**
	 * Checks run in order: a request in flight, then consent, then email format, then a positive
	 * listing id. Each failed check returns before any request starts.
	 */
	public void Submit ()
	{
		if (sending)
			return;

		if (consentGiven == false)
		{
			Toast.makeText (this, getString (R.string.privacy_policy_consent_needed), Toast.LENGTH_LONG).show ();
			return;
		}

		String email_ = email.getText ().toString ();

		// Clears an earlier validation error before checking again.
		email.setError (null);

		if (Core.IsValidEmail (email_) == false)
		{
			Toast.makeText (this, getString (R.string.email_not_valid), Toast.LENGTH_LONG).show ();
			email.setError (getString (R.string.email_not_valid));
			return;
		}

		final int listingId = GetListingId ();

		// A listing id of 0 or less returns silently with no message.
		if (listingId > 0)
		{
			sending = true;

			final Thread thread = new Thread (() ->
			{
				try
				{
					final StringBuilder url = new StringBuilder ();
					url.append ("listingcms/email/subscribe");
					url.append ("?id=").append (listingId);
					url.append ("&email=").append (URLEncoder.encode (email_, "utf-8"));

					final JSONObject json = performRequestToWebserviceOnThread (url.toString (), true);

					// The response is handled on the UI thread because it changes views and the
					// sending flag.
					runOnUiThread (() ->
					{
						sending = false;

						if (json != null)
						{
							try
							{
								// Only success true shows the popup. A null response, a missing
								// key or false falls through to the error toast.
								if (json.getBoolean ("success") == true)
								{
									hideKeyboard ();

									FrameLayout successPopupContainer = (FrameLayout)getLayoutInflater ().inflate (R.layout.popupwindow_email_form_success, getContainer (), false);
									PopupWindow successPopup = new PopupWindow (successPopupContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

									((TextView)successPopupContainer.findViewById (R.id.headline)).setTypeface (getHelveticaLtBold ());
									((TextView)successPopupContainer.findViewById (R.id.subheadline)).setTypeface (getHelveticaLtBold ());

									successPopup.showAtLocation (getContainer (), Gravity.CENTER, 0, 0);

									// Starts transparent and fades to fully visible over 400 ms.
									successPopupContainer.setAlpha (0);

									successPopupContainer.animate ().alpha (1).setDuration (400);

									// Tapping the popup or the 2500 ms timer below both leave the
									// screen through onBackPressed.
									successPopupContainer.setOnClickListener (view -> onBackPressed ());

									// The Timer fires on its own thread, so onBackPressed is
									// posted back to the UI thread.
									new Timer ().schedule
									(
										new TimerTask ()
										{
											@Override
											public void run ()
											{
												try {
													runOnUiThread (() ->
													{
														try
														{
															onBackPressed ();
														}
														catch (Exception e)
														{
															Log.e ("iloveny", Log.getStackTraceString (e));
														}
													});
												}
												catch (Exception e)
												{
													Log.e ("iloveny", Log.getStackTraceString (e));
												}
											}
										}, 2500
									);

									// Stored so onStop can dismiss the popup if the activity stops
									// first.
									successPopupWindow = new WeakReference<PopupWindow> (successPopup);

									// Returning here skips the error toast below.
									return;
								}
							}
							catch (Exception e)
							{
								Log.e ("iloveny", Log.getStackTraceString (e));
							}
						}

						Toast.makeText (this, getString (R.string.email_form_submit_error), Toast.LENGTH_LONG).show ();
					});
				}
				catch (Exception e)
				{
					Log.e ("iloveny", Log.getStackTraceString (e));
				}
			});

			thread.setPriority (Thread.MIN_PRIORITY);
			thread.start ();
		}
	}
}
