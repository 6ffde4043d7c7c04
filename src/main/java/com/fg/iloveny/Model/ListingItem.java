/*
 * Wraps the views of one list row so an adapter can fill them by kind. The constructor hides the
 * text, top, bottom, day and arrow views. Each setter fills one view and makes it visible, and
 * nothing hides it again. A reused holder therefore keeps showing whatever an earlier fill made
 * visible. The id, listing type, collection and day id only ride along for the code that handles
 * the row.
 */
package com.fg.iloveny.Model;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holder of a listing_item row: a one-line text row, a two-line (top and bottom) row or an
 * events-day header. Each setter shows its view; the views no setter filled stay hidden.
 */
public class ListingItem {

    // Views
    private LinearLayout itemLayout;
    private TextView text;
    private TextView top;
    private TextView bottom;
    private TextView eventsDay;
    private ImageView arrow;
    private View delimiter;

    // Values
    private String id;
    /**
     * 0 until set, like collection and eventsDayId below.
     */
    private int listingType = 0;
    private int collection = 0;
    public int eventsDayId = 0;

    public ListingItem(LinearLayout itemLayout, TextView text, TextView top, TextView bottom, TextView eventsDay, ImageView arrow, View delimiter) {
        this.itemLayout = itemLayout;
        this.text = text;
        this.top = top;
        this.bottom = bottom;
        this.eventsDay = eventsDay;
        this.arrow = arrow;
        this.delimiter = delimiter;

        // The delimiter is the one view left as the layout has it.
        text.setVisibility(View.GONE);
        top.setVisibility(View.GONE);
        bottom.setVisibility(View.GONE);
        eventsDay.setVisibility(View.GONE);
        arrow.setVisibility(View.GONE);
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public int getListingType() {
        return listingType;
    }
    public void setListingType(int listingType) {
        this.listingType = listingType;
    }

    public int getCollection() {
        return collection;
    }
    public void setCollection(int collection) {
        this.collection = collection;
    }

    public LinearLayout getItemLayout() {
        return itemLayout;
    }
    public View getDelimiter() {
        return delimiter;
    }

    /**
     * The typeface is set on every call, so callers pass the one they want each time.
     */
    public void setText(String value, Typeface typeface) {
        text.setText(value);
        text.setTypeface(typeface);
        text.setVisibility(View.VISIBLE);
    }

    public TextView getTop() {
        return top;
    }
    public void setTop(String value) {
        top.setText(value);
        top.setVisibility(View.VISIBLE);
    }

    public TextView getBottom() {
        return bottom;
    }
    public void setBottom(String value) {
        bottom.setText(value);
        bottom.setVisibility(View.VISIBLE);
    }

    public TextView getEventsDay() {
        return eventsDay;
    }
    public void setEventsDay(String value) {
        eventsDay.setText(value);
        eventsDay.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a drawable resource id, not a view id.
     */
    public void setArrow(int drawable) {
        arrow.setImageResource(drawable);
        arrow.setVisibility(View.VISIBLE);
    }
}
