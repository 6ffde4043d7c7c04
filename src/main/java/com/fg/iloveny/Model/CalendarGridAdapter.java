/*
 * Binds CalendarGridItem objects to the cells of a calendar grid, inflating one layout per cell.
 * It requires its context to be a MainActivity, which supplies the fonts, the colours and the
 * click handler. Each cell shows either one line of text or a top and bottom pair, depending on
 * textBottom. A cell marked current or today then gets a highlighted background and white text.
 * The refresh helpers change the item list and redraw the grid.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;

import java.util.List;

/**
 * Grid adapter for the calendar.
 */
public class CalendarGridAdapter extends ArrayAdapter<CalendarGridItem> {

    /**
     * Layout inflated for each new cell, the same one handed to the base class.
     */
    private int layoutResId;
    public boolean loading = false;
    /**
     * Side length of each square cell, which the caller must set before cells are built. It sizes
     * newly inflated rows and sets the top margin of two-line text to one sixth of it, for example
     * 120 gives 20.
     */
    public int buttonSize;



    /**
     * Constructor.
     *
     * @param context Context
     * @param layoutResourceId Resource ID
     * @param items Items list
     */
    public CalendarGridAdapter(Context context, int layoutResourceId, List<CalendarGridItem> items) {

        // Base class
        super(context, layoutResourceId, items);

        // Save resource ID
        layoutResId = layoutResourceId;

    } // CalendarGridAdapter

    /**
     * Get the view for a position.
     *
     * @param position Row position
     * @param convertView Convert view
     * @param parent Parent view passed to layout inflate
     *
     * @return View row
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get item
        MainActivity activity = (MainActivity)getContext();
        // The cast above fails unless the adapter was created with a MainActivity as its context.
        final CalendarGridItem item = getItem(position);
        LayoutInflater inflater = (activity).getLayoutInflater();
        // A recycled row keeps the size it was given when first inflated, so changing buttonSize
        // later affects only new rows.
        View row = convertView;

        // No convert view provided
        if (row == null) {

            // Inflate layout
            row = inflater.inflate(layoutResId, null);

            // Resize button
            row.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));

        } // if

        // Set button properties
        Button button = (Button)row.findViewById(R.id.button);
        if (button != null) {
            // backgroundResId is unboxed here, so it must not be null for a cell that has a
            // button.
            button.setBackgroundResource(item.backgroundResId);
            // The click handler receives only the button, so the item is stored as its tag for
            // MainActivity to read.
            button.setTag(item);
            if (item.clickable) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        MainActivity activity = (MainActivity)getContext();
                        if (activity != null) {
                            activity.calendarGridClickButton((Button)view);
                        } // if
                    }
                });
            } else {
                // Clears any listener a recycled row carried from a clickable item.
                button.setOnClickListener(null);
            } // if
        } // if

        // Set text
        TextView textView = (TextView)row.findViewById(R.id.textView);
        TextView linearTop = (TextView)row.findViewById(R.id.linearLayout_top);
        TextView linearBottom = (TextView)row.findViewById(R.id.linearLayout_bottom);
        // With no bottom text, the single centered text view is shown and the two-line layout is
        // hidden; otherwise the reverse.
        if (item.textBottom == null) {
            if (textView != null) {
                textView.setTypeface(activity.getHelveticaLtBold());
                textView.setTextColor(activity.getResources().getColor(R.color.black));
                textView.setVisibility(View.VISIBLE);
                textView.setText(item.text);
            } // if
            LinearLayout linearLayout = (LinearLayout)row.findViewById(R.id.linearLayout);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            } // if
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            } // if
            LinearLayout linearLayout = (LinearLayout)row.findViewById(R.id.linearLayout);
            if (linearLayout != null && linearTop != null && linearBottom != null) {
                linearLayout.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Integer division, so for example a buttonSize of 100 gives a margin of 16.
                params.setMargins(0, buttonSize / 6, 0, 0);
                linearLayout.setLayoutParams(params);
                linearTop.setTypeface(activity.getHelveticaLtBold());
                linearTop.setTextColor(activity.getResources().getColor(R.color.black));
                linearTop.setText(item.text);
                linearBottom.setTypeface(activity.getHelveticaLtRoman());
                linearBottom.setTextColor(activity.getResources().getColor(R.color.black));
                linearBottom.setText(item.textBottom);
            } // if
        } // if

        // Current day or today
        if (button != null && item.current) {
            // Current takes priority over today. The type "odd" picks the dark selector and "even"
            // the light one, while any other type keeps the background from backgroundResId and
            // only the text turns white.
            if (item.type.equals("odd")) {
                button.setBackgroundResource(R.drawable.calendar_button_current_dark_selector);
            } else if (item.type.equals("even")) {
                button.setBackgroundResource(R.drawable.calendar_button_current_light_selector);
            } // if
            if (textView != null) {
                textView.setTextColor(activity.getResources().getColor(R.color.white));
            } // if
            if (linearTop != null && linearBottom != null) {
                linearTop.setTextColor(activity.getResources().getColor(R.color.white));
                linearBottom.setTextColor(activity.getResources().getColor(R.color.white));
            } // if
        } else if (button != null && item.today) {
            if (item.type.equals("odd")) {
                button.setBackgroundResource(R.drawable.calendar_button_today_dark_selector);
            } else if (item.type.equals("even")) {
                button.setBackgroundResource(R.drawable.calendar_button_today_light_selector);
            } // if
            if (textView != null) {
                textView.setTextColor(activity.getResources().getColor(R.color.white));
            } // if
            if (linearTop != null && linearBottom != null) {
                linearTop.setTextColor(activity.getResources().getColor(R.color.white));
                linearBottom.setTextColor(activity.getResources().getColor(R.color.white));
            } // if
        } // if

        // Android 4.4 or older?
        if (Build.VERSION.SDK_INT <= 19) {
            // Replaces the LinearLayout params set at inflation with AbsListView params of the
            // same width and height, the params type a grid's children use; a recycled row's
            // existing size is kept.
            row.setLayoutParams(new AbsListView.LayoutParams(row.getLayoutParams().width, row.getLayoutParams().height));
        } // if

        // Done
        return row;

    } // getView

    /**
     * Set items.
     *
     * @param items Items
     */
    public void setItemsRefresh(List<CalendarGridItem> items) {

        // Set items within adapter
        this.clear();
        // Replaces the whole list with the new items.
        this.addAll(items);
        // The grid is redrawn after every change.
        this.notifyDataSetChanged();

    } // setItemsRefresh

    /**
     * Add items.
     *
     * @param items Items
     */
    public void addItemsRefresh(List<CalendarGridItem> items) {

        // Add items to adapter
        this.addAll(items);
        // Appends the new items after the existing ones.
        this.notifyDataSetChanged();

    } // addItemsRefresh

    /**
     * Remove last item.
     */
    public void removeLastItemRefresh() {

        // Remove item
        this.remove(this.getItem(this.getCount() - 1));
        // The adapter must hold at least one item; when empty, getItem(-1) fails before remove
        // runs.
        this.notifyDataSetChanged();

    } // removeLastItemRefresh

} // CalendarGridAdapter
