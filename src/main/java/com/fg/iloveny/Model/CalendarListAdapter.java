/*
 * Renders calendar rows from CalendarListItem entries. Every row comes from one layout, and
 * getView shows or hides its day header, event item, loader and no-events panels according to the
 * item's flags. The flags are tested in the order isDay, isItem, isLoader, noEvents, so the first
 * true one wins. An item with none of them set only gets its background reset, and keeps whatever
 * panels a recycled view last showed. The refresh methods replace, append or drop entries and
 * notify the list. The adapter's context must be a MainActivity, because getView casts it to get
 * fonts and calendar state.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;

import java.util.List;

public class CalendarListAdapter extends ArrayAdapter<CalendarListItem> {

	private int layoutResId;
	public boolean loading = false;
	
	public CalendarListAdapter(Context context, int layoutResource, List<CalendarListItem> objects) {
		super(context, layoutResource, objects);
		
		layoutResId = layoutResource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cast throws ClassCastException if the adapter was built with any context other than
		// a MainActivity.
		final MainActivity mainActivity = (MainActivity) getContext();
		CalendarListItem item = getItem(position);
		LayoutInflater inflater = ((MainActivity) getContext()).getLayoutInflater();
		View view = convertView;
		
		// A recycled view is reused unless the row is a loader. Loader rows always get a freshly
		// inflated view, so the attach listener added further down goes onto a new ImageView each
		// time.
		if (view != null) {
			if (item.isLoader) {				
				view = inflater.inflate(layoutResId, parent, false);				
			}			
		} else {
			view = inflater.inflate(layoutResId, parent, false);
		}
		
		// The background is reset on every call because a recycled view may still carry the white
		// background set by the noEvents branch.
		view.setBackgroundResource(R.color.calendar_list_day_background);
		
		if (item.isDay) { 
			
			TextView textViewDay = (TextView) view.findViewById(R.id.day);
			if (textViewDay != null) {
				textViewDay.setVisibility(View.VISIBLE);
				textViewDay.setTypeface(mainActivity.getHelveticaLtBold());
				textViewDay.setText(item.text);
			}				
			
			FrameLayout frameLayoutItem = (FrameLayout) view.findViewById(R.id.item);
			if (frameLayoutItem != null) {
				frameLayoutItem.setVisibility(View.GONE);				
			}
			
			FrameLayout frameLayoutLoader = (FrameLayout) view.findViewById(R.id.loader);
			if (frameLayoutLoader != null) {
				frameLayoutLoader.setVisibility(View.GONE);				
			}
			
			TextView textViewNoEvents = (TextView) view.findViewById(R.id.noevents);
			if (textViewNoEvents != null) {
				textViewNoEvents.setVisibility(View.GONE);
			}
			
			View delimiter = view.findViewById(R.id.delimiter);
			if (delimiter != null) {
				delimiter.setVisibility(View.GONE);
			}
			
		} else if (item.isItem) {
			
			TextView textViewDay = (TextView) view.findViewById(R.id.day);
			if (textViewDay != null) {
				textViewDay.setVisibility(View.GONE);
			}
			
			FrameLayout frameLayoutItem = (FrameLayout) view.findViewById(R.id.item);
			if (frameLayoutItem != null) {
				frameLayoutItem.setVisibility(View.VISIBLE);
				
				Button button = (Button) frameLayoutItem.findViewById(R.id.button);	
				if (button != null) {
					// The button carries its item as a tag, so the click handler reads the row's
					// current item from the clicked view instead of a value captured when the view
					// was first bound.
					button.setTag(item);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final MainActivity mainActivity = (MainActivity) getContext();
							if (mainActivity != null) {
								mainActivity.goToEvent((CalendarListItem) v.getTag());	
							}
						}					
					});
					button.setContentDescription(item.title + ", " + item.text); //ACCESSIBILITY
				}
				
				TextView textViewTop = (TextView) frameLayoutItem.findViewById(R.id.text_top);
				if (textViewTop != null) {
					textViewTop.setTypeface(mainActivity.getHelveticaLtRoman());
					textViewTop.setText(item.title);
				}
				
				TextView textViewBottom= (TextView) frameLayoutItem.findViewById(R.id.text_bottom);
				if (textViewBottom != null) {
					textViewBottom.setTypeface(mainActivity.getHelveticaLtRoman());
					textViewBottom.setText(item.text);
				}	
			}
			
			FrameLayout frameLayoutLoader = (FrameLayout) view.findViewById(R.id.loader);
			if (frameLayoutLoader != null) {
				frameLayoutLoader.setVisibility(View.GONE);				
			}
			
			TextView textViewNoEvents = (TextView) view.findViewById(R.id.noevents);
			if (textViewNoEvents != null) {
				textViewNoEvents.setVisibility(View.GONE);
			}
			
			View delimiter = view.findViewById(R.id.delimiter);
			if (delimiter != null) {
				delimiter.setVisibility(View.VISIBLE);
			}
			
		} else if (item.isLoader) { 
			
			TextView textViewDay = (TextView) view.findViewById(R.id.day);
			if (textViewDay != null) {
				textViewDay.setVisibility(View.GONE);
			}
			
			FrameLayout frameLayoutItem = (FrameLayout) view.findViewById(R.id.item);
			if (frameLayoutItem != null) {
				frameLayoutItem.setVisibility(View.GONE);				
			}
			
			FrameLayout frameLayoutLoader = (FrameLayout) view.findViewById(R.id.loader);
			if (frameLayoutLoader != null) {
				frameLayoutLoader.setVisibility(View.VISIBLE);
				
				ImageView imageViewLoader = (ImageView) frameLayoutLoader.findViewById(R.id.loader_view);
				if (imageViewLoader != null) {
			        // The animation starts only once the view is attached to a window. The cast
			        // assumes the loader_view background is an AnimationDrawable; any other
			        // background throws when the view is attached.
			        imageViewLoader.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			            @Override
			            public void onViewAttachedToWindow(View v) {
			                AnimationDrawable animation = (AnimationDrawable) v.getBackground();
			                animation.start();
			            }

			            @Override
			            public void onViewDetachedFromWindow(View v) {
			            }
			        });							
				}
			}
			
			TextView textViewNoEvents = (TextView) view.findViewById(R.id.noevents);
			if (textViewNoEvents != null) {
				textViewNoEvents.setVisibility(View.GONE);
			}
			
			View delimiter = view.findViewById(R.id.delimiter);
			if (delimiter != null) {
				delimiter.setVisibility(View.GONE);
			}
			
		} else if (item.noEvents) {			
			
			view.setBackgroundResource(R.color.white);
			
			TextView textViewDay = (TextView) view.findViewById(R.id.day);
			if (textViewDay != null) {
				textViewDay.setVisibility(View.GONE);
			}
			
			FrameLayout frameLayoutItem = (FrameLayout) view.findViewById(R.id.item);
			if (frameLayoutItem != null) {
				frameLayoutItem.setVisibility(View.GONE);				
			}
			
			FrameLayout frameLayoutLoader = (FrameLayout) view.findViewById(R.id.loader);
			if (frameLayoutLoader != null) {
				frameLayoutLoader.setVisibility(View.GONE);				
			}
			
			TextView textViewNoEvents = (TextView) view.findViewById(R.id.noevents);
			if (textViewNoEvents != null) {
				textViewNoEvents.setVisibility(View.VISIBLE);
				if (item.noEventsForSelection) {
					textViewNoEvents.setText(getContext().getString(R.string.calendar_list_noevents_for_selection));					
				} else {
					textViewNoEvents.setText(getContext().getString(R.string.calendar_list_noevents));					
				}
			}
			
			View delimiter = view.findViewById(R.id.delimiter);
			if (delimiter != null) {
				delimiter.setVisibility(View.VISIBLE);
			}
		}

		// This runs after the branches above, so it overrides the loader panel visibility they
		// set. While the calendar is not done, the last row (unless it is a loader) gets its
		// loader panel INVISIBLE rather than GONE, which keeps its space in the layout. For
		// example, with 10 entries, an event at position 9 keeps the loader's space.
		if (!mainActivity.getCalendarDone()) {
			if ((!item.isLoader) && (position == (getCount() - 1))) {				
				FrameLayout frameLayoutLoader = (FrameLayout) view.findViewById(R.id.loader);
				if (frameLayoutLoader != null) {
					frameLayoutLoader.setVisibility(View.INVISIBLE);				
				}
			}
		}
		
		// On API 19 and lower the row's params are swapped for AbsListView.LayoutParams with the
		// same width and height. getLayoutParams is non-null here because inflate was given the
		// parent.
		if (Build.VERSION.SDK_INT <= 19) {
			view.setLayoutParams(new AbsListView.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
		}
		
		return view;
	}
	
	/**
	 * Clears the list before adding, so the list ends up holding exactly the given objects.
	 */
	public void setItemsRefresh(List<CalendarListItem> objects) {
		clear();
		addAll(objects);		
		notifyDataSetChanged();
	}
	
	public void addItemsRefresh(List<CalendarListItem> objects) {
		addAll(objects);		
		notifyDataSetChanged();
	}
	
	/**
	 * Precondition: the list must not be empty, because getItem(-1) throws.
	 */
	public void removeLastItemRefresh() {
		remove(getItem(getCount() - 1));
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the first loader it finds, notifies, then calls itself to rescan from index 0 and
	 * breaks out of the stale loop. Every loader is removed this way, with one recursion level and
	 * one notify per loader.
	 */
	public void removeLoaderItemRefresh() {
		for (int i = 0; i < getCount(); i++) {
			CalendarListItem item = getItem(i);
			if (item != null) {
				if (item.isLoader) {
					remove(item);
					notifyDataSetChanged();
					removeLoaderItemRefresh();
					break;
				}	
			}
		}
	}
	
} // class CalendarListAdapter
