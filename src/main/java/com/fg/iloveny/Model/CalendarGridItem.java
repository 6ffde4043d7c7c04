package com.fg.iloveny.Model;

/**
 * Item in the calendar grid.
 */
public class CalendarGridItem {

    public String text = "";
    public boolean today = false;
    public boolean current = false;
    /**
     * This must be non-null by the time the item is bound, because the adapter unboxes it.
     */
    public Integer backgroundResId = null;
    public int id = 0;
    /**
     * "odd" or "even" selects the dark or light drawable for current and today cells. Other values
     * keep backgroundResId.
     */
    public String type = "";
    /**
     * When false, no click listener is attached to the cell's button.
     */
    public boolean clickable = true;
    /**
     * Null shows one label. Non-null shows text above this value.
     */
    public String textBottom = null;

    /**
     * Constructor.
     *
     * @param text Text to display
     * @param today Indicates whether this date is today
     * @param current Indicates whether this date is the current date
     * @param backgroundResId Background resource ID
     */
    public CalendarGridItem(String text, boolean today, boolean current, Integer backgroundResId) {

        // Initialize properties
        this.text = text;
        this.today = today;
        this.current = current;
        this.backgroundResId = backgroundResId;

    } // CalendarGridItem

} // CalendarGridItem
