/*
 * Builds a home screen that lists places for a chosen region and category. onCreateView settles
 * the region from the fragment arguments, a pending change, a short-lived cache or a background
 * geocode, and Initialize then wires the list, its adapter and scroll handling and may restore
 * saved preferences. initViews gets a container holding the header views; it sets up the region
 * header and two rows of category buttons, and 150 ms later it applies the starting category.
 * Every change of region, category or subcategory updates the regionId, category and
 * selectedSubcategories fields and saves them to preferences. loadItems then turns those fields
 * into a query string and hands it to MetroAdapter on the UI thread. A separate offline path waits
 * for a lock preference, then slides in a detail list built from cached JSON, and its More items
 * either rebuild the fragment for that region and type or reveal hidden tiles in place.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.fg.iloveny.Core.Cache.StoreKt;
import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.Core.FirebaseKt;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.MetroAdapter;
import com.fg.iloveny.Model.OfflineDetailAdapter;
import com.fg.iloveny.Model.OfflineDetailItem;
import com.fg.iloveny.Model.OfflineMetroProviderKt;
import com.fg.iloveny.Model.Promo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    /**
     * Key for the region id kept in StoreKt's temporary store. onCreateView reads it first, and
     * after geocoding it writes it back with an expiry 300 seconds ahead.
     */
    public static final String CACHE_REGIONID_KEY = "MainActivity_regionId";
    /**
     * Preference keys for the last category, region and subcategory selection. The methods below
     * read and write these entries with the same literal strings, so changing a value here alone
     * does not change where data is stored.
     */
    public static final String PREFERENCES_METRO_CATEGORY = "PREFERENCES_METRO_CATEGORY";
    public static final String PREFERENCES_METRO_REGIONID = "PREFERENCES_METRO_REGIONID";
    public static final String PREFERENCES_METRO_SUBCATEGORIES = "PREFERENCES_METRO_SUBCATEGORIES";
    /**
     * Static, so every instance shares it. When true, category highlighting adds the
     * metro_home_cms_category_start dimension to the scroll offset. Most first-row category
     * buttons reset it to false before switching; the listing button and the second-row buttons
     * leave it as it is.
     */
    public static boolean fromHomeCms = false;
    public MainFragment() {
    }
    private LayoutInflater inflater;
    private FrameLayout parentLayout;
    private Button region;
    /**
     * Region whose listings are shown. It stays 6 until the arguments, a pending change, the cache
     * or geocoding replace it. A value of 0 switches the welcome text to the out-of-state string
     * and adds a location-permission hit in sendGAHit.
     */
    private int regionId = 6;
    /**
     * Region marked as current in the region popup. -1 means unset, and in that case Initialize
     * copies regionId into it.
     */
    private int currentRegionId = -1;
    private FrameLayout regionPopup;
    /**
     * First row of filter buttons, looked up in the container passed to initViews. Each category
     * button's tag holds the category number that its click passes to changeCategory and that the
     * highlight loops compare against.
     */
    private Button everything, adventures, attractions, events, food, accommodations, tasteny, pthistory, subcategory;
    /**
     * Second row of the same buttons, looked up in parentLayout. UpdateCategoriesThread and
     * showHideSubcategoryFilterButton act on this row only while the list is scrolled past its
     * first item.
     */
    private Button everything2, adventures2, attractions2, events2, food2, accommodations2, tasteny2, pthistory2, subcategory2;
    private Button listingCms;
    /**
     * True until changeCategory has once resized the last button's frame. On that first call,
     * highlighting is deferred 50 ms so the new margin is laid out before frame positions are
     * read.
     */
    private Boolean initLastButton = true;
    /**
     * Selected category; 8 is the tag of the everything button. Its value picks the subcategory
     * list in getSubcategoriesFromJson and the label in sendGAHit and updateTitleImageText.
     */
    private int category = 8;
    /**
     * Parsed from the subcategories argument, and getSubcategoriesFromJson reads its nested
     * subcategories object. While it is null, showHideSubcategoryFilterButton leaves the button
     * alone and the popup list stays empty.
     */
    private JSONObject subcategories;
    private FrameLayout subcategoryPopup;
    private Button scrolltop;
    private ListView listView;
    private PopupWindow offlinePopup;
    private MetroAdapter metroAdapter;

    private Button collections;
    private ImageLoader imageLoader;
    private LinearLayout offlineDetail;
    private ListView offlineDetailList;
    private OfflineDetailAdapter offlineDetailAdapter;
    private LinearLayout offlineList;
    /**
     * Resting y position of the offline detail panel, captured the first time it is shown; -1
     * until then. Both slide animations move between this value and this value plus the panel
     * height.
     */
    private float offlineDetailY = -1;
    /**
     * True while the offline detail panel is shown; shouldRestartFragment reports it.
     */
    private Boolean offlineDetailVisible = false;
    /**
     * Region and category requested by a More item; -1 means none. Both live on the instance, so
     * they survive the detach and attach in MoreAnimatorListener. They take priority over the
     * arguments in onCreateView and over the saved preference in InitializationThread, and
     * restartFragment resets them.
     */
    private int changeToRegionId = -1;
    private int changeToCategory = -1;
    private Boolean showMetro = false;
    /**
     * Polling timer created by offlineDetail. OfflineDetailTimerTask cancels it once the lock
     * preference clears, and onDestroy cancels one that is still running.
     */
    private Timer offlineTimer;
    private JSONObject promo;
    /**
     * Subcategory names the user picked for the current category. changeCategory replaces it with
     * a new empty list, and Initialize may restore it from preferences. loadItems sends only the
     * entries that appear in the current category's subcategory list.
     */
    private ArrayList<String> selectedSubcategories;
    /**
     * Read by initFilterButtons to show or hide the collections button's frame, so initViews must
     * store it before calling that method.
     */
    private boolean toursShouldShow = false;
    private boolean sendOfflineGAHit = false;

    /**
     * Tag attached to each subcategory popup button, holding the name shown and whether it is
     * currently selected. changeSubcategory flips status and updates selectedSubcategories to
     * match.
     */
    private class SubcategoryHolder {
        public String subcategory = "";
        public Boolean status = false;
        public SubcategoryHolder() {

        }
    }

    /**
     * Static region seen by the previous Initialize in this process; -1 means no instance has
     * initialized yet. Initialize compares the new region against it to decide whether to restore
     * the saved subcategories and region, then overwrites it.
     */
    private static int lastMasterRegion = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Shared ImageLoader instance; OfflineDetailRunnable uses it to load cached images
        // synchronously.
        imageLoader = ImageLoader.getInstance();

        // Each argument is optional and read only if present. One try block wraps them all, so if
        // a JSON string fails to parse, the error is logged and the keys after it are not read.
        Bundle extras = getArguments();

        if (extras != null) {
            try {
                if (extras.containsKey("regionId")){
                    regionId = extras.getInt("regionId");
                }
                if (extras.containsKey("currentRegionId")){
                    currentRegionId = extras.getInt("currentRegionId");
                }
                if (extras.containsKey("category")){
                    category = extras.getInt("category");
                }
                if (extras.containsKey("subcategories")){
                    subcategories = new JSONObject(extras.getString("subcategories"));
                }
                if (extras.containsKey("selectedSubcategories")){
                    selectedSubcategories = extras.getStringArrayList("selectedSubcategories");
                }
                if (extras.containsKey("promo")){
                    promo = new JSONObject(extras.getString("promo"));
                }
                if (extras.containsKey("metro")) {
                    showMetro = extras.getBoolean("metro");
                }
            }catch (Exception e){
                Log.e("iloveny",e.toString());
            }
        }

        // A pending change from a More item takes priority over the argument values read above.
        if (changeToRegionId >= 0){
            regionId = changeToRegionId;
        }

        if (changeToCategory >= 0){
            category = changeToCategory;
        }

        // The hosting activity must be a MainActivity, because the cast here and the ones
        // throughout the class depend on it.
        final MainActivity activity = ((MainActivity)getActivity());
        parentLayout = (FrameLayout) inflater.inflate(R.layout.fragment_main, container, false);

        // With a pending change the region is already known, so the view is built right away
        // without checking the cache or the location.
        if (changeToRegionId >= 0 || changeToCategory >= 0){
            Initialize(inflater, container, activity);
        }else{

            try{
                // This read either succeeds, and initialization continues at once, or throws
                // NullPointerException. That is the only exception caught here, and it leads to
                // the geocoding branch.
                regionId = StoreKt.GetTemporaryValueInt(CACHE_REGIONID_KEY);
                Initialize(inflater, container, activity);
            }catch (NullPointerException e){
                Log.e("iloveny", Log.getStackTraceString(e));

                activity.addProgressBar(true, container);

                // No cached region yet: geocode the current location off the main thread
                final Handler handler = new Handler(Looper.getMainLooper());
                // The geocode call runs on a plain thread. Its result is applied through the
                // main-looper Handler because Initialize touches views.
                Thread t = new Thread(() -> {
                    final CoreActivity.CurrentLocationRegion currentLocationRegion = activity.geocodeCurrentLocationToRegionId();
                    handler.post(() -> {
                        try {
                            // The geocoded region also becomes CoreExtendedActivity.currentRegion,
                            // which onActivityCreated tests when deciding whether to show the
                            // metro map button.
                            CoreExtendedActivity.currentRegion = currentLocationRegion.regionId;

                            regionId = currentLocationRegion.regionId;

                            // The first argument is the current time in seconds plus 300. For
                            // example, a clock of 1,000,000 ms gives 1000 + 300 = 1300.
                            StoreKt.SetTemporaryValueInt(System.currentTimeMillis() / 1000L + 5 * 60L, CACHE_REGIONID_KEY, currentLocationRegion.regionId);

                            activity.removeProgressBar();

                            Initialize(inflater, container, activity);
                        }catch (Exception ex){
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }
                    });
                });
                t.start();
            }
        }

        // The concierge and metro map buttons belong to the activity's action bar, so their
        // listeners are set again every time this view is created.
        activity.findViewById(R.id.action_bar_concierge).setOnClickListener(v -> {
            ((MainActivity)getActivity()).showConcierge(true);
        });

        activity.findViewById(R.id.action_bar_metro_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showMetroMap(false);
            }
        });

        // Returned before asynchronous initialization finishes. On the geocoding path the list
        // gets no adapter until the posted runnable runs Initialize.
        return parentLayout;
    }

    /**
     * Wires the list and may restore saved state for the region now in regionId. It must run on
     * the main thread after parentLayout has been inflated, since it looks up views in it.
     */
    private void Initialize(LayoutInflater inflater, ViewGroup container, MainActivity activity) {

        FirebaseKt.getInstance().RegisterForRegion(regionId);

        listView = (ListView)parentLayout.findViewById(R.id.main_list);

        // The scroll-to-top button starts hidden with tag 0. adapterOnScroll treats the tag as a
        // shown flag (0 hidden, 1 shown), so fades run only when the state changes.
        scrolltop = (Button)parentLayout.findViewById(R.id.list_scrolltop);
        scrolltop.setVisibility(View.GONE);
        scrolltop.setTag(0);
        scrolltop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView != null) {
                    listView.smoothScrollToPosition(0);
                }
            }
        });

        this.inflater = inflater;
        // A new adapter is created on every Initialize and replaces the field's earlier one.
        // addTop(true) is called before any items are requested; loadItems later feeds the adapter
        // through setParamsRefresh.
        metroAdapter = new MetroAdapter(activity, R.layout.metro_list_item);
        listView.setAdapter(metroAdapter);
        metroAdapter.addTop(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                MainActivity mActivity = (MainActivity)getActivity();
                if (mActivity != null) {
                    mActivity.activityShouldDestroy.booleanValue();
                }
                adapterOnScroll(i);
            }
        });
        // Turning off clipping lets child views draw beyond the list's bounds and into its
        // padding.
        listView.setClipChildren(false);
        listView.setClipToPadding(false);

            // currentRegionId is filled only when still unset, so a value from the arguments
            // survives; otherwise it takes the region resolved above.
            if(currentRegionId < 0){
                currentRegionId = regionId;
            }

            // The arguments may not supply a selection. An empty list keeps the size checks in
            // loadItems and in the popup code from dereferencing null.
            if (selectedSubcategories == null){
                selectedSubcategories = new ArrayList<String>();
            }

            // If an earlier instance showed a different region, the new region becomes current and
            // saved preferences are ignored; for example, lastMasterRegion 6 with regionId 7. On
            // the first initialization (-1), or for the same region, the stored subcategories and
            // region are restored.
            if (lastMasterRegion >= 0 && regionId != lastMasterRegion) {
                currentRegionId = regionId;
            } else {
                if (activity.loadFromPreferencesString("PREFERENCES_METRO_SUBCATEGORIES") != null) {
                    // The list is rebuilt from the stored JSON array. If parsing fails part way,
                    // the names read before the failure remain and the error is ignored.
                    try {
                        selectedSubcategories = new ArrayList<String>();
                        JSONArray sub = new JSONArray(activity.loadFromPreferencesString("PREFERENCES_METRO_SUBCATEGORIES"));
                        for (int i = 0; i < sub.length(); i++) {
                            selectedSubcategories.add(sub.getString(i));
                        }
                    } catch (Exception e) {
                    }
                }
                if (activity.loadFromPreferencesString("PREFERENCES_METRO_REGIONID") != null) {
                    // This goes through changeRegionNameId, so the header text and title are
                    // refreshed when present and the value is written back to preferences. No
                    // items are loaded here.
                    changeRegionNameId(Integer.valueOf(activity.loadFromPreferencesString("PREFERENCES_METRO_REGIONID")));
                }

        }

        // Recorded after the comparison above, so the next instance compares against this region.
        lastMasterRegion = regionId;
    }

    /**
     * Sets up the header inside container, which must hold metro_welcome, metro_region,
     * metro_region_arrow, metro_subheadline and the first row of filter buttons. It returns
     * silently when the fragment has no activity.
     */
    public void initViews(ViewGroup container, boolean toursShouldShow2) {
        final MainActivity activity = ((MainActivity)getActivity());
        if (activity == null) {
            return;
        }
        toursShouldShow = toursShouldShow2;
        TextView view = (TextView) container.findViewById(R.id.metro_welcome);
        view.setTypeface(activity.getHelveticaLtBold());
        // Region 0 gets the out-of-state welcome string; any other region gets the plain welcome
        // string.
        if (regionId == 0) {
            view.setText(R.string.metro_region_welcome_outofstate);
        } else {
            view.setText(R.string.Welcome_to);
        }
        region = (Button)container.findViewById(R.id.metro_region);
        region.setTypeface(activity.getHelveticaLtBold());
        region.setText(MainActivity.getNameForRegion(regionId));
        // Screen readers hear the region name followed by the change-region hint.
        region.setContentDescription(region.getText() + ", " + activity.getString(R.string.Change_region));

        TextView headline = (TextView) container.findViewById(R.id.metro_subheadline);
        headline.setTypeface(activity.getHelveticaLtBold());

        // The region button and the arrow next to it both open the region popup.
        region.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegionPopup();
                MainActivity mActivity = ((MainActivity)getActivity());
            }
        });

        View arrow = container.findViewById(R.id.metro_region_arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegionPopup();
                MainActivity mActivity = ((MainActivity)getActivity());
            }
        });

        initFilterButtons(activity, container);

        // The category restore is delayed 150 ms. run() is called directly, so the
        // InitializationThread body executes on the thread running this TimerTask, not on a new
        // thread; changeCategory then posts its view work back to the UI thread.
        CoreActivity.scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                new InitializationThread().run();
            }
        },150);


    }

    /**
     * Looks up each filter button, sets its font and tags it with its category number; a click
     * passes that tag to changeCategory. The second row is bound only when parentLayout exists.
     */
    private void initFilterButtons(final MainActivity activity, ViewGroup container) {
        everything = (Button)container.findViewById(R.id.metro_everything);
        everything.setTypeface(activity.getArcherSSmBook());
        everything.setTag(8);
        everything.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        // Category 21 does not reset fromHomeCms, so the home-CMS padding offset can still apply
        // when it is chosen.
        listingCms = (Button)container.findViewById(R.id.metro_listing_cms);
        listingCms.setTypeface(activity.getArcherSSmBook());
        listingCms.setTag(21);
        listingCms.setOnClickListener(view -> {
            changeCategory((Integer) view.getTag());
        });

        adventures = (Button)container.findViewById(R.id.metro_adventures);
        adventures.setTypeface(activity.getArcherSSmBook());
        adventures.setTag(1);
        adventures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        collections = (Button)container.findViewById(R.id.metro_collections);
        collections.setTypeface(activity.getArcherSSmBook());
        collections.setTag(11);
        collections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });
        // Visibility is set on the button's parent, and the cast requires that parent to be a
        // FrameLayout.
        if(toursShouldShow){
            ((FrameLayout)collections.getParent()).setVisibility(View.VISIBLE);
        }else{
            ((FrameLayout)collections.getParent()).setVisibility(View.GONE);
        }

        attractions = (Button)container.findViewById(R.id.metro_attractions);
        attractions.setTypeface(activity.getArcherSSmBook());
        attractions.setTag(2);
        attractions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        events = (Button)container.findViewById(R.id.metro_events);
        events.setTypeface(activity.getArcherSSmBook());
        events.setTag(3);
        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        food = (Button)container.findViewById(R.id.metro_food);
        food.setTypeface(activity.getArcherSSmBook());
        food.setTag(4);
        food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        accommodations = (Button)container.findViewById(R.id.metro_accommodations);
        accommodations.setTypeface(activity.getArcherSSmBook());
        accommodations.setTag(5);
        accommodations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        tasteny = (Button)container.findViewById(R.id.metro_tasteny);
        tasteny.setTypeface(activity.getArcherSSmBook());
        tasteny.setTag(10);
        tasteny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        pthistory = (Button)container.findViewById(R.id.metro_pthistory);
        pthistory.setTypeface(activity.getArcherSSmBook());
        pthistory.setTag(9);
        pthistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromHomeCms = false;
                changeCategory((Integer)view.getTag());
            }
        });

        // The subcategory button carries no category tag; it opens the subcategory popup instead.
        subcategory = (Button)container.findViewById(R.id.metro_subcategory);
        subcategory.setTypeface(activity.getArcherSSmBook());
        subcategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubcategoryFilter();
            }
        });

        if (parentLayout != null) {

            // Second-row buttons keep fromHomeCms unchanged when clicked.
            everything2 = (Button) parentLayout.findViewById(R.id.metro_everything2);
            everything2.setTypeface(activity.getArcherSSmBook());
            everything2.setTag(8);
            everything2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            adventures2 = (Button) parentLayout.findViewById(R.id.metro_adventures2);
            adventures2.setTypeface(activity.getArcherSSmBook());
            adventures2.setTag(1);
            adventures2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            attractions2 = (Button) parentLayout.findViewById(R.id.metro_attractions2);
            attractions2.setTypeface(activity.getArcherSSmBook());
            attractions2.setTag(2);
            attractions2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            events2 = (Button) parentLayout.findViewById(R.id.metro_events2);
            events2.setTypeface(activity.getArcherSSmBook());
            events2.setTag(3);
            events2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            food2 = (Button) parentLayout.findViewById(R.id.metro_food2);
            food2.setTypeface(activity.getArcherSSmBook());
            food2.setTag(4);
            food2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            accommodations2 = (Button) parentLayout.findViewById(R.id.metro_accommodations2);
            accommodations2.setTypeface(activity.getArcherSSmBook());
            accommodations2.setTag(5);
            accommodations2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            tasteny2 = (Button) parentLayout.findViewById(R.id.metro_tasteny2);
            tasteny2.setTypeface(activity.getArcherSSmBook());
            tasteny2.setTag(10);
            tasteny2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            pthistory2 = (Button) parentLayout.findViewById(R.id.metro_pthistory2);
            pthistory2.setTypeface(activity.getArcherSSmBook());
            pthistory2.setTag(9);
            pthistory2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCategory((Integer) view.getTag());
                }
            });

            subcategory2 = (Button) parentLayout.findViewById(R.id.metro_subcategory2);
            subcategory2.setTypeface(activity.getArcherSSmBook());
            subcategory2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubcategoryFilter();
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity activity = ((MainActivity) getActivity());
        // Configures the shared action bar for this screen: no buttons, black menu, white
        // background and a delimiter.
        activity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
        activity.actionBarShowButtons(false, false, false, false, false);
        activity.actionBarShowMenuBlack();
        // The metro map button appears only when the current region is not 0 and accessibility is
        // off; otherwise the dummy end view is shown instead.
        boolean hasMap = CoreExtendedActivity.currentRegion != 0;
        if (hasMap && !activity.isAccessibilityEnabled()) {
            activity.actionBarShowMetroMap();
            activity.findViewById(R.id.action_bar_dummy_end).setVisibility(View.GONE);
        }
        else {
            activity.findViewById(R.id.action_bar_dummy_end).setVisibility(View.VISIBLE);
        }
        activity.actionBarBackground(R.color.white);
        activity.actionBarShowDelimiter();
        // One-shot flag: it is cleared before sending, so each time it is set it yields at most
        // one everything-screen hit, and only when the network check passes.
        if (sendOfflineGAHit) {
            sendOfflineGAHit = false;
            if (activity.checkForNetwork()) {
                String screenName = "Home - New York State - Everything";
                activity.sendScreenView(screenName, null, screenName);
            }
        }

        // Skipped while the layout has not been inflated.
        if (this.parentLayout != null) {
            Debug.AddDeveloperButton(activity, this.parentLayout);
        }
    }

    /**
     * Sends a screen view named after the region and category when a network is available. For
     * example, category 4 gives "Home - ", the region name, " - " and the Food_amp_Drink string.
     * Categories without a case, such as 11 or 21, send only "Home - " plus the region name. Any
     * exception, including a missing activity, is swallowed.
     */
    private void sendGAHit() {
        try {
            MainActivity activity = (MainActivity)getActivity();
            if (activity.checkForNetwork()) {
                String screenName = "Home - " + MainActivity.getNameForRegion(regionId);
                switch (category) {
                    case 1:
                        screenName += " - " + getString(R.string.Collections);
                        break;
                    case 2:
                        screenName += " - " + getString(R.string.Attractions);
                        break;
                    case 3:
                        screenName += " - " + getString(R.string.Events);
                        break;
                    case 4:
                        screenName += " - " + getString(R.string.Food_amp_Drink);
                        break;
                    case 5:
                        screenName += " - " + getString(R.string.Places_to_Stay);
                        break;
                    case 8:
                        screenName += " - " + getString(R.string.Everything);
                        break;
                    case 9:
                        screenName += " - " + getString(R.string.Path_Through_History);
                        break;
                    case 10:
                        screenName += " - " + getString(R.string.Taste_NY);
                        break;
                }
                activity.sendScreenView(screenName, null, screenName);
                // Region 0 adds a second hit that records the location permission state.
                if (regionId == 0) {
                    // Both fine and coarse location must be granted to count as granted; if either
                    // is missing, the hit records refused.
                    if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        activity.sendScreenView("Home - New York State - Location granted", null, "Home - New York State - Location granted");
                    } else {
                        activity.sendScreenView("Home - New York State - Location refused", null, "Home - New York State - Location refused");
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Carries the query string built by loadItems to the UI thread. regionId and category are read
     * when run executes, not when the runnable was created.
     */
    private class MetroAdapterRunnable implements Runnable {
        public String params;
        @Override
        public void run() {
            metroAdapter.setParamsRefresh(params,regionId,category);
        }
    }

    /**
     * Polling task that offlineDetail schedules every second. Each tick does nothing while the
     * activity is gone or the PREFERENCES_LOCK preference is true. The first tick that finds it
     * false cancels the timer and posts OfflineDetailRunnable for its region; for example, a lock
     * that clears after 2.5 s lets the tick at 3 s build the panel.
     */
    private class OfflineDetailTimerTask extends TimerTask {
        public int regionId;
        @Override
        public void run() {
            final MainActivity activity = ((MainActivity) getActivity());
            if (activity != null && !activity.activityShouldDestroy) {
                if (!activity.loadFromPreferencesBoolean("PREFERENCES_LOCK")) {
                    // The timer is cancelled from inside its own task, so no further ticks follow
                    // this one.
                    if (offlineTimer != null) {
                        offlineTimer.cancel();
                    }
                    offlineTimer = null;
                    OfflineDetailRunnable r = new OfflineDetailRunnable();
                    r.regionId = regionId;
                    activity.runOnUiThread(r);
                }
            }
        }
    }

    /**
     * Rebuilds the offline detail list for one region from cached data on the UI thread, then
     * slides the panel up. Items are added in this order: slideshow, name headline, subhead text,
     * then for each listing type a subheadline, its tiles and, when online, a More item. With
     * nothing cached it shows an alert instead, and the progress bar is removed in both cases.
     */
    private class OfflineDetailRunnable implements Runnable {
        public int regionId;
        @Override
        public void run() {
            final MainActivity activity = (MainActivity)getActivity();
            if (activity != null && !activity.activityShouldDestroy) {
                // Cleared first so a region opened earlier leaves no items behind.
                offlineDetailAdapter.clear();
                offlineDetailAdapter.notifyDataSetChanged();

                // A null result skips the whole panel and leads to the alert at the end.
                JSONObject cached = Cached.get(activity, 7, regionId);
                if (cached != null) {

                    try {
                        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
                        // Images are matched to files by their index in the files array, so
                        // entries of other types still use up an index. For example, a file at
                        // index 2 loads cached_image_7_<region>_2.png even if index 1 was not a
                        // file. Images that fail to load are skipped.
                        JSONArray media = cached.getJSONArray("files");
                        if (media != null) {
                            for (int i = 0; i < media.length(); i++) {
                                JSONObject file = media.getJSONObject(i);
                                String fileType = file.getString("type");
                                if (fileType.equals("file")) {
                                    String imageUri = "file://" + activity.getFilesDir().getPath() + "/cached_image_" + String.valueOf(7) + "_" + String.valueOf(regionId) + "_" + String.valueOf(i) + ".png";
                                    Bitmap b = imageLoader.loadImageSync(imageUri);
                                    if (b != null) {
                                        images.add(b);
                                    }
                                }
                            }
                        }
                        // The slideshow gets getScreenSize(false) and 45 percent of
                        // getScreenSize(true); a value of 2000 for the latter gives 2000 / 100 *
                        // 45 = 900.
                        if (images.size() > 0) {
                            OfflineDetailItem i = new OfflineDetailItem();
                            i.initializeSlideshow(images, activity.getScreenSize(false), activity.getScreenSize(true) / 100.0F * 45.0F);
                            offlineDetailAdapter.add(i);
                        }
                        if (cached.has("name")) {
                            OfflineDetailItem i = new OfflineDetailItem();
                            i.initializeHeadline(cached.getString("name"));
                            offlineDetailAdapter.add(i);
                        }
                        if (cached.has("subhead")) {
                            OfflineDetailItem i = new OfflineDetailItem();
                            i.initializeText(cached.getString("subhead"));
                            offlineDetailAdapter.add(i);
                        }
                        try {
                            // Listing types and their JSON keys are parallel arrays, so position i
                            // in types pairs with position i in typesStrings; for example, 11
                            // pairs with collections and 9 with paththroughhistory. This order
                            // sets the order of sections. A missing key throws and ends the whole
                            // section loop, including later types.
                            JSONObject c = (new Cached(activity)).getCached(true);
                            Integer[] types = {1, 11, 2, 3, 4, 5, 9, 10};
                            String[] typesStrings = {"adventures","collections","attractions","events","food","accommodations","paththroughhistory","tasteny"};
                            for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
                                Integer type = types[typeIndex];
                                JSONArray items = c.getJSONArray(typesStrings[typeIndex]);
                                if (items != null && items.length() > 0) {

                                    String itemTitle1 = null;
                                    String itemTitle2 = null;
                                    String itemImage1 = null;
                                    String itemImage2 = null;
                                    float lat1 = 0f;
                                    float lng1 = 0f;
                                    float lat2 = 0f;
                                    float lng2 = 0f;
                                    String colorHex1 = null;
                                    String colorHex2 = null;
                                    String itemStart1 = null;
                                    String itemStart2 = null;

                                    ArrayList<OfflineDetailItem> tiles = new ArrayList<OfflineDetailItem>();
                                    int position = 0;
                                    int itemId1 = 0;
                                    int itemId2 = 0;

                                    OfflineDetailItem tile = null;

                                    // Items of this region are paired into two-item tiles
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        // Items of other regions are skipped without advancing
                                        // position, so pairs form only among matching items.
                                        int itemRegionId = item.getInt("regionid");

                                        if (itemRegionId == regionId) {
                                            switch (position) {
                                                case 0:
                                                    tile = new OfflineDetailItem();
                                                    itemTitle1 = item.getString("name");
                                                    itemId1 = item.getInt("id");
                                                    colorHex1 = item.getString("metro_color");
                                                    lat1 = (float)item.getDouble("latitude");
                                                    lng1 = (float)item.getDouble("longitude");
                                                    // Start dates are optional. The ".000000" fraction
                                                    // is stripped, and a malformed value is logged and
                                                    // leaves the field null.
                                                    if (item.has("startdate")) {
                                                        try {
                                                            itemStart1 = item.getJSONObject("startdate").getString("date");
                                                            itemStart1 = itemStart1.replace(".000000","");
                                                        } catch (Exception e) {
                                                            Log.e("iloveny", Log.getStackTraceString(e));
                                                        }
                                                    }
                                                    if (item.has("image")) {
                                                        try {
                                                            itemImage1 = item.getString("image");
                                                        } catch (Exception e) {
                                                            Log.e("iloveny", Log.getStackTraceString(e));
                                                        }
                                                    }
                                                    position = 1;
                                                    break;
                                                case 1:
                                                    itemTitle2 = item.getString("name");
                                                    itemId2 = item.getInt("id");
                                                    colorHex2 = item.getString("metro_color");
                                                    lat2 = (float)item.getDouble("latitude");
                                                    lng2 = (float)item.getDouble("longitude");
                                                    if (item.has("startdate")) {
                                                        try {
                                                            itemStart2 = item.getJSONObject("startdate").getString("date");
                                                            itemStart2 = itemStart2.replace(".000000","");
                                                        } catch (Exception e) {
                                                            Log.e("iloveny", Log.getStackTraceString(e));
                                                        }
                                                    }
                                                    if (item.has("image")) {
                                                        try {
                                                            itemImage2 = item.getString("image");
                                                        } catch (Exception e) {
                                                            Log.e("iloveny", Log.getStackTraceString(e));
                                                        }
                                                    }
                                                    position = 2;
                                                    break;
                                            }
                                            // A full pair becomes one tile, and every slot value
                                            // is reset so the next matching item starts a new
                                            // tile. For example, matching items A, B and C give a
                                            // tile for A and B, with C left waiting in the first
                                            // slot.
                                            if (position == 2) {
                                                tile.initializeTiles(itemTitle1, itemTitle2, colorHex1, colorHex2, type, itemId1, itemId2, activity.getScreenSize(false), lat1, lng1, lat2, lng2, itemStart1, itemStart2, itemImage1, itemImage2);
                                                tiles.add(tile);
                                                tile = null;

                                                itemTitle1 = null;
                                                itemTitle2 = null;
                                                itemId1 = 0;
                                                itemId2 = 0;
                                                itemImage1 = null;
                                                itemImage2 = null;
                                                itemStart1 = null;
                                                itemStart2 = null;
                                                lat1 = 0f;
                                                lng1 = 0f;
                                                lat2 = 0f;
                                                lng2 = 0f;
                                                position = 0;
                                            }
                                        }
                                    }

                                    // A leftover odd item becomes a single tile with a null second
                                    // title and colour and id 0. The second-slot values passed
                                    // here still hold their reset values.
                                    if (position != 0) {
                                        tile.initializeTiles(itemTitle1, null, colorHex1, null, type, itemId1, 0, activity.getScreenSize(false), lat1, lng1, lat2, lng2, itemStart1, itemStart2, itemImage1, itemImage2);
                                        tiles.add(tile);
                                    }
                                    // A section is added only when at least one tile was built.
                                    // Its headline text is chosen by listing type.
                                    if(tiles.size() > 0){
                                        OfflineDetailItem headline = new OfflineDetailItem();
                                        switch(type){
                                            case 1:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Collections));
                                                break;
                                            case 2:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Attractions));
                                                break;
                                            case 3:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Events));
                                                break;
                                            case 4:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Food_amp_Drink));
                                                break;
                                            case 5:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Places_to_Stay));
                                                break;
                                            case 9:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Path_Through_History));
                                                break;
                                            case 10:
                                                headline.initializeSubheadline(activity.getString(R.string.Taste_NY_));
                                                break;
                                            case 11:
                                                headline.initializeSubheadline(activity.getString(R.string.Top_Audio_Tours));
                                                break;
                                        }
                                        offlineDetailAdapter.add(headline);

                                        Boolean connected = activity.checkForNetwork();

                                        // The first tile of each section is always made visible.
                                        // Later tiles are made visible only when offline; when
                                        // online they keep whatever tilesHidden value they already
                                        // have, and a More item follows them.
                                        int hiddenIndex = 0;
                                        for (OfflineDetailItem t:tiles) {
                                            if (hiddenIndex == 0) {
                                                t.tilesHidden = false;
                                            } else {
                                                if (!connected) {
                                                    t.tilesHidden = false;
                                                }
                                            }
                                            offlineDetailAdapter.add(t);
                                            hiddenIndex++;
                                        }
                                        if (hiddenIndex > 0 && connected) {
                                            OfflineDetailItem t = new OfflineDetailItem();
                                            switch (type) {
                                                case 1:
                                                    t.initializeMore(activity.getString(R.string.More_Collections), type, regionId);
                                                    break;
                                                case 2:
                                                    t.initializeMore(activity.getString(R.string.More_Attractions), type, regionId);
                                                    break;
                                                case 3:
                                                    t.initializeMore(activity.getString(R.string.More_Events), type, regionId);
                                                    break;
                                                case 4:
                                                    t.initializeMore(activity.getString(R.string.More_Food_amp_Drink), type, regionId);
                                                    break;
                                                case 5:
                                                    t.initializeMore(activity.getString(R.string.More_Places_to_Stay), type, regionId);
                                                    break;
                                                case 9:
                                                    t.initializeMore(activity.getString(R.string.More_Path_Through_History), type, regionId);
                                                    break;
                                                case 10:
                                                    t.initializeMore(activity.getString(R.string.More_Taste_NY), type, regionId);
                                                    break;
                                                case 11:
                                                    t.initializeMore(activity.getString(R.string.More_Audio_Tours), type, regionId);
                                                    break;
                                            }
                                            offlineDetailAdapter.add(t);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
                        }
                        // The region screen view is sent in its own try block, so a failure there
                        // does not stop the panel from appearing.
                        try{
                            if(activity.checkForNetwork()){
                                String screenName = "Region - " + cached.getString("name");
                                activity.sendScreenView(screenName, null, screenName);
                            }
                        }catch (Exception e){
                            Log.e("iloveny",Log.getStackTraceString(e));
                        }

                        // From here the panel slides up over 500 ms from one panel height below
                        // its resting position, and offline_main is hidden once it lands.
                        // offlineDetailY is captured only the first time, so later shows reuse it.
                        offlineDetailVisible = true;
                        offlineDetail.setVisibility(View.VISIBLE);
                        offlineDetailList.smoothScrollToPosition(0);
                        if (offlineDetailY < 0) {
                            offlineDetailY = offlineDetail.getY();
                        }
                        ObjectAnimator anim = ObjectAnimator.ofFloat(offlineDetail, "y",offlineDetailY + offlineDetail.getHeight(),offlineDetailY);
                        anim.setDuration(500);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (parentLayout != null) {
                                    parentLayout.findViewById(R.id.offline_main).setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();
                    } catch (Exception e) {
                        Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
                    }
                } else {
                    activity.showAlert(activity.getString(R.string.cached_error),activity.getString(R.string.cached_error_load_msg),false);
                }
                activity.removeProgressBar();
            }
        }
    }

    /**
     * Lets a click handler run changeSubcategory for a given button through runOnUiThread.
     */
    private class SubcategoryRunnable implements Runnable {
        public Button button;
        @Override
        public void run() {
            changeSubcategory(button);
        }
    }

    /**
     * Shows the region chooser over the activity container with a 500 ms fade-in and hides the
     * action bar while it is open. The popup is built on the first call and reused afterwards, so
     * the current-region marker reflects currentRegionId at build time. A choice from the list or
     * the map calls changeRegionNameId, then loadItems, then hideRegionPopup(true).
     */
    private void showRegionPopup() {
        final MainActivity activity = (MainActivity)getActivity();
        if (activity == null || activity.activityShouldDestroy) {
            return;
        }
        if (activity.findViewById(R.id.action_bar_layout) != null) {
            activity.findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
        }
        if (activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }
        if (regionPopup == null) {
            regionPopup = (FrameLayout) inflater.inflate(R.layout.region_popup, null);
            // Tapping the shaded area closes the popup. The container gets an empty listener,
            // which makes it clickable, so taps on it are consumed there.
            regionPopup.findViewById(R.id.metro_region_popup_shadow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideRegionPopup(true);
                }
            });

            regionPopup.findViewById(R.id.metro_region_popup_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            TextView headline = (TextView) regionPopup.findViewById(R.id.metro_region_popup_headline);
            headline.setTypeface(activity.getHelveticaLtBold());

            Button close = (Button) regionPopup.findViewById(R.id.metro_region_popup_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideRegionPopup(true);
                }
            });

            // Order of the region list. It includes region 0, while the map buttons below cover
            // the other eleven regions.
            Integer[] regionIds = {1, 6, 7, 8, 9, 10, 11, 12, 13, 2, 0, 3};

            LinearLayout list = (LinearLayout) regionPopup.findViewById(R.id.metro_region_popup_list);

            // The loop variable shadows the regionId field. Each button carries its id as a tag,
            // and the click handler reads it back from there.
            for (final Integer regionId : regionIds) {
                FrameLayout item = (FrameLayout) this.inflater.inflate(R.layout.metro_region_popup_list_item, null);

                Button b = (Button)item.findViewById(R.id.metro_region_popup_list_item_button);
                b.setTypeface(activity.getArcherSSmBook());
                b.setText(MainActivity.getNameForRegion(regionId));

                item.findViewById(R.id.metro_region_popup_list_item_button).setTag(regionId);
                item.findViewById(R.id.metro_region_popup_list_item_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int regionId = (Integer) view.getTag();
                        changeRegionNameId(regionId);
                        loadItems();
                        hideRegionPopup(true);
                    }
                });
                // Marks the entry equal to currentRegionId and appends the current-region hint to
                // its spoken description.
                if (regionId == currentRegionId) {
                    item.findViewById(R.id.metro_region_popup_list_item_current).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.metro_region_popup_list_item_button).setContentDescription(((Button)item.findViewById(R.id.metro_region_popup_list_item_button)).getText() + ", " + activity.getString(R.string.Current_region));
                }
                list.addView(item);
            }

            Button mapBtn1 = (Button) regionPopup.findViewById(R.id.region_listing_map_1);
            Button mapBtn2 = (Button) regionPopup.findViewById(R.id.region_listing_map_2);
            Button mapBtn3 = (Button) regionPopup.findViewById(R.id.region_listing_map_3);
            Button mapBtn6 = (Button) regionPopup.findViewById(R.id.region_listing_map_6);
            Button mapBtn7 = (Button) regionPopup.findViewById(R.id.region_listing_map_7);
            Button mapBtn8 = (Button) regionPopup.findViewById(R.id.region_listing_map_8);
            Button mapBtn9 = (Button) regionPopup.findViewById(R.id.region_listing_map_9);
            Button mapBtn10 = (Button) regionPopup.findViewById(R.id.region_listing_map_10);
            Button mapBtn11 = (Button) regionPopup.findViewById(R.id.region_listing_map_11);
            Button mapBtn12 = (Button) regionPopup.findViewById(R.id.region_listing_map_12);
            Button mapBtn13 = (Button) regionPopup.findViewById(R.id.region_listing_map_13);

            mapBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(1);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(2);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(3);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(6);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(7);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(8);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(9);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(10);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(11);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(12);
                    loadItems();
                    hideRegionPopup(true);
                }
            });

            mapBtn13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRegionNameId(13);
                    loadItems();
                    hideRegionPopup(true);
                }
            });


            // The popup is added to the activity's container, not to this fragment's layout, which
            // is why onDestroy removes it explicitly.
            activity.getContainer().addView(regionPopup);
            regionPopup.setFocusable(false);

            regionPopup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // With accessibility on, the map is hidden and only the list is offered.
            if (activity.isAccessibilityEnabled()) {
                regionPopup.findViewById(R.id.region_popup_map).setVisibility(View.GONE);
            }
        }

        // Each show starts again from transparent. When the fade ends, accessibility focus moves
        // to the headline if the activity is still alive.
        regionPopup.setAlpha(0.0f);
        regionPopup.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(regionPopup, "alpha", 1.0f);
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity mActivity = (MainActivity)getActivity();
                if (mActivity != null && !mActivity.activityShouldDestroy) {
                    if (regionPopup != null) {
                        regionPopup.findViewById(R.id.metro_region_popup_headline).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    /**
     * Closes the region popup; nothing happens while no popup has been built. Animated, it shows
     * the action bar at once and fades out over 500 ms, then hides the popup, restores
     * action_bar_layout and refreshes the adapter's region accessibility. Not animated, it hides
     * the popup and restores action_bar_layout immediately, without touching the action bar or the
     * adapter. animate is unboxed, so it must not be null.
     */
    public void hideRegionPopup(Boolean animate) {
        if (animate) {
            if (regionPopup != null) {
                MainActivity activity = (MainActivity)getActivity();
                if (activity.getActionBar() != null) {
                    activity.getActionBar().show();
                }
                ObjectAnimator anim = ObjectAnimator.ofFloat(regionPopup, "alpha", 0.0f);
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        regionPopup.setVisibility(View.GONE);
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null && activity.findViewById(R.id.action_bar_layout) != null) {
                            activity.findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                        }
                        if (metroAdapter != null) {
                            metroAdapter.setAccessibilityRegion();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            }
        } else {
            if (regionPopup != null) {
                regionPopup.setVisibility(View.GONE);
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null && activity.findViewById(R.id.action_bar_layout) != null) {
                    activity.findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opens an explanatory full-screen PopupWindow on each click, and each click replaces
     * offlinePopup with a new window. The inflater field must be set before the first click.
     * Closing fades the layout out, then dismisses the window and returns accessibility focus to
     * the offline question button.
     */
    private class OfflineQuestionOnClickListener implements View.OnClickListener {
        public LayoutInflater inflater;
        @Override
        public void onClick(View view) {
            MainActivity activity = ((MainActivity)getActivity());
            if (activity != null && !activity.activityShouldDestroy) {
                FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.offline_popup, null);
                // MATCH_PARENT in both directions makes the window cover the container, and it is
                // shown centred on it.
                offlinePopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                offlinePopup.showAtLocation(activity.getContainer(), Gravity.CENTER,0,0);

                TextView headline = (TextView)layout.findViewById(R.id.offline_popup_headline);
                headline.setTypeface(activity.getHelveticaLtBold());

                TextView text = (TextView)layout.findViewById(R.id.offline_popup_text);
                text.setTypeface(activity.getHelveticaLtRoman());

                Button close = (Button)layout.findViewById(R.id.offline_popup_close);
                // The close button carries the popup layout as its tag, so the close handler can
                // fade that layout.
                close.setTag(layout);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null && !activity.activityShouldDestroy) {
                            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat((FrameLayout) view.getTag(), "alpha", 1.0f, 0.0f);
                            fadeOutAnim.setDuration(500);
                            fadeOutAnim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (offlinePopup != null) {
                                        offlinePopup.dismiss();
                                        offlinePopup = null;
                                    }
                                    if (parentLayout != null) {
                                        Button question = (Button) parentLayout.findViewById(R.id.offline_button_question);
                                        if (question != null) {
                                            question.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            fadeOutAnim.start();
                        }
                    }
                });
                ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(layout, "alpha", 0.0f, 1.0f);
                fadeInAnim.setDuration(500);
                fadeInAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (offlinePopup != null) {
                            TextView popupHeadline = (TextView)offlinePopup.getContentView().findViewById(R.id.offline_popup_headline);
                            if (popupHeadline != null) {
                                popupHeadline.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fadeInAnim.start();
            }
        }
    }

    /**
     * Sets regionId at once, then refreshes the region button, welcome text and title on the UI
     * thread and saves the id as a string. If the activity is gone or closing, only the field
     * changes. The runnable reads the field when it runs, so two quick calls both show the later
     * region. It loads no items; callers that need new items call loadItems afterwards.
     */
    private void changeRegionNameId(int regionId) {
        this.regionId = regionId;
        final MainActivity activity = (MainActivity)getActivity();
        if (activity != null && !activity.activityShouldDestroy) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failures while updating the header, such as a missing welcome view, are
                    // ignored.
                    try {
                        MainActivity activity = (MainActivity)getActivity();
                        if (region != null && activity != null) {
                            region.setText(MainActivity.getNameForRegion(MainFragment.this.regionId));
                            TextView view = (TextView) activity.findViewById(R.id.metro_welcome);
                            if (MainFragment.this.regionId == 0) {
                                view.setText(R.string.metro_region_welcome_outofstate);
                            } else {
                                view.setText(R.string.Welcome_to);
                            }
                        }
                        updateTitleImageText();
                    } catch (Exception e) {

                    }
                }
            });
            // Saved right away rather than in the posted runnable, so the stored region is current
            // before the screen catches up.
            activity.saveToPreferencesString(String.valueOf(regionId), "PREFERENCES_METRO_REGIONID");
        }
    }

    /**
     * Switches to a category: it stores the category, drops any subcategory selection, and updates
     * the button highlights and title on the UI thread. It then loads items, shows or hides the
     * subcategory button and saves the category. It may be called off the UI thread, as
     * InitializationThread does, which is why the view work is posted. If the activity is gone or
     * closing, only the two fields change.
     */
    private void changeCategory(int category) {
        this.category = category;
        selectedSubcategories = new ArrayList<String>();
        final MainActivity activity = ((MainActivity) getActivity());
        if (activity != null && !activity.activityShouldDestroy) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = ((MainActivity) getActivity());
                    if (activity == null || activity.activityShouldDestroy) {
                        return;
                    }
                    int paddingOffset = 0;
                    // Home-CMS mode shifts the highlight scroll by the
                    // metro_home_cms_category_start dimension.
                    if (fromHomeCms) {
                        paddingOffset = (int)getResources().getDimension(R.dimen.metro_home_cms_category_start);
                    }
                    if (initLastButton) {
                        // Right margin on the last button lets it scroll to the left edge
                        int margin = (int)(activity.getScreenSize(false) - activity.getResources().getDimension(R.dimen.activity_horizontal_margin) - pthistory.getWidth());
                        // Example: a screen size of 1080, a horizontal margin of 48 and a last
                        // button 200 wide give a right margin of 1080 - 48 - 200 = 832.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins((int)activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half),0,margin,0);
                        ((FrameLayout)pthistory.getParent()).setLayoutParams(lp);
                        if(pthistory2!=null)
                        ((FrameLayout)pthistory2.getParent()).setLayoutParams(lp);
                        initLastButton = false;
                        final int pOffset = paddingOffset;
                        // Highlighting waits 50 ms for the new margins to be laid out, because the
                        // scroll target depends on frame positions.
                        CoreActivity.scheduleOnce(new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<LinearLayout> containers = new ArrayList<LinearLayout>();
                                        containers.add((LinearLayout)getActivity().findViewById(R.id.metro_categories_container));
                                        for (int p = 0; p < containers.size(); 	p++) {
                                            LinearLayout container = containers.get(p);
                                            if(container==null) continue;
                                            int childCount = container.getChildCount();
                                            for (int i = 0; i < childCount; i++) {
                                                FrameLayout frame = (FrameLayout)container.getChildAt(i);
                                                Button button = (Button)frame.getChildAt(0);
                                                ImageView image = (ImageView)frame.getChildAt(1);
                                                // The tag is unboxed and compared by value. A match
                                                // gets the selected background, its indicator image
                                                // and a scroll that places the frame one horizontal
                                                // margin from the left edge. For example, frame x
                                                // 600 with margin 48 and no offset scrolls to 552.
                                                if ((Integer)button.getTag() == MainFragment.this.category) {
                                                    button.setBackgroundResource(R.drawable.metro_filter_button_subcategory_selector);
                                                    image.setVisibility(View.VISIBLE);
                                                    ((HorizontalScrollView)container.getParent()).smoothScrollTo((int)frame.getX() - (int)getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin) + pOffset,0);
                                                } else {
                                                    button.setBackgroundResource(R.drawable.metro_filter_button_selector);
                                                    image.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        },50);
                    } else {
                        // Later calls highlight at once, and only in the first row.
                        ArrayList<LinearLayout> containers = new ArrayList<LinearLayout>();
                        containers.add((LinearLayout)getActivity().findViewById(R.id.metro_categories_container));
                        for (int p = 0; p < containers.size(); 	p++) {
                            LinearLayout container = containers.get(p);
                            if(container==null) continue;
                            int childCount = container.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                FrameLayout frame = (FrameLayout)container.getChildAt(i);
                                Button button = (Button)frame.getChildAt(0);
                                ImageView image = (ImageView)frame.getChildAt(1);
                                if ((Integer)button.getTag() == MainFragment.this.category) {
                                    button.setBackgroundResource(R.drawable.metro_filter_button_subcategory_selector);
                                    image.setVisibility(View.VISIBLE);
                                    ((HorizontalScrollView)container.getParent()).smoothScrollTo((int)frame.getX() - (int)getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin) + paddingOffset,0);
                                } else {
                                    button.setBackgroundResource(R.drawable.metro_filter_button_selector);
                                    image.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    updateTitleImageText();
                }
            });
            // These run immediately on the calling thread, after category and selection are
            // already updated, so they do not wait for the posted highlight.
            loadItems();
            showHideSubcategoryFilterButton();
            // Stored as a string; InitializationThread parses it with Integer.valueOf on a later
            // start.
            activity.saveToPreferencesString(String.valueOf(this.category), "PREFERENCES_METRO_CATEGORY");
        }
    }
    /**
     * Applies the category highlight again after 150 ms. As in initViews, run() is called directly
     * on the thread executing the TimerTask.
     */
    public void updateCategories() {
        CoreActivity.scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                new UpdateCategoriesThread().run();
            }
        },150);
    }
    /**
     * Highlights the current category in whichever button row is on screen: the first row when the
     * list's first visible item is 0, and the second row in parentLayout otherwise.
     * setThreadPriority applies to whichever thread calls run.
     */
    private class UpdateCategoriesThread extends Thread {
        @Override
        public void run() {
            super.run();

            if(getActivity()==null) return;

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(getActivity() == null || listView == null) return;

                    ArrayList<LinearLayout> containers = new ArrayList<LinearLayout>();
                    if (listView.getFirstVisiblePosition() == 0) {
                        containers.add((LinearLayout)getActivity().findViewById(R.id.metro_categories_container));
                    }
                    if (parentLayout != null && listView.getFirstVisiblePosition() != 0) {
                        LinearLayout s2 = (LinearLayout) parentLayout.findViewById(R.id.metro_categories_container2);
                        containers.add(s2);
                    }
                    int paddingOffset = 0;
                    if (fromHomeCms) {
                        paddingOffset = (int)getResources().getDimension(R.dimen.metro_home_cms_category_start);
                    }
                    for (int p = 0; p < containers.size(); 	p++) {
                        LinearLayout container = containers.get(p);
                        if(container==null) continue;
                        int childCount = container.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            FrameLayout frame = (FrameLayout)container.getChildAt(i);
                            Button button = (Button)frame.getChildAt(0);
                            ImageView image = (ImageView)frame.getChildAt(1);
                            if ((Integer)button.getTag() == category) {
                                button.setBackgroundResource(R.drawable.metro_filter_button_subcategory_selector);
                                image.setVisibility(View.VISIBLE);
                                ((HorizontalScrollView)container.getParent()).smoothScrollTo((int)frame.getX() - (int)getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin) + paddingOffset,0);
                            } else {
                                button.setBackgroundResource(R.drawable.metro_filter_button_selector);
                                image.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Adds one prepared view to offlineList on the UI thread, only while the activity is alive and
     * both the view and offlineList exist.
     */
    private class ItemRunnable implements Runnable {
        public View item;
        @Override
        public void run() {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && !activity.activityShouldDestroy) {
                if (item != null && offlineList != null) {
                    offlineList.addView(item);
                }
            }
        }
    }

    /**
     * Prepares the offline region chooser: each map button and each list entry opens offlineDetail
     * for its region. List entries are inflated on this thread and attached through ItemRunnable
     * on the UI thread. Afterwards it shows the walkthrough once and then the promo. Any
     * exception, such as a missing view, stops the remaining steps and is only logged.
     */
    private class OfflineInitializationThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                MainActivity activity = (MainActivity)getActivity();

                Button region1 = (Button) parentLayout.findViewById(R.id.region_listing_map_1);
                Button region2 = (Button) parentLayout.findViewById(R.id.region_listing_map_2);
                Button region3 = (Button) parentLayout.findViewById(R.id.region_listing_map_3);
                Button region6 = (Button) parentLayout.findViewById(R.id.region_listing_map_6);
                Button region7 = (Button) parentLayout.findViewById(R.id.region_listing_map_7);
                Button region8 = (Button) parentLayout.findViewById(R.id.region_listing_map_8);
                Button region9 = (Button) parentLayout.findViewById(R.id.region_listing_map_9);
                Button region10 = (Button) parentLayout.findViewById(R.id.region_listing_map_10);
                Button region11 = (Button) parentLayout.findViewById(R.id.region_listing_map_11);
                Button region12 = (Button) parentLayout.findViewById(R.id.region_listing_map_12);
                Button region13 = (Button) parentLayout.findViewById(R.id.region_listing_map_13);

                region1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(1);
                    }
                });

                region2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(2);
                    }
                });

                region3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(3);
                    }
                });

                region6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(6);
                    }
                });

                region7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(7);
                    }
                });

                region8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(8);
                    }
                });

                region9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(9);
                    }
                });

                region10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(10);
                    }
                });

                region11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(11);
                    }
                });

                region12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(12);
                    }
                });

                region13.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offlineDetail(13);
                    }
                });

                // The same order as the region popup list, without region 0.
                Integer[] regionIds = {1, 6, 7, 8, 9, 10, 11, 12, 13, 2, 3};

                for (Integer regionId : regionIds) {
                    // Inflating against offlineList without attaching gives the item that parent's
                    // layout parameters; the item is attached later on the UI thread.
                    View item = inflater.inflate(R.layout.offline_region_list_item,offlineList,false);
                    item.setTag(regionId);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            offlineDetail((Integer)view.getTag());
                        }
                    });
                    TextView itemText = (TextView)item.findViewById(R.id.offline_region_list_item_text);
                    itemText.setTypeface(activity.getHelveticaLtRoman());
                    itemText.setText(MainActivity.getNameForRegion(regionId));
                    ItemRunnable r = new ItemRunnable();
                    r.item = item;
                    activity.runOnUiThread(r);
                }

                // The walkthrough flag is saved right after scheduling, so the walkthrough is
                // scheduled at most once while the preference stays true.
                if (!activity.loadFromPreferencesBoolean("PREFERENCES_WALKTROUGH")) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).getWalkthrough().show();
                        }
                    }, 50);
                    activity.saveToPreferencesBoolean(true, "PREFERENCES_WALKTROUGH");
                }

                Promo promoModel = new Promo();
                promoModel.initializeAndShow(inflater, activity, promo);


            } catch (Exception ex) {
                Log.e("iloveny",ex.toString());
            }
        }
    }

    /**
     * Applies the starting category, then shows the walkthrough and the promo, and returns early
     * if the activity is gone or closing. The category comes first from a pending
     * changeToCategory, then from the saved preference, then from the field as set by the
     * arguments or its default of 8.
     */
    private class InitializationThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                MainActivity activity = ((MainActivity)getActivity());
                if (activity == null || activity.activityShouldDestroy) {
                    return;
                }

                if (changeToCategory >= 0) {
                    changeCategory(changeToCategory);
                } else if (activity.loadFromPreferencesString("PREFERENCES_METRO_CATEGORY") != null) {
                    changeCategory(Integer.valueOf(activity.loadFromPreferencesString("PREFERENCES_METRO_CATEGORY")));
                } else {
                    changeCategory(category);
                }

                if (!activity.loadFromPreferencesBoolean("PREFERENCES_WALKTROUGH")) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).getWalkthrough().show();
                        }
                    }, 50);
                    activity.saveToPreferencesBoolean(true, "PREFERENCES_WALKTROUGH");
                }

                // Promo.initializeAndShow receives the promo argument, which stays null when none
                // was passed.
                Promo promoModel = new Promo();
                promoModel.initializeAndShow(inflater, activity, promo);

            } catch (Exception e) {
                Log.e("iloveny",e.toString());
            }
        }
    }

    /**
     * Shows the subcategory button only when the current category has a non-empty subcategory list
     * and OfflineMetroProviderKt.getOfflineInUse() is false; otherwise it hides it. For example,
     * category 8 has no list, so the button is hidden, while category 2 with two names shows it
     * unless offline mode is in use. The second-row button changes only while the list is scrolled
     * past its first item.
     */
    private void showHideSubcategoryFilterButton() {
        if (subcategories != null) {
            JSONArray arr = getSubcategoriesFromJson();
            int length = 0;
            if(arr!=null) length = arr.length();
            if (length > 0 && !OfflineMetroProviderKt.getOfflineInUse()) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            if (subcategory != null) {
                                ((FrameLayout)subcategory.getParent()).setVisibility(View.VISIBLE);
                            }
                            if (subcategory2 != null && listView.getFirstVisiblePosition() != 0) {
                                ((FrameLayout)subcategory2.getParent()).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            if (subcategory != null) {
                                ((FrameLayout)subcategory.getParent()).setVisibility(View.GONE);
                            }
                            if (subcategory2 != null && listView.getFirstVisiblePosition() != 0) {
                                ((FrameLayout)subcategory2.getParent()).setVisibility(View.GONE);
                            }
                        }
                    }
                });

            }
        }
    }
    /**
     * Shows the subcategory popup with a 500 ms fade-in and hides the action bar. The frame is
     * built once, but its item list is rebuilt on every call from the current category's names,
     * marking those already in selectedSubcategories. Each item toggles its subcategory through
     * changeSubcategory on the UI thread.
     */
    private void showSubcategoryFilter() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity.findViewById(R.id.action_bar_layout) != null) {
            activity.findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
        }
        activity.getActionBar().hide();
        if (subcategoryPopup == null) {
            subcategoryPopup = (FrameLayout) inflater.inflate(R.layout.metro_subcategory_popup, null);
            subcategoryPopup.findViewById(R.id.metro_subcategory_popup_shadow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSubcategoryFilter(true);

                }
            });

            subcategoryPopup.findViewById(R.id.metro_subcategory_popup_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            TextView headline = (TextView) subcategoryPopup.findViewById(R.id.metro_subcategory_popup_headline);
            headline.setTypeface(activity.getHelveticaLtBold());

            Button close = (Button) subcategoryPopup.findViewById(R.id.metro_subcategory_popup_close);
            close.setTypeface(activity.getHelveticaLtBold());
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSubcategoryFilter(true);
                }
            });
            // If a selection already exists when the popup is first built, the close button starts
            // as a GO button with the larger size and GO background.
            if(selectedSubcategories.size() > 0){
                LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go),(int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go));
                closeLP.setMargins(0,0,(int)getActivity().getResources().getDimension(R.dimen.metro_subcategory_close_r),0);
                close.setLayoutParams(closeLP);
                close.setText("GO");
                close.setContentDescription("GO");
                close.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector);
            }
            subcategoryPopup.findViewById(R.id.metro_subcategory_popup_featured).setVisibility(View.GONE);
            activity.getContainer().addView(subcategoryPopup);
        }
        if (subcategories != null) {
            LinearLayout list = (LinearLayout) subcategoryPopup.findViewById(R.id.metro_subcategory_popup_list);
            // Items from a previous category are removed before the current list is added.
            list.removeAllViews();
            JSONArray subcategories = getSubcategoriesFromJson();
            if(subcategories!=null) {
                for (int i = 0; i < subcategories.length(); i++) {
                    try {
                        String subcategory = subcategories.getString(i);

                        SubcategoryHolder holder = new SubcategoryHolder();
                        holder.subcategory = subcategory;

                        FrameLayout item = (FrameLayout) inflater.inflate(R.layout.metro_subcategory_popup_list_item, null);

                        Button b = (Button) item.findViewById(R.id.metro_subcategory_popup_list_item_button);
                        b.setTypeface(activity.getArcherSSmBook());
                        b.setText(subcategory);
                        b.setTag(holder);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SubcategoryRunnable r = new SubcategoryRunnable();
                                r.button = (Button) view;
                                getActivity().runOnUiThread(r);
                            }
                        });

                        b.setContentDescription(b.getText() + ", " + getString(R.string.Not_selected));

                        // Names are compared exactly; a match sets the holder's status, the active
                        // check image and the selected description.
                        if (selectedSubcategories.size() > 0) {
                            for (int l = 0; l < selectedSubcategories.size(); l++) {
                                if (selectedSubcategories.get(l).equals(holder.subcategory)) {
                                    holder.status = true;
                                    ((ImageView) item.findViewById(R.id.metro_subcategory_popup_list_item_image)).setImageResource(R.drawable.metro_subcategory_item_active);
                                    b.setContentDescription(b.getText() + ", " + getString(R.string.Selected));
                                }
                            }
                        }
                        list.addView(item);
                    } catch (Exception e) {
                        Log.e("iloveny", e.toString());
                    }
                }
            }
        }
        subcategoryPopup.setAlpha(0.0f);
        subcategoryPopup.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(subcategoryPopup, "alpha", 1.0f);
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
                public void onAnimationEnd(Animator animation) {
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null && !activity.activityShouldDestroy) {
                    if (subcategoryPopup != null) {
                        subcategoryPopup.findViewById(R.id.metro_subcategory_popup_headline).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }


    /**
     * Toggles the subcategory behind one popup button: selecting appends its name, and deselecting
     * removes matching names. Afterwards the close button becomes a GO button while anything is
     * selected, and a plain close button with the close-filter description when nothing is. A
     * non-empty selection is saved as a JSON array string such as ["A","B"]. No items are reloaded
     * here; hideSubcategoryFilter(true) does that.
     */
    private void changeSubcategory(Button button) {
        // The check image sits beside the button inside the item's FrameLayout.
        ImageView check = (ImageView)((FrameLayout)button.getParent()).findViewById(R.id.metro_subcategory_popup_list_item_image);
        SubcategoryHolder holder = (SubcategoryHolder)button.getTag();
        if (!holder.status) {
            selectedSubcategories.add(holder.subcategory);
            holder.status = true;
            button.setTag(holder);
            check.setImageResource(R.drawable.metro_subcategory_item_active);
            button.setContentDescription(button.getText() + ", " + getString(R.string.Selected));

            Button close = (Button) subcategoryPopup.findViewById(R.id.metro_subcategory_popup_close);
            if(selectedSubcategories.size() > 0){
                LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go),(int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go));
                closeLP.setMargins(0,0,(int)getActivity().getResources().getDimension(R.dimen.metro_subcategory_close_r),0);
                close.setLayoutParams(closeLP);
                close.setText("GO");
                close.setContentDescription("GO");
                close.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector);
            }
            else{
                LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close),(int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close));
                closeLP.setMargins(0,0,(int)getActivity().getResources().getDimension(R.dimen.metro_subcategory_close_r),0);
                close.setLayoutParams(closeLP);
                close.setText("");
                close.setContentDescription(getString(R.string.Close_filter));
                close.setBackgroundResource(R.drawable.metro_region_popup_close_selector);
            }
        } else if (holder.status) {
            for (int i = 0; i < selectedSubcategories.size(); i++) {
                if (selectedSubcategories.get(i).equals(holder.subcategory)) {
                    selectedSubcategories.remove(i);
                }
            }
            holder.status = false;
            button.setTag(holder);
            check.setImageResource(R.drawable.metro_subcategory_item);
            button.setContentDescription(button.getText() + ", " + getString(R.string.Not_selected));

            Button close = (Button) subcategoryPopup.findViewById(R.id.metro_subcategory_popup_close);
            if(selectedSubcategories.size() > 0){
                LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go),(int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close_go));
                closeLP.setMargins(0,0,(int)getActivity().getResources().getDimension(R.dimen.metro_subcategory_close_r),0);
                close.setLayoutParams(closeLP);
                close.setText("GO");
                close.setContentDescription("GO");
                close.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector);
            }
            else{
                LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close),(int)getActivity().getResources().getDimension(R.dimen.metro_region_popup_close));
                closeLP.setMargins(0,0,(int)getActivity().getResources().getDimension(R.dimen.metro_subcategory_close_r),0);
                close.setLayoutParams(closeLP);
                close.setText("");
                close.setContentDescription(getString(R.string.Close_filter));
                close.setBackgroundResource(R.drawable.metro_region_popup_close_selector);
            }
        }
        if (selectedSubcategories.size() > 0){
            try{
                JSONArray selectedSubcategories2 = new JSONArray();
                for (int j = 0; j < selectedSubcategories.size() ; j++) {
                    selectedSubcategories2.put(selectedSubcategories.get(j));
                }
                ((MainActivity)getActivity()).saveToPreferencesString(selectedSubcategories2.toString(),"PREFERENCES_METRO_SUBCATEGORIES");
            }catch (Exception e){

            }
        }
    }

    /**
     * Returns the subcategory names for the current category from the nested subcategories object:
     * 2 maps to attractions, 4 to food, 5 to accommodations, 9 to pthistory and 10 to tasteny. Any
     * other category, a null field or a missing key gives null, and missing keys are logged.
     */
    private JSONArray getSubcategoriesFromJson() {
        try {
            if (subcategories != null) {
                JSONObject s = subcategories.getJSONObject("subcategories");
                if (category==2) {
                    return s.getJSONArray("attractions");
                } else if (category==4) {
                    return s.getJSONArray("food");
                } else if (category==5) {
                    return s.getJSONArray("accommodations");
                } else if (category==9) {
                    return s.getJSONArray("pthistory");
                } else if (category==10) {
                    return s.getJSONArray("tasteny");
                }
            }
        } catch(Exception e){
            Log.e("iloveny",e.toString());
        }
        return null;
    }

    /**
     * Closes the subcategory popup; nothing happens while it has never been built. Animated, it
     * shows the action bar, starts a 500 ms fade-out and reloads items right away with the current
     * selection. When the fade ends it hides the popup, restores action_bar_layout and refreshes
     * the adapter's filter accessibility. Not animated, it hides everything at once and does not
     * reload.
     */
    public void hideSubcategoryFilter(Boolean animate) {
        if (animate) {
            if (subcategoryPopup != null) {
                ((MainActivity)getActivity()).getActionBar().show();
                ObjectAnimator anim = ObjectAnimator.ofFloat(subcategoryPopup, "alpha", 0.0f);
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        subcategoryPopup.setVisibility(View.GONE);
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity.findViewById(R.id.action_bar_layout) != null) {
                            activity.findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                        }
                        if (metroAdapter != null) {
                            metroAdapter.setAccessibilityFilter();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
                // Runs right after the fade starts, so the list refreshes while the popup is still
                // fading.
                loadItems();
            }
        } else {
            if (subcategoryPopup != null) {
                subcategoryPopup.setVisibility(View.GONE);
                MainActivity activity = (MainActivity)getActivity();
                activity.getActionBar().show();
                if (activity.findViewById(R.id.action_bar_layout) != null) {
                    activity.findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the query for MetroAdapter, sends the screen view hit, then posts the query to the UI
     * thread. Subcategories are added in the order of the category's JSON list, each at most once
     * and only if selected; selected names missing from that list are dropped. For example, region
     * 6, category 4, list ["Bars","Wine & Beer"] and selection ["Wine & Beer"] give
     * metro?regionid=6&category=4&subcategories[]=Wine+%26+Beer.
     */
    private void loadItems() {
        try {
            String params = "metro?regionid=" + String.valueOf(regionId) + "&category=" + String.valueOf(category);
            if (selectedSubcategories.size() > 0) {
                JSONArray subcategories = getSubcategoriesFromJson();
                if(subcategories!=null) {
                    for (int i = 0; i < subcategories.length(); i++) {
                        String subcategory = subcategories.getString(i);
                        for (int j = 0; j < selectedSubcategories.size(); j++) {
                            if (subcategory.equals(selectedSubcategories.get(j))) {
                                params += "&subcategories[]=" + URLEncoder.encode(subcategory, "UTF-8");
                                break;
                            }
                        }
                    }
                }
            }
            sendGAHit();
            Debug.Write("MainFragment - loadItems - params\n" + params);
            MetroAdapterRunnable r = new MetroAdapterRunnable();
            r.params = params;
            // Errors, including a null activity at this point, are only logged.
            getActivity().runOnUiThread(r);
        } catch (Exception e) {
            Log.e("iloveny",e.toString());
        }
    }

    /**
     * Fades the scroll-to-top button in when the list leaves its first item and out when it
     * returns, and tells the activity to animate the action bar image. The button's tag holds the
     * current state, 0 hidden or 1 shown, so repeated scroll callbacks in the same state start no
     * new animation.
     */
    private void adapterOnScroll(int firstVisibleItem) {
        if (scrolltop != null) {
            // The tag is read through toString because it is stored as an Integer object.
            if (firstVisibleItem == 0 && Integer.valueOf(scrolltop.getTag().toString()) != 0) {
                scrolltop.setTag(0);
                ObjectAnimator anim = ObjectAnimator.ofFloat(scrolltop, "alpha", 0.0f);
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The button leaves the layout only after the fade finishes, and only if
                        // the fragment has not already cleared the reference.
                        if (scrolltop != null) {
                            scrolltop.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.actionBarImageImageAnimate(true);
                }
            } else if (firstVisibleItem != 0 && Integer.valueOf(scrolltop.getTag().toString()) != 1) {
                scrolltop.setTag(1);
                scrolltop.setVisibility(View.VISIBLE);
                scrolltop.setAlpha(0);
                ObjectAnimator anim = ObjectAnimator.ofFloat(scrolltop, "alpha", 1.0f);
                anim.setDuration(500);
                anim.start();
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    activity.actionBarImageImageAnimate(false);
                }
            }

        }
    }

    /**
     * Sets the action bar title to the region name and the category label joined by a bullet,
     * using the same category cases as sendGAHit; other categories show the region name alone.
     */
    private void updateTitleImageText() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            String regionName = MainActivity.getNameForRegion(regionId);
            switch (category) {
                case 1:
                    regionName += " • " + getString(R.string.Collections);
                    break;
                case 2:
                    regionName += " • " + getString(R.string.Attractions);
                    break;
                case 3:
                    regionName += " • " + getString(R.string.Events);
                    break;
                case 4:
                    regionName += " • " + getString(R.string.Food_amp_Drink);
                    break;
                case 5:
                    regionName += " • " + getString(R.string.Places_to_Stay);
                    break;
                case 8:
                    regionName += " • " + getString(R.string.Everything);
                    break;
                case 9:
                    regionName += " • " + getString(R.string.Path_Through_History);
                    break;
                case 10:
                    regionName += " • " + getString(R.string.Taste_NY);
                    break;
            }
            activity.actionBarUpdateTitleImageText(regionName);
        }
    }

    /**
     * Starts opening the offline detail for a region. It shows a progress bar over parentLayout
     * and schedules OfflineDetailTimerTask after one second, repeating every second until the lock
     * preference clears. Each call assigns a new Timer to offlineTimer.
     */
    private void offlineDetail(int regionId) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null || activity.activityShouldDestroy) {
            return;
        }

        activity.addProgressBar(true, parentLayout);
        OfflineDetailTimerTask t = new OfflineDetailTimerTask();
        t.regionId = regionId;
        offlineTimer = new Timer();
        offlineTimer.schedule(t, 1000, 1000);
    }

    /**
     * True from the moment the offline detail panel is shown until hideOfflineDetail finishes or
     * restartFragment runs.
     */
    public Boolean shouldRestartFragment() {
        return offlineDetailVisible;
    }

    /**
     * Clears every pending navigation value and the offline flag, then detaches and reattaches
     * this fragment in one transaction. onCreateView then runs again and resolves the region from
     * the cache or the location.
     */
    public void restartFragment() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null || activity.activityShouldDestroy) {
            return;
        }

        showMetro = false;
        changeToRegionId = -1;
        changeToCategory = -1;
        offlineDetailVisible = false;
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Slides the offline panel down by its height from offlineDetailY over 500 ms. offline_main
     * becomes visible as the slide starts, and the panel becomes invisible when it ends. This
     * relies on offlineDetailY having been captured when the panel was shown.
     */
    public void hideOfflineDetail() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null || activity.activityShouldDestroy) {
            return;
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(offlineDetail, "y",offlineDetailY,offlineDetailY + offlineDetail.getHeight());
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (parentLayout != null) {
                    parentLayout.findViewById(R.id.offline_main).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity mActivity = (MainActivity) getActivity();
                if (mActivity != null && !mActivity.activityShouldDestroy) {
                    offlineDetail.setVisibility(View.INVISIBLE);
                    offlineDetailVisible = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    /**
     * Handles a More item whose tag is an int array: index 0 is the region, 1 the listing type and
     * 2 the adapter position of the More item. Online, the panel slides away and
     * MoreAnimatorListener rebuilds the fragment for that region and type. Offline, the More item
     * fades out and MoreOfflineAnimatorListener reveals that type's hidden tiles in place.
     */
    public void moreClicked(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null || activity.activityShouldDestroy) {
            return;
        }

        if (activity.checkForNetwork()) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(offlineDetail, "y",offlineDetailY, offlineDetailY + offlineDetail.getHeight());
            anim.setDuration(500);
            MoreAnimatorListener l = new MoreAnimatorListener();
            int[] arr = (int[])v.getTag();
            l.regionId = arr[0];
            l.listingType = arr[1];
            anim.addListener(l);
            anim.start();
        } else {
            if (offlineDetailAdapter != null) {
                ObjectAnimator more = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
                more.setDuration(500);
                int[] arr = (int[])v.getTag();
                MoreOfflineAnimatorListener ml = new MoreOfflineAnimatorListener();
                ml.button = v;
                ml.listingType = arr[1];
                ml.morePosition = arr[2];
                more.addListener(ml);
                more.start();
           }
        }
    }

    /**
     * After the More item fades, this hides it and marks the item at morePosition as moreHidden.
     * It then asks every adapter item of type 5 with the same listing type to show its tiles,
     * passing that item's index and the item after it, or null for the last one.
     */
    private class MoreOfflineAnimatorListener implements Animator.AnimatorListener {
        public View button;
        public int listingType;
        public int morePosition;
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            MainActivity mActivity = (MainActivity) getActivity();
            if (mActivity != null && !mActivity.activityShouldDestroy) {
                if (offlineDetailAdapter != null) {
                    button.setVisibility(View.GONE);
                    ((OfflineDetailItem) offlineDetailAdapter.getItem(morePosition)).moreHidden = true;
                    // The listing type is read again from the button's tag rather than from the
                    // field.
                    int listingType = ((int[]) button.getTag())[1];
                    for (int j = 0; j < offlineDetailAdapter.getCount(); j++) {
                        OfflineDetailItem item2 = (OfflineDetailItem) offlineDetailAdapter.getItem(j);
                        if (item2.getType() == 5 && item2.getTilesListingType() == listingType) {
                            OfflineDetailItem nextItem = null;
                            if (j + 1 < offlineDetailAdapter.getCount()) {
                                nextItem = (OfflineDetailItem) offlineDetailAdapter.getItem(j + 1);
                            }
                            item2.showTiles(j, nextItem);
                        }
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * After the panel slides away, this hides it and records the requested region and listing type
     * as pending changes. The rebuilt view picks them up in onCreateView and InitializationThread.
     */
    private class MoreAnimatorListener implements Animator.AnimatorListener {
        public int regionId;
        public int listingType;
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            MainActivity mActivity = (MainActivity) getActivity();
            if (mActivity != null && !mActivity.activityShouldDestroy) {
                offlineDetail.setVisibility(View.INVISIBLE);
                showMetro = true;
                changeToRegionId = regionId;
                changeToCategory = listingType;
                // Detach and re-attach so onCreateView runs again with the new region and category
                getFragmentManager().beginTransaction().detach(MainFragment.this).commit();
                // Forces the detach to finish before the attach is committed, so the old view is
                // torn down before the attach is queued.
                getFragmentManager().executePendingTransactions();
                getFragmentManager().beginTransaction().attach(MainFragment.this).commit();
            }
        }
        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
    /**
     * Releases what outlives the view: popups added to the activity container are removed from
     * their parent, the adapter is destroyed, the offline popup is dismissed and the polling timer
     * is cancelled. The references are then set to null. Late callbacks that check for null, such
     * as the scroll-to-top fade, then do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        inflater = null;
        if (regionPopup != null && regionPopup.getParent() != null) {
            ((ViewGroup) regionPopup.getParent()).removeView(regionPopup);
        }
        regionPopup = null;
        if (subcategoryPopup != null && subcategoryPopup.getParent() != null) {
            ((ViewGroup) subcategoryPopup.getParent()).removeView(subcategoryPopup);
        }
        subcategoryPopup = null;
        listView = null;
        if(metroAdapter != null){
            metroAdapter.destroy();
        }
        metroAdapter = null;
        if (offlinePopup != null) {
            offlinePopup.dismiss();
        }
        offlinePopup = null;
        if (offlineTimer != null) {
            offlineTimer.cancel();
        }
        offlineTimer = null;
        offlineDetailList = null;
        offlineDetailAdapter = null;
    }
}
