/*
 * Builds the start screen for one collection identified by an adventure id, then hands off to
 * DetailActivity. onCreate wires the views and listeners, then starts InitializationRunnable on a
 * background thread. That thread loads the collection JSON from the webservice, from favorites or
 * from Cached, and resolves the main image. It then posts typed Task messages to a main-looper
 * Handler, which fills the text views, the stop list and the tips pager. The offline toggle runs
 * FavoriteRunnable on its own thread. That runnable adds or removes the collection from favorites
 * under isOfflineLocker and posts the icon and label change back to the UI thread.
 */
package com.fg.iloveny.Collection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.Model.AspectButton;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.TipsPagerAdapter;
import com.fg.iloveny.Model.TipsViewPager;
import com.fg.iloveny.R;
import com.google.android.gms.iid.InstanceID;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	private ImageLoader imageLoader;

	private ImageView mainImage;

	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView infoTextView;
	private TextView descriptionTextView;

	/**
	 * The pager and the bullet row are kept index-aligned: initializeTips adds bullet i for tip i,
	 * and lastBullet holds the bullet currently drawn as active so it can be reset when the page
	 * changes.
	 */
	TipsViewPager tipsViewPager;
	LinearLayout tipsNavigation;
	ImageView lastBullet;

	private AspectButton toggleNetworkButton;
	private ImageView toggleNetworkIcon;
	private TextView toggleNetworkText;

	private AspectButton transcriptButton;
	private ImageView transcriptIcon;
	private TextView transcriptText;

	private AspectButton autoplayButton;
	private TextView autoplayText;

	private AspectButton manualButton;
	private TextView manualText;

	/**
	 * Read and written from the UI thread and from FavoriteRunnable's worker thread, so all access
	 * goes through isOfflineLocker.
	 */
	private boolean _isOffline = false;
	private final Object isOfflineLocker = new Object();

	/**
	 * Reads the flag under the lock so a value set on the toggle thread is seen by other threads.
	 */
	private boolean isOffline() {
		boolean result;
		synchronized (isOfflineLocker) {
			result = _isOffline;
		}
		return result;
	}

	private void setOffline(boolean b) {
		synchronized (isOfflineLocker) {
			_isOffline = b;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate runs twice. The first pass runs with initCore, initActionBar and
		// initCoreExtended switched off. The second runs after setContentView, with initAndroid
		// off and those three on, so that work happens only once the layout is in place.
		initCore = false;
		initActionBar = false;
		initCoreExtended = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_collection_start);

		initAndroid = false;
		initCore = true;
		initActionBar = true;
		initCoreExtended = true;
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();

		actionBarShowButtons(false, false, false, false, false);
		actionBarShowUpBlack();
		actionBarSetTitleImageCollection(R.drawable.logo);
		actionBarShowStart();
		actionBarBackground(R.color.action_bar_collection);

		// On recreation the id comes from the saved bundle, and only if the key is present. On a
		// fresh start it comes from the intent extra, defaulting to 0.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("adventureId")) {
				setAdventureId(savedInstanceState.getInt("adventureId"));
			}
		} else {
			setAdventureId(getIntent().getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
		}

		mainImage = (ImageView) findViewById(R.id.collection_start_image);

		titleTextView = (TextView) findViewById(R.id.collection_start_title);
		titleTextView.setTypeface(getHelveticaLtBold());
		subtitleTextView = (TextView) findViewById(R.id.collection_start_subtitle);
		subtitleTextView.setTypeface(getHelveticaLtBold());
		infoTextView = (TextView) findViewById(R.id.collection_start_info);
		infoTextView.setTypeface(getHelveticaLtBold());
		descriptionTextView = (TextView) findViewById(R.id.collection_start_description);
		descriptionTextView.setTypeface(getHelveticaLtRoman());

		tipsViewPager = (TipsViewPager) findViewById(R.id.collection_start_tips_pager);
		tipsViewPager.coreActivity = this;
		tipsViewPager.addOnPageChangeListener(new PagerOnPageChangeListener());
		tipsNavigation = (LinearLayout) findViewById(R.id.collection_start_tips_navigation);

		toggleNetworkButton = (AspectButton) findViewById(R.id.collection_start_toggle_network);
		toggleNetworkButton.setOnClickListener(new ToggleNetworkMode());
		toggleNetworkIcon = (ImageView) findViewById(R.id.collection_start_toggle_network_icon);
		toggleNetworkText = (TextView) findViewById(R.id.collection_start_toggle_network_text);
		toggleNetworkText.setTypeface(getHelveticaLtBold());
		// The offline flag starts true when the collection is already in favorites under 11. The
		// button then shows the mode it would switch to: the online icon and "Online Mode" text
		// while offline, and the offline ones otherwise.
		if (favorites.is(11, getAdventureId())) {
			setOffline(true);
			toggleNetworkIcon.setImageResource(R.drawable.collection_online);
			toggleNetworkText.setText(getString(R.string.Online_Mode));
		} else {
			setOffline(false);
			toggleNetworkIcon.setImageResource(R.drawable.collection_offline);
			toggleNetworkText.setText(getString(R.string.Offline_Mode));
		}

		transcriptButton = (AspectButton) findViewById(R.id.collection_start_transcript);
		transcriptButton.setOnClickListener(new ShowTranscriptPopup());
		transcriptIcon = (ImageView) findViewById(R.id.collection_start_transcript_icon);
		transcriptText = (TextView) findViewById(R.id.collection_start_transcript_text);
		transcriptText.setTypeface(getHelveticaLtBold());

		// Both buttons share one ToggleAutoplay behaviour. The listener flips the shared autoplay
		// flag rather than reading which button was pressed.
		autoplayButton = (AspectButton) findViewById(R.id.collection_start_autoplay);
		autoplayButton.setOnClickListener(new ToggleAutoplay());
		autoplayText = (TextView) findViewById(R.id.collection_start_autoplay_text);
		autoplayText.setTypeface(getHelveticaLtBold());
		manualButton = (AspectButton) findViewById(R.id.collection_start_manual);
		manualButton.setOnClickListener(new ToggleAutoplay());
		manualText = (TextView) findViewById(R.id.collection_start_manual_text);
		manualText.setTypeface(getHelveticaLtBold());

		findViewById(R.id.action_bar_start).setOnClickListener(new GoToDetail());
		((AspectButton) findViewById(R.id.collection_start_explore)).setOnClickListener(new GoToDetail());
		((TextView) findViewById(R.id.collection_start_explore_text)).setTypeface(getHelveticaLtBold());

		checkForNetworkWithAlert(false);

		// The network and disk work runs off the UI thread at minimum priority. Results reach the
		// views only through InitializationRunnable's main-looper Handler.
		Thread infoThread = new Thread(new InitializationRunnable());
		infoThread.setPriority(Thread.MIN_PRIORITY);
		infoThread.start();
	}


	/**
	 * Keeps the bullet row in step with the tips pager. The bullets are updated only when a swipe
	 * settles, not on every scroll frame.
	 */
	private class PagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// On idle, the previously active bullet is reset to the plain dot. The bullet at the
			// pager's current index is then highlighted and remembered.
			if ((state == ViewPager.SCROLL_STATE_IDLE) && (tipsViewPager != null)) {
				if (lastBullet == null) {
					lastBullet = (ImageView) tipsNavigation.getChildAt(0);
				} else {
					lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection));
				}
				lastBullet = (ImageView) tipsNavigation.getChildAt(tipsViewPager.getCurrentItem());
				lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection_active));
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {}
	}


	private class ShowTranscriptPopup implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// getString throws when "transcript" is absent, so a collection without one logs the
			// exception and shows no popup. An empty transcript still opens the popup with an
			// empty string.
			try {
				JSONObject adventureData = getAdventureDataForLocal();

				if (adventureData != null) {
					String description = adventureData.getString("transcript");
					if ((description == null) || description.isEmpty())	description = "";
					JSONObject data = new JSONObject();
					data.put("transcript", description);

					popupWindow = PopupWindow.NewPopupWindow(getLayoutInflater(), -1, -1, 3, data, getContainer(), Gravity.CENTER,0,0, StartActivity.this, null);
				}
			} catch (Exception ex) {
				Log.e("iloveny", Log.getStackTraceString(ex));
			}
		}
	}


	private class ToggleAutoplay implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The button for the mode now in force is disabled and drawn with white text, while
			// the other stays enabled in grey. Because a disabled button gets no clicks, only a
			// tap on the other mode's button flips the flag.
			if (autoplay) {
				autoplayButton.setEnabled(true);
				autoplayText.setTextColor(getResources().getColor(R.color.collection_grey_95));

				manualButton.setEnabled(false);
				manualText.setTextColor(getResources().getColor(R.color.white));

				autoplay = false;
			} else {
				autoplayButton.setEnabled(false);
				autoplayText.setTextColor(getResources().getColor(R.color.white));

				manualButton.setEnabled(true);
				manualText.setTextColor(getResources().getColor(R.color.collection_grey_95));

				autoplay = true;
			}
		}
	}


	/**
	 * Loads the collection and feeds the UI in one pass. Every UI change is sent as a Task to
	 * uiHandler, because views may only be touched on the main thread.
	 */
	private class InitializationRunnable implements Runnable {
		/**
		 * All messages come from the one worker thread to this one Handler, so they are handled in
		 * send order. "start" shows the progress bar first and "end" removes it last, even when
		 * loading fails in between.
		 */
		private Handler uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				final InitializationRunnable.Task task = (InitializationRunnable.Task) msg.obj;

				// Any task may carry a bitmap or text for a view. These are applied before the
				// type-specific switch, so a task typed "" just sets text and makes the view
				// visible.
				if ((task.imageView != null) && (task.bitmap != null)) {
					task.imageView.setImageBitmap(task.bitmap);
					task.imageView.setVisibility(View.VISIBLE);
				}

				if ((task.textView != null) && (task.text != null)) {
					task.textView.setText(task.text);
					task.textView.setVisibility(View.VISIBLE);
				}

				switch (task.type){
					case "start":{
						addProgressBar(true, null);
					}
					break;
					case "end":{
						removeProgressBar();
					}
					break;
					case "mainImage":{
						if (mainImage != null){
							// Sizes the main image to the full screen width and to the usable
							// height minus the status bar.
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)getScreenSize(false), (int)getUseableScreenHeight()-getStatusBarHeight());
							mainImage.setLayoutParams(params);
						}
					}
					break;
					case "titleGradient":{
						final View view = findViewById(R.id.collection_start_title_gradient);

						// The gradient is sized inside view.post so it runs after layout, when the
						// title container has a real width and height. The title, subtitle and
						// info tasks all use this type, so the gradient is re-fitted each time a
						// line of text changes the container's size.
						if (view != null) view.post(new Runnable() {
							@Override
							public void run() {
								View titleGradient = findViewById(R.id.collection_start_title_gradient);
								LinearLayout titleContainer = (LinearLayout) findViewById(R.id.collection_start_title_container);
								if ((titleGradient != null) && (titleContainer != null)) {
									titleGradient.setLayoutParams(new FrameLayout.LayoutParams(titleContainer.getWidth(), titleContainer.getHeight()));
									titleGradient.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					break;
					case "populateList":{
						if (task.jsonArray != null) populateList(task.jsonArray);
					}
					break;
					case "initializeTips":{
						if (task.jsonArray != null) initializeTips(task.jsonArray);
					}
					break;
					case "bottom":{
						findViewById(R.id.collection_start_bottom).setVisibility(View.VISIBLE);
					}
					break;
					// The screen view is reported only when a network is available at the moment
					// the message is handled; otherwise it is dropped.
					case "analytics":{
						if (checkForNetwork()) sendScreenView("Audio Tour - " + task.text, task.text, "Audio Tour");
					}
					break;
				}
			}
		};

		/**
		 * A message payload. type selects the switch branch in handleMessage, and the other fields
		 * stay null unless that branch or the generic view update needs them.
		 */
		private class Task {
			public String type;
			public ImageView imageView;
			public Bitmap bitmap;
			public TextView textView;
			public String text;
			public JSONArray jsonArray;

			Task(String t){
				type = t;
			}
		}

		@Override
		public void run() {
			{
				Message msg = new Message();
				InitializationRunnable.Task task = new InitializationRunnable.Task("start");
				msg.obj = task;
				uiHandler.sendMessage(msg);
			}


			// Fallback data comes from the favorites copy first and from the Cached store second.
			// It is used only when the webservice gives nothing.
			JSONObject cachedData = null;
			if (favorites.is(11, getAdventureId())) {
				cachedData = favorites.get(11, getAdventureId());
			}

			if (cachedData == null){
				if (Cached.is(StartActivity.this, 11, getAdventureId())) {
					cachedData = Cached.get(StartActivity.this, 11, getAdventureId());
				}
			}

			JSONObject adventureData = null;
			if (checkForNetwork()) {
				// The request carries the collection id, this install's InstanceID, and the
				// latitude and longitude stored in preferences, with use_item_location=true.
				String query = "collection?id=" + String.valueOf(getAdventureId());
				query += "&iid=" + InstanceID.getInstance(StartActivity.this).getId();
				query += "&lat=" + loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "&long=" + loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
				query += "&use_item_location=true";
				adventureData = performRequestToWebserviceOnThread(query, true);
			}

			// Fresh webservice data wins. Without a network or a response, the cached copy is
			// used, and if that is also null nothing but "end" is sent.
			if (adventureData == null) adventureData = cachedData;

			if (adventureData != null) {
				setAdventureData(adventureData);

				try {
					//load main image
					Bitmap bitmap = null;
					// The main image is tried in turn from the app's image_11_<id>.png, then from
					// cached_image_11_<id>.png, then from the "photo" URL when online.
					// OutOfMemoryError is caught at each step so a large bitmap only skips that
					// source.
					try {
						String data = "file://" + getFilesDir().getPath() + "/image_" + String.valueOf(11) + "_" + String.valueOf(getAdventureId()) + ".png";
						bitmap = imageLoader.loadImageSync(data);
					} catch (Exception ex) {
						Log.e("iloveny", Log.getStackTraceString(ex));
					} catch (OutOfMemoryError ex) {
						Log.e("iloveny", Log.getStackTraceString(ex));
					}


					if (bitmap == null){
						try {
							String data = "file://" + getFilesDir().getPath() + "/cached_image_" + String.valueOf(11) + "_" + String.valueOf(getAdventureId()) + ".png";
							bitmap = imageLoader.loadImageSync(data);
						} catch (Exception ex) {
							Log.e("iloveny", Log.getStackTraceString(ex));
						} catch (OutOfMemoryError ex) {
							Log.e("iloveny", Log.getStackTraceString(ex));
						}


						if ((bitmap == null) && checkForNetwork()){
							try {
								bitmap = imageLoader.loadImageSync(adventureData.getString("photo"));
							} catch (Exception ex) {
								Log.e("iloveny", Log.getStackTraceString(ex));
							} catch (OutOfMemoryError ex) {
								Log.e("iloveny", Log.getStackTraceString(ex));
							}
						}
					}

					// Whatever source succeeded is written back as image_11_<id>.png, so the next
					// start finds it at the first lookup. The quality value 90 has no effect for
					// PNG, which is lossless.
					if (bitmap != null) {
						try {
							try (FileOutputStream file = openFileOutput("image_" + String.valueOf(11) + "_" + String.valueOf(getAdventureId()) + ".png", Context.MODE_PRIVATE)) {
								bitmap.compress(Bitmap.CompressFormat.PNG, 90, file);
							}
						} catch (Exception ex) {
							Log.e("iloveny", Log.getStackTraceString(ex));
						}

						Message msg = new Message();
						InitializationRunnable.Task task = new InitializationRunnable.Task("mainImage");
						task.imageView = mainImage;
						task.bitmap = bitmap;
						msg.obj = task;
						uiHandler.sendMessage(msg);
					}


					//load payoff image
					if (adventureData.has("payoff")) {
						// The payoff image is only fetched into MediaCache under its own file name
						// here and is not shown on this screen.
						try {
							String data = adventureData.getString("payoff");
							if (!data.isEmpty()){
								MediaCache.loadImageFromCache(StartActivity.this, data, "image_" + String.valueOf(11) + "_" + String.valueOf(getAdventureId()) + "_payoff.png", null, null, null);
							}
						} catch (Exception ex) {
							Log.e("iloveny", Log.getStackTraceString(ex));
						}
					}

					//name and region
					if (adventureData.has("name")) {
						// The name fills the title and is also sent as the analytics label. For
						// example, a name X produces the screen view "Audio Tour - X".
						Message msg = new Message();
						InitializationRunnable.Task task = new InitializationRunnable.Task("titleGradient");
						task.textView = titleTextView;
						task.text = adventureData.getString("name");
						msg.obj = task;
						uiHandler.sendMessage(msg);

						msg = new Message();
						task = new InitializationRunnable.Task("analytics");
						task.text = adventureData.getString("name");
						msg.obj = task;
						uiHandler.sendMessage(msg);
					}

					// The region line is filled by looking up the name for the numeric regionid.
					if (adventureData.has("regionid")) {
						Message msg = new Message();
						InitializationRunnable.Task task = new InitializationRunnable.Task("titleGradient");
						task.textView = subtitleTextView;
						task.text = MainActivity.getNameForRegion(adventureData.getInt("regionid"));
						msg.obj = task;
						uiHandler.sendMessage(msg);
					}

					//count stops
					JSONArray blocks = adventureData.getJSONArray("blocks");
					// Only blocks whose type is one of the seven listed place kinds count as
					// stops. For example, types food, attraction, information and another kind
					// give 3, and the unrecognised block is ignored. A block that fails to parse
					// is logged and skipped.
					int stops = 0;
					if (blocks != null) {
						for (int i = 0; i < blocks.length(); i++) {
							try {
								JSONObject block = blocks.getJSONObject(i);
								String blockType = block.getString("type");
								if (blockType != null) {
									switch (blockType) {
										case "information":
										case "accommodation":
										case "collection":
										case "food":
										case "pthistory":
										case "tasteny":
										case "attraction":
											stops++;
											break;
									}
								}
							} catch (Exception ex) {
								Log.e("iloveny", Log.getStackTraceString(ex));
							}
						}
					}
					// Non-empty distance and time are appended with four spaces between them. For
					// example, 3 stops, "2 miles" and "1 hour" give "3 Stops    2 miles    1
					// hour".
					String details = String.valueOf(stops) + " Stops";

					//other details
					if (adventureData.has("distance")) {
						String data = adventureData.getString("distance");
						if (!data.isEmpty()) details += "    " + data;
					}

					if (adventureData.has("time")) {
						String data = adventureData.getString("time");
						if (!data.isEmpty()) details += "    " + data;
					}

					Message msg2 = new Message();
					InitializationRunnable.Task task2 = new InitializationRunnable.Task("titleGradient");
					task2.textView = infoTextView;
					task2.text = details;
					msg2.obj = task2;
					uiHandler.sendMessage(msg2);

					//teaser
					if (adventureData.has("teaser")) {
						// An empty teaser sends nothing, so the description view keeps its layout
						// state.
						String teaser = adventureData.getString("teaser");
						if (!teaser.isEmpty()) {
							msg2 = new Message();
							// The empty type matches no switch branch, so only the generic text
							// update in handleMessage applies.
							task2 = new InitializationRunnable.Task("");
							task2.textView = descriptionTextView;
							task2.text = teaser;
							msg2.obj = task2;
							uiHandler.sendMessage(msg2);
						}
					}

					//stop list
					msg2 = new Message();
					// The whole blocks array is handed over, and populateList repeats the type
					// filtering on the UI thread.
					task2 = new InitializationRunnable.Task("populateList");
					task2.jsonArray = blocks;
					msg2.obj = task2;
					uiHandler.sendMessage(msg2);

					//tips
					msg2 = new Message();
					task2 = new InitializationRunnable.Task("initializeTips");
					JSONArray tips = null;
					// tips is used only when it really is a JSONArray. The task is still sent
					// otherwise with a null jsonArray, which the handler skips.
					if (adventureData.get("tips") instanceof JSONArray) tips = adventureData.getJSONArray("tips");
					if (tips != null) task2.jsonArray = tips;
					msg2.obj = task2;
					uiHandler.sendMessage(msg2);

					msg2 = new Message();
					// The bottom section is revealed only after all earlier tasks, and only when
					// no exception cut the try block short.
					task2 = new InitializationRunnable.Task("bottom");
					msg2.obj = task2;
					uiHandler.sendMessage(msg2);
				} catch (Exception ex) {
					Log.e("iloveny", Log.getStackTraceString(ex));
				}
			}

			{
				// Sent on every path, including missing data or a caught exception, so the
				// progress bar from "start" is always removed.
				Message msg = new Message();
				InitializationRunnable.Task task = new InitializationRunnable.Task("end");
				msg.obj = task;
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs on the UI thread from the "populateList" task and appends one text row per named stop
	 * to the stops container.
	 */
	@SuppressWarnings("deprecation")
	private void populateList(JSONArray blocks) {
		if (blocks == null) return;

		try {
			LinearLayout supercontainer = (LinearLayout) findViewById(R.id.collection_start_stops_supercontainer);
			LinearLayout container = (LinearLayout) findViewById(R.id.collection_start_stops_container);

			// If the layout lacks either container, nothing is added.
			if ((supercontainer == null) || (container == null)) return;

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));

			for (int i = 0; i < blocks.length(); i++) {
				try {
					JSONObject block = blocks.getJSONObject(i);
					final String blockType = block.getString("type");
					String blockName = "";

					if (blockType != null) {
						JSONObject data;

						// Information and collection blocks take their own "title". The other
						// place kinds take "name" from a nested object keyed by the type, and a
						// missing nested object throws and skips that block.
						switch (blockType) {
							case "information": {
								if (block.has("title")) blockName = block.getString("title");
							}
							break;
							case "accommodation": {
								data = block.getJSONObject("accommodation");
								if ((data != null) && (data.has("name"))) blockName = data.getString("name");
							}
							break;
							case "collection": {
								if (block.has("title")) blockName = block.getString("title");
							}
							break;
							case "food": {
								data = block.getJSONObject("food");
								if ((data != null) && (data.has("name"))) blockName = data.getString("name");
							}
							break;
							case "pthistory": {
								data = block.getJSONObject("pthistory");
								if ((data != null) && (data.has("name"))) blockName = data.getString("name");
							}
							break;
							case "tasteny": {
								data = block.getJSONObject("tasteny");
								if ((data != null) && (data.has("name"))) blockName = data.getString("name");
							}
							break;
							case "attraction": {
								data = block.getJSONObject("attraction");
								if ((data != null) && (data.has("name"))) blockName = data.getString("name");
							}
							break;
						}

						// Blocks with no usable name add no row. Each row reuses one shared
						// LayoutParams with a bottom margin of activity_vertical_margin.
						if ((blockName != null) && (!blockName.isEmpty())) {
							TextView textView = new TextView(this);
							textView.setLayoutParams(params);
							textView.setText(blockName);
							textView.setTypeface(getHelveticaLtRoman());
							textView.setTextColor(getResources().getColor(R.color.collection_grey_36));
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_helvetica));
							textView.setLineSpacing(getResources().getDimension(R.dimen.default_line_height_extra), 1.0f);
							container.addView(textView);
						}
					}
				} catch (Exception ex) {
					Log.e("iloveny", Log.getStackTraceString(ex));
				}
			}

			// The stops section, and its headline font, is shown only when at least one row was
			// added.
			if (container.getChildCount() > 0){
				TextView headline = (TextView) findViewById(R.id.collection_start_stops_headline);
				if (headline != null) headline.setTypeface(getHelveticaLtBold());
				supercontainer.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.e("iloveny", Log.getStackTraceString(ex));
		}
	}


	/**
	 * Rebuilds the bullet row and the tips pager from the tips array. It runs on the UI thread
	 * from the "initializeTips" task.
	 */
	private void initializeTips(JSONArray tips){
		if (tips != null) {
			try {
				LinearLayout supercontainer = (LinearLayout) findViewById(R.id.collection_start_tips_container);
				// Old bullets are removed first so that repeated calls do not leave extra dots
				// beyond the tip count.
				tipsNavigation.removeAllViews();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.tips_navigation_bullet_right), 0);

				List<JSONObject> tipList = new ArrayList<>();

				// The tip and its bullet are added in the same try. An entry that is not a
				// JSONObject adds neither, which keeps bullet i matched to page i.
				for (int i = 0; i < tips.length(); i++) {
					try {
						tipList.add(tips.getJSONObject(i));
						ImageView bullet = new ImageView(this);
						bullet.setLayoutParams(params);
						bullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection));
						bullet.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						tipsNavigation.addView(bullet);
					} catch (Exception ex) {
						Log.e("iloveny", Log.getStackTraceString(ex));
					}
				}

				// With no valid tips the container stays hidden and the pager gets no adapter.
				if (tipList.size() > 0){
					supercontainer.setVisibility(View.VISIBLE);
					tipsViewPager.inflater = getLayoutInflater();
					TipsPagerAdapter adapter = new TipsPagerAdapter(getSupportFragmentManager());
					adapter.data = tipList.toArray(new JSONObject[tipList.size()]);
					tipsViewPager.setAdapter(adapter);
					// The bullet for the adapter's starting page is highlighted at once, because
					// the page listener only reacts after a scroll settles.
					lastBullet = (ImageView) tipsNavigation.getChildAt(tipsViewPager.getCurrentItem());
					lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection_active));
				}
			} catch (Exception ex) {
				Log.e("iloveny", Log.getStackTraceString(ex));
			}
		}
	}


	/**
	 * Toggles whether the collection is kept in favorites under 11 and updates the offline flag to
	 * match. Only the icon and label changes are posted back to the main thread.
	 */
	private class FavoriteRunnable implements Runnable {
		private Handler uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				final FavoriteRunnable.Task task = (FavoriteRunnable.Task) msg.obj;
				if (task.runnable != null) task.runnable.run();
			}
		};

		private class Task {
			public Runnable runnable;
		}

		@Override
		public void run() {
			// Favorites I/O runs at background priority, so a toggle does not compete with UI
			// work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			final int adventureId = getAdventureId();

			// The check-then-add or check-then-remove is done under isOfflineLocker, so two quick
			// taps on separate threads cannot both see the same state. setOffline takes the same
			// lock again, which Java's reentrant monitors allow.
			synchronized (isOfflineLocker) {
			// Already in favorites: remove it and clear the offline flag, then show the offline
			// icon and "Offline Mode" as the next action. Otherwise add it and set the flag, then
			// show "Online Mode".
			if (favorites.is(11, adventureId)) {
				setOffline(false);
				favorites.remove(11, adventureId, null, null);

				FavoriteRunnable.Task task = new Task();
				task.runnable = new Runnable() {
					@Override
					public void run() {
						toggleNetworkIcon.setImageResource(R.drawable.collection_offline);
						toggleNetworkText.setText(StartActivity.this.getString(R.string.Offline_Mode));
					}
				};
				Message uiMsg = new Message();
				uiMsg.obj = task;
				uiHandler.sendMessage(uiMsg);
			} else {
				setOffline(true);
				favorites.add(11, adventureId, null, null);

				Task task = new Task();
				task.runnable = new Runnable() {
					@Override
					public void run() {
						toggleNetworkIcon.setImageResource(R.drawable.collection_online);
						toggleNetworkText.setText(StartActivity.this.getString(R.string.Online_Mode));
					}
				};
				Message uiMsg = new Message();
				uiMsg.obj = task;
				uiHandler.sendMessage(uiMsg);
			}
			}
		}
	}


	/**
	 * Each tap starts a new thread. The ordering between taps comes only from the lock inside
	 * FavoriteRunnable.
	 */
	private class ToggleNetworkMode implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			new Thread(new FavoriteRunnable()).start();
		}
	}


	/**
	 * Used by both the action bar start control and the explore button. It passes the id, the
	 * loaded JSON when there is any, and the current autoplay choice to DetailActivity.
	 */
	private class GoToDetail implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final Intent intent = new Intent(StartActivity.this, DetailActivity.class);
			intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", getAdventureId());

			JSONObject adventureData = getAdventureDataForLocal();
			if (adventureData != null) {
				intent.putExtra("com.fg.iloveny.EXTRA_DATA", adventureData.toString());
			}

			intent.putExtra("com.fg.iloveny.EXTRA_AUTOPLAY", autoplay);
			startActivity(intent);
		}
	}
}
