/*
 * Renders list rows of three kinds into one recycled row layout: a header with a headline and
 * optional text, a collection entry built from JSON, and a loading row. Each bind first hides
 * every section and then shows only the one for the item's type, because a recycled view may carry
 * another type's visibility. Entry images load asynchronously through MediaCache with this adapter
 * as the callback. The ImageView's tag holds the item, so a late result for a row that now shows
 * another item is dropped. Binding a loader row asks MainActivity for the next page, and tapping
 * an entry's button opens that collection by id.
 */
package com.fg.iloveny.Collection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.Model.AspectFrameLayout;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.R;

import java.util.List;

class MainListAdapter extends ArrayAdapter<MainListItem> implements IMediaCacheImageCallback {
	
	/**
	 * Layout inflated for every row; all three row types share it and differ only in which
	 * sections are visible.
	 */
	private int layoutResId;
	
	MainListAdapter(Context context, List<MainListItem> objects, int layoutResourceId) {
		super(context, layoutResourceId, objects);
		
		layoutResId = layoutResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context must be a CoreActivity or this cast throws; fonts and the inflater come from
		// it.
		CoreActivity activity = (CoreActivity)getContext();
		
		MainListItem item = getItem(position);
		
		View view = convertView;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// New rows are inflated with attachToRoot false, since the ListView adds the view itself;
		// recycled rows are reused as given.
		if (view == null) {
			view = inflater.inflate(layoutResId, parent, false);
		}
		
		View top = view.findViewById(R.id.dummy_top);
		// The spacer is set in both branches because a recycled view may come from position 0 and
		// still show it.
		if (position == 0) {
			top.setVisibility(View.VISIBLE);
		} else {
			top.setVisibility(View.GONE);
		}
		
		// With a null item the section setup is skipped, so the row keeps whatever visibility the
		// recycled view had.
		if (item != null) {
			ImageView loader = (ImageView)view.findViewById(R.id.loader);
			loader.setVisibility(View.GONE);
			
			TextView headline = (TextView)view.findViewById(R.id.collection_main_list_headline);
			headline.setVisibility(View.GONE);
			TextView text = (TextView)view.findViewById(R.id.collection_main_list_text);
			text.setVisibility(View.GONE);
			AspectFrameLayout layout = (AspectFrameLayout)view.findViewById(R.id.collection_main_list_item);
			layout.setVisibility(View.GONE);
			
			if (item.type == MainListItem.TYPE_TOP) {
				headline.setText(item.headline);
				headline.setTypeface(activity.getHelveticaLtBold());
				headline.setVisibility(View.VISIBLE);
				
				if (item.text != null) {
					text.setText(item.text);
					text.setTypeface(activity.getHelveticaLtRoman());
					text.setVisibility(View.VISIBLE);
				}
			} else if (item.type == MainListItem.TYPE_ITEM) {
				layout.setVisibility(View.VISIBLE);
				
				try {
					ImageView image = (ImageView)view.findViewById(R.id.collection_main_list_item_image);
					
					// Clearing only when the tag points at a different item stops a stale image
					// from showing while the new one loads, yet a rebind of the same item keeps
					// its image.
					if (image.getTag() != item) image.setImageBitmap(null);
					image.setTag(item);
					
					// A missing or mistyped field throws here or below, and the catch logs it,
					// leaving the rest of the row's views as they were.
					int id = item.data.getInt("id");
					
					// "photo_list" is preferred, and "photo" is the fallback when that key is
					// absent or empty; with neither, no load starts and the image stays cleared.
					String photo = null;
					if (item.data.has("photo_list")) photo = item.data.getString("photo_list");
					if (photo == null || photo.isEmpty()) if (item.data.has("photo")) photo = item.data.getString("photo");
					if (photo != null && !photo.isEmpty()) {
						// The cache file name contains the entry id, so each entry has its own
						// cached list image; the item is passed as the tag for the callback check.
						MediaCache.loadImageFromCache(activity, photo, "image_" + 11 + "_" + id + "_list.png", image, item, this);
					}
					
					TextView region = (TextView)view.findViewById(R.id.collection_main_list_item_region);
					region.setTypeface(activity.getHelveticaLtBold());
					// Missing keys set empty text so a recycled row does not keep an old region or
					// name.
					if (item.data.has("regionid")) region.setText(MainActivity.getNameForRegion(item.data.getInt("regionid")));
					else region.setText("");
					
					TextView name = (TextView) view.findViewById(R.id.collection_main_list_item_name);
					name.setTypeface(activity.getHelveticaLtBold());
					if (item.data.has("name")) name.setText(item.data.getString("name"));
					else name.setText("");
					
					Button button = (Button)view.findViewById(R.id.collection_main_list_item_button);
					// The id travels as an Integer tag and is read back by OnItemClickListener.
					button.setTag(id);
					button.setOnClickListener(new OnItemClickListener());
				} catch (Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
			} else if (item.type == MainListItem.TYPE_LOADER) {
				loader.setVisibility(View.VISIBLE);
				
				AnimationDrawable loaderAdapter = (AnimationDrawable)loader.getBackground();
				if (loaderAdapter != null) loaderAdapter.start();
				
				// This runs on every bind of a loader row, not once per loader item.
				if (activity instanceof MainActivity) {
					((MainActivity) activity).collectionMainLoadPage();
				}
			}
		}
		
		return view;
	}

	/**
	 * Casts the context to MainActivity, so it only works when the adapter lives in that activity.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			((MainActivity)getContext()).goToCollection((Integer)v.getTag());
		}
	}
	
	/**
	 * The identity check against the view's current tag drops results for rows rebound to another
	 * item while the load ran; a null bitmap or view is ignored.
	 */
	@Override
	public void loadImageFromCacheFinished(Bitmap bitmap, ImageView view, Object tag) {
		if (bitmap != null && view != null && view.getTag() == tag) view.setImageBitmap(bitmap);
	}
	
}
