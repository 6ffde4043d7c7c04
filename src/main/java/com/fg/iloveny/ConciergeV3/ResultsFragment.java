/*
 * Builds the concierge result list from the user's positive selections. The selections arrive as a
 * JSON array string, either in the fragment arguments or in saved state. A low-priority worker
 * thread turns them into one search request. The worker converts the returned listing into tile
 * rows and posts them to the adapter through a main-looper handler. A scroll listener switches the
 * action bar between transparent and white styles as the first row moves under it.
 */
package com.fg.iloveny.ConciergeV3;

import android.annotation.SuppressLint;
import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.Model.TileItem;
import com.fg.iloveny.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsFragment extends Fragment
{
	/**
	 * Argument key under which the caller passes the selections as JSON array text.
	 */
	public final static String ARGUMENTS_POSITIVES = "com.fg.iloveny.positives";
	private TileAdapter adapter;
	private ListView listView;
	/**
	 * Selections that drive the search; each object may carry a comma-separated tagged_items
	 * string. Stays null when neither saved state nor arguments supplied it.
	 */
	private JSONArray positives;
	private SimpleDateFormat simpleDateFormatIn, simpleDateFormatOut;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try
		{
			// When positives is null this throws, the exception is only logged and no entry is
			// written, so onCreate falls back to the arguments.
			outState.putString("positives", positives.toString());
		}
		catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			Bundle arguments = getArguments();
			// Saved state takes priority over the arguments. A JSON parse failure leaves positives
			// null, and LoadInit then shows only the empty-result tile.
			if (savedInstanceState != null && savedInstanceState.containsKey("positives"))
			{
				positives = new JSONArray(savedInstanceState.getString("positives"));
			}
			else
			{
				if (arguments != null && arguments.containsKey(ARGUMENTS_POSITIVES))
				{
					positives = new JSONArray(arguments.getString(ARGUMENTS_POSITIVES));
				}
			}
		}
		catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}

		// Converts listing start dates from month/day/year text into a year-first string for the
		// event tiles.
		simpleDateFormatIn = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		simpleDateFormatOut = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_conciergev3_results, container, false);
		listView = (ListView) layout.findViewById(R.id.listView);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final MainActivity activity = (MainActivity) getActivity();
		activity.actionBarSetTitle("");
		activity.actionBarShowButtons(false, false, false, false, false);
		activity.actionBarBackground(R.color.transparent);
		activity.actionBarShowMenuWhite();
		activity.ActionBarShowSwipe();
		activity.actionBarHideDelimiter();
		// Both swipe buttons restart the concierge, so it works whichever variant the scroll
		// listener currently shows.
		activity.findViewById(R.id.action_bar_swipe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Restart();
			}
		});
		activity.findViewById(R.id.action_bar_swipe_black).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Restart();
			}
		});

		// Starts empty and is filled later by LoadInit on the main thread; firstRowMarginTop
		// pushes the first row below the transparent action bar.
		adapter = new TileAdapter(activity, new ArrayList<TileItem>(), R.layout.tile_item);
		adapter.listView = listView;
		adapter.firstRowMarginTop = getResources().getDimension(R.dimen.activity_vertical_margin_action_bar_height);
		listView.setAdapter(adapter);
		listView.getViewTreeObserver().addOnScrollChangedListener(new HeaderOnScrollChangedListener());

		activity.checkForNetworkWithAlert(false);

		// Bound to the main looper so the worker thread can reach the progress bar and adapter.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				LoadInit(activity, handler);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Runs on the worker thread. It shows progress, sends one search request and turns the listing
	 * into rows. It then posts the adapter update and the progress removal to the main thread, in
	 * that order.
	 */
	private void LoadInit(final MainActivity activity, final Handler handler)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				activity.addProgressBar(true, null);
			}
		});

		final ArrayList<TileItem> items = new ArrayList<>();
		if (positives != null && positives.length() > 0)
		{
			// The stored location is read as text and inserted unencoded.
			StringBuilder request = new StringBuilder("search/find?"
							+ "lat=" + activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")
							+ "&long=" + activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")
							+ "&extended=true"
							+ "&only_normal=true"
			);

			try
			{
				for (int r = 0; r < positives.length(); r++)
				{
					JSONObject object = positives.getJSONObject(r);
					if (object.has("tagged_items") && object.get("tagged_items") instanceof String)
					{
						String tagged_items = object.getString("tagged_items");
						// Each entry is "type-id"; for example "1-42,3-7" appends
						// &type[]=1&id[]=42&type[]=3&id[]=7. Entries that do not split into
						// exactly two parts are skipped.
						String[] taggedArray = tagged_items.split(",");
						if (taggedArray.length > 0)
						{
							for (String item : taggedArray)
							{
								String[] itemarray = item.split("-");
								if (itemarray.length == 2)
								{
									request.append("&type[]=").append(itemarray[0]);
									request.append("&id[]=").append(itemarray[1]);
								}
							}
						}
					}
				}

				JSONObject jsonObject = activity.performRequestToWebserviceOnThread(request.toString(), true);
				if (jsonObject != null)
				{
					// A missing listing key throws to the outer catch, leaving items empty.
					JSONArray array = jsonObject.getJSONArray("listing");
					if (array.length() > 0)
					{
						// Once this kind-10 item is added, the empty-result tile is not shown,
						// even if every listing entry fails to parse.
						items.add(new TileItem(10));
						TileItem tile;
						TileItem twoColumnTile = null;
						int twoColumnTileCounter = 0;

						for (int r = 0; r < array.length(); r++)
						{
							// A bad entry is skipped without advancing the pairing counter.
							try
							{
								JSONObject item = array.getJSONObject(r);
								int type = item.getInt("type");
								int id = item.getInt("id");

								// Type 1 and 11 are reset from the collection flag: 1 gives 11,
								// any other value gives 1. If collection is missing, the received
								// type is kept.
								if (type == 1 || type == 11)
								{
									try
									{
										if (item.getInt("collection") == 1) type = 11;
										else type = 1;
									}
									catch (Exception e)
									{
										Log.e("iloveny", Log.getStackTraceString(e));
									}
								}

								if (type == 3 && item.has("startdate"))
								{
									String date = null;
									// If parsing fails, date keeps the raw startdate text; if
									// startdate cannot be read, it stays null.
									try
									{
										date = item.getString("startdate");
										Date d = simpleDateFormatIn.parse(date);
										date = simpleDateFormatOut.format(d);
									}
									catch (Exception e)
									{
										Log.e("iloveny", Log.getStackTraceString(e));
									}
									tile = new TileItem(2
													, type
													, id
													, date
													, item.getString("name")
													, item.getString("metro_color")
													, item.getString("thumbnail"));
								}
								else
								{
									// Types 15 to 19 become full-row tiles of kinds 4 to 8. The
									// continue skips pairing, and the reset makes the next
									// two-column tile start a new row.
									switch (type)
									{
										case 15:
											items.add(new TileItem(4, type, id, item));
											twoColumnTileCounter = 0;
											twoColumnTile = null;
											continue;
										case 16:
											items.add(new TileItem(5, type, id, item));
											twoColumnTileCounter = 0;
											twoColumnTile = null;
											continue;
										case 17:
											items.add(new TileItem(6, type, id, item));
											twoColumnTileCounter = 0;
											twoColumnTile = null;
											continue;
										case 18:
											items.add(new TileItem(7, type, id, item));
											twoColumnTileCounter = 0;
											twoColumnTile = null;
											continue;
										case 19:
											items.add(new TileItem(8, type, id, item));
											twoColumnTileCounter = 0;
											twoColumnTile = null;
											continue;
										default:
										{
											// Thumbnail is optional and defaults to empty, but a
											// missing distance, name or metro_color throws and
											// drops the entry.
											String thumbnail = "";
											if (item.has("thumbnail")) thumbnail = item.getString("thumbnail");
											tile = new TileItem(2
															, type
															, id
															, item.getDouble("distance")
															, item.getString("name")
															, item.getString("metro_color")
															, thumbnail);
										}
									}
								}

								// every second two-column tile is attached to the previous one as its right half
								if (twoColumnTileCounter % 2 != 0)
								{
									if (twoColumnTile != null)
									{
										twoColumnTile.second = tile;
										tile = null;
									}
								}
								else
								{
									items.add(tile);
								}
								// After a reset: A is added (counter 0 to 1, twoColumnTile A). B
								// becomes A.second (1 to 2, twoColumnTile null). C starts a new
								// row.
								twoColumnTileCounter++;
								twoColumnTile = tile;
							}
							catch (Exception e)
							{
								Log.e("iloveny", Log.getStackTraceString(e));
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}

		// Reached when positives is missing or empty, the request returned null or failed, or the
		// listing was empty.
		if (items.size() == 0)
		{
			TileItem tileItem = new TileItem(11);
			tileItem.text = activity.getString(R.string.conciergev3_results_empty);
			items.add(tileItem);
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// After onDestroy the adapter is null, so this throws and is only logged.
					adapter.clear();
					adapter.addAll(items);
					adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
					Log.e("iloveny", Log.getStackTraceString(e));
				}
			}
		});
		// Posted after the adapter update, so the progress bar stays until the rows are in place.
		handler.post(new Runnable()
		{
			public void run()
			{
				activity.removeProgressBar();
			}
		});
	}

	/**
	 * Failures, including a detached fragment with no activity, are logged instead of thrown.
	 */
	private void Restart()
	{
		try
		{
			((MainActivity) getActivity()).ChangeConciergeAnimated(2, null);
		}
		catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops the adapter's reference to the list view once the fragment is destroyed.
		if (adapter != null) adapter.listView = null;
		adapter = null;
	}

	private class HeaderOnScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener
	{
		/**
		 * Remembers which bar style is active, so the activity is restyled only on transitions.
		 */
		private boolean animated = false;

		@Override
		public void onScrollChanged()
		{
			try
			{
				MainActivity activity = (MainActivity) getActivity();
				// With no rows, getChildAt returns null and the exception is caught.
				View c = listView.getChildAt(0);
				int top = c.getTop();

				// A negative top means the first row has scrolled partly under the action bar.
				if (top < 0 && !animated)
				{
					activity.actionBarShowButtons(false, false, false, false, false);
					activity.actionBarBackground(R.color.white);
					activity.actionBarShowMenuBlack();
					activity.ActionBarShowSwipeBlack();
					activity.actionBarShowDelimiter();
					animated = true;
				}
				else if (top >= 0 && animated)
				{
					activity.actionBarShowButtons(false, false, false, false, false);
					activity.actionBarBackground(R.color.transparent);
					activity.actionBarShowMenuWhite();
					activity.ActionBarShowSwipe();
					activity.actionBarHideDelimiter();
					animated = false;
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
	}
}
