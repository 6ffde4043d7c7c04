/*
 * Builds navigation drawer rows from DrawerItem entries. Each row shows either a search box or a
 * main container holding the label, an optional icon and an indent for subitems. Two helpers map
 * between list positions and item targets. The context must be a MainActivity, which getView casts
 * to get the bold font.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
	
	private int layoutResId;
	
	public DrawerAdapter(Context context, List<DrawerItem> objects, int resource) {
		super(context, resource, objects);
		
		layoutResId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final MainActivity mainActivity = (MainActivity) getContext();
		DrawerItem item = getItem(position);
		LayoutInflater inflater = ((MainActivity) getContext()).getLayoutInflater();
		View view = convertView;
		
		// Recycled rows are reused, so every visibility below is set on each call rather than
		// relying on layout defaults.
		if (view == null) {			
			view = inflater.inflate(layoutResId, parent,  false);			
		}
		
		// The row's tag holds its DrawerItem, so code holding the row can get the item back.
		view.setTag(item);
		
		// Dummy top view only for the first item
		View viewTop = view.findViewById(R.id.drawer_item_dummy_top);
		// Only the first row shows the top spacer.
		if (position == 0) {
			viewTop.setVisibility(View.VISIBLE);
		} else {
			viewTop.setVisibility(View.GONE);
		}
		
		// Manage the visibility of the main container
		LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.drawer_item_main);
		// The main container is shown and the search container hidden by default, undoing a
		// recycled search row. A search item then swaps the two.
		mainContainer.setVisibility(View.VISIBLE);
		
		// Manage the visibility of the search container
		FrameLayout searchContainer = (FrameLayout) view.findViewById(R.id.drawer_item_search_container);
		searchContainer.setVisibility(View.GONE);
		
		if (item != null) {
			if (item.isSearch) {
				mainContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.VISIBLE);				
				TextView textViewSearch = (TextView) view.findViewById(R.id.drawer_item_search_text);
				textViewSearch.setTypeface(mainActivity.getHelveticaLtBold());
			} else {
				
				// Dummy start view only for sub items
				View viewDummyStart = view.findViewById(R.id.drawer_item_dummy_start);
				if (item.isSubitem) {
					viewDummyStart.setVisibility(View.VISIBLE);
				} else {
					viewDummyStart.setVisibility(View.GONE);
				};
				// Item text
				TextView textView = (TextView) view.findViewById(R.id.drawer_item_text);
				textView.setTypeface(mainActivity.getHelveticaLtBold());
				textView.setText(item.text);
				if (item.isSubitem) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.drawer_item_text_subitem));
				} else {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.drawer_item_text));
				}
				// Item icon
				ImageView imageView = (ImageView) view.findViewById(R.id.drawer_item_image);
				// A negative imageResId, as DrawerItem defaults to, means the row has no icon.
				if (item.imageResId >= 0) {
					imageView.setImageResource(item.imageResId);
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				};
				// ACCESSIBILITY
				textView.setContentDescription(item.contentDescription);
			}			
		}
		
		return view;
	}
	
	public void setDrawerItemsRefresh(List<DrawerItem> objects) {
		clear();
		addAll(objects);		
		notifyDataSetChanged();
	}
	
	/**
	 * Linear scan that returns the first position whose target matches, or -1 when none does.
	 * Duplicate targets therefore resolve to the lowest index.
	 */
	public int itemPositionForTarget(int target) {
		if (getCount() > 0) {
			for (int i = 0; i < getCount(); i++) {
				DrawerItem item = getItem(i);	
				if (item != null) {
					if (item.target == target) {
						return i;
					}						
				}
			}
		}		
		return -1;
	}
	
	/**
	 * Positions at or past the count return -1. A negative position is not checked, so it must not
	 * be passed.
	 */
	public int targetForItemPosition(int itemPosition) {
		if (itemPosition < getCount()) {
			DrawerItem item = getItem(itemPosition);
			if (item != null) {
				return item.target;	
			}
		}		
		return -1;
	}

} // class DrawerAdapter
