package com.fg.iloveny.Model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fg.iloveny.R;

/**
 * Rows of the offline region detail; each row is built by its item, which is handed the item
 * after it.
 */
public class OfflineDetailAdapter extends ArrayAdapter<OfflineDetailItem> {

    private CoreExtendedActivity activity;

    public OfflineDetailAdapter(CoreExtendedActivity activity) {
        super(activity, R.layout.offline_detail_item);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.offline_detail_item, parent, false);
        }

        OfflineDetailItem nextItem = position + 1 < getCount() ? getItem(position + 1) : null;
        getItem(position).initializeView(position, activity, view, nextItem);
        return view;
    }
}
