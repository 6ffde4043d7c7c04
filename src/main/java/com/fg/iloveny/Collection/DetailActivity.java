/*
 * Builds the tour's pages from the JSON handed over in the starting intent, gives them to a
 * DetailPagerAdapter, and reacts to every page selection in pageShown. Audio goes through
 * MediaCache. playAudio requests a page's file with the page position attached.
 * loadAudioFromCacheFinished plays it only if that page is still current, through a single
 * MediaPlayer field. resetAudio stops and frees that player before any new playback and when the
 * activity is destroyed. locationPopupHidden resumes autoplay, goToBlock jumps to a page, and the
 * static directions helper fetches a walking route off the UI thread.
 */
package com.fg.iloveny.Collection;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.LightboxActivity;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.IMediaCacheAudioCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.R;
import com.fg.iloveny.SelfieActivity;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tour: one page per block of the collection and the payoff page last. In autoplay mode each
 * stop's audio plays when its page is shown; a stop with a location first shows where it is, and
 * its audio starts when that popup is closed.
 */
public class DetailActivity extends BaseActivity implements IMediaCacheAudioCallback {

	/**
	 * Pager and adapter stay null when the tour data fails to parse, because onCreate then returns
	 * early. The null checks in pageShown, loadAudioFromCacheFinished, locationPopupHidden and
	 * goToBlock depend on that.
	 */
	private DetailViewPager pager;
	private DetailPagerAdapter adapter;
	/**
	 * The single player of the current page's audio, or null when nothing plays. Only resetAudio
	 * releases it.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// First pass: with the core, action bar and extended setup switched off, only the
		// framework's onCreate runs, before the layout exists.
		initCore = false;
		initActionBar = false;
		initCoreExtended = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_collection_detail);

		// Second pass, after setContentView: the framework's onCreate is skipped, so it never runs
		// twice, and the core, action bar and extended setup run against the set layout.
		initAndroid = false;
		initCore = true;
		initActionBar = true;
		initCoreExtended = true;
		super.onCreate(savedInstanceState);

		actionBarShowButtons(false, false, false, false, false);
		actionBarShowUpBlack();
		actionBarSetTitleImageCollection(R.drawable.logo);
		actionBarShowList();
		actionBarBackground(R.color.action_bar_collection);
		listButton.setOnClickListener(new ShowStops());

		Intent intent = getIntent();
		// A restored id wins over the intent's, and a missing extra gives 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("adventureId")) {
			setAdventureId(savedInstanceState.getInt("adventureId"));
		} else {
			setAdventureId(intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
		}
		// Without the extra, autoplay keeps the value it already holds.
		autoplay = intent.getBooleanExtra("com.fg.iloveny.EXTRA_AUTOPLAY", autoplay);

		try {
			// Malformed data ends in the catch, which shows an error and leaves the screen without
			// pages.
			setAdventureData(new JSONObject(intent.getStringExtra("com.fg.iloveny.EXTRA_DATA")));
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
			showAlert(getString(R.string.network_unknown_error_title), getString(R.string.network_unknown_error), true);
			return;
		}

		adapter = new DetailPagerAdapter(getSupportFragmentManager());
		adapter.data = getPages(getAdventureDataForLocal());
		pager = (DetailViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Fires for swipes and setCurrentItem changes, but not for the page shown first.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageShown(position);
			}
		});
		// Posted so the first page gets the same handling once onCreate has returned. After a
		// restore it is skipped, so a recreated screen does not replay audio or animations.
		if (savedInstanceState == null) {
			pager.post(new Runnable() {
				@Override
				public void run() {
					pageShown(pager.getCurrentItem());
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Releases the player before the activity goes away, so audio doesn't keep playing.
		resetAudio();
		super.onDestroy();
	}

	/**
	 * The blocks of a type the pager shows, then the collection itself as the payoff page.
	 */
	private JSONObject[] getPages(JSONObject collection) {
		// Example: blocks of types attraction, video and food give the pages attraction, food and
		// the payoff, so the count is 3 and the payoff sits at position 2.
		List<JSONObject> pages = new ArrayList<>();
		try {
			JSONArray blocks = collection.getJSONArray("blocks");
			for (int i = 0; i < blocks.length(); i++) {
				JSONObject block = blocks.getJSONObject(i);
				switch (block.optString("type")) {
					case "transportation":
					case "information":
					case "collection":
					case "attraction":
					case "food":
					case "accommodation":
					case "pthistory":
					case "tasteny":
						pages.add(block);
						break;
				}
			}
			// Writes into the collection object itself, so the last page reads as type "payoff" in
			// getLocation and ShowStops.
			collection.put("type", "payoff");
			pages.add(collection);
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
		return pages.toArray(new JSONObject[pages.size()]);
	}

	private void pageShown(int position) {
		// Runs on every page change, even an out-of-range one, so the previous page's audio always
		// stops.
		resetAudio();
		if (adapter == null || position >= adapter.getCount()) {
			return;
		}

		// Gets the page object the adapter holds for this position, so its class tells the payoff
		// page apart from a stop.
		Object page = adapter.instantiateItem(pager, position);
		// The payoff page runs its animations whether or not autoplay is on.
		if (page instanceof PayoffFragment) {
			((PayoffFragment) page).setPrepareForAnimations();
			((PayoffFragment) page).runAnimations();
		} else if (autoplay) {
			JSONObject location = getLocation(adapter.data[position]);
			if (location != null) {
				// The audio waits until the popup is closed and locationPopupHidden starts it.
				popupWindow = PopupWindow.NewPopupWindow(getLayoutInflater(), -1, -1, PopupWindow.TYPE_LOCATION, location, getContainer(), Gravity.CENTER, 0, 0, this, this);
			} else {
				playAudio(position);
			}
		}
	}

	/**
	 * The address and coordinates of a listing stop, or null for any other page.
	 */
	private JSONObject getLocation(JSONObject block) {
		try {
			// A block's type names the key of its listing object; for example, type "food" reads
			// the block's "food" object. A block without a type throws, is logged and gives null.
			JSONObject listing = block.optJSONObject(block.getString("type"));
			if (listing != null && listing.has("latitude") && listing.has("longitude")) {
				JSONObject location = new JSONObject();
				// Example: address1 "1 Main St" and city "Albany" give "1 Main St, Albany". A
				// missing field becomes an empty part around the comma.
				location.put("address", listing.optString("address1") + ", " + listing.optString("city"));
				location.put("latitude", listing.getDouble("latitude"));
				location.put("longitude", listing.getDouble("longitude"));
				return location;
			}
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
		return null;
	}

	private void playAudio(int position) {
		String audio = adapter.data[position].optString("audio");
		// A page without audio stays silent.
		if (!audio.isEmpty()) {
			// The position travels with the request, so the result can be matched against the page
			// still shown.
			MediaCache.loadAudioFromCache(this, audio, false, this, position);
		}
	}

	@Override
	public void loadAudioFromCacheFinished(String cacheFilename, String tag, int position) {
		// Drops the file when loading failed, the screen has no pager, the user has moved to
		// another page, or the activity is closing.
		if (cacheFilename == null || pager == null || pager.getCurrentItem() != position || activityShouldDestroy) {
			return;
		}
		// A player from an earlier finished load of the same page may still be playing.
		resetAudio();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(new File(getFilesDir(), cacheFilename).getPath());
			// prepare is synchronous and blocks the UI thread until the local file is ready. A
			// failure is only logged, leaving an unstarted player for resetAudio to release.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

	public void resetAudio() {
		if (mediaPlayer != null) {
			// stop throws on a player that never reached the prepared state, so it is caught,
			// letting release still run.
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void locationPopupHidden() {
		// Dropping the popup reference comes first, then autoplay resumes with the page still
		// shown.
		popupWindow = null;
		if (autoplay && pager != null) {
			playAudio(pager.getCurrentItem());
		}
	}

	public void goToBlock(int index) {
		if (pager != null) {
			// The index is a pager position, as ShowStops records it for each row.
			pager.setCurrentItem(index);
		}
	}

	public void goToSelfie() {
		Intent intent = new Intent(this, SelfieActivity.class);
		intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", getAdventureId());
		intent.putExtra(SelfieActivity.EXTRA_NAME, getAdventureData().optString("name"));
		startActivity(intent);
	}

	/**
	 * Facebook and Instagram get no text, Twitter and e-mail the tour's name, as on the selfie
	 * screen.
	 */
	public void shareSelfie(int where) {
		String name = (where == Socials.SELFIE_TW || where == Socials.SELFIE_EMAIL) ? getAdventureData().optString("name") : null;
		socials.shareSelfie(where, getAdventureId(), name);
	}

	public void goToLightbox(JSONObject[] items, int position) {
		Intent intent = new Intent(this, LightboxActivity.class);
		// The lightbox gets the items as one JSON array string and opens at the given index.
		intent.putExtra(LightboxActivity.EXTRA_DATA, new JSONArray(Arrays.asList(items)).toString());
		intent.putExtra(LightboxActivity.EXTRA_POSITION, position);
		startActivity(intent);
	}

	/**
	 * Fetches the route from start to end and hands it to the callback on the main thread (null
	 * when the request failed).
	 */
	public static void directions(final LatLng start, final LatLng end, CoreActivity activity, final IDirectionsCallback callback) {
		// A fresh thread, because the request blocks until the answer or a timeout.
		new Thread() {
			@Override
			public void run() {
				String url = GoogleApisUrl() + "maps/api/directions/json?key=YOUR_API_KEY&mode=walking"
						+ "&origin=" + start.latitude + "," + start.longitude
						+ "&destination=" + end.latitude + "," + end.longitude;
				// The static request skips the network check, so no connection simply yields null.
				final JSONObject data = PerformRequestToWebserviceOnThread(url, false);
				// The callback always runs on the main thread, with data null when the request
				// failed.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.directionsDataLoaded(data);
					}
				});
			}
		}.start();
	}

	private class ShowStops implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				JSONArray list = new JSONArray();
				// Example: pages transportation, attraction named "Museum", information with an
				// empty title, and payoff give one row: "Museum" with index 1.
				for (int i = 0; i < adapter.data.length; i++) {
					JSONObject page = adapter.data[i];
					String type = page.getString("type");
					JSONObject listing = page.optJSONObject(type);
					String title = listing != null ? listing.optString("name") : page.optString("title");
					// Transport legs, the payoff and untitled pages get no row, but rows keep
					// their pager positions.
					if (!type.equals("transportation") && !type.equals("payoff") && !title.isEmpty()) {
						list.put(new JSONObject().put("title", title).put("index", i));
					}
				}
				popupWindow = PopupWindow.NewPopupWindow(getLayoutInflater(), -1, -1, PopupWindow.TYPE_STOPS, new JSONObject().put("list", list), getContainer(), Gravity.CENTER, 0, 0, DetailActivity.this, DetailActivity.this);
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
	}
}
