/*
 * Base activity that sets up four helper objects in onCreate and releases them in onDestroy: a
 * paged walkthrough overlay, builders for listing rows and map markers, a favorites store kept as
 * one JSON file in app storage, and a search form overlay that opens MainActivity with the user's
 * choices as extras. Integer listing types connect them: listingTypeFromText and goToDetail choose
 * screens by type, Favorites chooses a web path and a JSON array by type, and Search turns spinner
 * choices into category and region ids. Overlay work is mostly scheduled with scheduleOnce and
 * then posted to the UI thread with runOnUiThread. The favorites helpers share the current type
 * and id through fields that add, remove, removeNoAnim, is and get set before calling their
 * private helpers.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.AdventureV2Activity;
import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.EmailFormActivity;
import com.fg.iloveny.ListingsDetailActivity;
import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;
import com.fg.iloveny.RegionActivity;
import com.fg.iloveny.SearchFragment;
import com.fg.iloveny.VrActivity;
import com.fg.iloveny.WalkthroughPageFragment;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screens that extend this class get the helpers through the four accessors. Inner classes are
 * non-static, so each helper holds its activity and uses that activity's inflater, resources,
 * files directory and UI thread.
 */
public class CoreExtendedActivity extends ActionBarActivity {

    //static fields
    public static int currentRegion = 0;
    public static String currentZip;

    //gesture fields
    protected static final int SWIPE_MIN_DISTANCE = 120;
    protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
    protected GestureDetector gestureDetector;

    //model classes
    protected Walkthrough walkthrough;
    protected Favorites favorites;
    protected Listing listing;
    protected Search search;
    /**
     * Never assigned in this class. When a subclass sets it, submitSearch and goToSearchResult
     * pass its toString() form to MainActivity under the EXTRA_SUBCATEGORIES key.
     */
    protected JSONObject subcategories;

    //chech for model init
    protected Boolean initCoreExtended = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers are created after super.onCreate, because their constructors call
        // getLayoutInflater, inflate the search layout and read the favorites file, and these need
        // the activity to be set up.
        super.onCreate(savedInstanceState);

        // A subclass can turn this off before onCreate runs. In that case none of the four helpers
        // is created and each accessor returns null. Favorites reads its JSON file here,
        // synchronously, on the thread that runs onCreate.
        if (initCoreExtended) {
            walkthrough = new Walkthrough();
            favorites = new Favorites();
            listing = new Listing();
            search = new Search();
        }
    }

    //*********************
    //class accessors 
    //*********************

    public Walkthrough getWalkthrough() {

        return walkthrough;
    }

    public Favorites getFavorites() {

        return favorites;
    }

    public Listing getListing() {

        return listing;
    }

    public Search getSearch() {

        return search;
    }

    //*********************
    //categories
    //*********************

    public String[][] getCategoriesAsOptions() {

        // Each row is {type id as a string, localized label}, and the rows are in display order,
        // so row 0 gives id "1" and the Collections label. The ids are not sorted (1, 11, 2, 3, 4,
        // 5, 10, 9), so callers must read the id from column 0 and not rely on the row index.
        String[][] categories = {
            {String.valueOf(1), getString(R.string.Collections)},
            {String.valueOf(11), getString(R.string.Audio_Tours)},
            {String.valueOf(2), getString(R.string.Attractions)},
            {String.valueOf(3), getString(R.string.Events)},
            {String.valueOf(4), getString(R.string.Food_amp_Drink)},
            {String.valueOf(5), getString(R.string.Places_to_Stay)},
            {String.valueOf(10), getString(R.string.Taste_NY)},
            {String.valueOf(9), getString(R.string.Path_Through_History)}};
        return categories;
    }

    public static int listingTypeFromText(String text) {

        // Switching on a String calls text.hashCode(), so a null argument throws
        // NullPointerException instead of reaching the fallback. The match is exact and
        // case-sensitive: "Event" does not match "event".
        switch (text) {
            case "adventure":
                return 1;

            case "attraction":
                return 2;

            case "event":
                return 3;

            case "restaurant":
                return 4;

            case "accomodation":
                return 5;

            case "pthistory":
                return 9;

            case "tasteny":
                return 10;

            case "collection":
                return 11;

        }

        // Any text not listed above gives 0, for example "region". Callers have to treat 0 as
        // "unknown type".
        return 0;
    }

    //*********************
    //common methods 
    //*********************

    public void tilesLoadPage() {

        // The fragment is looked up by its tag, so it is found only if it was added under the
        // exact tag "SearchFragment".
        SearchFragment searchFragment = (SearchFragment) this.getSupportFragmentManager().findFragmentByTag("SearchFragment");

        // When the activity has no SearchFragment attached, the call does nothing and no error is
        // raised.
        if (searchFragment != null) {
            searchFragment.loadPage(false);
        }
    }

    //go to tile detail from new main activity
    public void goToDetail(int listing_type, int listing_id) {

        // Nothing happens unless both type and id are positive, so the 0 from listingTypeFromText
        // is ignored here. Type 1 opens the adventure screen, 7 the region (as a push does), 11
        // StartActivity, 19 VrActivity and 20 EmailFormActivity. Every other positive type opens
        // ListingsDetailActivity, and every target gets both extras.
        if (listing_type > 0 && listing_id > 0) {

            //define detail intent
            Intent detailIntent;
            // The switch chooses only the target screen. The extras added after it are the same
            // for every case.
            switch (listing_type) {

                case 1:
                    //detail
                    detailIntent = new Intent(this, AdventureV2Activity.class);
                    break;

                case 7:
                    // The region screen also gets the id a second time, under
                    // MainActivity.EXTRA_REGIONID, in addition to the two listing extras added
                    // below. For example, goToDetail(7, 12) puts 12 under EXTRA_REGIONID, 7 under
                    // EXTRA_LISTINGTYPE and 12 under EXTRA_LISTINGID.
                    detailIntent = new Intent(this, RegionActivity.class).putExtra(MainActivity.EXTRA_REGIONID, listing_id);
                    break;

                case 11:
                    //detail
                    detailIntent = new Intent(this, StartActivity.class);
                    break;

                case 19:
                    //detail
                    detailIntent = new Intent(this, VrActivity.class);
                    break;
                case 20:
                    //detail
                    detailIntent = new Intent(this, EmailFormActivity.class);
                    break;
                default:
                    //detail
                    detailIntent = new Intent(this, ListingsDetailActivity.class);
                    break;
            }

            //setup
            detailIntent.putExtra(Listing.EXTRA_LISTINGTYPE, listing_type);
            detailIntent.putExtra(Listing.EXTRA_LISTINGID, listing_id);

            //action
            startActivity(detailIntent);
        }
    }

    //*********************
    //analytics
    //*********************

    public void sendScreenView(String action, String label, String screen) {
        // The instance method passes this activity as the context to the static version. Both
        // Firebase and Flurry receive one event per call.
        CoreExtendedActivity.SendScreenView(this, action, label, screen);
    }

    public static void SendScreenView(CoreActivity cxt, String action, String label, String screen) {

        //create analytics parameters
        Bundle params = new Bundle();
        // Firebase gets only the action, in a single parameter of an event always named
        // "ilny_screen_action". The label and the screen name are sent only to Flurry.
        params.putString("action", action);

        //send event
        FirebaseAnalytics.getInstance(cxt).logEvent("ilny_screen_action", params);

        //flurry event
        if (label != null) {

            // With a label, Flurry logs an event named after the screen that carries {"name":
            // label}. For example, screen "Detail" with label "Museum" logs "Detail" with
            // name=Museum.
            Map<String, String> m = new HashMap<String, String>();
            m.put("name", label);

            FlurryAgent.logEvent(screen, m);
        } else {

            // Without a label, the Flurry event is just the screen name and has no parameters.
            // Firebase receives its event in both cases.
            FlurryAgent.logEvent(screen);
        }
    }

    //*********************
    //inner classes
    //*********************

    public class Walkthrough {

        //preference constants
        public final static String PREFERENCES_WALKTROUGH = "PREFERENCES_WALKTROUGH";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGMAP = "PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGMAP";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGSEARCH = "PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGSEARCH";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGDETAILFAVORITE = "PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGDETAILFAVORITE";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGDETAILMAP = "PREFERENCES_WALKTROUGH_TOOLTIP_LISTINGDETAILMAP";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_REGIONMAP = "PREFERENCES_WALKTROUGH_TOOLTIP_REGIONMAP";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_METROCONCIERGE = "PREFERENCES_WALKTROUGH_TOOLTIP_METROCONCIERGE";
        public final static String PREFERENCES_WALKTROUGH_TOOLTIP_METROREGION = "PREFERENCES_WALKTROUGH_TOOLTIP_METROREGION";
        private PopupWindow metroConciergeTooltipPopupWindow;

        //main presenting layout
        private FrameLayout frameLayout;
        private GoogleMap map;
        private LayoutInflater inflater;
        private WalkthroughPagerAdapter adapter;
        private ViewPager viewPager;
        private View shadowView;
        private LinearLayout navLayout;
        private ImageView lastNav;
        private int position = 0;
        /**
         * Set back to false when the shadow fade in hide() ends.
         */
        private Boolean animating = false;
        /**
         * True from show() until one of the hide paths removes the overlay views. Both
         * animation-end callbacks in hide() set it to false, whichever of the two runs first.
         */
        private Boolean open = false;

        //screen size
        private float screenW;

        /**
         * The inner class captures its activity, so the screen width and the inflater are read
         * once when the helper is built in onCreate and then reused for every show().
         */
        public Walkthrough() {

            // screenW comes from getScreenSize(false). Later it is used as the x offset that
            // places the pager off screen before it slides in, and as the distance the pager
            // slides out in hide().
            screenW = getScreenSize(false);
            inflater = getLayoutInflater();
        }

        /******************************
         * walkthrough block presentation
         *******************************/

        private View createBlock(int walkthroughPosition) {

            // The block is inflated without a parent. It is attached later, when its
            // WalkthroughPageFragment shows it through the pager.
            View walkthroughBlockView = inflater.inflate(R.layout.walkthrough_block, null);
            TextView titleTextView = (TextView) walkthroughBlockView.findViewById(R.id.walkthrough_block_title);
            titleTextView.setTypeface(getHelveticaLtBold());
            ImageView walkthroughImageView = (ImageView) walkthroughBlockView.findViewById(R.id.walkthrough_block_image);
            TextView textTextView = (TextView) walkthroughBlockView.findViewById(R.id.walkthrough_block_text);
            textTextView.setTypeface(getHelveticaLtRoman());

            // Each position chooses a title, an image and a body text. Position 4 is the closing
            // page: only its title is set, and the whole block is visible only when accessibility
            // is on. Any other position returns the inflated block with nothing filled in.
            switch (walkthroughPosition) {

                case 0:
                    titleTextView.setText(getString(R.string.walkthrough_block_1));
                    titleTextView.setContentDescription(getString(R.string.walkthrough_block_1_accessibiity));
                    walkthroughImageView.setImageResource(R.drawable.walkthrough_hearth);
                    textTextView.setText(getString(R.string.walkthrough_block_1_text));
                    break;

                case 1:
                    titleTextView.setText(getString(R.string.walkthrough_block_2));
                    walkthroughImageView.setImageResource(R.drawable.walkthrough_phones);
                    textTextView.setText(getString(R.string.walkthrough_block_2_text));
                    break;

                case 2:
                    titleTextView.setText(getString(R.string.walkthrough_block_3));
                    walkthroughImageView.setImageResource(R.drawable.walkthrough_tours);
                    textTextView.setText(getString(R.string.walkthrough_block_3_text));
                    break;

                case 3:
                    titleTextView.setText(getString(R.string.walkthrough_block_4));
                    walkthroughImageView.setImageResource(R.drawable.walkthrough_locations);
                    textTextView.setText(getString(R.string.walkthrough_block_4_text));
                    break;

                case 4:
                    titleTextView.setText(getString(R.string.Closing_Walkthrough));
                    // Without accessibility the closing block is kept INVISIBLE, not GONE, so it
                    // still takes its layout space on the narrow last pager page. It stays silent,
                    // and reaching it ends the walkthrough.
                    if (isAccessibilityEnabled()) {
                        walkthroughBlockView.setVisibility(View.VISIBLE);
                    } else {
                        walkthroughBlockView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }

            return walkthroughBlockView;
        }

        /**
         * Builds one page-indicator dot. The dot for position 0 starts "on" and is stored in
         * lastNav, so the page-change listener knows which dot to switch off first.
         */
        private View createNavItem(int position) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only a right margin is set, which spaces the dots out horizontally inside navLayout.
            lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.adventure_navigation_r), 0);

            ImageView imgView = new ImageView(CoreExtendedActivity.this);
            imgView.setLayoutParams(lp);

            // Only position 0 becomes lastNav. If the nav items are rebuilt, the first dot takes
            // over as the active one.
            if (position == 0) {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.walkthrough_dot_on));
                lastNav = imgView;
            } else {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.walkthrough_dot_off));
            }

            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return imgView;
        }

        /******************************
         * walkthrough init presentation
         *******************************/

        public void show() {

            // Resets the page position, marks the overlay open, schedules the view building after
            // a delay of 50 passed to scheduleOnce, and hides the custom action bar at once. The
            // pager itself appears later, when the posted animations run.
            Log.v("TCH_d", "show W");


            //reset position to begining
            position = 0;

            //set properties
            open = true;

            //delayed thread to create blocks
            scheduleOnce(new TimerTask() {

                // run() is called directly, not start(), so the InitViewsThread body runs on the
                // thread scheduleOnce uses for the TimerTask and no new thread is created.
                @Override
                public void run() {
                    (new InitViewsThread()).run();
                }
            }, 50);



            //hide action bar
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The action bar layout is optional. Activities whose layout has no view with
                    // that id skip this step without error.
                    if (findViewById(R.id.action_bar_layout) != null) {
                        findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Builds the whole overlay: it inflates the popup, creates four page fragments and the nav
         * dots, and wires the next button. It then posts to the UI thread the container insertion
         * followed by four animator steps, in that order.
         */
        private class InitViewsThread extends Thread {

            public void run() {
                // This lowers the priority of whichever thread is running the TimerTask, because
                // run() is executed on that thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                Log.v("TCH_d", "init W");

                // Any failure while building is logged, and the overlay is not shown. open stays
                // true, because show() already set it.
                try {

                    //inflate popup window
                    frameLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.walkthrough_popup, containerFrameLayout, false);

                    //find entry views
                    shadowView = frameLayout.findViewById(R.id.shadowView);
                    // The shadow and the pager start fully transparent, so nothing appears in its
                    // final place before the posted animations move and fade them.
                    shadowView.setAlpha(0.0f);
                    viewPager = (ViewPager) frameLayout.findViewById(R.id.walkthrough_pager);
                    viewPager.setAlpha(0.0f);
                    // The listener is attached before any pages exist. It updates the dots and
                    // finishes the walkthrough when the pager becomes idle.
                    viewPager.addOnPageChangeListener(new PagerOnPageChangeListener());

                    //set view pager adapter
                    adapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
                    // The adapter starts with no fragments (count 0). WalkthroughContainerRunnable
                    // fills it on the UI thread and then calls notifyDataSetChanged.
                    viewPager.setAdapter(adapter);

                    //add fragments
                    ArrayList<WalkthroughPageFragment> fragments = new ArrayList<WalkthroughPageFragment>();
                    // Block 2 is skipped, so four fragments are made, from blocks 0, 1, 3 and 4.
                    // Pager index 2 therefore shows block 3, and index 3 shows the closing block.
                    for (int i = 0; i < 5; i++) {

                        if (i != 2) {
                            WalkthroughPageFragment walkthroughFragment = new WalkthroughPageFragment();
                            walkthroughFragment.content = createBlock(i);
                            fragments.add(walkthroughFragment);
                        }
                    }

                    //setup page navigation
                    navLayout = (LinearLayout) frameLayout.findViewById(R.id.walkthrough_navLayout);
                    // With accessibility on, the dots match the four pages (0, 1, 3, 4). Without
                    // it, the loop 0..3 minus 2 makes only three dots, so the closing page has no
                    // dot.
                    if (isAccessibilityEnabled()) {

                        for (int i = 0; i < 5; i++) {

                            if (i != 2) {
                                navLayout.addView(createNavItem(i));
                            }
                        }
                    } else {

                        // For example, with accessibility off this adds the dots for i = 0, 1 and
                        // 3, so navLayout has 3 children and the pager has 4 pages.
                        for (int i = 0; i < 4; i++) {

                            if (i != 2) {
                                navLayout.addView(createNavItem(i));
                            }
                        }
                    }


                    //setup next button
                    Button nextButton = (Button) frameLayout.findViewById(R.id.walkthrough_next);
                    // The next button only advances the pager. Finishing is left to the
                    // page-change listener, which reacts when the last page is reached.
                    nextButton.setOnClickListener(new WalkthroughNextOnClickListener());

                    //add or replace the walkthough layout
                    WalkthroughContainerRunnable walkthroughContainerRunnable = new WalkthroughContainerRunnable();
                    // The inflated tree and the fragments are handed over in fields. The runnable
                    // then adds the view and fills the adapter together on the UI thread.
                    walkthroughContainerRunnable.container = containerFrameLayout;
                    walkthroughContainerRunnable.view = frameLayout;
                    walkthroughContainerRunnable.fragments = fragments.toArray(new WalkthroughPageFragment[fragments.size()]);
                    walkthroughContainerRunnable.adapter = adapter;
                    // This is posted before the animators, so the view is in the container before
                    // its x and alpha are animated.
                    runOnUiThread(walkthroughContainerRunnable);

                    //animate view pager off screen
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewPager, "x", screenW);
                    // A duration of 0 jumps the pager straight to x = screenW, just right of the
                    // screen, so the slide-in below can start from there.
                    objectAnimator.setDuration(0);
                    AnimatorRunnable animatorRunnable = new AnimatorRunnable();
                    animatorRunnable.animator = objectAnimator;
                    runOnUiThread(animatorRunnable);

                    //fade shadow in
                    ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(shadowView, "alpha", 1.0f);
                    // The shadow fades from alpha 0 to 1 over 250, at the same time as the pager
                    // slides in.
                    objectAnimator2.setDuration(250);
                    AnimatorRunnable animatorRunnable2 = new AnimatorRunnable();
                    animatorRunnable2.animator = objectAnimator2;
                    runOnUiThread(animatorRunnable2);

                    //make view pager visible
                    ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(viewPager, "alpha", 1.0f);
                    // The pager becomes opaque at once, while it is still off screen at x =
                    // screenW, so it is already visible when it slides in.
                    objectAnimator4.setDuration(0);
                    AnimatorRunnable animatorRunnable4 = new AnimatorRunnable();
                    animatorRunnable4.animator = objectAnimator4;
                    runOnUiThread(animatorRunnable4);

                    //slide view pager in
                    ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(viewPager, "x", 0.0f);
                    // When the slide ends, the fragment at the current page gets
                    // accessibilityTop(). Pages reached later get the same call from the
                    // page-change listener.
                    objectAnimator3.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            if (adapter != null) {
                                // The current item is used as an index into the adapter's
                                // fragments array, so the array must already be filled by
                                // WalkthroughContainerRunnable.
                                adapter.fragments[viewPager.getCurrentItem()].accessibilityTop();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                    });
                    // The pager moves from x = screenW back to 0 over 250. For example, with
                    // screenW 1080 it travels 1080 pixels left.
                    objectAnimator3.setDuration(250);
                    AnimatorRunnable animatorRunnable3 = new AnimatorRunnable();
                    animatorRunnable3.animator = objectAnimator3;
                    runOnUiThread(animatorRunnable3);

                } catch (Exception e) {
                    // The full stack trace goes to the log. Nothing is shown to the user, and any
                    // runnables already posted still run.
                    Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
                }

                //super method
                super.run();
            }
        }

        /**
         * Runs on the UI thread. It attaches the overlay to containerFrameLayout and only then
         * gives the fragments to the adapter, so the pager is in the window when its pages are
         * created.
         */
        private class WalkthroughContainerRunnable extends ContainerRunnable {

            public WalkthroughPageFragment fragments[];
            public WalkthroughPagerAdapter adapter;

            public void run() {

                try {

                    // The view was inflated against containerFrameLayout with attachToRoot false,
                    // so its layout params fit this container.
                    container.addView(view);

                    if (fragments != null && adapter != null) {

                        // Both the fragments and the adapter must be set. Otherwise the view is
                        // attached but the pager stays empty with a count of 0.
                        adapter.fragments = fragments;
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {

                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Only the scroll-state change is used. When scrolling stops, it moves the active dot,
         * gives focus to the page's content through accessibilityTop, and ends the walkthrough on
         * the last page.
         */
        private class PagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                //nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Waiting for IDLE means a swipe or a smooth setCurrentItem is handled once, after
                // it settles, and not on every frame.
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    if (viewPager != null) {

                        //set new view pager position navigation
                        int current = viewPager.getCurrentItem();
                        // The bounds check covers the dot count. Without accessibility there are 3
                        // dots and 4 pages, so on index 3 the dots stay unchanged and only the
                        // hide logic below runs.
                        if (lastNav != null && current < navLayout.getChildCount()) {
                            lastNav.setImageResource(R.drawable.walkthrough_dot_off);
                            lastNav = (ImageView) navLayout.getChildAt(viewPager.getCurrentItem());
                            lastNav.setImageResource(R.drawable.walkthrough_dot_on);
                        }

                        if (adapter != null) {
                            // accessibilityTop is called on every settle, including when the pager
                            // returns to the same page after a swipe that did not change it.
                            adapter.fragments[viewPager.getCurrentItem()].accessibilityTop();
                        }

                        //check if reached end
                        if (viewPager.getCurrentItem() == adapter.fragments.length - 1) {

                            // The last index is fragments.length - 1, which is 3 for the four
                            // pages. With accessibility on, hide runs after a delay of 250 through
                            // scheduleOnce. Without it, hide runs at once.
                            if (isAccessibilityEnabled()) {

                                scheduleOnce(new TimerTask() {

                                    @Override
                                    public void run() {

                                        hide();

                                    }
                                }, 250);
                            } else {

                                // Without accessibility the last page is only 0.01 of the pager
                                // width, so reaching it works as the end of the walkthrough, not
                                // as a page the user reads.
                                hide();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                //nothing
            }
        }

        /**
         * Moves one page forward with a smooth scroll. The IDLE handler above then updates the
         * dots and may hide the overlay.
         */
        private class WalkthroughNextOnClickListener implements View.OnClickListener {

            public void onClick(View view) {

                if (viewPager != null && adapter != null) {

                    int current = viewPager.getCurrentItem();
                    int next = current + 1;

                    // next is checked against getCount, so on the last index (3 of 4 pages) the
                    // click does nothing. For example, from index 2 without accessibility, next
                    // goes to the narrow page 3 and the walkthrough then hides.
                    if (next < adapter.getCount()) {

                        viewPager.setCurrentItem(next, true);
                    }
                }
            }
        }

        /******************************
         * walkthough hide presentation
         *******************************/

        public void hide() {

            //animate view pager off screen
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewPager, "x", viewPager.getX() - screenW);
            // The pager slides one screen width left from where it is now. At x 0 with screenW
            // 1080 it ends at -1080. The shadow fades out over the same 250.
            objectAnimator.setDuration(250);
            objectAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    //nothing
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    //remove views, show action bar
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                // Runs after the slide ends. The overlay frame is removed, the
                                // action bar is shown again, and open is cleared. Any exception is
                                // swallowed, so a missing view does not stop the remaining steps.
                                containerFrameLayout.removeView(frameLayout);
                                containerFrameLayout.removeView(navLayout);

                                if (findViewById(R.id.action_bar_layout) != null) {
                                    findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                                }
                                // The shadow animation's end callback also clears open, so
                                // whichever of the two animations ends first marks the overlay
                                // closed.
                                open = false;

                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    //nothing
                }
            });
            AnimatorRunnable animatorRunnable = new AnimatorRunnable();
            animatorRunnable.animator = objectAnimator;
            runOnUiThread(animatorRunnable);

            //animate shadow to alpha 0
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(shadowView, "alpha", 0.0f);
            // The fade runs in parallel with the slide. Both are posted to the UI thread one after
            // the other, with the same duration of 250.
            objectAnimator2.setDuration(250);
            objectAnimator2.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    //nothing
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    // animating is cleared on the animation thread before the shadow view removal
                    // is posted.
                    animating = false;

                    //remove shadow
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // Removing a view that is not a child of the container is ignored,
                                // and any exception here is caught.
                                containerFrameLayout.removeView(shadowView);
                                open = false;

                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    //nothing
                }
            });
            AnimatorRunnable animatorRunnable2 = new AnimatorRunnable();
            animatorRunnable2.animator = objectAnimator2;
            runOnUiThread(animatorRunnable2);
        }

        /**
         * Removes the overlay views at once, with no animation, and restores the action bar. It
         * must be called on the UI thread, because it changes the view tree directly.
         */
        public void hideNoAnim() {

            // frameLayout is set only after InitViewsThread has run, so calling this before show()
            // has built the overlay does nothing.
            if (frameLayout != null) {

                containerFrameLayout.removeView(frameLayout);
                containerFrameLayout.removeView(navLayout);

                if (findViewById(R.id.action_bar_layout) != null) {
                    findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
                }

                containerFrameLayout.removeView(shadowView);
                open = false;
            }
        }

        //*******************************
        //adapter classes 
        //*******************************

        private class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {

            /**
             * Stays null until WalkthroughContainerRunnable assigns it. Until then getCount()
             * returns 0 and getItem() returns null.
             */
            public WalkthroughPageFragment[] fragments = null;

            public WalkthroughPagerAdapter(FragmentManager fragmentManager) {
                super(fragmentManager);
            }

            @Override
            public Fragment getItem(int i) {

                // Indices beyond the array return null and are not wrapped. The pager asks only
                // for indices below getCount(), so this happens only if the array changes without
                // notifyDataSetChanged.
                if (fragments != null && fragments.length > i) {
                    return fragments[i];
                }
                return null;
            }

            @Override
            public int getCount() {
                // The count follows the array assigned by the container runnable: 4 for the
                // walkthrough built in InitViewsThread.
                if (fragments != null) {
                    return fragments.length;
                }
                return 0;
            }

            @Override
            public float getPageWidth(int position) {

                //check if accessibility is enabled
                if (!isAccessibilityEnabled()) {

                    //check if last
                    if (viewPager != null && (position == fragments.length - 1)) {

                        // The last page takes 1% of the pager width, so the previous page fills
                        // the screen almost entirely while the closing page sits at the edge. With
                        // accessibility on, this branch is skipped.
                        return 0.01f;
                    }
                }

                // All other pages use the default width from FragmentStatePagerAdapter, which is a
                // full page (1.0).
                return super.getPageWidth(position);
            }
        }

        /**
         * Clears only the inflater and the map reference. The overlay views and the adapter stay
         * referenced until the helper itself is released in onDestroy.
         */
        public void destroy() {

            this.inflater = null;
            this.map = null;
        }
    }

    /**
     * Helpers for list screens: a loading indicator added to and removed from the list container,
     * row views built from listing JSON objects, an empty-state row, and Google Maps markers whose
     * titles carry the listing id and type.
     */
    public class Listing {

        //fields
        public final static String EXTRA_LATITUDE = "com.fg.iloveny.EXTRA_LATITUDE";
        public final static String EXTRA_LONGITUDE = "com.fg.iloveny.EXTRA_LONGITUDE";
        public final static String EXTRA_AMENITY = "com.fg.iloveny.EXTRA_AMENITY";
        public final static String EXTRA_LISTINGID = "com.fg.iloveny.EXTRA_LISTINGID";
        public final static String EXTRA_LISTINGTYPE = "com.fg.iloveny.EXTRA_LISTINGTYPE";
        /**
         * Built lazily by addLoadView and reused afterwards, so the same loader view is detached
         * and attached again instead of being recreated.
         */
        private FrameLayout loader;
        private LayoutInflater inflater;
        private LinearLayout listContainer;
        private BitmapDescriptor icon;

        /**
         * Only the inflater is captured here. initListing must be called with the list container
         * before addLoadView is used, because that container is where the loader goes.
         */
        public Listing() {

            inflater = getLayoutInflater();
        }

        /********************************
         * Lisings accessors
         ********************************/

        public void initListing(LinearLayout listDataLayout) {

            // Stores the LinearLayout that addLoadView and removeLoadView use as the loader's
            // parent. Calling it again switches to another container.
            this.listContainer = listDataLayout;
        }

        public FrameLayout getLoader() {

            return loader;
        }

        /**
         * Always posts the removal of any current loader first. Then, unless fast is true, it
         * builds the loader if needed and posts a LoaderRunnable that adds it to listContainer, so
         * at most one loader is attached at a time.
         */
        public void addLoadView(Boolean fast) {

            try {

                // The removal is posted before the add. Both go through runOnUiThread, which
                // either runs them at once or queues them in order, so the loader is detached
                // before it is attached again.
                removeLoadView();
                if (!fast) {

                    // The first call creates a full-width frame with a centred ImageView that has
                    // the loader_animation background and vertical margins. Later calls reuse the
                    // same frame.
                    if (loader == null) {

                        loader = new FrameLayout(CoreExtendedActivity.this);

                        FrameLayout.LayoutParams loaderFLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        loader.setLayoutParams(loaderFLP);

                        ImageView imageView = new ImageView(CoreExtendedActivity.this);

                        FrameLayout.LayoutParams imageFLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                        imageFLP.setMargins(0, (int) getResources().getDimension(R.dimen.activity_vertical_margin), 0, (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                        imageView.setLayoutParams(imageFLP);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundResource(R.drawable.loader_animation);
                        loader.addView(imageView);
                    }

                    // The runnable receives the container, the loader and its first child, the
                    // animated image, so it can attach the loader and work with its animation on
                    // the UI thread.
                    LoaderRunnable loaderRunnable = new LoaderRunnable();
                    loaderRunnable.container = listContainer;
                    loaderRunnable.view = loader;
                    loaderRunnable.imageView = (ImageView) loader.getChildAt(0);
                    runOnUiThread(loaderRunnable);
                }

            } catch (Exception e) {

                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        /**
         * The removal runs on the UI thread. Both try blocks swallow failures, so calling it with
         * no loader attached or no container set does nothing.
         */
        private void removeLoadView() {

            try {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // removeView with a null loader or a loader that is not a child does
                            // nothing. A null listContainer throws, and that exception is caught.
                            listContainer.removeView(loader);

                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }

        }

        /**
         * Inflates a row and wraps its parts in a ListingItem, which becomes the view's tag.
         * Events (listingType 3) become either a coloured day header or a row with name, region
         * and times. Any other type becomes a single-line row. A missing key stops the filling,
         * and the partly built view is still returned.
         */
        public View createItem(String listType, int listingType, JSONObject regionObj) {

            // The row is inflated without a parent, so the caller decides where it goes and its
            // root layout params are not applied until it is added.
            View listingItemView = inflater.inflate(R.layout.listing_item, null);
            try {

                //create listing object
                ListingItem listingItem = new ListingItem(
                        (LinearLayout) listingItemView.findViewById(R.id.listing_item),
                        (TextView) listingItemView.findViewById(R.id.listing_item_text),
                        (TextView) listingItemView.findViewById(R.id.listing_item_top),
                        (TextView) listingItemView.findViewById(R.id.listing_item_bottom),
                        (TextView) listingItemView.findViewById(R.id.listing_item_events_day),
                        (ImageView) listingItemView.findViewById(R.id.listing_item_arrow),
                        listingItemView.findViewById(R.id.listing_item_delimiter));

                //set listing id
                if (regionObj.has("id")) {
                    // id, type and collection are optional and are copied only when present.
                    // Later, some branches read "id" again as an int for the view id, so "id" has
                    // to be numeric there.
                    listingItem.setId(regionObj.getString("id"));
                }

                //set listing type
                if (regionObj.has("type")) {
                    // The per-row listing type set here comes from the JSON object and can differ
                    // from the listingType argument, which only chooses how the row is drawn.
                    listingItem.setListingType(regionObj.getInt("type"));
                }

                //set collection
                if (regionObj.has("collection")) {
                    // Copied only when the object has a "collection" key and stored as an int, so
                    // the value must parse as an integer.
                    listingItem.setCollection(regionObj.getInt("collection"));
                }

                // Only type 3 gets the event layouts. Every other value, including 0, takes the
                // generic name row in the else branch.
                if (listingType == 3) {

                    // An object with an "eventsDay" key becomes a header row for that day. It also
                    // has to carry an integer "event-day", or getInt throws and the row is left
                    // half built.
                    if (regionObj.has("eventsDay")) {

                        //get event ids object
                        listingItem.eventsDayId = regionObj.getInt("event-day");;

                        //set height
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.listing_item_events_day_height));
                        // The header gets its own fixed height and padding, no delimiter, and the
                        // events-day background colour with white text.
                        listingItem.getItemLayout().setLayoutParams(llp);

                        //set padding
                        LinearLayout textLL = (LinearLayout) listingItemView.findViewById(R.id.listing_item_subcontainer);
                        textLL.setPadding(0, (int) getResources().getDimension(R.dimen.listing_item_title_padding), (int) getResources().getDimension(R.dimen.listing_item_title_padding), 0);

                        //create event day listing item
                        listingItemView.setId(regionObj.getInt("id"));
                        // The header text is the "eventsDay" string as given. No date formatting
                        // is done.
                        listingItem.setEventsDay(regionObj.getString("eventsDay"));
                        listingItem.getDelimiter().setVisibility(View.GONE);

                        //set background color and style
                        listingItem.getItemLayout().setBackgroundColor(getResources().getColor(R.color.listing_item_events_day));
                        listingItem.getEventsDay().setTypeface(getArcherSSmLight());
                        listingItem.getEventsDay().setTextColor(getResources().getColor(R.color.white));
                    } else {

                        //get region display name
                        int region = 0;
                        // "regionid" must be present: an empty value or the word "empty" leaves
                        // the region at 0. Any other value must parse as an integer, or
                        // Integer.valueOf throws and the row is left half built.
                        if (!regionObj.getString("regionid").isEmpty() && !regionObj.getString("regionid").equals("empty")) {

                            region = Integer.valueOf(regionObj.getString("regionid"));
                        }
                        String regionDisplay = "";
                        // Ids missing from this table (0, 4, 5 or anything above 13) leave
                        // regionDisplay empty, so the subtitle shows only the times.
                        switch (region) {
                            case 1:
                                regionDisplay = "The Adirondacks";
                                break;
                            case 2:
                                regionDisplay = "New York City";
                                break;
                            case 3:
                                regionDisplay = "Thousand Islands-Seaway";
                                break;
                            case 6:
                                regionDisplay = "Capital-Saratoga";
                                break;
                            case 7:
                                regionDisplay = "The Catskills";
                                break;
                            case 8:
                                regionDisplay = "Central New York";
                                break;
                            case 9:
                                regionDisplay = "Chautauqua-Allegheny";
                                break;
                            case 10:
                                regionDisplay = "Finger Lakes";
                                break;
                            case 11:
                                regionDisplay = "Greater Niagara";
                                break;
                            case 12:
                                regionDisplay = "Hudson Valley";
                                break;
                            case 13:
                                regionDisplay = "Long Island";
                                break;
                        }

                        //get region and event time
                        String subtitle = regionDisplay;
                        // The dash is added only when both parts are non-empty. For example,
                        // regionid "10" and times "7 PM" give "Finger Lakes - 7 PM", regionid "4"
                        // gives just "7 PM", and empty times give "Finger Lakes".
                        if (!regionDisplay.isEmpty() && !regionObj.getString("times").isEmpty()) {
                            subtitle += " - ";
                        }

                        //get event ids object
                        listingItem.eventsDayId = regionObj.getInt("event-day");;

                        //create event listing item
                        listingItemView.setId(regionObj.getInt("id"));
                        // An event row shows its name on top and the region and time subtitle
                        // below, both in the light typeface, with the regular arrow.
                        listingItem.setTop(regionObj.getString("name"));
                        listingItem.getTop().setTypeface(getArcherSSmLight());
                        listingItem.setBottom(subtitle + regionObj.getString("times"));
                        listingItem.getBottom().setTypeface(getArcherSSmLight());
                        listingItem.setArrow(R.drawable.list_item_arrow);

                        //remove delimeter if needed
                        if (regionObj.has("delimiterOff")) {
                            // The row hides its delimiter only when the "delimiterOff" key is
                            // present. Its value is not read.
                            listingItem.getDelimiter().setVisibility(View.GONE);
                        }
                    }
                } else {

                    //create listing item
                    listingItemView.setId(regionObj.getInt("id"));
                    // Non-event rows show only the name in the roman typeface and use the grey
                    // arrow. They do not read "times" or "regionid".
                    listingItem.setText(regionObj.getString("name"), getHelveticaLtRoman());
                    listingItem.setArrow(R.drawable.list_item_arrow_grey);

                    //remove delimeter if needed
                    if (regionObj.has("delimiterOff")) {
                        listingItem.getDelimiter().setVisibility(View.GONE);
                    }
                }

                //set listing item as tag
                listingItemView.setTag(listingItem);
            } catch (Exception e) {

                // On any JSON failure the stack trace is logged. The row built so far is returned,
                // and it has a tag only if the failure came after setTag.
                Log.e("iloveny", Log.getStackTraceString(e));
            }

            return listingItemView;
        }

        /**
         * Builds the empty-state row. It has no id and no arrow, and the caller adds it to the
         * list like any other row.
         */
        public View addNoDataItem(int listType) {

            //create view
            View vm = inflater.inflate(R.layout.listing_item, null);

            //create listing object
            ListingItem listingItem = new ListingItem(
                    (LinearLayout) vm.findViewById(R.id.listing_item),
                    (TextView) vm.findViewById(R.id.listing_item_text),
                    (TextView) vm.findViewById(R.id.listing_item_top),
                    (TextView) vm.findViewById(R.id.listing_item_bottom),
                    (TextView) vm.findViewById(R.id.listing_item_events_day),
                    (ImageView) vm.findViewById(R.id.listing_item_arrow),
                    vm.findViewById(R.id.listing_item_delimiter));
            listingItem.setTop(getString(R.string.listing_nodataitem));

            //check type
            if (listType == 6) {
                // listType 6 switches the message to listing_noitems. Every other value keeps
                // listing_nodataitem.
                listingItem.setTop(getString(R.string.listing_noitems));
            }

            //set style
            listingItem.getTop().setTypeface(getArcherSSmLight());
            // INVISIBLE, not GONE, keeps the delimiter's space, so the empty row has the same
            // height as a normal row.
            listingItem.getDelimiter().setVisibility(View.INVISIBLE);

            //return view
            vm.setTag(listingItem);
            return vm;
        }

        /**
         * Returns null when latitude, longitude, name or id is missing or not valid, so callers
         * must check before adding the marker to a map.
         */
        public MarkerOptions createMarkerOptions(JSONObject tile) {

            //set marker
            try {

                // The marker bitmap is loaded once and cached in icon. If loading fails, even with
                // OutOfMemoryError, icon stays null and loading is tried again on the next call.
                if (icon == null) {

                    icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
                }
            } catch (Exception | OutOfMemoryError e) {
            }

            //try to put it on the map
            try {

                // Coordinates are read as strings and parsed with Double.valueOf, so numbers
                // stored as JSON numbers are also accepted through getString.
                LatLng markerLatLong = new LatLng(Double.valueOf(tile.getString("latitude")), Double.valueOf(tile.getString("longitude")));

                //set snippet
                String markerSnippet;
                // Names longer than 20 characters are cut to their first 18 and "..." is added. A
                // 25-character name becomes 21 characters, and a name of exactly 20 is kept as it
                // is.
                if (tile.getString("name").length() > 20) {

                    markerSnippet = tile.getString("name").substring(0, 18) + "...";
                } else {

                    markerSnippet = tile.getString("name");
                }

                //append id
                if (tile.has("type")) {

                    // The title encodes the listing as "id-type", for example "123-2", or just
                    // "123" when there is no type, so a marker click handler can recover both
                    // values by splitting on "-".
                    return new MarkerOptions().position(markerLatLong).title(tile.getString("id") + "-" + tile.getString("type")).snippet(markerSnippet).icon(icon);
                } else {

                    return new MarkerOptions().position(markerLatLong).title(tile.getString("id")).snippet(markerSnippet).icon(icon);
                }

            } catch (Exception mapEx) {

                // Any failure gives null, not a partly built marker.
                return null;
            }
        }

        /********************************
         * destoy method
         ********************************/
        public void destroy() {

            // Releases the inflater, the container, the loader and the cached icon. After this,
            // addLoadView or createItem would fail, so callers must not use the helper any more.
            this.inflater = null;
            this.listContainer = null;
            this.loader = null;
            this.icon = null;
        }
    }

    /**
     * Keeps the user's favorites in one JSON object with one array per content kind. Each entry is
     * {listingId, dataObject}, where dataObject is fetched from the web service when the item is
     * added. The object is written back to a private file after every change, and images for
     * offline use are saved under names built from type and id.
     */
    public class Favorites {

        //favorites list json
        private static final String FILE_FAVORITES = "favorites_list.json";
        /**
         * Thirteen arrays keyed by content kind: adventures, collections, attractions, events,
         * food, accommodations, regions, paththroughhistory, tasteny, article, listicle, gallery
         * and video.
         */
        private JSONObject favorites;
        private ProgressBar loveProgressBar;
        private Button loveButton;
        /**
         * Shared state: add, remove, removeNoAnim, is and get store the type and id here first,
         * because removeRecord, isRecord, getRecord, the save methods and endProgress read these
         * fields and not parameters.
         */
        private Integer listingType;
        private Integer listingId;
        private String listingUrl;
        /**
         * Universal Image Loader singleton, used by SaveImage to download images synchronously on
         * the AsyncTask's background thread.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public Favorites() {

            // The file is read synchronously while the activity is created, so the favorites are
            // available as soon as onCreate returns.
            initFavoritesList();
        }

        /**
         * Loads the stored object if the file exists, adds any of seven newer arrays that are
         * missing, and falls back to a fresh object with all thirteen arrays when there is no file
         * or reading fails.
         */
        public void initFavoritesList() {

            try {

                // getFileStreamPath only builds the path. The exists() check below decides whether
                // there is anything to read.
                File favoritesFile = getFileStreamPath(FILE_FAVORITES);

                if (favoritesFile.exists()) {

                    FileInputStream fis = new FileInputStream(favoritesFile);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined with "\n". JSON allows whitespace between tokens, so the
                    // text parses the same as the file.
                    while ((line = bufferedReader.readLine()) != null) {

                        sb.append(line).append("\n");
                    }
                    bufferedReader.close();
                    // If parsing throws, favorites stays null and the second block starts a new
                    // empty store, so a corrupt file is ignored and overwritten on the next save.
                    favorites = new JSONObject(String.valueOf(sb));

                    //check collections
                    if (!favorites.has("collections")) {

                        // A stored object is completed only with collections, paththroughhistory,
                        // tasteny, article, listicle, gallery and video. The other six arrays are
                        // used exactly as read from the file.
                        JSONArray collections = new JSONArray();
                        favorites.put("collections", collections);
                    }

                    //check pth
                    if (!favorites.has("paththroughhistory")) {

                        JSONArray pthistory = new JSONArray();
                        favorites.put("paththroughhistory", pthistory);
                    }

                    //check tny
                    if (!favorites.has("tasteny")) {

                        JSONArray tasteny = new JSONArray();
                        favorites.put("tasteny", tasteny);
                    }

                    //check article
                    if (!favorites.has("article")) {

                        JSONArray article = new JSONArray();
                        favorites.put("article", article);
                    }

                    //check listicle
                    if (!favorites.has("listicle")) {

                        JSONArray listicle = new JSONArray();
                        favorites.put("listicle", listicle);
                    }

                    //check gallery
                    if (!favorites.has("gallery")) {

                        JSONArray gallery = new JSONArray();
                        favorites.put("gallery", gallery);
                    }

                    //check video
                    if (!favorites.has("video")) {

                        JSONArray video = new JSONArray();
                        favorites.put("video", video);
                    }
                }

            } catch (Exception e) {

                Log.e("iloveny", Log.getStackTraceString(e));
            }

            try {

                // Runs when there was no file or reading failed before assignment. Otherwise the
                // object parsed above is kept.
                if (favorites == null) {

                    //create favorites object
                    favorites = new JSONObject();

                    //init containers
                    JSONArray adventures = new JSONArray();
                    favorites.put("adventures", adventures);
                    JSONArray collections = new JSONArray();
                    favorites.put("collections", collections);
                    JSONArray attractions = new JSONArray();
                    favorites.put("attractions", attractions);
                    JSONArray events = new JSONArray();
                    favorites.put("events", events);
                    JSONArray food = new JSONArray();
                    favorites.put("food", food);
                    JSONArray accommodations = new JSONArray();
                    favorites.put("accommodations", accommodations);
                    JSONArray regions = new JSONArray();
                    favorites.put("regions", regions);

                    JSONArray paththroughhistory = new JSONArray();
                    favorites.put("paththroughhistory", paththroughhistory);
                    JSONArray tasteny = new JSONArray();
                    favorites.put("tasteny", tasteny);
                    JSONArray article = new JSONArray();
                    favorites.put("article", article);
                    JSONArray listicle = new JSONArray();
                    favorites.put("listicle", listicle);
                    JSONArray gallery = new JSONArray();
                    favorites.put("gallery", gallery);
                    JSONArray video = new JSONArray();
                    favorites.put("video", video);
                }

            } catch (Exception e) {

                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        /**
         * Writes the whole object each time. MODE_PRIVATE replaces the previous contents, so the
         * file always matches the current object.
         */
        private void saveFavoritesList() {

            try {

                // try-with-resources closes the stream even when the write fails. toString() gives
                // compact JSON, and getBytes() uses the platform default charset.
                try (FileOutputStream fileOutputStream = openFileOutput(FILE_FAVORITES, MODE_PRIVATE)) {
                    fileOutputStream.write(favorites.toString().getBytes());
                }

            } catch (Exception e) {
                // A failed write shows an alert but keeps the change in memory, so the in-memory
                // list and the file can disagree until the next successful save.
                showAlert(getString(R.string.favorites_error), getString(R.string.favorites_error_msg), false);
            }
        }

        /********************************
         * favorites adding
         ********************************/
        public void add(Integer type, Integer id, Button loveBtn, ProgressBar progressBar) {

            //save objects
            listingType = type;
            // The button and progress bar are stored so endProgress can show the button again and
            // hide the bar after the save, which may run well after this call.
            listingId = id;
            loveButton = loveBtn;
            loveProgressBar = progressBar;

            //set listing url according to type
            if (listingType == 1) {

                // The path depends on the type and becomes the start of the request URL. For
                // example, type 2 with id 42 gives "listing-item/attraction?id=42". Types without
                // a branch keep the previous listingUrl.
                listingUrl = "listing-item/adventure";
            } else if (listingType == 11) {

                listingUrl = "collection";
            } else if (listingType == 2) {

                listingUrl = "listing-item/attraction";
            } else if (listingType == 3) {

                listingUrl = "listing-item/event";
            } else if (listingType == 4) {

                listingUrl = "listing-item/restaurant";
            } else if (listingType == 5) {

                listingUrl = "listing-item/accommodation";
            } else if (listingType == 7) {

                //set region detail url
                listingUrl = "region-detail";
            } else if (listingType == 9) {

                listingUrl = "listing-item/pthistory";
            } else if (listingType == 10) {

                listingUrl = "listing-item/tasteny";
            } else if (listingType == 15 || listingType == 16 || listingType == 17 || listingType == 18) {

                // Types 15 to 18 share "listingcms". saveListing appends "/id" for them instead of
                // "?id=", so type 16 with id 42 gives "listingcms/42".
                listingUrl = "listingcms";
            }

            //save data and images according to type
            switch (type) {

                // Adventures, collections and regions each have a save method that downloads their
                // own images or audio. The other listed types go through saveListing. Unknown
                // types do nothing, and endProgress is not called for them.
                case 1:
                    saveAdventure();
                    break;

                case 11:
                    saveCollection();
                    break;

                case 7:
                    saveRegion();
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                    saveListing();
                    break;
            }
        }

        /********************************
         * favorites removing
         ********************************/
        public void remove(Integer type, Integer id, Button loveBtn, ProgressBar progressBar) {

            //save objects
            listingType = type;
            // Same shared-field setup as add. removeRecord reads listingId from the field, so it
            // must be set before the switch.
            listingId = id;
            loveButton = loveBtn;
            loveProgressBar = progressBar;

            try {

                //remove record by type
                switch (type) {
                    // Each type rewrites its array without the entry. If the array is missing,
                    // getJSONArray throws, the outer catch skips the save, and endProgress still
                    // runs.
                    case 1:
                        favorites.put("adventures", removeRecord(favorites.getJSONArray("adventures")));
                        break;

                    case 11:
                        favorites.put("collections", removeRecord(favorites.getJSONArray("collections")));
                        break;

                    case 7:
                        favorites.put("regions", removeRecord(favorites.getJSONArray("regions")));
                        break;

                    //check attraction
                    case 2:
                        favorites.put("attractions", removeRecord(favorites.getJSONArray("attractions")));
                        break;

                    //check event
                    case 3:
                        favorites.put("events", removeRecord(favorites.getJSONArray("events")));
                        break;

                    //check restaurant
                    case 4:
                        favorites.put("food", removeRecord(favorites.getJSONArray("food")));
                        break;

                    //check accommodation
                    case 5:
                        favorites.put("accommodations", removeRecord(favorites.getJSONArray("accommodations")));
                        break;

                    case 9:
                        favorites.put("paththroughhistory", removeRecord(favorites.getJSONArray("paththroughhistory")));
                        break;

                    case 10:
                        favorites.put("tasteny", removeRecord(favorites.getJSONArray("tasteny")));
                        break;

                    case 15:
                        favorites.put("article", removeRecord(favorites.getJSONArray("article")));
                        break;

                    case 16:
                        favorites.put("listicle", removeRecord(favorites.getJSONArray("listicle")));
                        break;

                    case 17:
                        favorites.put("gallery", removeRecord(favorites.getJSONArray("gallery")));
                        break;

                    case 18:
                        favorites.put("video", removeRecord(favorites.getJSONArray("video")));
                        break;
                }

                //delete stored images
                //check collection or adventures and update
                try {
                    // Deletes offline images by type: listings lose both "image_type_id.png" and
                    // "image_tile_type_id.png", adventures and collections only the main image,
                    // and regions keep their files. File.delete returns false for a missing file
                    // and does not throw.
                    if ((type != 1 && type != 11) && type != 7) {
                        File imageFile = new File(getFilesDir(), "image_" + type + "_" + listingId + ".png");
                        imageFile.delete();
                        File imageFile1 = new File(getFilesDir(), "image_tile_" + type + "_" + listingId + ".png");
                        imageFile1.delete();
                    } else if (type == 1 || type == 11) {
                        File imageFile = new File(getFilesDir(), "image_" + type + "_" + listingId + ".png");
                        imageFile.delete();
                    }
                } catch (Exception e) {
                }
                // The file is saved only when the switch did not throw. Types with no case still
                // reach this line, and the list is rewritten unchanged.
                saveFavoritesList();

            } catch (Exception e) {
            }

            //end progress
            endProgress();
        }


        /********************************
         * favorites removing
         ********************************/
        public void removeNoAnim(Integer type, Integer id,boolean from_fav) {

            //save objects
            listingType = type;
            // Like remove, but it touches no button or progress bar and calls no afterFavorites
            // callback, so it can be used from screens without a love button.
            listingId = id;

            try {

                //remove record by type
                switch (type) {
                    case 1:
                        favorites.put("adventures", removeRecord(favorites.getJSONArray("adventures")));
                        break;

                    case 11:
                        favorites.put("collections", removeRecord(favorites.getJSONArray("collections")));
                        break;

                    case 7:
                        favorites.put("regions", removeRecord(favorites.getJSONArray("regions")));
                        break;

                    //check attraction
                    case 2:
                        favorites.put("attractions", removeRecord(favorites.getJSONArray("attractions")));
                        break;

                    //check event
                    case 3:
                        favorites.put("events", removeRecord(favorites.getJSONArray("events")));
                        break;

                    //check restaurant
                    case 4:
                        favorites.put("food", removeRecord(favorites.getJSONArray("food")));
                        break;

                    //check accommodation
                    case 5:
                        favorites.put("accommodations", removeRecord(favorites.getJSONArray("accommodations")));
                        break;

                    case 9:
                        favorites.put("paththroughhistory", removeRecord(favorites.getJSONArray("paththroughhistory")));
                        break;

                    case 10:
                        favorites.put("tasteny", removeRecord(favorites.getJSONArray("tasteny")));
                        break;

                    case 15:
                        favorites.put("article", removeRecord(favorites.getJSONArray("article")));
                        break;

                    case 16:
                        favorites.put("listicle", removeRecord(favorites.getJSONArray("listicle")));
                        break;

                    case 17:
                        favorites.put("gallery", removeRecord(favorites.getJSONArray("gallery")));
                        break;

                    case 18:
                        favorites.put("video", removeRecord(favorites.getJSONArray("video")));
                        break;
                }

                //delete stored images
                //check collection or adventures and update
                try {
                    if ((type != 1 && type != 11) && type != 7) {
                        File imageFile = new File(getFilesDir(), "image_" + type + "_" + listingId + ".png");
                        imageFile.delete();
                        File imageFile1 = new File(getFilesDir(), "image_tile_" + type + "_" + listingId + ".png");
                        imageFile1.delete();
                    } else if (type == 1 || type == 11) {
                        File imageFile = new File(getFilesDir(), "image_" + type + "_" + listingId + ".png");
                        imageFile.delete();
                    }
                } catch (Exception e) {
                }
                saveFavoritesList();

            } catch (Exception e) {
            }

            //reload favorites list
            if(from_fav){
                // The favorites list is reloaded only when the caller sets from_fav and the host
                // is MainActivity. Other hosts only get the file updated.
                if (CoreExtendedActivity.this instanceof MainActivity) {
                    ((MainActivity) CoreExtendedActivity.this).reloadFavorites();
                }
            }

        }

        /********************************
         * check record
         ********************************/
        public Boolean is(Integer type, Integer id) {

            //save objects
            listingType = type;
            // Sets the shared fields and then looks for the id in the array for the type. Unknown
            // types and missing arrays return false.
            listingId = id;

            //check
            try {

                switch (type) {

                    //check adventure
                    case 1:
                        return isRecord(favorites.getJSONArray("adventures"));

                    case 11:
                        return isRecord(favorites.getJSONArray("collections"));

                    case 7:
                        return isRecord(favorites.getJSONArray("regions"));

                    //check attraction
                    case 2:
                        return isRecord(favorites.getJSONArray("attractions"));

                    //check event
                    case 3:
                        return isRecord(favorites.getJSONArray("events"));

                    //check restaurant
                    case 4:
                        return isRecord(favorites.getJSONArray("food"));

                    //check accommodation
                    case 5:
                        return isRecord(favorites.getJSONArray("accommodations"));

                    case 9:
                        return isRecord(favorites.getJSONArray("paththroughhistory"));

                    case 10:
                        return isRecord(favorites.getJSONArray("tasteny"));

                    case 15:
                        return isRecord(favorites.getJSONArray("article"));

                    case 16:
                        return isRecord(favorites.getJSONArray("listicle"));

                    case 17:
                        return isRecord(favorites.getJSONArray("gallery"));

                    case 18:
                        return isRecord(favorites.getJSONArray("video"));
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Reached for types without a case and after any exception, so "not a favourite" and
            // "could not check" give the same result.
            return false;
        }

        /********************************
         * get detail record
         ********************************/
        public JSONObject get(Integer type, Integer id) {

            //save objects
            listingType = type;
            // Returns the stored dataObject for the type and id, the copy fetched when the item
            // was added, or null if it is not stored.
            listingId = id;

            //check
            try {

                switch (type) {

                    //check adventure
                    case 1:
                        return getRecord(favorites.getJSONArray("adventures"));

                    case 11:
                        return getRecord(favorites.getJSONArray("collections"));

                    case 7:
                        return getRecord(favorites.getJSONArray("regions"));

                    //check attraction
                    case 2:
                        return getRecord(favorites.getJSONArray("attractions"));

                    //check event
                    case 3:
                        return getRecord(favorites.getJSONArray("events"));

                    //check restaurant
                    case 4:
                        return getRecord(favorites.getJSONArray("food"));

                    //check accommodation
                    case 5:
                        return getRecord(favorites.getJSONArray("accommodations"));

                    case 9:
                        return getRecord(favorites.getJSONArray("paththroughhistory"));

                    case 10:
                        return getRecord(favorites.getJSONArray("tasteny"));

                    case 15:
                        return getRecord(favorites.getJSONArray("article"));

                    case 16:
                        return getRecord(favorites.getJSONArray("listicle"));

                    case 17:
                        return getRecord(favorites.getJSONArray("gallery"));

                    case 18:
                        return getRecord(favorites.getJSONArray("video"));
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // null covers unknown types, missing arrays and ids that are not stored.
            return null;
        }

        /********************************
         * favorites data and images saving
         ********************************/

        private void saveAdventure() {

            //create url to download data
            String url = listingUrl + "?id=" + listingId;

            //post to webservice
            JSONObject adventureObj = performRequestToWebserviceOnThread(url, true);

            // Any failure while storing the record logs and shows the favorites error alert.
            // endProgress still runs afterwards.
            try {

                //add to favorites
                JSONObject record = new JSONObject();
                // A new record replaces any earlier one with the same listingId, because addRecord
                // removes matches before appending.
                record.put("listingId", listingId);
                record.put("dataObject", adventureObj);
                // The record is saved to file before any image download starts, so a failed
                // download leaves the favourite stored without its picture.
                favorites.put("adventures", addRecord(favorites.getJSONArray("adventures"), record));

                //save and check data
                saveFavoritesList();

                //download main image
                try {
                    // The main image goes to "image_1_<id>.png". SaveImage runs as an AsyncTask,
                    // so downloads finish after this method has already called endProgress.
                    String[] images = new String[] { adventureObj.getString("photo"), "image_" + listingType + "_" + listingId + ".png" };
                    new SaveImage().execute(images);
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

                //download detailed images
                try {

                    JSONArray regionBlocks = adventureObj.getJSONArray("blocks");

                    int m;
                    // m counts from 1 and the block is read at m - 1, so the third block's image
                    // is saved as "image_1_<id>_3.png".
                    for (m = 1; m <= regionBlocks.length(); m++) {

                        JSONObject block = regionBlocks.getJSONObject(m - 1);
                        String blockType = block.getString("type");

                        if (blockType.equals("attraction")) {

                            try {
                                // Attraction blocks use the "image" of their "attraction" object.
                                // Each block's failure is caught on its own, so one bad block does
                                // not stop the rest.
                                String[] dimages = new String[] { block.getJSONObject("attraction").getString("image"), "image_" + listingType + "_" + listingId + "_" + String.valueOf(m) + ".png" };
                                new SaveImage().execute(dimages);
                            } catch (Exception e) {
                                Log.e("iloveny", Log.getStackTraceString(e));
                            }

                        } else if (blockType.equals("description")) {

                            try {
                                JSONObject fileObj = block.getJSONObject("file");
                                String fileType = fileObj.getString("type");
                                // Description blocks give an image only when their "file" object
                                // has type "file", and its "url" is downloaded.
                                if (fileType.equals("file")) {
                                    String[] dimages = new String[] { fileObj.getString("url"), "image_" + listingType + "_" + listingId + "_" + String.valueOf(m) + ".png" };
                                    new SaveImage().execute(dimages);
                                }
                            } catch (Exception e) {
                                Log.e("iloveny", Log.getStackTraceString(e));
                            }

                        } else if (blockType.equals("restaurant")) {

                            try {
                                JSONObject restaurantObj = block.getJSONObject("restaurant");
                                String[] dimages = new String[] { restaurantObj.getString("image"), "image_" + listingType + "_" + listingId + "_" + String.valueOf(m) + ".png" };
                                new SaveImage().execute(dimages);
                            } catch (Exception e) {
                                Log.e("iloveny", Log.getStackTraceString(e));
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
                showAlert(getString(R.string.favorites_error), getString(R.string.favorites_error_msg), false);
            }

            //end progresss
            endProgress();
        }

        /**
         * Same flow as saveAdventure: fetch by "?id=", store the record, save the main image as
         * "image_11_<id>.png", and then ask MediaCache to cache each block's audio.
         */
        private void saveCollection() {

            //create url to download data
            String url = listingUrl + "?id=" + listingId;

            //post to webservice
            JSONObject collectionObj = performRequestToWebserviceOnThread(url, true);

            try {

                //add to favorites
                JSONObject record = new JSONObject();
                record.put("listingId", listingId);
                record.put("dataObject", collectionObj);
                favorites.put("collections", addRecord(favorites.getJSONArray("collections"), record));

                //save and check data
                saveFavoritesList();

                //download main image
                try {
                    String[] images = new String[] { collectionObj.getString("photo"), "image_" + listingType + "_" + listingId + ".png" };
                    new SaveImage().execute(images);
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

                //cache audio of inner blocks
                try {

                    JSONArray collectionBlocks = collectionObj.getJSONArray("blocks");

                    int m;
                    for (m = 1; m <= collectionBlocks.length(); m++) {

                        JSONObject block = collectionBlocks.getJSONObject(m - 1);
                        // Only string values are used, so a JSON null or an object under "audio"
                        // is skipped, and empty URLs are skipped below.
                        if (block.has("audio") && block.get("audio") instanceof String) {

                            String audioUrl = block.getString("audio");
                            if (!audioUrl.isEmpty()) {

                                // Each non-empty audio URL of the collection is passed to
                                // MediaCache.loadAudioFromCache with this activity as the context.
                                MediaCache.loadAudioFromCache(CoreExtendedActivity.this, audioUrl, false, null, 0);
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
                showAlert(getString(R.string.favorites_error), getString(R.string.favorites_error_msg), false);
            }

            //end progresss
            endProgress();
        }

        /**
         * Stores the record in the array for the type. Only after the save succeeds does it start
         * downloads of the main image and the optional "images" pair. A failed save shows the
         * alert, calls endProgress and returns early.
         */
        private void saveListing() {

            //create url to download data
            String url;
            // Types 15 to 18 use a path id ("listingcms/42"). The JSON listings use a query id
            // ("listing-item/event?id=42").
            if (listingType == 15 || listingType == 16 || listingType == 17 || listingType == 18) {

                //url nodes
                url = listingUrl + "/" + listingId;
            } else {

                //url jsons
                url = listingUrl + "?id=" + listingId;
            }
            JSONObject listingObj = performRequestToWebserviceOnThread(url, true);

            try {

                //add to favorites
                JSONObject record = new JSONObject();
                record.put("listingId", listingId);
                record.put("dataObject", listingObj);

                // Each array matches its type's array in remove and is. add never routes type 1
                // here, because adventures go through saveAdventure.
                switch (listingType) {
                    case 2:
                        favorites.put("attractions", addRecord(favorites.getJSONArray("attractions"), record));
                        break;
                    case 1:
                        break;
                    case 3:
                        favorites.put("events", addRecord(favorites.getJSONArray("events"), record));
                        break;
                    case 4:
                        favorites.put("food", addRecord(favorites.getJSONArray("food"), record));
                        break;
                    case 5:
                        favorites.put("accommodations", addRecord(favorites.getJSONArray("accommodations"), record));
                        break;
                    case 9:
                        favorites.put("paththroughhistory", addRecord(favorites.getJSONArray("paththroughhistory"), record));
                        break;
                    case 10:
                        favorites.put("tasteny", addRecord(favorites.getJSONArray("tasteny"), record));
                        break;
                    case 15:
                        favorites.put("article", addRecord(favorites.getJSONArray("article"), record));
                        break;
                    case 16:
                        favorites.put("listicle", addRecord(favorites.getJSONArray("listicle"), record));
                        break;
                    case 17:
                        favorites.put("gallery", addRecord(favorites.getJSONArray("gallery"), record));
                        break;
                    case 18:
                        favorites.put("video", addRecord(favorites.getJSONArray("video"), record));
                        break;
                }

                //save and check data
                saveFavoritesList();

            } catch (Exception e) {
                // The early return skips the image downloads, so a favourite that failed to save
                // leaves no files behind.
                Log.e("iloveny", e.toString());
                showAlert(getString(R.string.favorites_error), getString(R.string.favorites_error_msg), false);
                endProgress();
                return;
            }

            //download main image

            try {

                // A top-level "image" is saved as "image_<type>_<id>.png". If it is missing, the
                // exception is ignored and the "images" object below is tried.
                String[] images = new String[] { listingObj.getString("image"), "image_" + listingType + "_" + listingId + ".png" };
                new SaveImage().execute(images);

            } catch (Exception e) {
            }

            /*	ALTERNATIVE IMAGES	*/
            try {

                // An "images" object supplies a full image, saved under the same main name as
                // above, and a tile image saved as "image_tile_<type>_<id>.png", the second file
                // that remove deletes for listings.
                JSONObject listingImages = listingObj.getJSONObject("images");

                //full scale images
                String[] images = new String[] { listingImages.getString("image"), "image_" + listingType + "_" + listingId + ".png" };
                new SaveImage().execute(images);

                //map images
                String[] images2 = new String[] { listingImages.getString("image_tile"), "image_tile_" + listingType + "_" + listingId + ".png" };
                new SaveImage().execute(images2);
            } catch (Exception e) {
            }

            //end progresss
            endProgress();
        }

        /**
         * Same flow as saveListing for type 7: the record goes into "regions", and then each entry
         * of the region's "files" array with type "file" is downloaded.
         */
        private void saveRegion() {

            //create url to download data
            String url = listingUrl + "?id=" + listingId;

            //post to webservice
            JSONObject regionObj = performRequestToWebserviceOnThread(url, true);

            try {

                //add to favorites
                JSONObject record = new JSONObject();
                record.put("listingId", listingId);
                record.put("dataObject", regionObj);
                favorites.put("regions", addRecord(favorites.getJSONArray("regions"), record));

                //save and check data
                saveFavoritesList();

            } catch (Exception e) {

                Log.e("iloveny", e.toString());
                showAlert(getString(R.string.favorites_error), getString(R.string.favorites_error_msg), false);
                endProgress();
                return;
            }

            /*	ALTERNATIVE IMAGES	*/
            try {

                //get array of block objects
                JSONArray blocks = regionObj.getJSONArray("files");

                int m;
                // Here m counts from 0, unlike the 1-based adventure blocks, so the first file is
                // saved as "image_7_<id>_0.png".
                for (m = 0; m < blocks.length(); m++) {

                    JSONObject block = blocks.getJSONObject(m);
                    String type = block.getString("type");
                    if (type.equals("file")) {

                        try {
                            // The type is written as the literal 7, so the names match region ids
                            // whatever listingType holds.
                            String[] images = new String[] { block.getString("url"), "image_" + String.valueOf(7) + "_" + listingId + "_" + String.valueOf(m) + ".png" };
                            new SaveImage().execute(images);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }

            //end progresss
            endProgress();
        }

        /********************************
         * favorite private methods
         ********************************/

        //add a new record to local datastore
        private JSONArray addRecord(JSONArray rArr, JSONObject rObj) {

            // Removing before appending keeps at most one entry per listingId and moves an updated
            // entry to the end. For example, [{5}, {7}] plus a new 5 gives [{7}, {5 new}].
            JSONArray fArr = removeRecord(rArr);
            fArr.put(rObj);
            return fArr;
        }

        //removes a record from local datastore
        private JSONArray removeRecord(JSONArray rArr) {

            // Builds a new array without the entries whose listingId equals the field. If reading
            // an entry throws, copying stops there and the entries copied so far are returned.
            JSONArray nArr = new JSONArray();
            try {
                int i;
                for (i = 0; i < rArr.length(); i++) {
                    JSONObject lObj = rArr.getJSONObject(i);
                    // The int from the JSON entry is compared with the Integer field by unboxing,
                    // so ids are compared by value.
                    if (!(lObj.getInt("listingId") == listingId)) {
                        nArr.put(rArr.get(i));
                    }
                }
            } catch (Exception e) {
            }

            return nArr;
        }

        //check if record is already in local datastore
        private Boolean isRecord(JSONArray rArr) {

            // Linear search for the first entry whose listingId equals the field. A bad entry ends
            // the search with false.
            try {
                int i;
                for (i = 0; i < rArr.length(); i++) {
                    JSONObject obj = rArr.getJSONObject(i);
                    if (obj.getInt("listingId") == listingId) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("iloveny", e.toString());
            }

            return false;
        }

        //get a existing record from local datastore
        private JSONObject getRecord(JSONArray rArr) {

            // Returns the dataObject of the first matching entry. An entry without "dataObject"
            // throws, which is logged, and null is returned.
            try {
                int i;
                for (i = 0; i < rArr.length(); i++) {

                    JSONObject obj = rArr.getJSONObject(i);
                    if (obj.getInt("listingId") == listingId) {

                        return obj.getJSONObject("dataObject");
                    }
                }
            } catch (Exception e) {
                Log.e("iloveny", e.toString());
            }

            return null;
        }

        /********************************
         * favorites json accessor
         ********************************/
        public JSONObject getFavorites() {

            // Returns the live object, not a copy, so changes made by the caller are written out
            // by the next saveFavoritesList.
            return favorites;
        }

        /********************************
         * progress bar management
         ********************************/

        private void startProgress() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    loveButton.setVisibility(View.GONE);
                    loveProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Shows the love button again and hides the progress bar on the UI thread, then calls
         * afterFavorites on the host: AdventureV2Activity for type 1, RegionActivity for type 7,
         * ListingsDetailActivity for every other type.
         */
        private void endProgress() {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {

                        loveButton.setVisibility(View.VISIBLE);
                        loveProgressBar.setVisibility(View.GONE);
                    } catch (Exception | OutOfMemoryError e) {
                    }
                }
            });

            //after method

            try {

                // The cast depends on the type. On any other host activity it throws
                // ClassCastException, which is logged, so no callback runs.
                if (listingType == 1) {

                    ((AdventureV2Activity) CoreExtendedActivity.this).afterFavorites();

                } else if (listingType == 7) {

                    ((RegionActivity) CoreExtendedActivity.this).afterFavorites();

                } else {

                    ((ListingsDetailActivity) CoreExtendedActivity.this).afterFavorites();
                }

            } catch (Exception e) {

                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        /********************************
         * auxiliary methods
         ********************************/
        private class SaveImage extends AsyncTask<String, Void, Void> {

            /**
             * Arguments are {url, file name}. The image is downloaded synchronously on the
             * background thread and written as PNG into the private files directory under that
             * name, replacing any file with the same name.
             */
            @Override
            protected Void doInBackground(String... arg0) {

                String url = arg0[0];
                String filename = arg0[1];
                try {
                    // loadImageSync blocks until the image is loaded. A null bitmap means nothing
                    // is written and the task ends quietly.
                    Bitmap image = imageLoader.loadImageSync(url);
                    if (image != null) {
                        // try-with-resources closes the file stream. Every exception and
                        // OutOfMemoryError is swallowed, so a failed download leaves no file and
                        // no message.
                        try (FileOutputStream fileOutputStream = openFileOutput(filename, MODE_PRIVATE)) {
                            image.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                        }
                    }

                } catch (Exception | OutOfMemoryError e) {
                }

                return null;
            }
        }

        /**
         * Drops the favorites object and the button references. Any later add, remove, is or get
         * would find favorites null.
         */
        public void destroy() {

            this.favorites = null;
            this.loveButton = null;
            this.loveProgressBar = null;
        }
    }

    /**
     * Search form overlay. The layout is inflated once, its listeners are wired after a delay, and
     * the form fades in over containerFrameLayout. City and amenity options are loaded from a
     * cached JSON string, and the chosen values are sent to MainActivity as string extras.
     */
    public class Search {

        //preference constants
        public final static String PREFERENCES_EVENT_SUBCATEGORIES = "PREFERENCES_EVENT_SUBCATEGORIES";
        /**
         * Preference key for the cached JSON that LoadOptionsThread reads. It must hold a "cities"
         * array and an "amenities" object keyed by content kind.
         */
        public final static String PREFERENCES_AMENITIESJSON = "PREFERENCES_AMENITIESJSON";

        //class fields
        private View searchView;
        private EditText keywords;
        private Spinner category;
        /**
         * Listing type as a string, or null when no category is chosen. It decides which amenity
         * list initAmenities loads and whether EXTRA_CATEGORY is sent.
         */
        private String categoryKey;
        private Spinner region;
        /**
         * Region id as a string ("1", "2", "3", "6" to "13"), or null when the prompt is selected.
         */
        private String regionKey;
        private AutoCompleteTextView city;
        private ArrayList<String> cityList;
        private ArrayAdapter<String> cityAdapter;
        private Spinner amenities;
        private ArrayList<String> amenityList;
        private ArrayAdapter<String> amenityAdapter;
        /**
         * The selected amenity's display text. initAmenities resets it to null whenever the list
         * is cleared or no category is set.
         */
        private String amenityKey;
        private Button submit;
        private ImageButton cancel;
        private JSONObject amenityJsonObject;
        private JSONArray values;
        private float scroll_x;
        private float scroll_y;
        /**
         * General searches hide the amenities spinner, both when the form opens and after
         * amenities are loaded.
         */
        private Boolean general = false;
        private Integer listingType;

        //servicse intents' extras
        public final static String EXTRA_KEYWORDS = "com.fg.iloveny.EXTRA_KEYWORDS";
        public final static String EXTRA_REGION = "com.fg.iloveny.EXTRA_REGION";
        public final static String EXTRA_CITY = "com.fg.iloveny.EXTRA_CITY";
        public final static String EXTRA_CATEGORY = "com.fg.iloveny.EXTRA_CATEGORY";
        public final static String EXTRA_AMENITIES = "com.fg.iloveny.EXTRA_AMENITIES";


        /********************************
         * Class constructors and initializers
         ********************************/
        public Search() {

            //initialize search layout
            searchView = getLayoutInflater().inflate(R.layout.search, null);

            //get views
            keywords = (EditText) searchView.findViewById(R.id.search_keywords);
            // The same light typeface is used for the keywords field, the city field and the
            // submit button.
            keywords.setTypeface(getArcherSSmLight());
            category = (Spinner) searchView.findViewById(R.id.search_category);
            region = (Spinner) searchView.findViewById(R.id.search_region);
            city = (AutoCompleteTextView) searchView.findViewById(R.id.search_city);
            city.setTypeface(getArcherSSmLight());
            ;

            amenities = (Spinner) searchView.findViewById(R.id.search_amenities);
            submit = (Button) searchView.findViewById(R.id.search_submit);
            submit.setTypeface(getArcherSSmLight());
            cancel = (ImageButton) searchView.findViewById(R.id.search_cancel);

            //set scrolling listener
            searchView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    try {

                        // The down position is stored so an up event at exactly the same
                        // coordinates counts as a tap on the background. That tap hides the
                        // keyboard, and drags do not.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            scroll_x = event.getX();
                            scroll_y = event.getY();

                        } else if (event.getAction() == MotionEvent.ACTION_UP && scroll_x == event.getX() && scroll_y == event.getY()) {

                            hideKeyboard();
                        }

                    } catch (Exception e) {
                    }

                    // Returning true consumes every touch on the form background, so touches do
                    // not reach the screen behind the overlay.
                    return true;
                }
            });

            //async methods
            scheduleOnce(new TimerTask() {

                // The listener wiring runs after a delay of 50 passed to scheduleOnce. Until then
                // the spinners and buttons have no handlers.
                @Override
                public void run() {
                    (new InitializationThread()).run();
                }
            }, 50);
        }

        /**
         * Adds touch, selection, editor and click listeners to the form's widgets. run() is called
         * directly from the TimerTask, so no new thread is started.
         */
        private class InitializationThread extends Thread {

            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                //auxiliary touch methods for keyboard

                category.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Returning false after hiding the keyboard lets the spinner handle the
                        // touch as usual and open its dropdown.
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            hideKeyboard();
                        }

                        return false;
                    }
                });
                category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        categoryItemSelected();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                region.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            hideKeyboard();
                        }

                        return false;
                    }
                });
                region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        regionItemSelected();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                city.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Any editor action on the city field, such as Done, only hides the
                        // keyboard. Returning true consumes the action.
                        hideKeyboard();
                        return true;
                    }
                });

                amenities.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            hideKeyboard();
                            // When no category is set, touching amenities opens the category
                            // spinner instead and consumes the touch, because amenity lists depend
                            // on the category.
                            if (categoryKey == null) {

                                category.performClick();
                                return true;
                            }
                        }

                        return false;
                    }
                });

                amenities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        amenityItemSelected();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                //submit button
                submit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submitSearch();
                    }
                });

                //cancel button
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideSearch();
                    }
                });

                super.run();
            }
        }

        //normal search
        public void showSearch(Boolean genSearch, Integer listType) {

            //set settings
            this.general = genSearch;
            // Stored before the UI work is posted. The animation start callback reads them to
            // decide which spinners to show.
            this.listingType = listType;

            //add view to main layout
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {

                        //add view to layout
                        containerFrameLayout.addView(searchView);

                        //animate alpha
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(searchView, "alpha", 1.0f);
                        // The view is added and faded to alpha 1 over 500. The start callback
                        // prepares the widgets, and the end callback loads the options.
                        objectAnimator.setDuration(500);
                        objectAnimator.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator arg0) {

                                //hide action bar
                                hideActionBar();

                                //adjust views
                                searchView.setVisibility(View.VISIBLE);
                                category.setVisibility(View.VISIBLE);
                                amenities.setVisibility(View.VISIBLE);
                                // Each show starts with no category. A given listType then fixes
                                // the category and hides its spinner. For example, listType 3 sets
                                // categoryKey to "3".
                                categoryKey = null;

                                if (general) {

                                    amenities.setVisibility(View.GONE);
                                }
                                // Passing null for listType keeps the category spinner visible so
                                // the user can choose one.
                                if (listingType != null) {

                                    category.setVisibility(View.GONE);
                                    categoryKey = String.valueOf(listingType);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {
                                //nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {

                                //initilization thread to load spinners
                                if (checkForNetworkWithAlert(false)) {

                                    // Options load only when the network check passes. Otherwise
                                    // the form stays open, without city suggestions or amenity
                                    // options.
                                    scheduleOnce(new TimerTask() {

                                        @Override
                                        public void run() {
                                            (new LoadOptionsThread()).run();
                                        }
                                    }, 50);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator arg0) {
                                //nothing
                            }
                        });
                        objectAnimator.start();

                    } catch (Exception e) {

                    }
                }
            });
        }

        public void hideSearch() {

            //fade out and remove view from main layout
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    //animate alpha
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(searchView, "alpha", 0.0f);
                    // Fades out over 500. Only when the fade ends is the action bar shown again
                    // and the view removed, so the form can be shown again later.
                    objectAnimator.setDuration(500);
                    objectAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {
                            //nothing
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                            //nothing
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                            //show action bar
                            showActionBar();

                            // GONE before removal, so the view is hidden at once even if
                            // removeView fails.
                            searchView.setVisibility(View.GONE);
                            containerFrameLayout.removeView(searchView);
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                            //nothing
                        }
                    });
                    objectAnimator.start();
                }
            });
        }

        private void hideActionBar() {

            if (findViewById(R.id.action_bar_layout) != null) {

                findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
            }
        }

        private void showActionBar() {

            if (findViewById(R.id.action_bar_layout) != null) {

                findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
            }
        }


        /**
         * Loads city suggestions and the amenity source on the first run and only refreshes
         * amenities on later runs. It is called directly from the TimerTask after showSearch's
         * fade-in.
         */
        private class LoadOptionsThread extends Thread {

            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                //check if we got the objects
                if (cityList == null || amenityList == null) {

                    //init lists
                    cityList = new ArrayList<String>();
                    // Both lists exist before loading starts, so after a failed first load the
                    // next run takes the refresh branch and does not try loading again.
                    amenityList = new ArrayList<String>();
                    JSONObject amenitiesObj = null;
                    try {

                        //get saved object
                        String savedJsonStr = loadFromPreferencesString(PREFERENCES_AMENITIESJSON);
                        // With no saved string, amenitiesObj stays null and the network error
                        // alert is shown.
                        if (savedJsonStr != null) {
                            amenitiesObj = new JSONObject(savedJsonStr);
                        }

                    } catch (Exception ex) {

                        Log.e("iloveny", ex.toString());
                    }

                    //check if everything is alright
                    if (amenitiesObj != null) {

                        try {

                            //get city list
                            JSONArray cities = amenitiesObj.getJSONArray("cities");
                            // The first entry is the localized city prompt, followed by the cached
                            // cities in their stored order.
                            cityList.add(getString(R.string.search_city));
                            int i;
                            for (i = 0; i < cities.length(); i++) {
                                cityList.add(cities.getString(i));
                            }
                            cityAdapter = new ArrayAdapter<String>(CoreExtendedActivity.this, android.R.layout.simple_spinner_item, cityList);
                            // The adapter is built on the background thread but set on the UI
                            // thread, because the widget can only be changed there.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    city.setAdapter(cityAdapter);
                                }
                            });

                            //get amenities
                            amenityJsonObject = amenitiesObj.getJSONObject("amenities");

                            //load amenities according to category
                            initAmenities(false);

                        } catch (Exception e) {
                            Log.e("iloveny", e.toString());

                            showAlert(getString(R.string.network_unknown_error_title), getString(R.string.network_unknown_error), false);
                        }
                    } else {

                        // Shown when the cached options are missing, for example before any cache
                        // was stored in preferences.
                        showAlert(getString(R.string.network_unknown_error_title), getString(R.string.network_unknown_error), false);
                    }
                } else {

                    //lists already loaded, only refresh amenities
                    initAmenities(false);
                    // On later shows only the amenity list is refreshed for the current
                    // categoryKey. The city adapter from the first load is kept.
                    return;
                }

                //call parent
                super.run();
            }
        }

        /**
         * Always shows the placeholder adapter first. With a category and ignoreAmenities false,
         * it then loads that category's amenity names. Otherwise it only clears amenityKey.
         */
        private void initAmenities(Boolean ignoreAmenities) {

            //set placeholder
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The placeholder list replaces any earlier amenities at once, so a stale list
                    // never stays visible while the new one is built.
                    amenities.setAdapter(new ArrayAdapter<String>(CoreExtendedActivity.this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.search_amenities_placeholder)));
                }
            });

            //get amenities
            if (categoryKey != null && !ignoreAmenities) {

                try {

                    values = null;
                    // Maps the listing type to its array name. Types without a case, such as 11,
                    // leave values null. The loop below then throws, the catch hides the spinner,
                    // and amenityKey keeps its value.
                    switch (Integer.valueOf(categoryKey)) {

                        case 1:
                            values = amenityJsonObject.getJSONArray("adventures");
                            break;
                        case 2:
                            values = amenityJsonObject.getJSONArray("attractions");
                            break;
                        case 3:
                            values = amenityJsonObject.getJSONArray("events");
                            break;
                        case 4:
                            values = amenityJsonObject.getJSONArray("food");
                            break;
                        case 5:
                            values = amenityJsonObject.getJSONArray("accommodations");
                            break;
                        case 9:
                            values = amenityJsonObject.getJSONArray("pthistory");
                            break;
                        case 10:
                            values = amenityJsonObject.getJSONArray("tasteny");
                            break;
                    }


                    amenityList = new ArrayList<String>();
                    // The localized prompt is entry 0. amenityItemSelected treats selecting it as
                    // "no amenity".
                    amenityList.add(getString(R.string.search_amenities));
                    for (int i = 0; i < values.length(); i++) {

                        amenityList.add(values.getString(i));
                    }

                    amenityAdapter = new ArrayAdapter<String>(CoreExtendedActivity.this, android.R.layout.simple_spinner_item, amenityList);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            amenities.setAdapter(amenityAdapter);
                            // The spinner is shown only when the category has amenities and the
                            // search is not a general one.
                            if (values.length() > 0 && !general) {

                                amenities.setVisibility(View.VISIBLE);
                            } else {

                                amenities.setVisibility(View.GONE);
                            }
                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            amenities.setVisibility(View.GONE);
                        }
                    });
                }

            } else {
                // With ignoreAmenities true or no category, the amenity filter is dropped even if
                // it was set before.
                amenityKey = null;
            }
        }

        /********************************
         * item selection methods
         ********************************/

        private void categoryItemSelected() {

            //initialize amenities according to selected category
            initAmenities(true);

            // initAmenities(true) first resets the amenities to the placeholder and clears
            // amenityKey. Then the selection either clears the category or looks it up in the
            // placeholder array to find its key.
            String selStr = category.getSelectedItem().toString();
            String[] catPlc = getResources().getStringArray(R.array.search_category_placeholder);
            // An empty item or the localized category prompt means no category, and the amenities
            // stay hidden.
            if (selStr.isEmpty() || selStr.equals(getString(R.string.search_category))) {

                categoryKey = null;
                //hide amenities again
                initAmenities(false);

            } else {

                int k;
                // The key comes from the matching index. For example, index 2 gives "2" and index
                // 6 gives "9". Text not found in the array leaves categoryKey unchanged.
                for (k = 0; k < catPlc.length; k++) {

                    if (selStr.equals(catPlc[k])) {

                        // The form's entries 5 and 6 are listing types 10 and 9.
                        categoryKey = String.valueOf(k == 5 ? 10 : k == 6 ? 9 : k);

                        //load amenities for the selected category
                        initAmenities(false);

                        break;
                    }
                }
            }
        }

        /**
         * Maps the selected region text to a region id by its position in the placeholder array.
         * Indices 1 to 11 give ids 1, 2, 3, 6, 7, 8, 9, 10, 11, 12 and 13, the same ids named in
         * createItem.
         */
        private void regionItemSelected() {

            String selStr = region.getSelectedItem().toString();
            if (selStr.isEmpty() || selStr.equals(getString(R.string.search_region))) {

                regionKey = null;

            } else {

                String[] catPlc = getResources().getStringArray(R.array.search_region_placeholder);

                // Index 0 is not matched here. It is expected to be the prompt handled above, and
                // text matching no entry leaves regionKey unchanged.
                if (selStr.equals(catPlc[1])) {
                    regionKey = "1";
                } else if (selStr.equals(catPlc[2])) {
                    regionKey = "2";
                } else if (selStr.equals(catPlc[3])) {
                    regionKey = "3";
                } else if (selStr.equals(catPlc[4])) {
                    regionKey = "6";
                } else if (selStr.equals(catPlc[5])) {
                    regionKey = "7";
                } else if (selStr.equals(catPlc[6])) {
                    regionKey = "8";
                } else if (selStr.equals(catPlc[7])) {
                    regionKey = "9";
                } else if (selStr.equals(catPlc[8])) {
                    regionKey = "10";
                } else if (selStr.equals(catPlc[9])) {
                    regionKey = "11";
                } else if (selStr.equals(catPlc[10])) {
                    regionKey = "12";
                } else if (selStr.equals(catPlc[11])) {
                    regionKey = "13";
                }
            }
        }

        private void amenityItemSelected() {

            // An empty item or the localized amenities prompt clears the filter.
            String selStr = amenities.getSelectedItem().toString();
            if (selStr.isEmpty() || selStr.equals(getString(R.string.search_amenities))) {

                amenityKey = null;

            } else {

                // The display text itself becomes the filter value sent to MainActivity. No id is
                // looked up.
                amenityKey = selStr;
            }
        }

        /********************************
         * submit options
         ********************************/
        public void submitSearch() {

            //hide input
            hideKeyboard();

            //create activity intent
            Intent mainActivityIntent = new Intent(CoreExtendedActivity.this, MainActivity.class);

            //set current search options
            //put search params as extras
            mainActivityIntent.putExtra(EXTRA_KEYWORDS, keywords.getText().toString());
            // Keywords are always sent, even when empty. Category, region, city and amenity are
            // added only when set, so MainActivity sees a missing extra as "no filter".
            if (categoryKey != null) {

                mainActivityIntent.putExtra(EXTRA_CATEGORY, categoryKey);
            }
            if (regionKey != null) {

                mainActivityIntent.putExtra(EXTRA_REGION, regionKey);
            }
            if (!city.getText().toString().isEmpty()) {

                mainActivityIntent.putExtra(EXTRA_CITY, city.getText().toString());
            }
            if (amenityKey != null) {
                mainActivityIntent.putExtra(EXTRA_AMENITIES, amenityKey);
            }

            // The subcategories JSON is passed as a string and has to be parsed again by the
            // receiving screen.
            if (subcategories != null) {
                mainActivityIntent.putExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES",subcategories.toString());
            }

            // Search results always open with the map off.
            mainActivityIntent.putExtra("com.fg.iloveny.EXTRA_SHOWMAP", false);
            //start activity
            startActivity(mainActivityIntent);
        }

        /**
         * Opens MainActivity filtered only by category, with empty keywords and no region, city or
         * amenity, ignoring the form's current values.
         */
        public void goToSearchResult(Integer categoryId){

            //hide input
            hideKeyboard();

            //create activity intent
            Intent mainActivityIntent = new Intent(CoreExtendedActivity.this, MainActivity.class);

            // The keywords extra is always present, here as an empty string, as in submitSearch.
            mainActivityIntent.putExtra(EXTRA_KEYWORDS, "");
            if (categoryId != null) {
                mainActivityIntent.putExtra(EXTRA_CATEGORY, String.valueOf(categoryId));
            }
            if (subcategories != null) {
                mainActivityIntent.putExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES",subcategories.toString());
            }
            mainActivityIntent.putExtra("com.fg.iloveny.EXTRA_SHOWMAP", false);
            //start activity
            startActivity(mainActivityIntent);
        }


        /********************************
         * destoy method
         ********************************/

        public void destroy() {

            // Only the amenity array is released. The inflated form and its listeners stay until
            // the helper itself is dropped.
            this.values = null;
        }
    }

    /****************************
     * Destroy core extendend
     *****************************/

    @Override
    public void onDestroy() {

        // Each helper's destroy runs before its reference is cleared, and all of this happens
        // before super.onDestroy.
        walkthrough.destroy();
        walkthrough = null;
        favorites.destroy();
        favorites = null;
        listing.destroy();
        listing = null;
        search.destroy();
        search = null;

        // Called last, after the helpers have released their views and data.
        super.onDestroy();
    }
}
