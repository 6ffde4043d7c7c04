/*
 * Shows one of three popups over a parent view: a list of tour stops, a location with a static map
 * and a directions link, or an audio transcript. The static factory inflates the layout, stores
 * its inputs, shows the window and then calls initialize. initialize fills the views for the
 * chosen type and fades the content in. The map view is created only once that fade ends, and
 * onMapReady then places the camera and marker. HidePopup fades out, dismisses, notifies the
 * detail activity for location popups and clears the fields.
 */
package com.fg.iloveny.Collection;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupWindow extends android.widget.PopupWindow implements OnMapReadyCallback {
	
	/**
	 * A type outside these three skips all content setup but still fades the popup in.
	 */
	public static final int TYPE_STOPS = 1;
	public static final int TYPE_LOCATION = 2;
	public static final int TYPE_TRANSCRIPT = 3;
	
	/**
	 * Cleared when the popup is hidden; the map setup checks it for null before use.
	 */
	private FrameLayout rootView;
	private LayoutInflater inflater;
	
	private LinearLayout list;
	
	private int type;
	private JSONObject data;
	
	private DetailActivity detailActivity;

	/**
	 * Private, so instances come only from NewPopupWindow.
	 */
	private PopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}
	
	/**
	 * Fields are assigned before showing because initialize reads type, data and rootView. x and y
	 * are offsets for the given gravity. activity supplies strings and fonts, while detailActivity
	 * is used for stop rows, navigation and callbacks and may be null.
	 */
	public static PopupWindow NewPopupWindow(LayoutInflater inflater, int width, int height, int type, JSONObject data, ViewGroup parent, int gravity, int x, int y, CoreActivity activity, DetailActivity detailActivity) {
		FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.collection_popup_window, parent, false);
		
		PopupWindow popupWindow = new PopupWindow(frameLayout, width, height);
		popupWindow.inflater = inflater;
		popupWindow.detailActivity = detailActivity;

		popupWindow.rootView = frameLayout;

		popupWindow.type = type;
		popupWindow.data = data;
		
		popupWindow.showAtLocation(parent, gravity, x, y);
		
		popupWindow.initialize(activity);
		
		return popupWindow;
	}
	
	private void initialize(CoreActivity activity) {
		// Start point of the fade-in animator at the end of this method.
		rootView.setAlpha(0.0f);
		
		// Tapping the dimmed background outside the content closes the popup.
		rootView.findViewById(R.id.collection_popup_background).setOnClickListener(new HidePopup());

		// Swallow clicks on the content so they don't reach the background
		rootView.findViewById(R.id.collection_popup_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		rootView.findViewById(R.id.collection_popup_close).setOnClickListener(new HidePopup());
		
		TextView headline = (TextView)rootView.findViewById(R.id.collection_popup_headline);
		
		TextView text = (TextView)rootView.findViewById(R.id.collection_popup_text);
		
		list = (LinearLayout)rootView.findViewById(R.id.collection_popup_list);

		switch (type) {
			case TYPE_STOPS:
				headline.setText(activity.getString(R.string.On_this_Tour_));
				headline.setTypeface(activity.getHelveticaLtBold());
				
				try {
					// This local shadows the field, so the list layout is reached through
					// this.list below. Each stop needs "title" and "index", and the index becomes
					// the row's tag.
					JSONArray list = data.getJSONArray("list");
					
					for (int i = 0; i < list.length(); ++i) {
						JSONObject object = list.getJSONObject(i);
						
						// Every row but the first gets a delimiter; three stops put one above rows
						// 1 and 2.
						addListItem(object.getString("title"), object.getInt("index"), i != 0);
					}

					// The list is revealed only if the loop finishes; an exception mid-loop leaves
					// the rows added so far inside a hidden list.
					this.list.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
				
				break;
			case TYPE_LOCATION: {
				// The header gives way to the map container; the map itself is filled only after
				// the fade-in.
				rootView.findViewById(R.id.collection_popup_header).setVisibility(View.GONE);
				rootView.findViewById(R.id.collection_popup_map_container).setVisibility(View.VISIBLE);

				TextView subheadline = (TextView)rootView.findViewById(R.id.collection_popup_subheadline);
				subheadline.setTypeface(activity.getHelveticaLtBold());
				subheadline.setVisibility(View.VISIBLE);
				
				try {
					text.setText(data.getString("address"));
				} catch (Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
				text.setTypeface(activity.getHelveticaLtRoman());
				text.setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.collection_popup_navigate_container).setVisibility(View.VISIBLE);
				TextView navigate = (TextView)rootView.findViewById(R.id.collection_popup_navigate);
				navigate.setTypeface(activity.getHelveticaLtRoman());
				navigate.setOnClickListener(new Navigate());

				rootView.findViewById(R.id.collection_popup_submit_container).setVisibility(View.VISIBLE);
				Button button = (Button)rootView.findViewById(R.id.collection_popup_submit);
				button.setTypeface(activity.getHelveticaLtBold());
				// Here the submit button only closes the popup.
				button.setOnClickListener(new HidePopup());
			}
			
			break;
			case TYPE_TRANSCRIPT:
				headline.setText(activity.getString(R.string.Audio_Transcript));
				headline.setTypeface(activity.getHelveticaLtBold());
				
				try {
					// If "transcript" is missing the error is logged and the text view is still
					// shown.
					text.setText(data.getString("transcript"));
				} catch (Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
				text.setTypeface(activity.getHelveticaLtRoman());
				text.setVisibility(View.VISIBLE);

				break;
		}
		
		// With one value, the animator runs from the current alpha of 0 to 1 over 500 ms.
		ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 1f);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The map is only set up once the popup has faded in
				if (type == TYPE_LOCATION && rootView != null) {
					// MapView needs its lifecycle forwarded: onCreate and onResume here, paired
					// with onPause and onDestroy in HidePopup.
					mapView = (MapView)rootView.findViewById(R.id.mapView);
					mapView.onCreate(null);
					mapView.getMapAsync(PopupWindow.this);
					mapView.onResume();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.setDuration(500);
		animator.start();
	}
	
	/**
	 * block is the stop index stored as the row's tag. Nothing is added when detailActivity or
	 * list is null.
	 */
	private void addListItem(String text, int block, boolean addDelimiter) {
		if (detailActivity != null && list != null) {
			LayoutInflater inflater = detailActivity.getLayoutInflater();
			
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.collection_popup_window_item, list, false);

			if (addDelimiter) {
				layout.findViewById(R.id.collection_popup_window_item_delimiter).setVisibility(View.VISIBLE);
			}
			
			TextView button = (TextView)layout.findViewById(R.id.collection_popup_window_item_button);
			
			button.setTag(block);
			button.setText(text);
			button.setTypeface(detailActivity.getHelveticaLtRoman());
			button.setOnClickListener(new GoToBlock());
			
			list.addView(layout);
		}
	}
	
	private class HidePopup implements View.OnClickListener {
		
		public void onClick(View v) {
			// Fades to alpha 0 over 500 ms; the window is dismissed only when the fade ends.
			ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 0f);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					dismiss();

					// Checked before detailActivity is cleared below, so location popups can
					// notify the activity.
					if (type == TYPE_LOCATION) {
						if (detailActivity != null) detailActivity.locationPopupHidden();
					}
				    
					// Every reference is dropped, so the window holds no activity or views
					// afterwards and cannot be shown again.
					inflater = null;
				    detailActivity = null;
				    rootView = null;
				    list = null;
					type = 0;
					data = null;
					// mapView is null for other types or if the fade-in never reached its end.
					if (mapView != null) {
						mapView.onPause();
						mapView.onDestroy();
					}
					mapView = null;
					map = null;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			animator.setDuration(500);
			animator.start();
		}
		
	}
	
	private class GoToBlock implements View.OnClickListener {

		public void onClick(View v) {
			try {
				// HidePopup ignores its view, so null is fine. Its fade has only just started, so
				// detailActivity is still set when goToBlock runs.
				new HidePopup().onClick(null);
				
				// Unboxes the Integer tag set in addListItem.
				int block = (int)v.getTag();
				
				detailActivity.goToBlock(block);
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
		
	}
	
	private class Navigate implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Both fields are null after hiding, so a tap then does nothing.
			if (data != null && detailActivity != null) {
				try {
					Double latitude = data.getDouble("latitude");
					Double longitude = data.getDouble("longitude");
					
					// Directions URL with the destination and zoom 15, for example latitude 40.5
					// and longitude -74.0 give "daddr=40.5,-74.0".
					String query = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude + "&z=15";
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(query));
					// Without an app that handles the URL this throws, and the catch logs it.
					detailActivity.startActivity(intent);
				} catch (Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
			}
		}
		
	}

	/**
	 * Set when the fade-in ends and cleared when the popup is hidden.
	 */
	private MapView mapView;
	private GoogleMap map;
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Needs "latitude" and "longitude" in data; if either is missing the error is logged and
		// the map gets no camera or marker.
		try {
			Double latitude = data.getDouble("latitude");
			Double longitude = data.getDouble("longitude");
			
			LatLng loc = new LatLng(latitude, longitude);

			UiSettings uiSettings = map.getUiSettings();
			// Gestures and zoom controls are off, so the map is a fixed preview.
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setAllGesturesEnabled(false);

			// Centres on the location at zoom level 14.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.latitude, loc.longitude), 14));

			map.addMarker(new MarkerOptions().position(loc).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
		} catch (Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
	}
	
}
