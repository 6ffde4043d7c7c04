/*
 * Supplies list rows for adventure choices. It reuses recycled row views and leaves the filling of
 * each row to the item itself. The context is cast to AdventureActivity, so the adapter must be
 * created with that activity.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fg.iloveny.AdventureActivity;
import com.fg.iloveny.R;

public class AdventureChoiceAdapter extends ArrayAdapter<AdventureChoiceItem> {


	private int resource = R.layout.adventure_choice_item;



	public AdventureChoiceAdapter(Context context) {
		super(context, R.layout.adventure_choice_item);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return configureView(position, convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes no row selectable or clickable as a list item.
		return false;
	}

	private View configureView(int position, View convertView, ViewGroup parent) {
		// Throws ClassCastException if the adapter was built with any context other than an
		// AdventureActivity.
		final AdventureActivity context = (AdventureActivity) getContext();

		// A new row is inflated only when no recycled view is passed in. A reused view still holds
		// the old item's content until initializeView overwrites it.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(resource, parent, false);
		}

		AdventureChoiceItem item = getItem(position);
		item.initializeView(position, context, convertView);
		
		return convertView;
	}
}
