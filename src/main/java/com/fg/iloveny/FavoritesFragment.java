/*
 * Shows the user's saved favorites as a list of tiles, or an empty-state panel when there are
 * none. Each onResume starts a low-priority background InitializationRunnable that reloads the
 * favorites JSON from MainActivity and turns each entry into a TileItem. It then posts a Task to a
 * main-thread Handler, which either refills the adapter or shows the empty panel. The views and
 * adapter are created in onCreateView and changed afterwards only from that Handler. The two date
 * formats are shared fields, so background runs lock on the fragment while using them.
 */
package com.fg.iloveny;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.Model.TileItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {
	private LinearLayout emptyLayout;
	private ListView listView;
	private TileAdapter adapter;
	/**
	 * Parses event start dates given as month/day/year. It is used only inside the lock on the
	 * fragment, because SimpleDateFormat keeps mutable parse state and runs started by successive
	 * resumes can overlap.
	 */
	private SimpleDateFormat simpleDateFormatIn;
	private SimpleDateFormat simpleDateFormatOut;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		simpleDateFormatIn = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		simpleDateFormatOut = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
		LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_favorites, container, false);
		MainActivity mainActivity = (MainActivity)getActivity();
		emptyLayout = rootView.findViewById(R.id.favorites_empty);
		TextView textView = rootView.findViewById(R.id.favorites_empty_headline);
		textView.setTypeface(mainActivity.getHelveticaLtBold());
		textView = rootView.findViewById(R.id.favorites_empty_text);
		textView.setTypeface(mainActivity.getHelveticaLtRoman());
		// Newlines in the layout text become HTML breaks, and each occurrence of the word
		// collections is wrapped in a red span before the string is rendered as HTML.
		textView.setText(Html.fromHtml(textView.getText().toString()
				.replace("\n", "<br/>")
				.replace("collections", "<span style=\"color: red;\">collections</span>")));
		listView = rootView.findViewById(R.id.listView);
		// The adapter starts empty; rows arrive later through the Handler's favorites task, which
		// clears and refills it.
		adapter = new TileAdapter(mainActivity, new ArrayList<TileItem>(), R.layout.tile_item);
		adapter.listView = listView;
		adapter.firstRowMarginTop = mainActivity.getResources().getDimension(R.dimen.activity_vertical_margin);
		adapter.deleteFavorite = true;
		listView.setAdapter(adapter);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.actionBarSetTitle("");
		mainActivity.actionBarShowButtons(false, false, false, false, false);
		mainActivity.actionBarShowMenuBlack();
		mainActivity.actionBarBackground(R.color.transparent);
		mainActivity.actionBarHideDelimiter();
		// The screen view is reported only when a network is available.
		if(mainActivity.checkForNetwork()) {
			mainActivity.sendScreenView("Favorites View", null, "Favorites View");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so it reflects the favorites as they stand at that
		// moment; minimum priority keeps the JSON work from competing with the UI thread.
		Thread t = new Thread(new InitializationRunnable());
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Built on the UI thread in onResume, so the constructor reads the stored location and binds
	 * the Handler before run starts on the worker thread.
	 */
	private class InitializationRunnable implements Runnable {
		private final Handler uiHandler;
		/**
		 * Zero means no stored location, and run then leaves each tile's distance at -1.
		 */
		private double locationLat = 0;
		private double locationLong = 0;

		InitializationRunnable() {
			final MainActivity mainActivity = (MainActivity)getActivity();
			if(mainActivity != null) {
				locationLat = Double.valueOf(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT"));
				locationLong = Double.valueOf(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG"));
			}

			// All view changes go through this main-looper Handler because run executes off the UI
			// thread; the null checks cover views that are absent when the message is handled.
			uiHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Task task = (Task)msg.obj;
					switch(task.type) {
						case "empty":
							if(emptyLayout != null) {
								emptyLayout.setVisibility(View.VISIBLE);
							}
							if(listView != null) {
								listView.setVisibility(View.GONE);
							}
							break;
						case "favorites":
							if(emptyLayout != null) {
								emptyLayout.setVisibility(View.GONE);
							}
							if(listView != null) {
								listView.setVisibility(View.VISIBLE);
								if(adapter != null) {
									adapter.clear();
									adapter.addAll(task.items);
								}
							}
							break;
					}
				}
			};
		}

		public void run() {
			// getActivity can return null here if the fragment was detached before the thread ran;
			// then nothing loads and the empty task is posted.
			MainActivity mainActivity = (MainActivity)getActivity();
			// Stays true unless a favorites task is posted, so any exception thrown before that,
			// including a missing category key, ends with the empty panel shown.
			boolean empty = true;
			try {
				if(mainActivity != null) {
					mainActivity.getFavorites().initFavoritesList();
					JSONObject favorites = mainActivity.getFavorites().getFavorites();
					if(favorites != null) {
						List<TileItem> listTileItems = new ArrayList<>();

						// Content favorites are read first, in this key order, and each entry
						// becomes its own full tile; keys[i] and types[i] are paired by index.
						String[] keys = { "article", "listicle", "gallery", "video" };
						int[] types = { 15, 16, 17, 18 };
						for(int i = 0; i < keys.length; i++) {
							JSONArray array = favorites.getJSONArray(keys[i]);
							if(array != null && array.length() > 0) {
								for(int j = 0; j < array.length(); j++) {
									JSONObject content = array.getJSONObject(j);
									// Entries may wrap their data in dataObject, record or both;
									// unwrapping in this order reaches the innermost object, and a
									// flat entry is used as is.
									if(content.has("dataObject")) {
										content = content.getJSONObject("dataObject");
									}
									if(content.has("record")) {
										content = content.getJSONObject("record");
									}
									int postType = content.getInt("type");
									int id = content.getInt("id");
									int cardTypeRegion;
									// Maps the content type code to the TileItem's first argument;
									// for example the second key, listicle, has type 16 and gives
									// 5.
									switch(types[i]) {
										case 15:
											cardTypeRegion = 4;
											break;
										case 16:
											cardTypeRegion = 5;
											break;
										case 17:
											cardTypeRegion = 6;
											break;
										case 18:
											cardTypeRegion = 7;
											break;
										default:
											cardTypeRegion = 0;
											break;
									}
									listTileItems.add(new TileItem(cardTypeRegion, postType, id, content));
								}
							}
						}

						// org.json's getJSONArray throws if any of these keys is absent, which
						// skips the rest of the build and shows the empty panel even when content
						// tiles were already collected.
						JSONArray adventures = favorites.getJSONArray("adventures");
						JSONArray collections = favorites.getJSONArray("collections");
						JSONArray attractions = favorites.getJSONArray("attractions");
						JSONArray events = favorites.getJSONArray("events");
						JSONArray food = favorites.getJSONArray("food");
						JSONArray accommodations = favorites.getJSONArray("accommodations");
						JSONArray regions = favorites.getJSONArray("regions");
						JSONArray pathThroughHistory = favorites.getJSONArray("paththroughhistory");
						JSONArray taste = favorites.getJSONArray("tasteny");
						// The category entries are flattened into one list in this fixed order and
						// then laid out two per tile after the content tiles.
						if(adventures.length() > 0 || collections.length() > 0 || attractions.length() > 0 || events.length() > 0 ||
								food.length() > 0 || accommodations.length() > 0 || regions.length() > 0 || pathThroughHistory.length() > 0 ||
								taste.length() > 0) {
							List<JSONArray> filters = new ArrayList<>();
							filters.add(adventures);
							filters.add(collections);
							filters.add(attractions);
							filters.add(events);
							filters.add(food);
							filters.add(accommodations);
							filters.add(regions);
							filters.add(pathThroughHistory);
							filters.add(taste);
							List<JSONObject> filterItems = new ArrayList<>();
							for(JSONArray array : filters) {
								if(array.length() > 0) {
									for(int i = 0; i < array.length(); i++) {
										filterItems.add(array.getJSONObject(i));
									}
								}
							}
							if(filterItems.size() > 0) {
								TileItem lastRegularItem = null;
								// i walks the flattened entries, while row counts only entries
								// built without error, so a failing entry is skipped without
								// shifting the pairing. With five good entries, rows 0, 2 and 4
								// start tiles and rows 1 and 3 fill the first two tiles, leaving
								// the third tile single.
								for(int i = 0, row = 0; i < filterItems.size(); i++) {
									try {
										JSONObject content = filterItems.get(i).getJSONObject("dataObject");
										int type = content.getInt("type");
										int id = content.getInt("id");
										// A type 1 entry flagged as a collection is recoded as
										// type 11 before its tile is built.
										if(type == 1 && content.has("collection") && content.getInt("collection") == 1) {
											type = 11;
										}
										TileItem tileItem = null;
										// Entries of type 3 with a start date get a date tile; all
										// others get a distance tile.
										if(type == 3 && content.has("startdate")) {
											String startDate = null;
											try {
												startDate = content.getString("startdate");
												// A day-only input parses to midnight, which the hh
												// pattern prints as 12:00:00. If parsing fails the
												// raw string is kept, and if reading the field fails
												// startDate stays null.
												synchronized(FavoritesFragment.this) {
													Date startDateTmp = simpleDateFormatIn.parse(startDate);
													startDate = simpleDateFormatOut.format(startDateTmp);
												}
											} catch(Exception e) {
												Log.e("iloveny", Log.getStackTraceString(e));
											}
											tileItem = new TileItem(2, type, id, startDate, content.getString("name"),
													content.getString("metro_color"), content.getString("image"));
										} else {
											double distance = -1;
											// distanceTo gives meters; dividing by 1000 and
											// multiplying by 0.6213712 converts to miles, so 1609
											// m comes out near 1.0.
											if(locationLat != 0 && locationLong != 0) {
												Location locationFirst = new Location(LocationManager.GPS_PROVIDER);
												Location locationSecond = new Location(LocationManager.GPS_PROVIDER);
												locationFirst.setLatitude(content.getDouble("latitude"));
												locationFirst.setLongitude(content.getDouble("longitude"));
												locationSecond.setLatitude(locationLat);
												locationSecond.setLongitude(locationLong);
												distance = (locationFirst.distanceTo(locationSecond) / 1000) * (float)0.6213712;
											}
											String imageUrl = null;
											// The image is photo_tile when present and non-empty,
											// otherwise photo, otherwise image. If photo_tile is
											// empty and photo is absent, the lookup throws and the
											// entry is skipped; with none of the three keys the
											// URL is null.
											if(content.has("photo") || content.has("photo_tile")) {
												if(content.has("photo_tile")) {
													imageUrl = content.getString("photo_tile");
												}
												if(imageUrl == null || imageUrl.isEmpty()) {
													imageUrl = content.getString("photo");
												}
											} else if(content.has("image")) {
												imageUrl = content.getString("image");
											}
											tileItem = new TileItem(2, type, id, distance, content.getString("name"),
													content.getString("metro_color"), imageUrl);
										}
										// Items are shown in pairs: even rows start a tile, odd rows become its second half
										if(row % 2 == 0) {
											listTileItems.add(tileItem);
										} else {
											if(lastRegularItem != null) {
												lastRegularItem.second = tileItem;
											}
											// Clearing tileItem makes lastRegularItem null after
											// an odd row, so the next entry can only start a new
											// tile.
											tileItem = null;
										}
										row++;
										lastRegularItem = tileItem;
									} catch(Exception e) {
										Log.e("iloveny", Log.getStackTraceString(e));
									}
								}
							}
						}

						// Only a non-empty, finished list is posted, so the Handler never sees a
						// partial list.
						if(listTileItems.size() > 0) {
							empty = false;
							Message msg = new Message();
							Task task = new Task("favorites");
							task.items = listTileItems;
							msg.obj = task;
							uiHandler.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
			// The empty task is posted whenever no favorites task was sent, including when the
			// activity was gone or loading threw.
			if(empty) {
				Message msg = new Message();
				Task task = new Task("empty");
				msg.obj = task;
				uiHandler.sendMessage(msg);
			}
		}

		/**
		 * Message payload for the Handler: type selects empty or favorites, and items is set only
		 * for favorites.
		 */
		class Task {

			public Task(String type) {
				this.type = type;
			}

			public String type;
			public List<TileItem> items;
		}
	}
}
