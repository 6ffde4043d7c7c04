/*
 * Hosts the app's main screen: a sliding navigation drawer picks which fragment fills the shared
 * container, and the activity routes launch extras, saved state and notification data to the right
 * screen. The inner NavigationDrawer builds the drawer rows, and each tap goes through selectItem
 * to onNavigationDrawerItemSelected, which drops the previous fragment references, builds or
 * reuses the next fragment and records lastTarget. onCreate first restores or builds intentJSON
 * plus the listing, nearby and map flags, then chooses listing options, search results, nearby
 * search or Home; onRestoreInstanceState then replays the saved target. Flags such as metroMap,
 * conciergeAnimation and conciergeV3Animation are set by public entry points and consumed on the
 * next selection, and forwarding methods pass calls to whichever fragment is current.
 */
package com.fg.iloveny;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.ConciergeV3.ResultsFragment;
import com.fg.iloveny.Model.AppRater;
import com.fg.iloveny.Model.CalendarListItem;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.DrawerAdapter;
import com.fg.iloveny.Model.DrawerItem;
import com.fg.iloveny.vr.MainFragmentKt;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CoreExtendedActivity {

    /**
     * Intent extra keys read in onCreate; on a fresh start the regionId, subcategories, promo and
     * metro extras also become entries of intentJSON so they survive recreation.
     */
    public static final String EXTRA_APPLAUNCHED = "com.fg.iloveny.EXTRA_APPLAUNCHED";
    public static final String EXTRA_LISTING = "com.fg.iloveny.EXTRA_LISTING";
    public static final String EXTRA_METRO = "com.fg.iloveny.EXTRA_METRO";
    public static final String EXTRA_NEARBY = "com.fg.iloveny.EXTRA_NEARBY";
    public static final String EXTRA_PROMO = "com.fg.iloveny.EXTRA_PROMO";
    public static final String EXTRA_REGIONID = "com.fg.iloveny.EXTRA_REGIONID";
    public static final String EXTRA_SUBCATEGORIES = "com.fg.iloveny.EXTRA_SUBCATEGORIES";

    /**
     * Values for conciergeV3Animation passed to ChangeConciergeAnimated: 1 shows ResultsFragment
     * and 2 shows the ConciergeV3 main Fragment, each with a fade.
     */
    public static final int CONCIERGEV3_ANIMATION_RESULTS = 1;
    public static final int CONCIERGEV3_ANIMATION_MAIN = 2;


    // Inner class NavigationDrawer
    private class NavigationDrawer {
        /**
         * Drawer targets are ids, not row positions; DrawerAdapter maps between the two, so an id
         * stays the same whether or not the listings sub rows are shown. Ids are also saved as
         * lastTarget in the instance state, so changing a value changes what a recreated activity
         * reopens.
         */
        public static final int TARGET_HOME = 1;
        public static final int TARGET_COLLECTIONS = 2;
        public static final int TARGET_CONCIERGE = 3;
        public static final int TARGET_REGIONS = 4;
        public static final int TARGET_EVENTS = 5;
        public static final int TARGET_LISTINGS = 6;
        public static final int TARGET_FAVORITES = 7;
        public static final int TARGET_SEARCH = 8;
        public static final int TARGET_ABOUT = 9;

        // Virtual reality
        public static final int TARGET_VR = 17;

        // HomeCMS
        public static final int TARGET_HOME_CMS = 16;

        // Listings sub items
        public static final int TARGET_ADVENTURES = 10;
        /**
         * Targets 10 to 15 are listing categories; onNavigationDrawerItemSelected maps them to
         * listing types 1, 2, 4, 5, 10 and 9 and acts on them only while listingsOpen is true.
         */
        public static final int TARGET_ATTRACTIONS = 11;
        public static final int TARGET_FOOD = 12;
        public static final int TARGET_ACCOMMODATIONS = 13;
        public static final int TARGET_TASTENY = 14;
        public static final int TARGET_PATHTHROUGHHISTORY = 15;

        /**
         * Whether the drawer is showing; item clicks are ignored while false, and
         * ToggleDrawerOnClickListener flips it after starting its animations.
         */
        private boolean drawerOpen = false;

        private ListView listView;
        private DrawerAdapter adapter;

        private FrameLayout content;
        /**
         * Full container height, captured on the first toggle while the drawer is still closed and
         * then reused as the collapse target; -1 means not yet measured.
         */
        private int contentHeight = -1;
        /**
         * Transparent view laid over the content while the drawer is open so a tap on the content
         * closes the drawer; null while closed.
         */
        private View contentOverlay = null;

        /**
         * Target currently shown, -1 when none; onNavigationDrawerItemSelected uses it to ignore
         * repeated taps, and it is saved and restored with the activity.
         */
        int lastTarget = -1;
        /**
         * True when the Listings row is expanded and its category rows are in the list;
         * refreshList must be called after changing it so the rows match.
         */
        Boolean listingsOpen = false;
        /**
         * Set when the activity is opened for a listing or for search results, and stored in
         * intentJSON so a recreated activity gets the same value back.
         */
        Boolean lockDrawer = false;

        NavigationDrawer() {
            // The constructor must run after setContentView because it looks up the container, the
            // drawer list and the menu button in the activity layout.
            content = (FrameLayout) findViewById(R.id.container);

            listView = (ListView) findViewById(R.id.drawer_list);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Taps count only while the drawer is open; the position is turned into a
                    // target id because row positions shift when the listings sub rows are shown
                    // or hidden.
                    if (drawerOpen && adapter != null) {
                        selectItem(adapter.targetForItemPosition(i));
                    }
                }
            });

            // set up the drawer's list view with items and click listener
            adapter = new DrawerAdapter(MainActivity.this, createDrawerItems(), R.layout.drawer_item);
            listView.setAdapter(adapter);

            // set selected drawer item
            listView.setItemChecked(adapter.itemPositionForTarget(lastTarget), true);

            // The action bar menu button opens and closes the drawer through the same toggle used
            // by item selection and the content overlay.
            MainActivity.this.findViewById(R.id.action_bar_menu).setOnClickListener(new ToggleDrawerOnClickListener());
        }

        /**
         * create list of drawer items
         */
        private List<DrawerItem> createDrawerItems() {
            // Both lists share the same order; the expanded list swaps the Listings arrow and its
            // description and inserts the five listing categories between Listings and Favorites,
            // so a change to one list usually belongs in the other as well.
            List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
            if (!listingsOpen) {
                drawerItems.add(new DrawerItem(TARGET_SEARCH, getString(R.string.Search), -1, null, false, true));
                drawerItems.add(new DrawerItem(TARGET_HOME, getString(R.string.Home), -1, null));

                drawerItems.add(new DrawerItem(TARGET_VR, getString(R.string.Virtual_Reality), -1, null));

                drawerItems.add(new DrawerItem(TARGET_CONCIERGE, getString(R.string.Discover_NY), -1, null));
                drawerItems.add(new DrawerItem(TARGET_REGIONS, getString(R.string.Regions), -1, null));

                drawerItems.add(new DrawerItem(TARGET_HOME_CMS, getString(R.string.Inspiration), -1, null));

                drawerItems.add(new DrawerItem(TARGET_EVENTS, getString(R.string.Events), -1, null));
                drawerItems.add(new DrawerItem(TARGET_LISTINGS, getString(R.string.Listings), R.drawable.drawer_item_arrow, getString(R.string.drawer_item_listing_closed)));
                drawerItems.add(new DrawerItem(TARGET_FAVORITES, getString(R.string.Favorites), -1, null));

                drawerItems.add(new DrawerItem(TARGET_COLLECTIONS, getString(R.string.Audio_Tours), -1, null));

                drawerItems.add(new DrawerItem(TARGET_ABOUT, getString(R.string.More), -1, null));
            } else {
                drawerItems.add(new DrawerItem(TARGET_SEARCH, getString(R.string.Search), -1, null, false, true));
                drawerItems.add(new DrawerItem(TARGET_HOME, getString(R.string.Home), -1, null));

                drawerItems.add(new DrawerItem(TARGET_VR, getString(R.string.Virtual_Reality), -1, null));

                drawerItems.add(new DrawerItem(TARGET_CONCIERGE, getString(R.string.Discover_NY), -1, null));
                drawerItems.add(new DrawerItem(TARGET_REGIONS, getString(R.string.Regions), -1, null));

                drawerItems.add(new DrawerItem(TARGET_HOME_CMS, getString(R.string.Inspiration), -1, null));

                drawerItems.add(new DrawerItem(TARGET_EVENTS, getString(R.string.Events), -1, null));
                drawerItems.add(new DrawerItem(TARGET_LISTINGS, getString(R.string.Listings), R.drawable.drawer_item_arrow_down, getString(R.string.drawer_item_listing_open)));
                drawerItems.add(new DrawerItem(TARGET_ATTRACTIONS, getString(R.string.Attractions), -1, null, true));
                drawerItems.add(new DrawerItem(TARGET_FOOD, getString(R.string.Food_amp_Drink), -1, null, true));
                drawerItems.add(new DrawerItem(TARGET_ACCOMMODATIONS, getString(R.string.Places_to_Stay), -1, null, true));
                drawerItems.add(new DrawerItem(TARGET_TASTENY, getString(R.string.Taste_NY), -1, null, true));
                drawerItems.add(new DrawerItem(TARGET_PATHTHROUGHHISTORY, getString(R.string.Path_Through_History), -1, null, true));

                drawerItems.add(new DrawerItem(TARGET_FAVORITES, getString(R.string.Favorites), -1, null));


                drawerItems.add(new DrawerItem(TARGET_COLLECTIONS, getString(R.string.Audio_Tours), -1, null));

                drawerItems.add(new DrawerItem(TARGET_ABOUT, getString(R.string.More), -1, null));
            }
            return drawerItems;
        }

        /**
         * Rebuilds the rows from listingsOpen; does nothing before the adapter exists.
         */
        void refreshList() {
            if (adapter != null) adapter.setDrawerItemsRefresh(createDrawerItems());
        }

        /**
         * selects the navigation drawer item for the target, closes the drawer if it is open
         * (except for the listings toggle) and shows the target's content
         */
        void selectItem(int target) {
            // When the adapter returns a negative position for the target, nothing is checked,
            // closed or shown, and lastTarget stays as it was.
            if (adapter != null) {
                int i = adapter.itemPositionForTarget(target);
                if (i >= 0) {
                    listView.setItemChecked(i, true);
                    // The Listings row only expands or collapses its sub rows, so the drawer stays
                    // open for it; every other target closes the drawer first. onClick ignores its
                    // view argument, so null can be passed.
                    if (drawerOpen && target != TARGET_LISTINGS) {
                        new ToggleDrawerOnClickListener().onClick(null);
                    }
                    // Content is switched right after the close animation has started, not after
                    // it ends.
                    MainActivity.this.onNavigationDrawerItemSelected(target);
                }
            }
        }

        /**
         * Returns -1 when the adapter does not exist yet.
         */
        public int targetForItemPosition(int position) {
            if (adapter != null) {
                return adapter.targetForItemPosition(position);
            }
            return -1;
        }

        /**
         * the navigation drawer opener/closer logic, with animations
         */
        class ToggleDrawerOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Does nothing when the container was not found. Every animation lasts 175 ms and
                // all start together, so content and header move as one.
                if (content != null) {
                    // Measured only on the first toggle; since the drawer starts closed, this is
                    // the full height that the collapse branch restores.
                    if (contentHeight < 0) {
                        contentHeight = content.getHeight();
                    }
                    View actionBarContainer = MainActivity.this.getActionBarContainer();
                    int actionBarHeight = (int) MainActivity.this.getResources().getDimension(R.dimen.action_bar_height);

                    if (!drawerOpen) {
                        // expand
                        ObjectAnimator contentXMoveAnim = ObjectAnimator.ofFloat(content, "x", (int) getResources().getDimension(R.dimen.navigation_drawer_width));
                        contentXMoveAnim.setDuration(175);
                        contentXMoveAnim.start();
                        // Content moves down by one action bar height and shrinks by two, so its
                        // bottom edge ends one action bar height above where it was; with a
                        // contentHeight of 1800 and an action bar of 112, y goes to 112 and the
                        // height animates to 1576, ending at 1688.
                        ObjectAnimator contentYMoveAnim = ObjectAnimator.ofFloat(content, "y", actionBarHeight);
                        contentYMoveAnim.setDuration(175);
                        contentYMoveAnim.start();
                        // Animates from the current height rather than contentHeight, so a toggle
                        // started mid-animation continues from where the content is; the x and y
                        // animators likewise start from the current position.
                        ValueAnimator contentHeightAnim = ValueAnimator.ofInt(content.getHeight(), contentHeight - actionBarHeight * 2);
                        // Height is not an animatable view property, so each frame writes the
                        // value into the layout params and requests a layout; the cast requires
                        // the container's parent to be a FrameLayout.
                        contentHeightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (content != null) {
                                    Integer value = (Integer) animation.getAnimatedValue();
                                    ((FrameLayout.LayoutParams) content.getLayoutParams()).height = value;
                                    content.requestLayout();
                                }
                            }
                        });
                        contentHeightAnim.setDuration(175);
                        contentHeightAnim.start();
                        if (actionBarContainer != null) {
                            // The header slides with the content; its y includes the status bar
                            // height, so it sits just below the status bar when closed and one
                            // action bar height lower when open.
                            ObjectAnimator headerXMoveAnim = ObjectAnimator.ofFloat(actionBarContainer, "x", (int) getResources().getDimension(R.dimen.navigation_drawer_width));
                            headerXMoveAnim.setDuration(175);
                            headerXMoveAnim.start();
                            ObjectAnimator headerYMoveAnim = ObjectAnimator.ofFloat(actionBarContainer, "y", actionBarHeight + getStatusBarHeight());
                            headerYMoveAnim.setDuration(175);
                            headerYMoveAnim.start();
                        }
                        // add the transparent view to the content to be able to close drawer if
                        // the content is clicked. The view is removed once drawer is collapsed again.
                        contentOverlay = new View(MainActivity.this);
                        contentOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // The overlay gets its own listener; since drawerOpen is true by the time
                        // it can be tapped, a tap runs the collapse branch.
                        contentOverlay.setOnClickListener(new ToggleDrawerOnClickListener());
                        // Added as the last child, so it lies above the fragment views in the
                        // container and receives the taps.
                        content.addView(contentOverlay);
                        drawerOpen = true;
                    } else {
                        // collapse
                        ObjectAnimator contentXMoveAnim = ObjectAnimator.ofFloat(content, "x", 0);
                        contentXMoveAnim.setDuration(175);
                        contentXMoveAnim.start();
                        ObjectAnimator contentYMoveAnim = ObjectAnimator.ofFloat(content, "y", 0);
                        contentYMoveAnim.setDuration(175);
                        contentYMoveAnim.start();
                        // Again starts from the current height, so a collapse during the expand
                        // animation still ends at contentHeight.
                        ValueAnimator contentHeightAnim = ValueAnimator.ofInt(content.getHeight(), contentHeight);
                        contentHeightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (content != null) {
                                    Integer value = (Integer) animation.getAnimatedValue();
                                    ((FrameLayout.LayoutParams) content.getLayoutParams()).height = value;
                                    content.requestLayout();
                                }
                            }
                        });
                        contentHeightAnim.setDuration(175);
                        contentHeightAnim.start();
                        if (actionBarContainer != null) {
                            ObjectAnimator headerXMoveAnim = ObjectAnimator.ofFloat(actionBarContainer, "x", 0);
                            headerXMoveAnim.setDuration(175);
                            headerXMoveAnim.start();
                            // The header returns to just below the status bar.
                            ObjectAnimator headerYMoveAnim = ObjectAnimator.ofFloat(actionBarContainer, "y", getStatusBarHeight());
                            headerYMoveAnim.setDuration(175);
                            headerYMoveAnim.start();
                        }
                        // remove the transparent view from the content.
                        if (contentOverlay != null) {
                            content.removeView(contentOverlay);
                            contentOverlay = null;
                        }
                        drawerOpen = false;
                    }
                }
            }
        }

    }


    // MainActivity

    private NavigationDrawer navigationDrawer;

    // current states' data load/save
    private JSONObject intentJSON;

    /**
     * Region id handed to MainFragment in its arguments; 0 when the launch gave none.
     */
    private int regionId = 0;
    /**
     * Promotion data from the launch extra or intentJSON, passed to MainFragment as a string.
     */
    private JSONObject promo;
    /**
     * Metro flag passed to MainFragment; set to true by the mere presence of EXTRA_METRO.
     */
    private Boolean metro = false;
    /**
     * listingsAmenity and listingsLatLng narrow the listing opened by listingsWithOptions; they
     * come from the listing launch and are saved under their own bundle keys, not in intentJSON.
     */
    private String listingsAmenity;
    private LatLng listingsLatLng;
    /**
     * Whether listing screens start with their map shown; handed to every ListingsFragment this
     * activity creates or reuses.
     */
    private Boolean showMap = true;
    /**
     * Coordinates for the nearby search; read from the same latitude and longitude extras as
     * listingsLatLng, but a missing extra leaves them at 0.
     */
    private double nearbyLongitude;
    private double nearbyLatitude;
    private boolean nearby = false;

    /**
     * One-shot request for a card-flip transition into the concierge screen; cleared when
     * consumed.
     */
    private Boolean conciergeAnimation = false;

    /**
     * Pending ConciergeV3 screen, one of the CONCIERGEV3_ANIMATION values, or -1 for none; a
     * pending value also lets a concierge selection go through when the concierge is already
     * showing.
     */
    private int conciergeV3Animation = -1;
    /**
     * Arguments for the pending ConciergeV3 fragment; handed over once and then cleared.
     */
    private Bundle conciergeV3Arguments = null;

    /**
     * True while MetroMapFragment replaces the Home content; selecting Home then rebuilds
     * MainFragment, and the value is saved so a recreated activity can put the map back.
     */
    private Boolean metroMap = false;

    /**
     * References to the fragments currently shown, used by the forwarding methods below; a
     * reference is cleared when another screen replaces it, so a forwarded call to a screen that
     * is gone does nothing.
     */
    private MainFragment mainFragment;
    private FavoritesFragment favoritesFragment;
    private EventsFragment eventsFragment;
    private ListingsFragment listingsFragment;
    private AboutFragment aboutFragment;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads each saved key back only if present, and onRestoreInstanceState reads
        // lastTarget and metroMap again to reselect the screen.
        super.onSaveInstanceState(outState);

        // intentJSON is stored in its string form and parsed back in onCreate.
        if (intentJSON != null) {
            outState.putString("intentJSON", intentJSON.toString());
        }
        // lastTarget and listingsOpen live in the drawer, so navigationDrawer must already exist;
        // onCreate creates it before any saving can happen.
        outState.putInt("lastTarget", navigationDrawer.lastTarget);
        outState.putBoolean("listingsOpen", navigationDrawer.listingsOpen);
        outState.putInt("regionId", regionId);
        // Latitude and longitude are stored as two doubles and restored only when both keys exist.
        if (listingsLatLng != null) {
            outState.putDouble("listingsLatLng.latitude", listingsLatLng.latitude);
            outState.putDouble("listingsLatLng.longitude", listingsLatLng.longitude);
        }
        // A null amenity is stored as well; on restore the key exists and the field is set back to
        // null.
        outState.putString("listingsAmenity", listingsAmenity);

        outState.putBoolean("nearby", nearby);
        outState.putDouble("nearbyLatitude", nearbyLatitude);
        outState.putDouble("nearbyLongitude", nearbyLongitude);

        outState.putBoolean("conciergeAnimation", conciergeAnimation);

        outState.putBoolean("metroMap", metroMap);
        outState.putBoolean("showMap", showMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the base setup runs first without the core parts, which are initialized after the layout is set
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initAndroid = false;
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        super.onCreate(savedInstanceState);
        // The drawer is built after both base passes because it needs the layout views, and its
        // fields are overwritten from the bundle right after.
        navigationDrawer = new NavigationDrawer();

        // Each key is read only when present, so a bundle missing a key keeps that field's
        // default. Any failure, such as an unparsable intentJSON string, is logged and skips the
        // remaining reads after it.
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("intentJSON")) {
                    intentJSON = new JSONObject(savedInstanceState.getString("intentJSON"));
                }
                if (savedInstanceState.containsKey("lastTarget")) {
                    navigationDrawer.lastTarget = savedInstanceState.getInt("lastTarget");
                }
                if (savedInstanceState.containsKey("listingsOpen")) {
                    navigationDrawer.listingsOpen = savedInstanceState.getBoolean("listingsOpen");
                    // The rows are rebuilt at once so the expanded list is in place before a
                    // listing category is reselected.
                    navigationDrawer.refreshList();
                }
                if (savedInstanceState.containsKey("regionId")) {
                    regionId = savedInstanceState.getInt("regionId");
                }
                if (savedInstanceState.containsKey("listingsLatLng.latitude") && savedInstanceState.containsKey("listingsLatLng.longitude")) {
                    listingsLatLng = new LatLng(savedInstanceState.getDouble("listingsLatLng.latitude"), savedInstanceState.getDouble("listingsLatLng.longitude"));
                }
                if (savedInstanceState.containsKey("listingsAmenity")) {
                    listingsAmenity = savedInstanceState.getString("listingsAmenity");
                }

                if (savedInstanceState.containsKey("nearby")) {
                    nearby = savedInstanceState.getBoolean("nearby", false);
                }
                if (savedInstanceState.containsKey("nearbyLatitude")) {
                    nearbyLatitude = savedInstanceState.getDouble("nearbyLatitude", 0.0);
                }
                if (savedInstanceState.containsKey("nearbyLongitude")) {
                    nearbyLongitude = savedInstanceState.getDouble("nearbyLongitude", 0.0);
                }

                if (savedInstanceState.containsKey("conciergeAnimation")) {
                    conciergeAnimation = savedInstanceState.getBoolean("conciergeAnimation");
                }

                if (savedInstanceState.containsKey("metroMap")) {
                    metroMap = savedInstanceState.getBoolean("metroMap");
                }
                if (savedInstanceState.containsKey("showMap")) {
                    showMap = savedInstanceState.getBoolean("showMap");
                }
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        // Reset here and then set from intentJSON or from the launch extras.
        navigationDrawer.lockDrawer = false;
        // intentJSON is non-null at this point only after a restore, because the fresh-start
        // branch is where it is first created; so this branch handles recreation.
        if (intentJSON != null) {
            // restore state
            if (intentJSON.has("regionId")) {
                try {
                    regionId = intentJSON.getInt("regionId");
                } catch (JSONException ignored) {
                }
            }
            if (intentJSON.has("subcategories")) {
                try {
                    // subcategories is inherited from the base activity; it is passed to
                    // MainFragment and returned by getSubcategories.
                    subcategories = intentJSON.getJSONObject("subcategories");
                } catch (JSONException ignored) {
                }
            }
            if (intentJSON.has("lockDrawer")) {
                try {
                    navigationDrawer.lockDrawer = intentJSON.getBoolean("lockDrawer");
                } catch (JSONException ignored) {
                }
            }
            // listingType is written to intentJSON only on a listing launch, so it is nonzero here
            // only when the activity was first opened for a listing.
            int listingType = 0;
            if (intentJSON.has("listingType")) {
                try {
                    listingType = intentJSON.getInt("listingType");
                } catch (JSONException ignored) {
                }
            }

            if (intentJSON.has("promo")) {
                try {
                    promo = intentJSON.getJSONObject("promo");
                } catch (JSONException ignored) {
                }
            }

            if (intentJSON.has("metro")) {
                try {
                    metro = intentJSON.getBoolean("metro");
                } catch (JSONException ignored) {
                }
            }

            // Listing options win over nearby search, and Home is the fallback. The fresh start
            // path uses the same order, with search results after listing options.
            if (listingType != 0 && (listingsLatLng != null || listingsAmenity != null)) {
                listingsWithOptions(listingType);
            } else if (nearby) {
                // Nearby search reopens the Search screen, which receives nearby and its
                // coordinates in its arguments.
                navigationDrawer.selectItem(NavigationDrawer.TARGET_SEARCH);
            } else {
                navigationDrawer.selectItem(NavigationDrawer.TARGET_HOME);
            }
        } else {
            // new state
            Intent intent = getIntent();
            int listingType = 0;
            if (intent != null) {
                // Created whenever there is an intent, so after recreation the restore branch
                // above runs instead of this one.
                intentJSON = new JSONObject();
                if (intent.hasExtra(EXTRA_REGIONID)) {
                    regionId = intent.getIntExtra(EXTRA_REGIONID, 0);
                    try {
                        intentJSON.put("regionId", regionId);
                    } catch (JSONException ignored) {
                    }
                }
                // Unparsable JSON in the subcategories or promo extra is logged and leaves that
                // field unset, with nothing added to intentJSON.
                if (intent.hasExtra(EXTRA_SUBCATEGORIES)) {
                    try {
                        subcategories = new JSONObject(intent.getStringExtra(EXTRA_SUBCATEGORIES));
                        intentJSON.put("subcategories", subcategories);
                    } catch (Exception e) {
                        Log.e("iloveny", e.toString());
                    }
                }
                if (intent.hasExtra(EXTRA_PROMO)) {
                    try {
                        promo = new JSONObject(intent.getStringExtra(EXTRA_PROMO));
                        intentJSON.put("promo", promo);
                    } catch (Exception e) {
                        Log.e("iloveny", e.toString());
                    }
                }
                // A listing launch expands the listings rows. The coordinates fall back to the
                // base activity's New York constants, so listingsLatLng is always set here and
                // listing options win whenever the type is nonzero.
                if (intent.hasExtra(EXTRA_LISTING)) {
                    navigationDrawer.listingsOpen = true;
                    navigationDrawer.lockDrawer = true;
                    // EXTRA_LISTINGTYPE defaults to 1; the type goes into intentJSON so the
                    // restore branch can reopen the same listing.
                    listingType = intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 1);
                    listingsLatLng = new LatLng(intent.getDoubleExtra("com.fg.iloveny.EXTRA_LATITUDE", CoreActivity.NY_LATITUDE), intent.getDoubleExtra("com.fg.iloveny.EXTRA_LONGITUDE", CoreActivity.NY_LONGITUDE));
                    listingsAmenity = intent.getStringExtra("com.fg.iloveny.EXTRA_AMENITY");

                    try {
                        intentJSON.put("lockDrawer", true);
                        intentJSON.put("listingType", listingType);
                    } catch (Exception ignored) {
                    }
                }
                // A keyword search builds the listings fragment in search mode now; it is
                // committed further down unless listing options take precedence.
                if (intent.hasExtra("com.fg.iloveny.EXTRA_KEYWORDS")) {
                    navigationDrawer.listingsOpen = true;
                    navigationDrawer.refreshList();
                    navigationDrawer.lockDrawer = true;
                    // Search results (Search.submitSearch, goToSearchResult) show as a listing in
                    // search mode.
                    listingsFragment = new ListingsFragment();
                    // The keyword, category, city, region and amenities extras are passed as
                    // given; a missing one arrives as null.
                    listingsFragment.setSearch(intent.getStringExtra("com.fg.iloveny.EXTRA_KEYWORDS"), intent.getStringExtra("com.fg.iloveny.EXTRA_CATEGORY"), intent.getStringExtra("com.fg.iloveny.EXTRA_CITY"), intent.getStringExtra("com.fg.iloveny.EXTRA_REGION"), intent.getStringExtra("com.fg.iloveny.EXTRA_AMENITIES"));
                    try {
                        intentJSON.put("lockDrawer", true);
                    } catch (Exception ignored) {
                    }
                }
                // Without the extra, showMap keeps its default of true.
                if (intent.hasExtra("com.fg.iloveny.EXTRA_SHOWMAP")) {
                    showMap = intent.getBooleanExtra("com.fg.iloveny.EXTRA_SHOWMAP", true);
                }
                if (intent.hasExtra(EXTRA_METRO)) {
                    metro = true;
                    try {
                        intentJSON.put("metro", metro);
                    } catch (Exception ignored) {
                    }
                }
                // nearby and its coordinates are not put in intentJSON; they survive recreation
                // through their own bundle keys.
                if (intent.hasExtra(EXTRA_NEARBY)) {
                    nearby = intent.getBooleanExtra(EXTRA_NEARBY, false);
                }
                if (intent.hasExtra("com.fg.iloveny.EXTRA_LATITUDE")) {
                    nearbyLatitude = intent.getDoubleExtra("com.fg.iloveny.EXTRA_LATITUDE", 0);
                }
                if (intent.hasExtra("com.fg.iloveny.EXTRA_LONGITUDE")) {
                    nearbyLongitude = intent.getDoubleExtra("com.fg.iloveny.EXTRA_LONGITUDE", 0);
                }
            }
            // Only a launch carrying EXTRA_APPLAUNCHED counts towards the app rater and runs the
            // localization check.
            if (intent != null && intent.hasExtra(EXTRA_APPLAUNCHED)) {
                // new launch
                AppRater.app_launched(this);

                checkForLocalizationSettings();
            }
            if (listingType != 0 && (listingsLatLng != null || listingsAmenity != null)) {
                listingsWithOptions(listingType);
            } else if (listingsFragment != null) {
                // The search-results fragment gets the showMap choice and is shown directly,
                // without going through the drawer, so lastTarget stays -1.
                listingsFragment.setShowMap(showMap);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, listingsFragment).commit();
            } else if (nearby) {
                navigationDrawer.selectItem(NavigationDrawer.TARGET_SEARCH);
            } else {
                navigationDrawer.selectItem(NavigationDrawer.TARGET_HOME);
            }
        }

        Intent intent = getIntent();

        // This check runs only on a fresh creation. A recreated activity whose intent still
        // carries the extra therefore does not open the target again.
        if (savedInstanceState == null && intent != null && intent.hasExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA")){
            // The payload is handled only after the delay given to scheduleOnce; the body runs
            // through runOnUiThread, so the activity starts and the screen view happen on the UI
            // thread.
            scheduleOnce(new TimerTask(){
                @Override
                public void run() {
                    runOnUiThread(() -> {

                        try {

                            // The payload is a JSON string whose listing_type and listing_id
                            // arrive as strings and are parsed with Integer.valueOf; a missing key
                            // or a non-numeric value throws, is logged by the catch below and
                            // skips everything after it, including analytics.
                            JSONObject object = new JSONObject(getIntent().getStringExtra("com.fg.iloveny.EXTRA_FIREBASE_DATA"));

                            int type = Integer.valueOf(object.getString("listing_type"));
                            if (type != 0){
                                int id = Integer.valueOf(object.getString("listing_id"));

                                // Type 7 opens a region; every other type opens its own detail
                                // screen, as goToDetail chooses it.
                                if (type == 7) { // region
                                    // The region screen gets the id under the same key as
                                    // EXTRA_REGIONID.
                                    Intent regionIntent = new Intent(MainActivity.this, RegionActivity.class);
                                    regionIntent.putExtra("com.fg.iloveny.EXTRA_REGIONID", id);
                                    startActivity(regionIntent);
                                } else {
                                    goToDetail(type, id);
                                }
                            } else {
                                // Type 0 means a web page: a nonempty url opens
                                // WebWrapperActivity, while an empty url opens nothing and
                                // analytics still run.
                                String url = object.getString("url");
                                if (!url.isEmpty()){
                                    Intent webIntent = new Intent(MainActivity.this, WebWrapperActivity.class);
                                    webIntent.putExtra("edu.cuny.baruch.EXTRA_URL", url);
                                    startActivity(webIntent);
                                }

                            }

                            Log.v("TCH_d", String.valueOf(object));

                            // When the payload names an analytics label, a screen view named after
                            // it is sent; a label of promo gives FCM - click - promo.
                            if (object.has("analytics")){
                                String name = "FCM - click - " + object.getString("analytics");
                                Log.v("TCH_d", String.valueOf(name));
                                sendScreenView(name, null, name);
                            }

                        } catch (Exception e){
                            Log.e("iloveny", Log.getStackTraceString(e));
                        }
                    });
                }
            }, 400);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, which has already selected Home, Search or a listing from
        // intentJSON. The target saved in the bundle's lastTarget then overrides that choice.
        // When the metro map was showing on Home, the map fragment is put back directly and
        // lastTarget is set back to Home.
        int metroTarget = savedInstanceState.getInt("lastTarget", navigationDrawer.lastTarget);
        // Home with the metro map is put back without selectItem, since selecting Home while
        // metroMap is set would rebuild MainFragment instead of the map.
        if (savedInstanceState.getBoolean("metroMap", false) && metroTarget == NavigationDrawer.TARGET_HOME) {
            metroMap = true;
            navigationDrawer.lastTarget = metroTarget;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MetroMapFragment())
                    .commit();

        } else if (metroTarget != NavigationDrawer.TARGET_LISTINGS) {
            // lastTarget is cleared first so onNavigationDrawerItemSelected does not treat the
            // saved target as already shown and return early. The Listings target is skipped
            // because reselecting it would flip listingsOpen instead of showing content.
            navigationDrawer.lastTarget = -1;
            navigationDrawer.selectItem(metroTarget);
        }
    }

    /**
     * Scans the services reported by ActivityManager for the notification service's class name and
     * returns true on the first match, false when none matches.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.fg.iloveny.Model.NotificationService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void reloadFavorites() {
        // Acts only while Favorites is the last selected target; calling onResume directly makes
        // the favorites fragment run its resume work again.
        if (navigationDrawer.lastTarget == NavigationDrawer.TARGET_FAVORITES) {
            if (favoritesFragment != null) {
                favoritesFragment.onResume();
            }
        }
    }

    /**
     * Central switch for the container's content, reached through selectItem; pos is a drawer
     * target id, or becomes -1 when Home is picked while the metro map is showing.
     */
    public void onNavigationDrawerItemSelected(int pos) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // update the main content by replacing fragments
        if (metroMap && pos == NavigationDrawer.TARGET_HOME) {
            pos = -1;
        }
        // A repeat of the shown target is ignored, except the Listings toggle, which must flip
        // every time, and Concierge with a pending ConciergeV3 screen.
        if (pos == navigationDrawer.lastTarget && (pos != NavigationDrawer.TARGET_LISTINGS) && (pos != NavigationDrawer.TARGET_CONCIERGE || conciergeV3Animation < 0)) {
            if (pos == NavigationDrawer.TARGET_HOME) {
                // Re-picking Home restarts MainFragment only when the fragment asks for it.
                if (mainFragment != null && mainFragment.shouldRestartFragment()) {
                    mainFragment.restartFragment();
                }
            }
            return;
        }

        // Runs before any fragment is replaced, and also for the Listings toggle.
        actionBarResetActions();

        // References are dropped only when the content may change; the Listings toggle leaves the
        // current screen and its fragment in place. MainFragment and AboutFragment are told to
        // hide their popups before they are released.
        if (mainFragment != null && pos != NavigationDrawer.TARGET_LISTINGS) {
            mainFragment.hideRegionPopup(false);
            mainFragment.hideSubcategoryFilter(false);
            mainFragment = null;
        }
        if (favoritesFragment != null && pos != NavigationDrawer.TARGET_LISTINGS) {
            favoritesFragment = null;
        }
        if (eventsFragment != null && pos != NavigationDrawer.TARGET_LISTINGS) {
            eventsFragment = null;
        }
        // listingsFragment is also kept when a listing category is picked, so the category
        // branches below can reuse it instead of replacing it.
        if ((pos != NavigationDrawer.TARGET_ADVENTURES) && (pos != NavigationDrawer.TARGET_ATTRACTIONS) && (pos != NavigationDrawer.TARGET_FOOD) &&
                (pos != NavigationDrawer.TARGET_ACCOMMODATIONS) && (pos != NavigationDrawer.TARGET_TASTENY) && (pos != NavigationDrawer.TARGET_PATHTHROUGHHISTORY)) {
            if (listingsFragment != null && pos != NavigationDrawer.TARGET_LISTINGS) {
                listingsFragment = null;
            }
        }
        if (aboutFragment != null && pos != NavigationDrawer.TARGET_LISTINGS) {
            aboutFragment.hideSharepopup(false);
            aboutFragment = null;
        }

        // Home, Inspiration and the metro-map Home case all show a fresh MainFragment.
        if (pos == NavigationDrawer.TARGET_HOME || pos == NavigationDrawer.TARGET_HOME_CMS || (metroMap && pos == -1)) {
            metroMap = false;

            // Inspiration stores 21 in the PREFERENCES_METRO_CATEGORY preference and turns on the
            // static MainFragment.fromHomeCms; plain Home turns it off.
            if (pos == NavigationDrawer.TARGET_HOME_CMS) {
                saveToPreferencesString(String.valueOf(21), "PREFERENCES_METRO_CATEGORY");
                MainFragment.fromHomeCms = true;
            } else {
                MainFragment.fromHomeCms = false;
            }

            // The arguments carry region, subcategories and promo, the latter two as strings, plus
            // the metro flag; a null subcategories or promo is left out.
            Bundle arguments = new Bundle();
            arguments.putInt("regionId", regionId);
            mainFragment = new MainFragment();
            if (subcategories != null) {
                arguments.putString("subcategories", subcategories.toString());
            }
            if (promo != null) {
                arguments.putString("promo", promo.toString());
            }
            arguments.putBoolean("metro", metro);
            mainFragment.setArguments(arguments);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mainFragment)
                    .commit();
            setTitle(getString(R.string.Home));
        } else if (pos == NavigationDrawer.TARGET_COLLECTIONS) {
            // The tag lets collectionMainLoadPage find this fragment later.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, new com.fg.iloveny.Collection.MainFragment(), "Collection.MainFragment")
                    .commit();
            setTitle(getString(R.string.Audio_Tours));
        } else if (pos == NavigationDrawer.TARGET_VR) {
            // The tag from MainFragmentKt lets VRMainLoadPage and setListingFilter find this
            // fragment later.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, new com.fg.iloveny.vr.MainFragment(), MainFragmentKt.getFRAGMENT_TAG())
                    .commit();
            setTitle(getString(R.string.Virtual_Reality));
        } else if (pos == NavigationDrawer.TARGET_CONCIERGE) {
            // A card-flip request from showConcierge takes priority over a pending ConciergeV3
            // screen; the flag is cleared as it is used.
            if (conciergeAnimation) {
                conciergeAnimation = false;

                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                        .replace(R.id.container, new ConciergeFragment())
                        .commit();
            } else if (conciergeV3Animation >= 0) {
                // An id other than the two CONCIERGEV3 values leaves fragment null, so nothing is
                // replaced, though the title and lastTarget still change.
                Fragment fragment = null;

                switch (conciergeV3Animation) {
                    case CONCIERGEV3_ANIMATION_MAIN:
                        fragment = new com.fg.iloveny.ConciergeV3.Fragment();
                        break;
                    case CONCIERGEV3_ANIMATION_RESULTS:
                        fragment = new ResultsFragment();
                        break;
                }

                // Cleared before the transaction so the pending screen is shown only once.
                conciergeV3Animation = -1;

                if (fragment != null) {
                    fragment.setArguments(conciergeV3Arguments);
                    // The arguments go only to this fragment and are then cleared, so a later
                    // plain concierge selection starts without them.
                    conciergeV3Arguments = null;

                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                            .replace(R.id.container, fragment)
                            .commit();
                }
            } else {
                // Without a pending request the ConciergeV3 main fragment is shown without custom
                // animations.
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new com.fg.iloveny.ConciergeV3.Fragment())
                        .commit();
            }
            setTitle(getString(R.string.Concierge));
        } else if (pos == NavigationDrawer.TARGET_REGIONS) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, new RegionListingFragment())
                    .commit();
            setTitle(getString(R.string.Regions));
        } else if (pos == NavigationDrawer.TARGET_EVENTS) {
            // The events fragment is kept so the calendar forwarders below can reach it.
            eventsFragment = new EventsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, eventsFragment)
                    .commit();
            setTitle(getString(R.string.Events));
        } else if (pos == NavigationDrawer.TARGET_LISTINGS && !navigationDrawer.listingsOpen) {
            navigationDrawer.listingsOpen = true;
            navigationDrawer.refreshList();
        } else if (pos == NavigationDrawer.TARGET_LISTINGS) {
            navigationDrawer.listingsOpen = false;
            navigationDrawer.refreshList();
        } else if (pos == NavigationDrawer.TARGET_ADVENTURES && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 1);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(1);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            // Adventures is titled with the Collections string.
            setTitle(getString(R.string.Collections));
        } else if ((pos == NavigationDrawer.TARGET_ATTRACTIONS) && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 2);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(2);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            setTitle(getString(R.string.Attractions));
        } else if ((pos == NavigationDrawer.TARGET_FOOD) && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 4);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(4);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            setTitle(getString(R.string.Food_amp_Drink));
        } else if ((pos == NavigationDrawer.TARGET_ACCOMMODATIONS) && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 5);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(5);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            setTitle(getString(R.string.Places_to_Stay));
        } else if ((pos == NavigationDrawer.TARGET_TASTENY) && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 10);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(10);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            setTitle(getString(R.string.Taste_NY));
        } else if ((pos == NavigationDrawer.TARGET_PATHTHROUGHHISTORY) && navigationDrawer.listingsOpen) {
            Bundle arguments = new Bundle();
            arguments.putInt("listingType", 9);
            arguments.putBoolean("showMap", showMap);
            if (listingsFragment == null) {
                listingsFragment = new ListingsFragment();
                listingsFragment.setArguments(arguments);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listingsFragment)
                        .commit();
            } else {
                listingsFragment.nulify();
                listingsFragment.setListingType(9);
                listingsFragment.setShowMap(showMap);
                listingsFragment.reinitialize();
                listingsFragment.initActionBar();
            }
            setTitle(getString(R.string.Path_Through_History));
        } else if (pos == NavigationDrawer.TARGET_FAVORITES) {
            // Kept so reloadFavorites can reach it.
            favoritesFragment = new FavoritesFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, favoritesFragment)
                    .commit();
            setTitle(getString(R.string.Favorites));
        } else if (pos == NavigationDrawer.TARGET_SEARCH) {
            // The Search screen gets the nearby flag and coordinates only when nearby is set;
            // otherwise its arguments are empty.
            Bundle arguments = new Bundle();
            if (nearby) {
                arguments.putBoolean("nearby", true);
                arguments.putDouble("nearbyLatitude", nearbyLatitude);
                arguments.putDouble("nearbyLongitude", nearbyLongitude);
            }
            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, "SearchFragment")
                    .commit();
            setTitle(getString(R.string.Search));
        } else if (pos == NavigationDrawer.TARGET_ABOUT) {
            // Kept so its share popup can be hidden when another screen is chosen.
            aboutFragment = new AboutFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, aboutFragment)
                    .commit();
            setTitle(getString(R.string.About));
        }
        // Recorded for every pos, including the Listings toggle and the -1 metro-map Home case.
        navigationDrawer.lastTarget = pos;
    }


    /**
     * With animation true the next concierge selection flips in ConciergeFragment; with false an
     * earlier request stays pending. If the concierge is already the last target and no
     * ConciergeV3 screen is pending, the selection returns early and the flag stays set for later.
     */
    public void showConcierge(Boolean animation) {
        if (animation) {
            conciergeAnimation = true;
        }
        navigationDrawer.selectItem(NavigationDrawer.TARGET_CONCIERGE);
    }

    /**
     * Stores which ConciergeV3 screen to show and its arguments, then selects the concierge
     * target; the pending id makes the selection go through even when the concierge is already
     * shown.
     */
    public void ChangeConciergeAnimated(int id, Bundle args) {
        conciergeV3Animation = id;
        conciergeV3Arguments = args;
        navigationDrawer.selectItem(NavigationDrawer.TARGET_CONCIERGE);

    }

    /**
     * Flips between Home's MainFragment and MetroMapFragment without touching lastTarget.
     * Returning reuses the existing MainFragment if there is one, otherwise builds one with the
     * same arguments as the Home branch; showing the map sets metroMap, which is saved and makes
     * the next Home selection rebuild MainFragment.
     */
    public void showMetroMap(Boolean toMainFragment) {
        if (toMainFragment) {
            metroMap = false;

            if (mainFragment == null) {
                Bundle arguments = new Bundle();
                arguments.putInt("regionId", regionId);
                mainFragment = new MainFragment();
                if (subcategories != null) {
                    arguments.putString("subcategories", subcategories.toString());
                }
                if (promo != null) {
                    arguments.putString("promo", promo.toString());
                }
                arguments.putBoolean("metro", metro);
                mainFragment.setArguments(arguments);
            }

            // Both directions use the same card-flip animators as the animated concierge change.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.container, mainFragment)
                    .commit();

        } else {
            metroMap = true;
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.container, new MetroMapFragment())
                    .commit();
        }
    }

    /**
     * Opens a listing of the given type with the stored listingsLatLng and listingsAmenity,
     * outside the drawer's normal selection path. It sets lastTarget to the matching category
     * directly, so a later tap on that category counts as a repeat and is ignored.
     */
    public void listingsWithOptions(int listingTypeShow) {
        if (listingTypeShow == 11 || listingTypeShow == 10 || listingTypeShow == 9) {
            Log.v("iloveny", "listingsWithOptions - " + String.valueOf(listingTypeShow) + " not implemented");
            Log.e("iloveny", "listingsWithOptions - " + String.valueOf(listingTypeShow) + " not implemented");
            return;
        } else {
            actionBarResetActions();
            FragmentManager fragmentManager = getSupportFragmentManager();

            // All references are cleared, whatever was showing, since the listing replaces the
            // container.
            mainFragment = null;
            eventsFragment = null;
            listingsFragment = null;
            favoritesFragment = null;
            aboutFragment = null;

            Bundle arguments = new Bundle();
            arguments.putBoolean("showMap", showMap);
            arguments.putInt("listingType", listingTypeShow);
            // Types 1, 2, 4 and 5 each map to their drawer category; type 4, for example, sets
            // lastTarget to TARGET_FOOD before the rows are rebuilt in expanded form.
            if ((listingTypeShow == 1) || (listingTypeShow == 2) || (listingTypeShow == 4) || (listingTypeShow == 5)) {
                navigationDrawer.listingsOpen = true;

                // map the listing type to its drawer target
                switch (listingTypeShow) {
                    case 1:
                        navigationDrawer.lastTarget = NavigationDrawer.TARGET_ADVENTURES;
                        break;
                    case 2:
                        navigationDrawer.lastTarget = NavigationDrawer.TARGET_ATTRACTIONS;
                        break;
                    case 4:
                        navigationDrawer.lastTarget = NavigationDrawer.TARGET_FOOD;
                        break;
                    case 5:
                        navigationDrawer.lastTarget = NavigationDrawer.TARGET_ACCOMMODATIONS;
                        break;
                }

                navigationDrawer.refreshList();
                if (listingsFragment == null) {
                    listingsFragment = new ListingsFragment();
                    // The location and amenity are set on the fragment before its arguments;
                    // either one is skipped when null.
                    if (listingsLatLng != null) {
                        listingsFragment.setLatLng(listingsLatLng);
                    }
                    if (listingsAmenity != null)  {
                        listingsFragment.setAmenity(listingsAmenity);
                    }
                    listingsFragment.setArguments(arguments);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, listingsFragment)
                            .commit();
                } else {
                    listingsFragment.nulify();
                    if (listingsLatLng != null) {
                        listingsFragment.setLatLng(listingsLatLng);
                    }
                    if (listingsAmenity != null)  {
                        listingsFragment.setAmenity(listingsAmenity);
                    }
                    listingsFragment.setListingType(listingTypeShow);
                    listingsFragment.setShowMap(showMap);
                    listingsFragment.reinitialize();
                    listingsFragment.initActionBar();
                }
            }
        }
    }

    /**
     * This and the forwarders below call into the current fragment and do nothing while its
     * reference is null.
     */
    public void initMainFragmentViews(ViewGroup rootView, boolean showPopup) {
        if (mainFragment != null) {
            mainFragment.initViews(rootView, showPopup);
        }
    }

    public void updateCategories() {
        if (mainFragment != null) {
            mainFragment.updateCategories();
        }
    }

    /**
     * Returns false when the events screen is not held.
     */
    public boolean getCalendarDone() {
        if (eventsFragment != null) {
            return eventsFragment.getDone();
        }
        return false;
    }

    /**
     * Defaults to true when the events screen is not held.
     */
    public boolean getCalendarShowGrid() {
        if (eventsFragment != null) {
            return eventsFragment.getShowGrid();
        }
        return true;
    }

    /**
     * Passes 1 and fromUser on to the events fragment's startLoading.
     */
    public void addMonthToCalendar(boolean fromUser) {
        if (eventsFragment != null) {
            eventsFragment.startLoading(1, fromUser);
        }
    }

    public void addMonthToList() {
        if (eventsFragment != null) {
            eventsFragment.addMonthToList();
        }
    }

    public void calendarGridClickButton(Button button) {
        if (eventsFragment != null) {
            eventsFragment.calendarGridClickButton(button);
        }
    }

    public void goToEvent(CalendarListItem eventListItem) {
        if (eventsFragment != null) {
            eventsFragment.goToEvent(eventListItem);
        }
    }

    /**
     * Sends the filter to the first screen found: the listings fragment held by this activity,
     * then a SearchFragment found by its tag, then the VR fragment by its tag, which takes only
     * the subcategory.
     */
    public void setListingFilter(int category, int subcategory) {
        if (listingsFragment != null) {
            listingsFragment.setListingFilter(category, subcategory);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentByTag("SearchFragment");
            if (searchFragment != null) {
                searchFragment.setListingFilter(category, subcategory);
            } else {
                com.fg.iloveny.vr.MainFragment vrFragment = (com.fg.iloveny.vr.MainFragment) fragmentManager.findFragmentByTag(MainFragmentKt.getFRAGMENT_TAG());
                if (vrFragment != null){
                    vrFragment.SetListingFilter(subcategory);
                }
            }
        }
    }

    public void hideOfflineDetail() {
        if (mainFragment != null) {
            mainFragment.hideOfflineDetail();
        }
    }

    public void moreClicked(View view) {
        if (mainFragment != null) {
            mainFragment.moreClicked(view);
        }
    }

    // Collection

    public void collectionMainLoadPage() {
        // Found by the tag given when the Audio Tours target was selected; nothing happens when no
        // fragment has that tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        com.fg.iloveny.Collection.MainFragment collectionMainFragment = (com.fg.iloveny.Collection.MainFragment) fragmentManager.findFragmentByTag("Collection.MainFragment");
        if (collectionMainFragment != null) {
            collectionMainFragment.loadPage();
        }
    }

    public void VRMainLoadPage(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Found by the tag given when the Virtual Reality target was selected; nothing happens
        // when none is found.
        com.fg.iloveny.vr.MainFragment vrMainFragment = (com.fg.iloveny.vr.MainFragment) fragmentManager.findFragmentByTag(MainFragmentKt.getFRAGMENT_TAG());
        if (vrMainFragment != null){
            vrMainFragment.LoadPage();
        }
    }

    public void goToCollection(int listingId) {
        // Ids of 0 or below are ignored; otherwise StartActivity is opened with the id as
        // EXTRA_LISTINGID.
        if (listingId > 0) {
            Intent collectionsIntent = new Intent(this, StartActivity.class);
            collectionsIntent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listingId);
            startActivity(collectionsIntent);
        }
    }

    public JSONObject getSubcategories() {
        // Returns the subcategories value, or null when none was set.
        return subcategories;
    }

    @Override
    public void onDestroy() {
        // Drops the fragment references so forwarded calls after destruction do nothing.
        super.onDestroy();
        mainFragment = null;
        eventsFragment = null;
        listingsFragment = null;
        favoritesFragment = null;
        aboutFragment = null;
    }

    /**
     * Maps a region id to its display name; an id without a case, such as 0, 4 or 5, gets New York
     * State, while 10 returns Finger Lakes.
     */
    public static String getNameForRegion(int region) {
        String regionName = "New York State";
        switch (region) {
            case 1:
                regionName = "Adirondacks";
                break;
            case 6:
                regionName = "Capital - Saratoga";
                break;
            case 7:
                regionName = "Catskills";
                break;
            case 8:
                regionName = "Central New York";
                break;
            case 9:
                regionName = "Chautauqua - Allegheny";
                break;
            case 2:
                regionName = "New York City";
                break;
            case 10:
                regionName = "Finger Lakes";
                break;
            case 11:
                regionName = "Greater Niagara";
                break;
            case 12:
                regionName = "Hudson Valley";
                break;
            case 13:
                regionName = "Long Island";
                break;
            case 3:
                regionName = "Thousand Islands - Seaway";
                break;
        }
        return regionName;
    }
}
