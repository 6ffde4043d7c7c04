/*
 * Shows a paged list of listings for one listing type or search, with a map of matching markers
 * above it and a panel for choosing another centre by address. Once the map is ready, reinitialize
 * picks the endpoint and title from the listing type and schedules LoadListingPageThread. That
 * thread builds a query from the centre and the search and filter fields, then adds one row and
 * one marker per result through the UI thread. It advances listingPage until a short page sets
 * done. Scrolling the loader row into view fetches the next page, while reinitialize, reloadList
 * and the address panel restart from page one. Each restart bumps loadGeneration, and a load that
 * sees a changed value drops its results.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Model.AnimatorRunnable;
import com.fg.iloveny.Model.ContainerRunnable;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.IScrollViewListener;
import com.fg.iloveny.Model.ListingFilterPopup;
import com.fg.iloveny.Model.ListingItem;
import com.fg.iloveny.Model.NetworkedActivity;
import com.fg.iloveny.Model.ObservableScrollView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the scroll listener used for paging and the map callback. In this class, reinitialize
 * is first reached from onMapReady, because it moves the camera and places markers on map.
 */
public class ListingsFragment extends Fragment implements IScrollViewListener, OnMapReadyCallback {
	private int listingType;
	public final static String EXTRA_SHOWMAP = "com.fg.iloveny.EXTRA_SHOWMAP";
	private EditText searchKeywordCityEditText;
	private String searchKeywords;
	private String searchCategory;
	private String searchCity;
	private String searchRegion;
	private String regionTitle;
	private ArrayList<String> searchAmenities;
	private String customAmenity;
	private LatLng customLatLng;
	private FrameLayout mapContainer;
	private TextView titleTextView;
	private FrameLayout searchContainer;
	private MapView mapView;
	private GoogleMap map;
	private ObservableScrollView listingScrollView;
	private LinearLayout listingLayout;
	/**
	 * The 1-based page requested next. Each load that finishes, even a short or failed one,
	 * advances it, and every restart sets it back to 1.
	 */
	private int listingPage = 1;
	/**
	 * Threshold for the last page: a response with fewer than 10 items sets done, although each
	 * request asks for 20 per page. So 7 items end paging and 15 do not.
	 */
	private int limit = 10;
	/**
	 * done and listingLoading gate onScrollChanged, which fetches a new page only when neither is
	 * set.
	 */
	public Boolean done = false;
	public Boolean listingLoading = false;
	/**
	 * Bumped by reinitialize, reloadList and the address submit. A load captures it at start and
	 * discards its output if it has changed, so a slow earlier request cannot add rows to a fresh
	 * list. It is volatile because loads read it off the UI thread.
	 */
	private volatile int loadGeneration = 0;
	/**
	 * Markers for the current list, kept so a restart can remove them from the map. The location
	 * marker is held apart in locationMarker.
	 */
	private List<Marker> markers;
	private LayoutInflater inflater;

	private BitmapDescriptor icon;
	private Marker locationMarker;
	private LinearLayout locationLayout;
	private AutoCompleteTextView locationAddress;
	private Spinner citySpinner;
	private Spinner regionSpinner;
	private Button locationSubmit;
	private ImageButton locationCancel;

	private ArrayList<String> addressList;
	private ArrayAdapter<String> addressAdapter;
	/**
	 * Centre chosen through the address panel. When set, it wins over customLatLng and the saved
	 * location for the camera, the location marker and the query.
	 */
	private LatLng locationLatLng;
	private Timer locationTimer;
	private String listingUrl;
	private Boolean showMap = true;
	/**
	 * Only cleared in the marker click handler, which then re-enables all map gestures.
	 */
	private Boolean mapTooltip = false;
	private View topPlaceholderView;
	/**
	 * Zoom used by every camera move in this class.
	 */
	private float mapZoom = 13f;

	/**
	 * searchAmenities starts empty rather than null. nulify later sets it to null, which the query
	 * builder checks for.
	 */
	public ListingsFragment() {
		searchAmenities = new ArrayList<String>();
	}

	public void setListingType(int listingType) {
		this.listingType = listingType;
	}

	public void setShowMap(Boolean showMap) {
		this.showMap = showMap;
	}

	/**
	 * A custom point together with customAmenity switches to the search endpoint with an amenity
	 * filter. A custom point alone only changes the centre.
	 */
	public void setLatLng(LatLng latLng) {
		customLatLng = latLng;
	}

	public void setAmenity(String amenity) {
		customAmenity = amenity;
	}

	/**
	 * Keywords put the fragment in search mode: listingType becomes 6, reinitialize uses the
	 * search endpoint, and goToDetail reads each row's ListingItem tag. The amenity list is
	 * replaced by a one-item list that may hold null; null entries are skipped when the query is
	 * built.
	 */
	public void setSearch(String keywords, String category, String city, String region, String amenity) {
		searchKeywords = keywords;
		listingType = 6;
		searchCategory = category;
		searchCity = city;
		searchRegion = region;
		searchAmenities = new ArrayList<String>();
		searchAmenities.add(amenity);
	}

	/**
	 * Stores the ids as strings for the query, where region 0 is left out. It then reloads page
	 * one and moves accessibility focus to the filter button.
	 */
	public void setListingFilter(int category, int region) {
		searchCategory = String.valueOf(category);
		searchRegion = String.valueOf(region);
		reloadList();
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			View view = activity.findViewById(R.id.action_bar_filter);
			if (view != null) {
				view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
			}
		}
	}

	// Initialize Methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout baseView = (FrameLayout) inflater.inflate(R.layout.fragment_listings, container, false);
		// Arguments, when present, override values set earlier through setListingType and
		// setShowMap. A malformed bundle is ignored.
		Bundle bundle = getArguments();
		if (bundle != null) {
			try {
				if (bundle.containsKey("listingType")) {
					listingType = bundle.getInt("listingType");
				}
				if (bundle.containsKey("showMap")) {
					showMap = bundle.getBoolean("showMap");
				}
			} catch (Exception e) {
			}
		}
		MainActivity activity = (MainActivity) getActivity();
		this.inflater = inflater;
		topPlaceholderView = baseView.findViewById(R.id.top_placeholder);
		mapContainer = (FrameLayout) baseView.findViewById(R.id.mapView_container);
		mapView = (MapView) baseView.findViewById(R.id.mapView);
		// MapView needs its lifecycle forwarded by hand: onCreate here, and onResume, onPause and
		// onDestroy below. getMapAsync later calls onMapReady, which finishes setup.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		try {
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
		}
		searchContainer = (FrameLayout) baseView.findViewById(R.id.listing_search_container);
		searchKeywordCityEditText = (EditText)baseView.findViewById(R.id.listing_search_keyword_city);
		searchKeywordCityEditText.setTypeface(activity.getAmericanTypewriterStdMed());
		// The keyboard action and the submit button both restart the list. The query then sends
		// the box's text as the keywordscity parameter.
		searchKeywordCityEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				reloadList();
				return true;
			}
		});
		View searchSubmitView = baseView.findViewById(R.id.listing_search_submit);
		searchSubmitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadList();
			}
		});
		listingScrollView = (ObservableScrollView) baseView.findViewById(R.id.listing_scrollview);
		listingScrollView.setIScrollViewListener(this);
		listingLayout = (LinearLayout) baseView.findViewById(R.id.listing_container);
		activity.getListing().initListing(listingLayout);
		markers = new ArrayList<Marker>();

		locationLayout = (LinearLayout) baseView.findViewById(R.id.listing_location_layout);
		locationAddress = (AutoCompleteTextView) baseView.findViewById(R.id.listing_location_address);
		citySpinner = (Spinner) baseView.findViewById(R.id.listing_location_city);
		regionSpinner = (Spinner) baseView.findViewById(R.id.listing_location_region);
		locationSubmit = (Button) baseView.findViewById(R.id.listing_location_submit);
		locationCancel = (ImageButton) baseView.findViewById(R.id.listing_location_cancel);

		locationAddress.setTypeface(activity.getArcherSSmLight());
		// Suggestions can appear from the first typed character; AddressTextWatcher fetches them.
		locationAddress.setThreshold(1);
		locationAddress.addTextChangedListener(new AddressTextWatcher());
		citySpinner.setVisibility(View.GONE);
		regionSpinner.setVisibility(View.GONE);

		titleTextView = (TextView) baseView.findViewById(R.id.listing_title);
		titleTextView.setTypeface(activity.getHelveticaLtBold());

		// In search mode the action bar's search button is hidden.
		if (searchKeywords != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity activity = (MainActivity) getActivity();
					activity.findViewById(R.id.action_bar_search).setVisibility(View.GONE);
				}
			});
		}
		return baseView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	/**
	 * Clears every search, filter and custom-centre field. On the UI thread it also empties the
	 * keyword box, the rows and the markers. It does not reset paging or loadGeneration;
	 * reinitialize does that. Failures, such as a null activity, are logged.
	 */
	public void nulify() {
		try {
			customLatLng = null;
			customAmenity = null;
			regionTitle = null;
			searchKeywords = null;
			searchCategory = null;
			searchCity = null;
			searchRegion = null;
			searchAmenities = null;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (searchKeywordCityEditText != null) {
						searchKeywordCityEditText.setText("");
					}
					if (listingLayout != null) {
						listingLayout.removeAllViews();
					}
				}
			});
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (markers != null) {
						for (int i = 0; i < markers.size(); i++) {
							markers.get(i).remove();
						}
					}
					markers = new ArrayList<Marker>();
				}
			});
		} catch (Exception e) {
			Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
		}
	}

	/**
	 * Restarts the fragment for its current settings. It resets paging, invalidates running loads,
	 * sets up the action bar and the map or list header, picks the endpoint and title, starts page
	 * one and logs a screen view. Any exception, such as a missing or non-numeric saved location,
	 * is logged and skips the remaining steps.
	 */
	public void reinitialize() {
		try {
			done = false;
			listingPage = 1;
			loadGeneration++;
			MainActivity activity = (MainActivity) getActivity();
			initActionBar();
			// With accessibility enabled, the map is hidden even in map mode, leaving only the
			// placeholder and title above the list.
			if (showMap) {
				if (activity.isAccessibilityEnabled()) {
					topPlaceholderView.setVisibility(View.VISIBLE);
					mapContainer.setVisibility(View.GONE);
					searchContainer.setVisibility(View.GONE);
					titleTextView.setVisibility(View.VISIBLE);
				} else {
					topPlaceholderView.setVisibility(View.GONE);
					mapContainer.setVisibility(View.VISIBLE);
					// Same centre priority as locationMarker and the query: geocoded address, then
					// custom point, then saved location.
					if (locationLatLng != null) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, mapZoom));
					} else if (customLatLng != null) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(customLatLng, mapZoom));
					} else {
						LatLng latLng = new LatLng(Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")), Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")));
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapZoom));
					}
					searchContainer.setVisibility(View.GONE);
					titleTextView.setVisibility(View.VISIBLE);
				}
			} else {
				topPlaceholderView.setVisibility(View.VISIBLE);
				mapContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.GONE);
			}
			if (locationTimer == null) {
				locationTimer = new Timer();
			}
			locationMarker();
			// Keywords take precedence over listingType. Types 1 and 11 share the adventures
			// endpoint; the query tells type 11 apart with the collection parameter. A type not
			// listed here keeps the previous listingUrl.
			if (searchKeywords != null) {
				titleTextView.setText(getResources().getString(R.string.Search_results));
				listingUrl = "search/find";
			} else if (listingType == 1) {
				titleTextView.setText(getResources().getString(R.string.Collections));
				listingUrl = "listing/adventures";
			}  else if (listingType == 11) {
				titleTextView.setText(getResources().getString(R.string.Audio_Tours));
				listingUrl = "listing/adventures";
			} else if (listingType == 2) {
				titleTextView.setText(getResources().getString(R.string.Attractions));
				listingUrl = "listing/attractions";
			} else if (listingType == 4) {
				titleTextView.setText(getResources().getString(R.string.Food));
				listingUrl = "listing/restaurants";
			} else if (listingType == 5) {
				titleTextView.setText(getResources().getString(R.string.Places_to_Stay));
				listingUrl = "listing/accommodations";
			} else if (listingType == 10) {
				titleTextView.setText(getResources().getString(R.string.Taste_NY));
				listingUrl = "listing/tasteny";
			} else if (listingType == 9) {
				titleTextView.setText(getResources().getString(R.string.Path_Through_History));
				listingUrl = "listing/pthistory";
			}
			// A custom point with an amenity switches any type to the search endpoint, and the
			// query then sends listingType as the category.
			if (customLatLng != null && customAmenity != null) {
				listingUrl = "search/find";
			}
			// The loader row is shown and listingLoading is set before the delayed load. That way
			// a scroll in the meantime cannot start a second page-one load.
			if (activity.checkForNetworkWithAlert(false)) {
				activity.getListing().addLoadView(done);
				listingLoading = true;
				// run() is called directly, so the load runs on the thread that executes the
				// scheduled task rather than on a new thread.
				CoreActivity.scheduleOnce(new TimerTask() {
					public void run() {
						LoadListingPageThread loadListingPageThread = new LoadListingPageThread();
						loadListingPageThread.run();
					}
				}, 50);
			}
			View searchButton = activity.findViewById(R.id.action_bar_search);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity activity = (MainActivity) getActivity();
					if (activity == null ||
							activity.activityShouldDestroy) {
						return;
					}
					activity.getSearch().goToSearchResult(listingType);
				}
			});
			// Analytics are sent only when there is a network connection.
			if (!activity.checkForNetwork()) {
				return;
			}
			// Type 10 keeps this initial name, and types without a case log the generic name.
			String nsEvent = "TasteNY Listing View";
			switch (listingType) {
				case 1:
					nsEvent = "Adventures Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				case 2:
					nsEvent = "Attractions Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				case 4:
					nsEvent = "Food Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				case 5:
					nsEvent = "Accommodations Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				case 9:
					nsEvent = "PathThroughHistory Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				case 10:
					FlurryAgent.logEvent(nsEvent);
					break;
				case 11:
					nsEvent = "Audio Tours Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
				default:
					nsEvent = "Listing View";
					FlurryAgent.logEvent(nsEvent);
					break;
			}
			activity.sendScreenView(nsEvent, null, nsEvent);
		} catch (Exception e) {
			Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The action bar is set up at once; InitializationThread attaches the panel listeners
		// after a delay of 150.
		initActionBar();
		CoreActivity.scheduleOnce(new TimerTask() {
			public void run() {
				InitializationThread initializationThread = new InitializationThread();
				initializationThread.run();
			}
		}, 150);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// map is stored before initViewAfterMap, whose listeners and reinitialize all use it.
		this.map = googleMap;
		initViewAfterMap();
	}

	private void initViewAfterMap() {
		try {
			// Icon for the location marker; if loading fails, icon stays null.
			icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_location);
		} catch (Exception e) {
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					map.getUiSettings().setZoomControlsEnabled(false);
					map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {

							// For listing markers, the camera centres 0.004 degrees of latitude
							// north of the marker, so the marker sits below the centre with room
							// above it for its info window. Returning true stops the map's default
							// centring.
							if (marker.getSnippet() != null && !marker.getSnippet().equals("location")) {
								LatLng target = marker.getPosition();
								LatLng newTarget = new LatLng(target.latitude + 0.004, target.longitude);
								map.animateCamera(CameraUpdateFactory.newLatLngZoom(newTarget, mapZoom));
								marker.showInfoWindow();
								return true;
							}
							if (mapTooltip) {
								MainActivity activity = (MainActivity)getActivity();
								UiSettings uiSettings = map.getUiSettings();
								uiSettings.setZoomControlsEnabled(false);
								uiSettings.setAllGesturesEnabled(true);
								mapTooltip = false;
							}
							// Tapping the location marker opens the address panel. Returning false
							// leaves the map's default handling in place.
							if (marker.getSnippet().equals("location")) {
								ShowLocationThread showLocationThread = new ShowLocationThread();
								showLocationThread.run();
							}
							return false;
						}
					});
					map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							View view = new Button(getActivity());
							try {
								// The marker title carries the listing id, as "id" or "id-type".
								// The id becomes the view id that goToDetail reads; a title that
								// can't be read is kept as the tag instead.
								view.setId(Integer.valueOf(marker.getTitle().split("-")[0]));
							} catch (Exception e) {
								view.setTag(marker.getTitle());
							}
							// When a list row has this id, passing the row gives goToDetail that
							// row's tag. Otherwise the temporary button is used.
							View row = listingLayout.findViewById(view.getId());
							goToDetail(row != null ? row : view);
						}
					});
					// reinitialize runs only now, once the map settings and listeners are in
					// place.
					reinitialize();
				} catch (Exception e) {
					Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
				}
			}
		});
	}

	@Override
	public void onStart() {
		// Redraws the location marker once a second, after a first delay of one second, on the UI
		// thread. Failures such as a detached fragment are swallowed. onStop cancels the timer.
		locationTimer = new Timer();
		locationTimer.schedule(new TimerTask() {
			public void run() {
				try {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							locationMarker();
						}
					});
				} catch (Exception e) {
				}
			}
		}, 1000, 1000);
		super.onStart();
	}

	@Override
	public void onStop() {
		if (locationTimer != null) {
			locationTimer.cancel();
		}
		super.onStop();
	}

	/**
	 * Sets the action bar for map mode (transparent, empty title) or list mode (title image, white
	 * background, and a filter button that opens ListingFilterPopup). Returns early when the
	 * fragment is detached.
	 */
	public void initActionBar() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		if (showMap) {
			activity.actionBarSetTitle("");
			if (searchKeywords != null || customLatLng != null || customAmenity != null) {
				activity.actionBarShowButtons(false, false, false, false, false);
				activity.actionBarShowMenuBlack();
			} else {
				activity.actionBarShowButtons(false, false, false, false, false);
				activity.actionBarShowMenuBlack();
			}
			if (regionTitle != null) {
				titleTextView.setText(regionTitle);
				activity.findViewById(R.id.action_bar_search).setVisibility(View.VISIBLE);
			}
			activity.actionBarBackground(R.color.transparent);
			activity.actionBarHideDelimiter();
		} else {
			activity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
			activity.actionBarShowButtons(false, false, false, false, false);
			activity.actionBarShowMenuBlack();
			activity.actionBarShowFilter();
			activity.actionBarBackground(R.color.white);
			activity.actionBarShowDelimiter();
			View filterButton = activity.findViewById(R.id.action_bar_filter);
			filterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity activity = (MainActivity) getActivity();
					if (activity == null ||
							activity.activityShouldDestroy) {
						return;
					}
					ListingFilterPopup popup = new ListingFilterPopup();
					// An unset category or region is passed to the popup as 0.
					int searchCategoryInt = searchCategory != null ? Integer.valueOf(searchCategory) : 0;
					int regionCategoryInt = searchRegion != null ? Integer.valueOf(searchRegion) : 0;
					popup.initializeAndShow(inflater, activity, searchCategoryInt, regionCategoryInt);
				}
			});
		}
	}

	// Runnables, Threads, and TimerTasks
	private void hideActionBar() {
		// The shared action bar layout is looked up each time; a missing one is ignored.
		if (getActivity().findViewById(R.id.action_bar_layout) != null) {
			getActivity().findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
		}
	}

	private void showActionBar() {
		if (getActivity().findViewById(R.id.action_bar_layout) != null) {
			getActivity().findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the address panel to full opacity over 500 ms, making it visible and hiding the action
	 * bar when the fade starts. The animator is handed to the UI thread through AnimatorRunnable.
	 */
	private class ShowLocationThread extends Thread {
		public void run() {
			ObjectAnimator a = ObjectAnimator.ofFloat(locationLayout, "alpha", 1f);
			a.setDuration(500);
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
					locationLayout.setVisibility(View.VISIBLE);
					hideActionBar();
				}
			});
			AnimatorRunnable animatorRunnable = new AnimatorRunnable();
			animatorRunnable.animator = a;
			getActivity().runOnUiThread(animatorRunnable);
			super.run();
		}
	}

	/**
	 * Started with start() from the submit button, so the geocoder call runs off the UI thread. An
	 * empty field only gets focus back. Otherwise the first geocoder match becomes locationLatLng
	 * and the list restarts around it. No match makes addresses.get(0) throw; the error is logged
	 * and the panel stays open.
	 */
	private class SubmitLocationThread extends Thread {
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				final MainActivity activity = (MainActivity) getActivity();
				String keyword = locationAddress.getText().toString();
				if (keyword.isEmpty()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationAddress.requestFocus();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.hideKeyboard();
						}
					});
					try {
						Geocoder coder = new Geocoder(activity, Locale.getDefault());
						List<Address> addresses;
						addresses = coder.getFromLocationName(keyword, 1);
						Address address = addresses.get(0);
						locationLatLng = new LatLng(address.getLatitude(), address.getLongitude());
						// Paging is reset here. The generation bump and the clearing happen on the
						// UI thread below, before page one is scheduled.
						listingPage = 1;
						done = false;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MainActivity activity = (MainActivity) getActivity();
								if (activity == null ||
										activity.activityShouldDestroy) {
									return;
								}
								loadGeneration++;
								listingLayout.removeAllViews();
								for (Marker marker : markers) {
									marker.remove();
								}
								markers = new ArrayList<Marker>();
								map.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, mapZoom));
								locationMarker();
								if (activity.checkForNetworkWithAlert(false)) {
									activity.getListing().addLoadView(done);
									listingLoading = true;
									CoreActivity.scheduleOnce(new TimerTask() {
										public void run() {
											LoadListingPageThread loadListingPageThread = new LoadListingPageThread();
											loadListingPageThread.run();
										}
									}, 50);
								}
							}
						});
						// Called directly; the fade itself is still posted to the UI thread.
						HideLocationThread hideLocationThread = new HideLocationThread();
						hideLocationThread.run();
					} catch (Exception e) {
						Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
					}
				}
			} catch (Exception e) {
				Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
			}
			super.run();
		}
	}

	/**
	 * Fades the panel out over 500 ms. Only when the fade ends is the panel set GONE, the action
	 * bar shown and the keyboard hidden.
	 */
	private class HideLocationThread extends Thread {
		public void run() {
			ObjectAnimator a = ObjectAnimator.ofFloat(locationLayout, "alpha", 0f);
			a.setDuration(500);
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					locationLayout.setVisibility(View.GONE);
					showActionBar();
					MainActivity activity = (MainActivity) getActivity();
					activity.hideKeyboard();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			});
			AnimatorRunnable animatorRunnable = new AnimatorRunnable();
			animatorRunnable.animator = a;
			getActivity().runOnUiThread(animatorRunnable);
			super.run();
		}
	}

	/// Map Methods
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		/**
		 * The info window for a listing marker is a button showing the snippet, with the title as
		 * its tag. For the location marker or a marker without a snippet, returning null makes the
		 * map fall back to getInfoContents. That also returns null, so the default window is used.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			if (marker.getSnippet() == null ||
					marker.getSnippet().toString().equals("location")) {
				return null;
			}
			Button button = (Button)inflater.inflate(R.layout.map_infowindow, null);
			button.setText(marker.getSnippet());
			button.setTag(marker.getTitle());
			CoreActivity activity = (CoreActivity)getActivity();
			if (activity != null) {
				button.setTypeface(activity.getHelveticaLtBold());
			}
			return button;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	/**
	 * Replaces the single location marker at the current centre, using the same priority as the
	 * camera. The snippet "location" is what the click handler and the info window adapter check
	 * for. Called once a second by the timer and on each restart.
	 */
	private void locationMarker() {
		try {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				if (locationMarker != null) {
					locationMarker.remove();
				}
				LatLng latLng = null;
				if (locationLatLng != null) {
					latLng = locationLatLng;
				} else if (customLatLng != null) {
					latLng = customLatLng;
				} else {
					latLng = new LatLng(Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")), Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")));
				}
				MarkerOptions markerOptions = new MarkerOptions()
						.position(latLng)
						.snippet("location")
						.icon(icon);
				locationMarker = map.addMarker(markerOptions);
			}
		} catch (Exception e) {
			Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
		}
	}

	/**
	 * Posted to the UI thread once per listing. The marker goes into markers so the next restart
	 * removes it. Failures are ignored, so a listing can end up with a row but no marker.
	 */
	private class MarkerRunnable implements Runnable {
		public JSONObject jsonObject;
		public void run() {
			try {
				MainActivity activity = (MainActivity) getActivity();
				MarkerOptions markerOptions = activity.getListing().createMarkerOptions(jsonObject);
				Marker marker = map.addMarker(markerOptions);
				markers.add(marker);
			} catch (Exception e) {
			}
		}
	}

	/// Listview Methods
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		try {
			MainActivity activity = (MainActivity)getActivity();
			// getLocalVisibleRect returns true when the loader row is at least partly on screen.
			// With no load in progress and more pages left, the next page is scheduled.
			Rect rect = new Rect();
			scrollView.getHitRect(rect);
			if (activity.getListing().getLoader().getLocalVisibleRect(rect) && !listingLoading && !done) {
				if (activity.checkForNetwork()) {
					listingLoading = true;
					CoreActivity.scheduleOnce(new TimerTask() {
						public void run() {
							LoadListingPageThread loadListingPageThread = new LoadListingPageThread();
							loadListingPageThread.run();
						}
					}, 50);
				}
			}
		} catch (Exception e) {
			Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
		}
	}

	/**
	 * Fetches the page listingPage and turns its items into rows and markers.
	 */
	private class LoadListingPageThread extends Thread {
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// Captured before the request and compared after the request, before each item and
			// before advancing. A restart during any of these drops the rest. A dropped load
			// leaves listingLoading to the newer load.
			final int generation = loadGeneration;
			listingLoading = true;
			try {
				MainActivity activity = (MainActivity)getActivity();
				String lat;
				String lng;
				if (locationLatLng != null) {
					lat = String.valueOf(locationLatLng.latitude);
					lng = String.valueOf(locationLatLng.longitude);
				} else if (customLatLng != null) {
					lat = String.valueOf(customLatLng.latitude);
					lng = String.valueOf(customLatLng.longitude);
				} else {
					lat = activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
					lng = activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
				}

				String urlString;
				// Worked example: type 2 on page 2 at lat 40.7, long -73.9 gives
				// "listing/attractions?lat=40.7&long=-73.9&page=2&perpage=20", before the filters
				// below are appended.
				if (searchKeywords != null) {
					// Search listings (All Categories)
					urlString = listingUrl+"?lat="+lat+"&long="+lng+"&page="+String.valueOf(listingPage)+"&perpage="+String.valueOf(20) + "&keywords=" + URLEncoder.encode(searchKeywords, "UTF-8");
				} else if (customLatLng != null && customAmenity != null) {
					// Search listings (Only amenities/near me)
					urlString = listingUrl+"?lat="+lat+"&long="+lng+"&page="+String.valueOf(listingPage)+"&perpage="+String.valueOf(20);
					urlString += "&category="+String.valueOf(listingType);
					urlString += "&amenity="+URLEncoder.encode(customAmenity, "UTF-8");
				} else {
					// Gather listings
					urlString = listingUrl+"?lat="+lat+"&long="+lng+"&page="+String.valueOf(listingPage)+"&perpage="+String.valueOf(20);
				}
				// The filter popup and the keyword box narrow every list, not only search results.
				if (searchCategory != null) {
					urlString += "&category=" + searchCategory;
				}
				// Region "0" is left out; the filter button also uses 0 when no region is set.
				if (searchRegion != null && !searchRegion.equals("0")) {
					urlString += "&region=" + searchRegion;
				}
				if (searchCity != null) {
					urlString += "&city=" + URLEncoder.encode(searchCity, "UTF-8");
				}
				if (searchAmenities != null && searchAmenities.size() > 0) {
					for (String amenity : searchAmenities) {
						if (amenity != null) {
							urlString += "&amenities[]=" + URLEncoder.encode(amenity, "UTF-8");
						}
					}
				}
				if (searchKeywordCityEditText != null && !searchKeywordCityEditText.getText().toString().isEmpty()) {
					urlString += "&keywordscity=" + URLEncoder.encode(searchKeywordCityEditText.getText().toString(), "UTF-8");
				}
				// Type 11 shares the adventures endpoint with type 1, and this parameter marks it.
				if (listingType == 11) {
					urlString += "&collection=1";
				}

				JSONObject json = activity.performRequestToWebserviceOnThread(urlString, true);
				if (generation != loadGeneration) {
					return;
				}
				if (json != null && json.has("listing")) {
					JSONArray jsonArray = json.getJSONArray("listing");

					// Add each listing item
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							if (generation != loadGeneration) {
								return;
							}
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Rows are built here and added through ContainerRunnable on the UI
							// thread. The marker for the same item is posted just before its row,
							// and rows keep the response order. A failing item is logged and
							// skipped.
							View view = activity.getListing().createItem(searchKeywords, listingType, jsonObject);
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									goToDetail(view);
								}
							});
							MarkerRunnable markerRunnable = new MarkerRunnable();
							markerRunnable.jsonObject = jsonObject;
							activity.runOnUiThread(markerRunnable);
							ContainerRunnable containerRunnable = new ContainerRunnable();
							containerRunnable.container = listingLayout;
							containerRunnable.view = view;
							activity.runOnUiThread(containerRunnable);
						} catch (Exception e) {
							Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
						}
					}
					// An empty first page shows the no-data row only in search mode (type 6).
					if (jsonArray.length() == 0 && listingPage == 1 && listingType == 6) {
						View view = activity.getListing().addNoDataItem(listingType);
						ContainerRunnable containerRunnable = new ContainerRunnable();
						containerRunnable.container = listingLayout;
						containerRunnable.view = view;
						activity.runOnUiThread(containerRunnable);
					}
					if (jsonArray.length() < limit) {
						done = true;
					}
				} else {
					// A failed request or a response without a "listing" key ends paging. If this
					// was the first page, a no-data row is shown for any type.
					if (listingPage == 1) {
						View view = activity.getListing().addNoDataItem(listingType);
						ContainerRunnable containerRunnable = new ContainerRunnable();
						containerRunnable.container = listingLayout;
						containerRunnable.view = view;
						activity.runOnUiThread(containerRunnable);
					}
					done = true;
				}
				// A stale load skips both advancing the page and clearing listingLoading.
				if (generation != loadGeneration) {
					return;
				}
				listingPage++;
				listingLoading = false;
				activity.getListing().addLoadView(done);
			} catch (Exception e) {
				Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
				// After an error, listingLoading is cleared only for the current generation, so
				// scrolling can retry. done keeps its value.
				if (generation == loadGeneration) {
					listingLoading = false;
				}
			}
		}
	}

	/// List Other Methods
	public void goToDetail(View view) {
		// Uses the view id as the listing id. In search mode the type comes from the row's
		// ListingItem tag, and an adventure opens StartActivity when its collection flag is 1. A
		// tag that is missing or not a ListingItem is logged and nothing opens. Otherwise the
		// fragment's own listingType picks the screen.
		if (searchKeywords != null) {
			try {
				ListingItem listingItem = (ListingItem)view.getTag();
				Intent intent = new Intent(getActivity(), ListingsDetailActivity.class);
				if (listingItem.getListingType() == 1) {
					if (listingItem.getCollection() == 1) {
						intent = new Intent(getActivity(), StartActivity.class);
					} else {
						intent = new Intent(getActivity(), AdventureV2Activity.class);
					}
				}
				intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listingItem.getListingType());
				intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", view.getId());
				startActivity(intent);
			} catch (Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		} else if (listingType == 1) {
			Intent intent = new Intent(getActivity(), AdventureV2Activity.class);
			intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", view.getId());
			startActivity(intent);
		} else if (listingType == 11) {
			Intent intent = new Intent(getActivity(), StartActivity.class);
			intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", view.getId());
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), ListingsDetailActivity.class);
			intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listingType);
			intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", view.getId());
			startActivity(intent);
		}
	}

	/**
	 * Restarts from page one for the current filters. Unlike reinitialize, it leaves the map
	 * camera, title and action bar alone.
	 */
	private void reloadList() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.hideKeyboard();
			if (!activity.activityShouldDestroy) {
				listingPage = 1;
				done = false;
				// After this bump, a load still running drops its results and leaves
				// listingLoading alone, so clearing it here is not undone.
				loadGeneration++;
				listingLoading = false;
				listingLayout.removeAllViews();
				for (Marker marker : markers) {
					marker.remove();
				}
				markers = new ArrayList<Marker>();
				if (activity.checkForNetworkWithAlert(false)) {
					activity.getListing().addLoadView(done);
					listingLoading = true;
					CoreActivity.scheduleOnce(new TimerTask() {
						public void run() {
							LoadListingPageThread loadListingPageThread = new LoadListingPageThread();
							loadListingPageThread.run();
						}
					}, 50);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The map references are dropped after mapView.onDestroy, so the fragment no longer holds
		// the map once its view is destroyed.
		if (mapView != null) {
			mapView.onDestroy();
		}
		inflater = null;
		mapView = null;
		map = null;
		super.onDestroy();
	}

	/// Auto Complete Methods
	private class AddressTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count > 0 holds only when text is inserted, so deletions fetch no suggestions. Each
			// insert schedules its own request after a delay of 50, and earlier requests are not
			// cancelled.
			if (count > 0) {
				AutocompleteTimerTask task = new AutocompleteTimerTask();
				task.textView = locationAddress;
				CoreActivity.scheduleOnce(task, 50);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Carries the text view into AutocompleteThread and calls its run() directly on the task's
	 * thread.
	 */
	private class AutocompleteTimerTask extends TimerTask {
		public AutoCompleteTextView textView;
		public void run() {
			AutocompleteThread autocompleteThread = new AutocompleteThread();
			autocompleteThread.textView = textView;
			autocompleteThread.run();
		}
	}

	private class AutocompleteThread extends Thread {
		public AutoCompleteTextView textView;
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			String keyword = textView.getText().toString();
			try {
				MainActivity activity = (MainActivity) getActivity();
				// Suggestions are requested around the saved location, not the panel's current
				// centre, with a radius of 50000.
				String url = NetworkedActivity.GoogleApisUrl() + "maps/api/place/autocomplete/json?key=YOUR_API_KEY&input="+ URLEncoder.encode(keyword, "UTF-8")+"&sensor=true&location="+activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")+","+activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")+"&radius="+ 50000;
				JSONObject json = activity.performRequestToWebserviceOnThread(url, false);
				if (json != null) {
					// Only status "OK" replaces the suggestions; any other status keeps the
					// current adapter. Each prediction's description becomes one entry, and a new
					// adapter is set on the UI thread.
					if (json.getString("status").equals("OK")) {
						addressList = new ArrayList<String>();
						JSONArray jsonArray = json.getJSONArray("predictions");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							String description = item.getString("description");
							addressList.add(description);
						}
						addressAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, addressList);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								locationAddress.setAdapter(addressAdapter);
							}
						});
					}
				}
			} catch (Exception e) {
				Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
			}
			super.run();
		}
	}

	/**
	 * Attaches the address panel's listeners and the concierge button's listener. It runs directly
	 * from the task scheduled in onActivityCreated.
	 */
	private class InitializationThread extends Thread {
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				MainActivity activity = (MainActivity) getActivity();
				// Returning true consumes every touch on the panel, so taps do not reach the map
				// or list behind it, and each touch hides the keyboard.
				locationLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						MainActivity activity = (MainActivity) getActivity();
						activity.hideKeyboard();
						return true;
					}
				});
				locationSubmit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// start() puts geocoding on a new thread. Cancel calls HideLocationThread
						// directly, since its fade is posted to the UI thread anyway.
						SubmitLocationThread submitLocationThread = new SubmitLocationThread();
						submitLocationThread.start();
					}
				});
				locationCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						HideLocationThread hideLocationThread = new HideLocationThread();
						hideLocationThread.run();
					}
				});
				// The concierge button is optional; when the activity has none, no listener is
				// set.
				View conciergeButton = activity.findViewById(R.id.action_bar_concierge);
				if (conciergeButton != null) {
					conciergeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MainActivity activity = (MainActivity) getActivity();
							activity.showConcierge(true);
						}
					});
				}
			} catch (Exception e) {
				Log.e("iloveny", "Exception: "+Log.getStackTraceString(e));
			}
		}
	}
}
