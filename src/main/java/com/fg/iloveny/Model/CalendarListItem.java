/*
 * Plain data for one calendar list row. The four main flags choose which panel CalendarListAdapter
 * shows, and it tests them in the order isDay, isItem, isLoader, noEvents. The id, idString, text
 * and title fields start at 0 or empty and are assigned by callers after construction.
 */
package com.fg.iloveny.Model;

public class CalendarListItem {

	public boolean isDay = false;
	public boolean isItem = false;
	public boolean isLoader = false;
	public boolean noEvents = false;	
	/**
	 * Read only when noEvents is set, to choose between the two no-events messages.
	 */
	public boolean noEventsForSelection = false;
	
	public int id = 0;
	public String idString = "";
	public String text = "";
	public String title = "";
	
	/**
	 * Leaves noEventsForSelection false.
	 */
	public CalendarListItem(boolean _isDay, boolean _isItem, boolean _isLoader, boolean _noEvents) {
		isDay = _isDay;
		isItem = _isItem;
		isLoader = _isLoader;
		noEvents = _noEvents;
	}
	
	public CalendarListItem(boolean _isDay, boolean _isItem, boolean _isLoader, boolean _noEvents, boolean _noEventsForSelection) {
		isDay = _isDay;
		isItem = _isItem;
		isLoader = _isLoader;
		noEvents = _noEvents;
		noEventsForSelection = _noEventsForSelection;
	}
	
	/**
	 * The output leaves out noEventsForSelection.
	 */
	@Override
	public String toString() {
		
		String string = "isDay: " + String.valueOf(isDay) + "; isItem: " + String.valueOf(isItem) + "; isLoader: " + String.valueOf(isLoader) + "; noEvents: " + String.valueOf(noEvents) + "; id: " 
			+ String.valueOf(id) + "; idString: " + idString + "; text: " + text + "; title: " + this.title;
		
		return string;
	}
}
