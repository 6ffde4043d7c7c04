/*
 * Builds the tile rows for a ListView and binds each row to its views. The static
 * GetNearbyOrMoreItemsOnThread makes one or two webservice requests, merges the search results and
 * CMS records into one JSON array, and turns them into TileItem rows. Small listing tiles are
 * paired two per row, and CMS records get full-width rows. getView hands each row to
 * configureView, which hides every section of the row layout, shows the section for the item's
 * type and starts image loads that complete in loadImageFromCacheFinished. Clicks either go
 * straight to the detail screen or, after createActionAnimation has built the shared drawable,
 * play a press animation and navigate from animationDrawableFinished.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fg.iloveny.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so that finished image loads and the end of the click
 * animation report back to this adapter, which passes itself to MediaCache and to the animation
 * drawable.
 */
public class TileAdapter extends ArrayAdapter<TileItem> implements IMediaCacheImageCallback, IAdvancedAnimationDrawableCallback {
	/**
	 * Row layout inflated whenever the ListView offers no view to recycle; it must contain every
	 * tile section that configureView looks up.
	 */
	private int layoutResId;
	/**
	 * Distance formatter with at most two fraction digits and no grouping, so 1.23456 is shown as
	 * 1.23.
	 */
	private NumberFormat numberFormat;
	/**
	 * Parses the date strings that GetNearbyOrMoreItemsOnThread writes for event tiles, which use
	 * the same pattern.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Pixel values rounded once from dimension resources and reused as the side margins and the
	 * between-row bottom margin of the full-width tiles.
	 */
	private int horizontalMargin;
	private int verticalHalfMargin;
	/**
	 * Negative means unset; any value of zero or more replaces the top margin of the row at
	 * position 0.
	 */
	public float firstRowMarginTop = -1;
	/**
	 * Negative means unset, so the last row falls back to the full vertical margin; any value of
	 * zero or more is used as the last row's bottom margin.
	 */
	public float lastTilesMargin = -1;
	/**
	 * When set, binding the loader row asks a CoreExtendedActivity for the next page.
	 */
	public boolean paginationEnabled = false;
	/**
	 * Must be assigned by the owner: tile widths are computed from its width, and
	 * SetRequiredHeight adds views to its parent, which it casts to LinearLayout.
	 */
	public ListView listView;
	/**
	 * When true, the tile buttons also get long-click listeners that switch an item's delete
	 * overlay on or off.
	 */
	public boolean deleteFavorite = false;
	/**
	 * Null means a click opens the detail screen at once; once set, the one drawable is shared by
	 * every tile, and each click reattaches it to the tapped tile.
	 */
	public AdvancedAnimationDrawable animateActionAnimationDrawable = null;
	/**
	 * Step counter for the scale-bounce chain in OnItemClickAnimatorListener, shared by all tiles
	 * and reset to 0 on each animated click.
	 */
	private int currentAnimation = 0;

	public TileAdapter(Context context, List<TileItem> items, int layoutId) {
		super(context, layoutId, items);
		layoutResId = layoutId;
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
		horizontalMargin = Math.round(context.getResources().getDimension(R.dimen.activity_horizontal_margin));
		verticalHalfMargin = Math.round(context.getResources().getDimension(R.dimen.activity_vertical_margin_half));
	}

	/**
	 * Same as the full overload with noTiles false, so both the nearby search and the CMS request
	 * are made.
	 */
	public static List<TileItem> GetNearbyOrMoreItemsOnThread(NetworkedActivity networkedActivity, int listingType, int listingId, double currentLatitude, double currentLongitude, JSONObject tilesObject) {
		return GetNearbyOrMoreItemsOnThread(networkedActivity, listingType, listingId, currentLatitude, currentLongitude, tilesObject, false);
	}

    /**
     * Blocks on webservice calls, so it must run off the UI thread. It returns null on any
     * exception, when no records arrive, or when a CMS listing type has no usable tile pairs.
     * Otherwise it returns a list in which small tiles share rows and CMS records fill whole rows.
     */
    public static List<TileItem> GetNearbyOrMoreItemsOnThread(NetworkedActivity networkedActivity, int listingType, int listingId, double currentLatitude, double currentLongitude, JSONObject tilesObject, boolean noTiles) {
    	try {
    		// Requests the first page of five results around the given position.
    		StringBuilder url = new StringBuilder("search/find?lat=" + Double.toString(currentLatitude) + "&long=" + Double.toString(currentLongitude) + "&page=1&perpage=5&extended=true");
    		boolean hasAtLeastOneItem = false;

    		url.append("&only_normal=1");

    		// For the CMS listing types 15 to 19, tilesObject's "tiles" value is a comma list of
    		// "type-id" pairs, each of which adds to the query. For example "3-12,1-7" appends
    		// &type[]=3&id[]=12&type[]=1&id[]=7, and a piece without exactly one dash is skipped.
    		if ((listingType == 15) || (listingType == 16) || (listingType == 17) || (listingType == 18) || (listingType == 19)) {
    			try {
    				String tiles = tilesObject.getString("tiles");
    				String[] tilesArray = tiles.split(",");

    				if (tilesArray.length > 0) {
    					for (String tile : tilesArray) {
    						try {
	    						String[] components = tile.split("-");

	    						if (components.length == 2) {
	    							url.append("&type[]=").append(components[0]).append("&id[]=").append(components[1]);
	    							hasAtLeastOneItem = true;
	    						}
    						}
    						catch (Exception exception) {
    							Log.e("iloveny", Log.getStackTraceString(exception));
    							// An exception on one pair stops the parsing of the remaining
    							// pairs, but the pairs already appended are kept.
    							break;
    						}
    					}
    				}
    			}
    			catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
    			}

    			// Returns before making any request, so these types never show tiles without at
    			// least one pair.
    			if (!hasAtLeastOneItem) {
    				// We don't have at least one item from the CMS records
    				return null;
    			}
    		}

    		// The array holds the search results first and the CMS records after them, and the two
    		// loops below rely on this order.
    		JSONArray array = new JSONArray();
    		
    		// With noTiles set, the search request is skipped and only CMS records are used.
    		if (!noTiles) {
	    		JSONObject jsonObject = networkedActivity.performRequestToWebserviceOnThread(url.toString(), true);
	    		
	    		if ((jsonObject != null) && jsonObject.has("listing")) {
	    			JSONArray listingJson = jsonObject.getJSONArray("listing");
	    			
					for (int i = 0; i < listingJson.length(); i++) {
						array.put(listingJson.get(i));
					}
	            }
    		}

    		// The CMS request for the current listing is always made, even when the search request
    		// was skipped.
    		JSONObject jsonObject = networkedActivity.performRequestToWebserviceOnThread("listingcms/tiles?type=" + listingType + "&id=" + listingId, true);
    		
    		if ((jsonObject != null) && jsonObject.has("records")) {
    			JSONArray cmsJson = jsonObject.getJSONArray("records");
    			
				for (int i = 0; i < cmsJson.length(); i++) {
					array.put(cmsJson.get(i));
				}
            }
    		
    		// With no records at all, execution falls through to the null return.
    		if (array.length() > 0) {
    			List<TileItem> newList = new ArrayList<>();
				// Event start dates arrive as MM/dd/yyyy and are rewritten into the pattern that
				// the simpleDateFormat field parses when the tile is displayed.
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
				// secondTileItem is the row that has an open second slot, or null.
				// totalNoAdventuresAdded counts the small tiles placed since the last full-width
				// tile.
				TileItem secondTileItem = null;
				int index;
				int totalNoAdventuresAdded = 0;

    			// First pass: it places small tiles in pairs and full-width CMS tiles. It breaks
    			// out once more than three small tiles have been counted, and the index is kept
    			// for the second pass.
    			for (index = 0; index < array.length(); index++) {
    				JSONObject recordObject = array.getJSONObject(index);
    				int recordType = recordObject.getInt("type");
    				int id = recordObject.getInt("id");

    				// For listing types 1 and 11 the record type is recomputed from "collection"
    				// (1 gives 11, anything else gives 1), so that the comparison below uses the
    				// same numbering. If that lookup fails, the "type" value is kept.
    				if ((listingType == 1) || (listingType == 11)) {
    					try {
    						recordType = recordObject.getInt("collection") == 1 ? 11 : 1;
    					}
    					catch (Exception e) {
    						Log.e("iloveny", Log.getStackTraceString(e));
    					}
    				}

					// Skips the record for the listing being viewed, without changing the pairing
					// state.
					if ((listingType != recordType) || (listingId != id)) {
						// The check runs before the record is handled. With the counter at 4 this
						// record is left to the second pass, which never makes small tiles, so at
						// most four small tiles (two rows) follow any full-width tile.
						if (totalNoAdventuresAdded > 3) {
							break;
						}

						TileItem thirdTileItem = null;

	    				// An event with a start date becomes a dated small tile. If parsing fails
	    				// the raw string is kept, and if reading it fails the date stays null.
	    				if ((recordType == 3) && recordObject.has("startdate")) {
	    					String date = null;
	    					
		    				try {
		    					date = recordObject.getString("startdate");
								date = outputDateFormat.format(inputDateFormat.parse(date));
						    }
						    catch (Exception exception) {
						    	Log.e("iloveny", Log.getStackTraceString(exception));
						    }
		    				
		    				thirdTileItem = new TileItem(2, recordType, id, date, recordObject.getString("name"), recordObject.getString("metro_color"), recordObject.has("thumbnail") ? recordObject.getString("thumbnail") : "");
						}
	    				else if (recordType == 15) {
	    					newList.add(new TileItem(4, recordType, id, recordObject));
	    					secondTileItem = null;
							totalNoAdventuresAdded = 0;
	    				}
						else if (recordType == 16) {
							newList.add(new TileItem(5, recordType, id, recordObject));
							secondTileItem = null;
							totalNoAdventuresAdded = 0;
						}
						else if (recordType == 17) {
							newList.add(new TileItem(6, recordType, id, recordObject));
							secondTileItem = null;
							totalNoAdventuresAdded = 0;
						}
						else if (recordType == 18) {
							newList.add(new TileItem(7, recordType, id, recordObject));
							secondTileItem = null;
							totalNoAdventuresAdded = 0;
						}
						else if (recordType == 19) {
							newList.add(new TileItem(8, recordType, id, recordObject));
							secondTileItem = null;
							totalNoAdventuresAdded = 0;
						}
						else {
	    					// Every other record becomes a distance tile. A missing distance, name
	    					// or metro_color throws, and the outer catch then makes the whole
	    					// method return null.
	    					thirdTileItem = new TileItem(2, recordType, id, recordObject.getDouble("distance"), recordObject.getString("name"), recordObject.getString("metro_color"), recordObject.has("thumbnail") ? recordObject.getString("thumbnail") : "");
						}
		    				
		    			// An even count starts a new row. An odd count fills the open row's second
		    			// slot, and thirdTileItem is cleared so no row stays open. For tiles A, B,
		    			// C: A starts a row, B becomes A.second, C starts a new row. With an odd
		    			// count and no open row, the tile is dropped but still counted.
		    			if (thirdTileItem != null) {
			    			if (totalNoAdventuresAdded % 2 == 0) {
			    				// First tile
			    				newList.add(thirdTileItem);
			    			}
			    			else if (secondTileItem != null) {
			    				secondTileItem.second = thirdTileItem;
			    				thirdTileItem = null;
			    			}
			    			else {
			    				thirdTileItem = null;
			    			}

							totalNoAdventuresAdded++;
						}

						// Carries the open row into the next record. It is null after a pair is
						// completed and after a full-width tile.
						secondTileItem = thirdTileItem;
					}
    			}

				// Second pass: it continues from the record the first pass stopped at and keeps
				// only CMS types, with 20 mapped to display type 9. It does nothing when the first
				// pass ran to the end.
				for (; index < array.length(); index++) {
					JSONObject recordObject = array.getJSONObject(index);
					int type = recordObject.getInt("type");
					int id = recordObject.getInt("id");

					if ((listingType != type) || (listingId != id)) {
						TileItem tileItem = null;

						if (type == 15) {
							tileItem = new TileItem(4, type, id, recordObject);
						}
						else if (type == 16) {
							tileItem = new TileItem(5, type, id, recordObject);
						}
						else if (type == 17) {
							tileItem = new TileItem(6, type, id, recordObject);
						}
						else if (type == 18) {
							tileItem = new TileItem(7, type, id, recordObject);
						}
						else if (type == 19) {
							tileItem = new TileItem(8, type, id, recordObject);
						}
						else if (type == 20) {
							tileItem = new TileItem(9, type, id, recordObject);
						}

						if (tileItem != null) {
							newList.add(tileItem);
						}
					}
				}

    			// The list can be empty if every record was skipped, and then the caller gets an
    			// empty list rather than null.
    			return newList;
    		}
		}
		catch (Exception exception) {
			Log.e("iloveny", Log.getStackTraceString(exception));
		}

    	return null;
    }

	/**
	 * Normal binding path, with image loading enabled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return configureView(true, position, convertView, parent);
	}
	
	/**
	 * Binds one row. canLoadImages is false only for the off-screen measuring pass in
	 * SetRequiredHeight. The context must be a CoreActivity. Display types: 1 loader, 2 pair of
	 * small tiles, 3, 10 and 11 text rows, 4 to 6 article, 7 video, 8 VR, 9 email.
	 */
	private View configureView(Boolean canLoadImages, int position, View convertView, ViewGroup parent) {
		CoreActivity activity = (CoreActivity)getContext();
		TileItem tileItem = getItem(position);
		View returnView = convertView != null ? convertView : activity.getLayoutInflater().inflate(layoutResId, parent, false);

		if (tileItem != null) {
			// Recycled rows keep whatever the last item showed, so every section is hidden first
			// and only the one for this item's type is shown again below.
			ImageView loader = returnView.findViewById(R.id.loader);
			
			loader.setVisibility(View.GONE);

			TextView text = returnView.findViewById(R.id.text);
			
			text.setVisibility(View.GONE);

			text = returnView.findViewById(R.id.text_conciergev3);
			
			text.setVisibility(View.GONE);

			text = returnView.findViewById(R.id.text_empty);
			
			text.setVisibility(View.GONE);
			
			FrameLayout tile1 = returnView.findViewById(R.id.tile1);
			
			tile1.setVisibility(View.GONE);
			
			FrameLayout tile2 = returnView.findViewById(R.id.tile2);

			tile2.setVisibility(View.GONE);

			ImageView textGradient = returnView.findViewById(R.id.tile1_text_gradient);
			
			textGradient.setVisibility(View.GONE);
			
			textGradient = returnView.findViewById(R.id.tile2_text_gradient);

			textGradient.setVisibility(View.GONE);

			View tile1DeleteOverlay = returnView.findViewById(R.id.tile1_delete_overlay);

			tile1DeleteOverlay.setVisibility(View.GONE);

			LinearLayout tile1Delete = returnView.findViewById(R.id.tile1_delete);

			tile1Delete.setVisibility(View.GONE);

			View tile2DeleteOverlay = returnView.findViewById(R.id.tile2_delete_overlay);

			tile2DeleteOverlay.setVisibility(View.GONE);

			LinearLayout tile2Delete = returnView.findViewById(R.id.tile2_delete);

			tile2Delete.setVisibility(View.GONE);

			FrameLayout articleTile = returnView.findViewById(R.id.tile_article);

			articleTile.setVisibility(View.GONE);

			FrameLayout videoTile = returnView.findViewById(R.id.tile_video);

			videoTile.setVisibility(View.GONE);

			FrameLayout vrTile = returnView.findViewById(R.id.tile_vr);

			vrTile.setVisibility(View.GONE);

			FrameLayout emailTile = returnView.findViewById(R.id.tile_email);

			emailTile.setVisibility(View.GONE);

			// Loader row: starts the frame animation held in the loader's background and applies
			// the first-row top margin.
			if (tileItem.type == 1) {
				FrameLayout.LayoutParams params;
				
				loader.setVisibility(View.VISIBLE);
				params = (FrameLayout.LayoutParams)loader.getLayoutParams();
				
				if ((position == 0) && (firstRowMarginTop >= 0)) {
					params.topMargin = (int)firstRowMarginTop;
				}
				else {
					params.topMargin = 0;
				}

				AnimationDrawable animationDrawable = (AnimationDrawable)loader.getBackground();

				if (animationDrawable != null) {
				    animationDrawable.start();
				}

				// Showing the loader row is what triggers loading of the next page when pagination
				// is on.
				if (paginationEnabled && (activity instanceof CoreExtendedActivity)) {
					((CoreExtendedActivity)activity).tilesLoadPage();
				}
			}

			else if (tileItem.type == 2) {	
				if (listView != null) {
			        // Two square tiles share the width after two side margins and one half-margin
			        // gap. For a width of 1080 with margins of 48 and 24: (1080 - 96 - 24) / 2 =
			        // 480.
			        float tileSize = Math.round((listView.getWidth() - (activity.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2) - activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half)) / 2f);
			        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tile1.getLayoutParams();
			        
			        params.width = (int)tileSize;
			        params.height = (int)tileSize;

					// Top margin only for the first row. The bottom margin is lastTilesMargin or
					// the full vertical margin for the last row, and the half margin for every
					// other row.
					if ((position == 0) && (firstRowMarginTop >= 0)) {
						params.topMargin = (int)firstRowMarginTop;
					}
					else {
						params.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							params.bottomMargin = (int)lastTilesMargin;
						}
						else {
							params.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						params.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin_half);
					}
			        
			        params = (LinearLayout.LayoutParams)tile2.getLayoutParams();
			        
			        params.width = (int)tileSize;
			        params.height = (int)tileSize;

					if ((position == 0) && (firstRowMarginTop >= 0)) {
						params.topMargin = (int)firstRowMarginTop;
					}
					else {
						params.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							params.bottomMargin = (int)lastTilesMargin;
						}
						else {
							params.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						params.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin_half);
					}
    			}
				
				tile1.setVisibility(View.VISIBLE);
				
				if (tileItem.second != null) {
					tile2.setVisibility(View.VISIBLE);
				}

				// Binds both slots in one loop. The second may be null, and index chooses between
				// the tile1 and tile2 views.
				TileItem[] items = new TileItem[] { tileItem, tileItem.second };
				int index = 0;
				
				for (TileItem item: items) {
					Button button;
					ImageView image;
					
					if (item != null) {
						image = index == 0 ? tile1.findViewById(R.id.tile1_image) : tile2.findViewById(R.id.tile2_image);

						// Clears the bitmap only when the view was bound to a different item, so
						// rebinding the same item keeps its image. The tag is checked again in
						// loadImageFromCacheFinished to drop results meant for an earlier item.
						if (image.getTag() != item) {
							image.setImageBitmap(null);
						}
						
						image.setTag(item);
						
						if ((item.imageUrl != null) && !item.imageUrl.isEmpty() && canLoadImages) {
							// Cache file name is built from listing type and id, so listing type 3
							// with id 42 is cached as "image_3_42_tile.png".
							MediaCache.loadImageFromCache(activity, item.imageUrl, "image_" + Integer.toString(item.listingType) + "_" + Integer.toString(item.id) + "_tile.png", image, item, this);
						}

						button = index == 0 ? tile1.findViewById(R.id.tile1_button) : tile2.findViewById(R.id.tile2_button);

						// The color background is applied only when the button moves to another
						// item. Unknown colors keep the current background, and a loaded image
						// later replaces it with the plain selector.
						if (button.getTag() != item) {
							switch (item.metroColor) {
								case "#ab2523":
									button.setBackgroundResource(R.drawable.metro_list_item_red_selector);
									break;
							
								case "#d39f00":
									button.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
									break;
									
								case "#145058":
									button.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
									break;
								
								case "#216f1c":
									button.setBackgroundResource(R.drawable.metro_list_item_green_selector);
									break;
								
								default:
									break;
							}
						}

						button.setTag(item);
						// Clicks use the item stored in the button's tag, so the tag must be set
						// before the listener fires.
						button.setOnClickListener(new OnItemClickListener());

						if (deleteFavorite) {
							button.setOnLongClickListener(new OnItemLongClickListener());
						}
						
						TextView tileDistance = index == 0 ? tile1.findViewById(R.id.tile1_distance) : tile2.findViewById(R.id.tile2_distance);
						
						tileDistance.setTypeface(activity.getHelveticaLtRoman());
						tileDistance.setText("");
						
						// Event tiles show the US short month name and day of month from the
						// stored date. Parse failures leave the text empty.
						if ((item.listingType == 3) && (item.date != null)) {
							try {
								Date date = simpleDateFormat.parse(item.date);
								Calendar calendar = Calendar.getInstance();
						        
								calendar.setTime(date);
						        tileDistance.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + calendar.get(Calendar.DAY_OF_MONTH));
							}
							catch (Exception exception) {
								Log.e("iloveny", Log.getStackTraceString(exception));
							}
						}
						else if (item.distance >= 0) {
							tileDistance.setText(numberFormat.format(item.distance).replace(",", ".") + " " + activity.getString(R.string.Miles_Away));
						}
						
						ImageView icon = index == 0 ? tile1.findViewById(R.id.tile1_icon) : tile2.findViewById(R.id.tile2_icon);

						// Listing types 1 and 11 get the adventure icon, 3 gets the event icon,
						// and all others get the distance icon.
						if ((item.listingType == 1) || (item.listingType == 11)) {
							icon.setImageResource(R.drawable.metro_list_item_adventure);
						}
						else {
							if (item.listingType == 3) {
								icon.setImageResource(R.drawable.metro_list_item_event);
							}
							else {
								icon.setImageResource(R.drawable.metro_list_item_distance);
							}
						}
						
						TextView name = index == 0 ? tile1.findViewById(R.id.tile1_name) : tile2.findViewById(R.id.tile2_name);

						name.setTypeface(activity.getHelveticaLtBold());
						name.setText(item.name);
					}
					
					++index;
				}

				// The delete overlay covers the tile. Its empty click listener keeps taps from
				// reaching the tile button, its long click toggles the overlay off again, and its
				// button removes the favorite.
				if (tileItem.deleteFavorite) {
					tile1DeleteOverlay.setVisibility(View.VISIBLE);
					tile1DeleteOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Do nothing, absorb this click
						}
					});

					tile1DeleteOverlay.setTag(tileItem);
					tile1DeleteOverlay.setOnLongClickListener(new OnItemLongClickListener());

					tile1Delete.setVisibility(View.VISIBLE);

					TextView deleteText = returnView.findViewById(R.id.tile1_delete_text);

					deleteText.setTypeface(activity.getHelveticaLtBold());

					Button button = returnView.findViewById(R.id.tile1_delete_button);

					button.setTypeface(activity.getHelveticaLtBold());
					button.setTag(tileItem);
					button.setOnClickListener(new OnItemDeleteClickListener());
				}

				// Same overlay for the second slot, keyed to the second item.
				if ((tileItem.second != null) && (tileItem.second.deleteFavorite)) {
					tile2DeleteOverlay.setVisibility(View.VISIBLE);
					tile2DeleteOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Do nothing, absorb this click
						}
					});

					tile2DeleteOverlay.setTag(tileItem.second);
					tile2DeleteOverlay.setOnLongClickListener(new OnItemLongClickListener());

					tile2Delete.setVisibility(View.VISIBLE);

					TextView deleteText = returnView.findViewById(R.id.tile2_delete_text);

					deleteText.setTypeface(activity.getHelveticaLtBold());

					Button button = returnView.findViewById(R.id.tile2_delete_button);

					button.setTypeface(activity.getHelveticaLtBold());
					button.setTag(tileItem.second);
					button.setOnClickListener(new OnItemDeleteClickListener());
				}
			}
			else if (tileItem.type == 3) {
				// Static text row whose text comes from the layout. Only its typeface and
				// visibility change here.
				text = returnView.findViewById(R.id.text);
				text.setTypeface(activity.getHelveticaLtBold());
				text.setVisibility(View.VISIBLE);
			}
			else if (tileItem.type == 10) {
				text = returnView.findViewById(R.id.text_conciergev3);
				text.setTypeface(activity.getHelveticaLtBold());
				text.setVisibility(View.VISIBLE);

			    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)text.getLayoutParams();

				if (position == 0) {
					if (firstRowMarginTop >= 0) {
						params.topMargin = (int) firstRowMarginTop;
					}
					else {
						params.topMargin = 0;
					}
				}
				else {
					params.topMargin = 0;
				}
			}
			else if (tileItem.type == 11) {
				text = returnView.findViewById(R.id.text_empty);
				text.setTypeface(activity.getHelveticaLtRoman());

				if (tileItem.text != null) {
					text.setText(tileItem.text);
				}
				else {
					text.setText("");
				}

				text.setVisibility(View.VISIBLE);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)text.getLayoutParams();

				if (position == 0) {
					if (firstRowMarginTop >= 0) {
						params.topMargin = (int) firstRowMarginTop;
					}
					else {
						params.topMargin = 0;
					}
				}
				else {
					params.topMargin = 0;
				}
			}
			else if ((tileItem.type == 4) || (tileItem.type == 5) || (tileItem.type == 6)) {
				try {
					// Tile width is the list width minus both side margins. With 1080 and 48 that
					// is 984, and the image height below is round(984 * 0.618556701030928) = 609.
					float articleTileSize = Math.round(listView.getWidth() - (horizontalMargin * 2));
					JSONObject images = null;

					articleTile.setVisibility(View.VISIBLE);

					FrameLayout.LayoutParams articleTileLayoutParams = (FrameLayout.LayoutParams)articleTile.getLayoutParams();

					if ((position == 0) && (firstRowMarginTop >= 0)) {
						articleTileLayoutParams.topMargin = (int)firstRowMarginTop;
					}
					else {
						articleTileLayoutParams.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							articleTileLayoutParams.bottomMargin = (int)lastTilesMargin;
						}
						else {
							articleTileLayoutParams.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						articleTileLayoutParams.bottomMargin = verticalHalfMargin;
					}

					articleTileLayoutParams.leftMargin = horizontalMargin;
					articleTileLayoutParams.rightMargin = horizontalMargin;

					ImageView image = articleTile.findViewById(R.id.tile_article_image);
					LinearLayout.LayoutParams articleImageLayoutParams = (LinearLayout.LayoutParams)image.getLayoutParams();

					articleImageLayoutParams.width = (int)articleTileSize;
					articleImageLayoutParams.height = (int)Math.round(articleTileSize * 0.618556701030928);

					if (image.getTag() != tileItem) {
						image.setImageBitmap(null);
					}

					image.setTag(tileItem);

					// Looks for an image URL in "images", falling back to "media", and within that
					// object prefers "image_tile" over "image". No cache file name is passed for
					// these tiles.
					if (tileItem.data.has("images") && (tileItem.data.get("images") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("images");
					}

					if ((images == null) && tileItem.data.has("media") && (tileItem.data.get("media") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("media");
					}

					String image_tile = null;

					if (images != null) {
						if (images.has("image_tile")) {
							image_tile = images.getString("image_tile");
						}
					}

					if (((image_tile == null) || image_tile.isEmpty()) && (images != null) && images.has("image")) {
						image_tile = images.getString("image");
					}

					if ((image_tile != null) && !image_tile.isEmpty() && canLoadImages) {
						MediaCache.loadImageFromCache(activity, image_tile, null, image, tileItem, this);
					}

					Button button = articleTile.findViewById(R.id.tile_article_button);

					button.setTag(tileItem);
					button.setOnClickListener(new OnItemClickListener());

					if (deleteFavorite) {
						button.setOnLongClickListener(new OnItemLongClickListener());
					}

					TextView title = articleTile.findViewById(R.id.tile_article_title);

					title.setTypeface(activity.getHelveticaLtBold());

					if (tileItem.data.has("name")) {
						title.setText(tileItem.data.getString("name"));
					} else {
						title.setText("");
					}

					TextView description = articleTile.findViewById(R.id.tile_article_text);

					description.setTypeface(activity.getHelveticaLtRoman());

					if (tileItem.data.has("short_text")) {
						description.setText(tileItem.data.getString("short_text"));
					}

					ImageView icon = articleTile.findViewById(R.id.tile_article_icon);

					// The icon is cleared first, so a listing type without a matching icon shows
					// none.
					icon.setImageDrawable(null);

					if (tileItem.listingType == 15) {
						icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_article));
					}
					else if (tileItem.listingType == 16) {
						icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_listicle));
					}
					else if (tileItem.listingType == 17) {
						icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_gallery));
					}

					// Delete view is reset on each bind and shown only while this item's
					// deleteFavorite flag is set.
					View deleteView = articleTile.findViewById(R.id.tile_delete);

					deleteView.setVisibility(View.GONE);

					if (tileItem.deleteFavorite) {
						deleteView.setVisibility(View.VISIBLE);
						deleteView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Do nothing, absorb this click
							}
						});

						deleteView.setTag(tileItem);
						deleteView.setOnLongClickListener(new OnItemLongClickListener());

						tile1Delete.setVisibility(View.VISIBLE);

						TextView deleteText = articleTile.findViewById(R.id.tile_delete_text);

						deleteText.setTypeface(activity.getHelveticaLtBold());

						button = articleTile.findViewById(R.id.tile_delete_button);
						// Delete button takes half the tile width less half a margin: (984 - 24) /
						// 2 = 480.
						button.getLayoutParams().width = Math.round((articleTileSize - activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half)) / 2f);
						button.setTypeface(activity.getHelveticaLtBold());
						button.setTag(tileItem);
						button.setOnClickListener(new OnItemDeleteClickListener());
					}
				}
				catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
				}
			}
			else if (tileItem.type == 7) {
				try {
					float videoTileSize = Math.round(listView.getWidth() - (horizontalMargin * 2));
					JSONObject images = null;

					videoTile.setVisibility(View.VISIBLE);

					FrameLayout.LayoutParams videoTileLayoutParams = (FrameLayout.LayoutParams)videoTile.getLayoutParams();

					if ((position == 0) && (firstRowMarginTop >= 0)) {
						videoTileLayoutParams.topMargin = (int)firstRowMarginTop;
					}
					else {
						videoTileLayoutParams.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							videoTileLayoutParams.bottomMargin = (int)lastTilesMargin;
						}
						else {
							videoTileLayoutParams.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						videoTileLayoutParams.bottomMargin = verticalHalfMargin;
					}

					videoTileLayoutParams.leftMargin = horizontalMargin;
					videoTileLayoutParams.rightMargin = horizontalMargin;

					ImageView image = videoTile.findViewById(R.id.tile_video_image);
					FrameLayout.LayoutParams videoImageLayoutParams = (FrameLayout.LayoutParams)image.getLayoutParams();

					videoImageLayoutParams.width = (int)videoTileSize;
					videoImageLayoutParams.height = (int)Math.round(videoTileSize * 0.561855670103093);

					if (image.getTag() != tileItem) {
						image.setImageBitmap(null);
					}

					image.setTag(tileItem);

					if (tileItem.data.has("images") && (tileItem.data.get("images") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("images");
					}

					if ((images == null) && tileItem.data.has("media") && (tileItem.data.get("media") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("media");
					}

					String image_tile = null;

					if (images != null) {
						if (images.has("image_tile")) {
							image_tile = images.getString("image_tile");
						}
					}

					if (((image_tile == null) || image_tile.isEmpty()) && (images != null) && images.has("image")) {
						image_tile = images.getString("image");
					}

					if ((image_tile != null) && !image_tile.isEmpty() && canLoadImages) {
						MediaCache.loadImageFromCache(activity, image_tile, null, image, tileItem, this);
					}

					Button button = videoTile.findViewById(R.id.tile_video_button);

					button.setTag(tileItem);
					button.setOnClickListener(new OnItemClickListener());

					if (deleteFavorite) {
						button.setOnLongClickListener(new OnItemLongClickListener());
					}

					TextView title = videoTile.findViewById(R.id.tile_video_title);

					title.setTypeface(activity.getHelveticaLtBold());

					if (tileItem.data.has("name")) {
						title.setText(tileItem.data.getString("name"));
					} else {
						title.setText("");
					}

					TextView category = videoTile.findViewById(R.id.tile_video_category);

					category.setTypeface(activity.getHelveticaLtBold());

					image = videoTile.findViewById(R.id.tile_video_image_play);

					ViewGroup.LayoutParams imagePlayLayoutParams = image.getLayoutParams();

					// The play icon is a square half the tile width, 492 for a 984 wide tile.
					imagePlayLayoutParams.width = (int)Math.round(videoTileSize * 0.5d);
					image.getLayoutParams().height = (int)Math.round(videoTileSize * 0.5d);

					View deleteView = videoTile.findViewById(R.id.tile_delete);

					deleteView.setVisibility(View.GONE);

					if (tileItem.deleteFavorite) {
						deleteView.setVisibility(View.VISIBLE);
						deleteView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Do nothing, absorb this click
							}
						});

						deleteView.setTag(tileItem);
						deleteView.setOnLongClickListener(new OnItemLongClickListener());

						tile1Delete.setVisibility(View.VISIBLE);

						TextView deleteText = videoTile.findViewById(R.id.tile_delete_text);

						deleteText.setTypeface(activity.getHelveticaLtBold());

						button = videoTile.findViewById(R.id.tile_delete_button);
						button.getLayoutParams().width = Math.round((videoTileSize - activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half)) / 2f);
						button.setTypeface(activity.getHelveticaLtBold());
						button.setTag(tileItem);
						button.setOnClickListener(new OnItemDeleteClickListener());
					}
				}
				catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
				}
			}
			else if (tileItem.type == 8) {
				try {
					float vrTileSize = Math.round(listView.getWidth() - (horizontalMargin * 2));
					JSONObject images = null;

					vrTile.setVisibility(View.VISIBLE);

					FrameLayout.LayoutParams vrTileLayoutParams = (FrameLayout.LayoutParams)vrTile.getLayoutParams();

					// Width and height both take the tile size, so a 984 wide tile is 984 high.
					vrTileLayoutParams.width = vrTileLayoutParams.height = (int)vrTileSize;

					if ((position == 0) && (firstRowMarginTop >= 0)) {
						vrTileLayoutParams.topMargin = (int)firstRowMarginTop;
					}
					else {
						vrTileLayoutParams.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							vrTileLayoutParams.bottomMargin = (int)lastTilesMargin;
						}
						else {
							vrTileLayoutParams.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						vrTileLayoutParams.bottomMargin = verticalHalfMargin;
					}

					vrTileLayoutParams.leftMargin = horizontalMargin;
					vrTileLayoutParams.rightMargin = horizontalMargin;

					ImageView image = vrTile.findViewById(R.id.tile_vr_image);

					if (image.getTag() != tileItem) {
						image.setImageBitmap(null);
					}

					image.setTag(tileItem);

					if (tileItem.data.has("images") && (tileItem.data.get("images") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("images");
					}

					if ((images == null) && tileItem.data.has("media") && (tileItem.data.get("media") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("media");
					}

					String image_tile = null;

					if (images != null) {
						if (images.has("image_tile")) {
							image_tile = images.getString("image_tile");
						}
					}

					if (((image_tile == null) || image_tile.isEmpty()) && (images != null) && images.has("image")) {
						image_tile = images.getString("image");
					}

					if ((image_tile != null) && !image_tile.isEmpty() && canLoadImages) {
						MediaCache.loadImageFromCache(activity, image_tile, null, image, tileItem, this);
					}

					TextView title = vrTile.findViewById(R.id.tile_vr_title);

					title.setTypeface(activity.getHelveticaLtBold());

					if (tileItem.data.has("name")) {
						title.setText(tileItem.data.getString("name"));
					} else {
						title.setText("");
					}

					TextView category = vrTile.findViewById(R.id.tile_vr_category);

					category.setTypeface(activity.getHelveticaLtBold());

					Button button = vrTile.findViewById(R.id.tile_vr_button);

					button.setTag(tileItem);
					button.setOnClickListener(new OnItemClickListener());
				}
				catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
				}
			}
			else if (tileItem.type == 9) {
				try {
					float emailTileSize = Math.round(listView.getWidth() - (horizontalMargin * 2));
					JSONObject images = null;

					emailTile.setVisibility(View.VISIBLE);

					FrameLayout.LayoutParams emailTileLayoutParams = (FrameLayout.LayoutParams)emailTile.getLayoutParams();

					emailTileLayoutParams.width = (int)emailTileSize;
					emailTileLayoutParams.height = (int)Math.round(emailTileSize * 0.483676975945017);

					if ((position == 0) && (firstRowMarginTop >= 0)) {
						emailTileLayoutParams.topMargin = (int)firstRowMarginTop;
					}
					else {
						emailTileLayoutParams.topMargin = 0;
					}

					if (position == getCount() - 1) {
						if (lastTilesMargin >= 0) {
							emailTileLayoutParams.bottomMargin = (int)lastTilesMargin;
						}
						else {
							emailTileLayoutParams.bottomMargin = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
						}
					}
					else {
						emailTileLayoutParams.bottomMargin = verticalHalfMargin;
					}

					emailTileLayoutParams.leftMargin = horizontalMargin;
					emailTileLayoutParams.rightMargin = horizontalMargin;

					ImageView image = emailTile.findViewById(R.id.tile_email_image);

					if (image.getTag() != tileItem) {
						image.setImageBitmap(null);
					}

					image.setTag(tileItem);

					if (tileItem.data.has("images") && (tileItem.data.get("images") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("images");
					}

					if ((images == null) && tileItem.data.has("media") && (tileItem.data.get("media") instanceof JSONObject)) {
						images = tileItem.data.getJSONObject("media");
					}

					String image_tile = null;

					if (images != null) {
						if (images.has("image_tile")) {
							image_tile = images.getString("image_tile");
						}
					}

					if (((image_tile == null) || image_tile.isEmpty()) && (images != null) && images.has("image")) {
						image_tile = images.getString("image");
					}

					if ((image_tile != null) && !image_tile.isEmpty() && canLoadImages) {
						MediaCache.loadImageFromCache(activity, image_tile, null, image, tileItem, this);
					}

					Button button = emailTile.findViewById(R.id.tile_email_button);

					button.setTag(tileItem);
					button.setOnClickListener(new OnItemClickListener());
				}
				catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
				}
			}
		}

		return returnView;
	}
	
	/**
	 * Runs when MediaCache finishes a load. The result is used only if the image view is still
	 * tagged with the item that requested it, so a recycled view never shows another item's
	 * picture.
	 */
	@Override
	public void loadImageFromCacheFinished(Bitmap bitmap, ImageView imageView, Object tag) {
		if ((bitmap != null) && (imageView != null) && (imageView.getTag() == tag)) {
			Button button;
			ImageView overlay;

			imageView.setImageBitmap(bitmap);

			// Only small tiles sit directly in a FrameLayout with a tile button. Their button gets
			// the plain selector background, and their gradient view is shown over the image.
			if (imageView.getParent() instanceof FrameLayout) {
				FrameLayout frameLayout = (FrameLayout)imageView.getParent();

				button = frameLayout.findViewById(R.id.tile1_button);

				if (button == null) {
					button = frameLayout.findViewById(R.id.tile2_button);
				}

				if (button != null) {
					button.setBackgroundResource(R.drawable.metro_list_item_button_selector);
				}

				overlay = frameLayout.findViewById(R.id.tile1_text_gradient);

				if (overlay == null) {
					overlay = frameLayout.findViewById(R.id.tile2_text_gradient);
				}

				// When neither gradient view is found, the exception is caught and logged.
				try {
					overlay.setVisibility(View.VISIBLE);
				}
				catch (Exception exception) {
					Log.e("iloveny", Log.getStackTraceString(exception));
				}
			}
		}
	}

	/**
	 * Builds the shared one-shot click animation only once. From then on every tile click plays it
	 * before opening the detail screen.
	 */
	public void createActionAnimation() {
		try {
			if (animateActionAnimationDrawable == null) {
				AdvancedAnimationDrawable tittleSquareAnimationDrawable = new AdvancedAnimationDrawable();
				tittleSquareAnimationDrawable.initAnimation(getContext(), "home_screen_tittle_heart_floating_square_", 4, 34, 5, 1300f, null);
				tittleSquareAnimationDrawable.setOneShot(true);

				animateActionAnimationDrawable = tittleSquareAnimationDrawable;
			}
		}
		catch (Exception exception) {
			Log.e("iloveny", Log.getStackTraceString(exception));
		}
	}

	/**
	 * Called when the click animation ends. The view is the tile frame registered in
	 * OnItemClickListener, whose tag holds the clicked item. It hides the animation views,
	 * detaches the drawable and opens that item.
	 */
	@Override
	public boolean animationDrawableFinished(AdvancedAnimationDrawable drawable, View view) {
		// Prefers the tile1 view ids and falls back to the tile2 ones, because the same code
		// serves both slots.
		View animationOverlay = view.findViewById(view.findViewById(R.id.tile1_animation_overlay) == null ? R.id.tile2_animation_overlay : R.id.tile1_animation_overlay);

		animationOverlay.setVisibility(View.GONE);

		View animationView = view.findViewById(view.findViewById(R.id.tile1_animation) == null ? R.id.tile2_animation : R.id.tile1_animation);

		animationView.setVisibility(View.GONE);
		animationView.setBackground(null);

		CoreExtendedActivity coreExtendedActivity = (CoreExtendedActivity)getContext();
		TileItem tileItem = (TileItem)view.getTag();

		if (tileItem != null) {
			coreExtendedActivity.goToDetail(tileItem.listingType, tileItem.id);
		}

		return true;
	}

	/**
	 * Drives the bounce after a click. Only the Y animator carries a listener, and because X and Y
	 * run for equal times, the end of Y marks the end of the step.
	 */
	private class OnItemClickAnimatorListener implements Animator.AnimatorListener {
		private View view;

		OnItemClickAnimatorListener(View view) {
			super();

			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			ObjectAnimator animatorX;
			ObjectAnimator animatorY;

			// Step 0 grows the tile to 1.1 over 150 ms and chains another listener. Step 1 settles
			// it to 1 over 300 ms with no listener, which ends the chain.
			switch (currentAnimation) {
				case 0:
					animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
					animatorX.setDuration(150);
					animatorX.start();
					animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
					animatorY.addListener(new OnItemClickAnimatorListener(view));
					animatorY.setDuration(150);
					animatorY.start();
					break;

				case 1:
					animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1f);
					animatorX.setDuration(300);
					animatorX.start();
					animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1f);
					animatorY.setDuration(300);
					animatorY.start();
					break;
			}

			currentAnimation++;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}

	/**
	 * Without the shared drawable, a click goes straight to detail. With it, the press animation
	 * runs and navigation waits for animationDrawableFinished.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (animateActionAnimationDrawable == null) {
				CoreExtendedActivity coreExtendedActivity = (CoreExtendedActivity)getContext();
				TileItem tileItem = (TileItem)view.getTag();
				
				if (tileItem != null) {
					coreExtendedActivity.goToDetail(tileItem.listingType, tileItem.id);
				}
			}
			else {
				TileItem tileItem = (TileItem)view.getTag();

				if (tileItem != null) {
					currentAnimation = 0;

					// The button's parent must be a FrameLayout. It is tagged with the item so
					// that animationDrawableFinished can recover it.
					FrameLayout viewGroup = (FrameLayout)view.getParent();
					viewGroup.setTag(tileItem);

					View animationOverlay = viewGroup.findViewById(viewGroup.findViewById(R.id.tile1_animation_overlay) == null ? R.id.tile2_animation_overlay : R.id.tile1_animation_overlay);
					animationOverlay.setVisibility(View.VISIBLE);

					View animationView = viewGroup.findViewById(viewGroup.findViewById(R.id.tile1_animation) == null ? R.id.tile2_animation : R.id.tile1_animation);
					animationView.setVisibility(View.VISIBLE);

					// Re-registers the adapter and this tile before the drawable is attached, so
					// the end callback refers to the tile clicked last.
					animateActionAnimationDrawable.addCallbackAndView(TileAdapter.this, viewGroup);
					animationView.setBackground(animateActionAnimationDrawable);

					// Stopping before starting restarts the one-shot drawable from its first
					// frame.
					animateActionAnimationDrawable.stop();
					animateActionAnimationDrawable.start();

					// Shrinks the tile to 0.85 over 200 ms. The listener on the Y animator then
					// runs the bounce steps.
					ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewGroup, "scaleX", 0.85f);
					animatorX.setDuration(200);
					animatorX.start();

					ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewGroup, "scaleY", 0.85f);
					animatorY.addListener(new OnItemClickAnimatorListener(viewGroup));
					animatorY.setDuration(200);
					animatorY.start();
				}
			}
		}
	}

	/**
	 * Sizes the ListView to the full height of its rows. listView must be set, and its parent must
	 * be a LinearLayout. The work is posted so that the list's width is known when the rows are
	 * laid out.
	 */
	public void SetRequiredHeight() {
		try {
			listView.post(new Runnable() {
				@Override
				public void run() {
					try {
						// A hidden vertical container in the same parent holds a fresh copy of
						// every row, bound without image loads. INVISIBLE still takes part in
						// layout, so it gets measured.
						final LinearLayout hiddenTilesView = new LinearLayout(getContext());

						hiddenTilesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						hiddenTilesView.setOrientation(LinearLayout.VERTICAL);
						hiddenTilesView.setVisibility(View.INVISIBLE);
						((LinearLayout)listView.getParent()).addView(hiddenTilesView);

						for (int i = 0; i < getCount(); i++) {
							hiddenTilesView.addView(configureView(false, i, null, listView));
						}

						// Posting again lets the container be laid out first. Its height then
						// becomes the list height, and the container is removed.
						hiddenTilesView.post(new Runnable() {
							@Override
							public void run() {
								try {
									LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)listView.getLayoutParams();

									ll.height = Math.round(hiddenTilesView.getHeight());
									hiddenTilesView.removeAllViews();
									((LinearLayout)listView.getParent()).removeView(hiddenTilesView);
									listView.requestLayout();
								}
								catch (Exception exception) {
									Log.e("iloveny", Log.getStackTraceString(exception));
								}
							}
						});
					}
					catch (Exception exception) {
						Log.e("iloveny", Log.getStackTraceString(exception));
					}
				}
			});
		}
		catch (Exception exception) {
			Log.e("iloveny", Log.getStackTraceString(exception));
		}
	}

	/**
	 * Removes the tagged item from the activity's favorites. The context must be a
	 * CoreExtendedActivity.
	 */
	private class OnItemDeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			CoreExtendedActivity coreExtendedActivity = (CoreExtendedActivity)getContext();
			TileItem tileItem = (TileItem)view.getTag();

			if (tileItem != null) {
				coreExtendedActivity.getFavorites().removeNoAnim(tileItem.listingType, tileItem.id, true);
			}
		}
	}

	/**
	 * Flips the item's delete flag and refreshes the list so its overlay is shown or hidden.
	 * Returning true consumes the long press.
	 */
	private class OnItemLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			TileItem tileItem = (TileItem)view.getTag();

			if (tileItem != null) {
				tileItem.deleteFavorite = !tileItem.deleteFavorite;
				notifyDataSetChanged();
			}

			return true;
		}
	}
}
