/*
 * Shows a paged search of listings as a list of tiles, driven by a keyword box, a category/region
 * filter popup and, when opened with nearby arguments, a fixed position. Each new search or
 * further page goes through loadPage, which starts a low-priority worker thread that builds the
 * query URL, fetches JSON through the activity, turns each result into tiles, and posts them back
 * to the main thread through a Handler. The current page and whether the last page has been
 * reached are read and written by both the worker and the UI thread, so each has its own lock; a
 * loading flag keeps one request in flight at a time. The tile list, the waiting message and the
 * no-items message are swapped with alpha fades by animateState. MainActivity must host this
 * fragment, since every activity access casts to it.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Model.ListingFilterPopup;
import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.Model.TileItem;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment
{
    /**
     * Public so the hosting activity can find this fragment by tag.
     */
    public final static String FRAGMENT_TAG = "SearchFragment";

    private FrameLayout rootLayout;

    /**
     * Arguments to animateState; each picks which of the three views is faded in while the other
     * two fade out.
     */
    private static final int STATE_TILES    = 1;
    private static final int STATE_WAITING  = 2;
    private static final int STATE_NOITEMS  = 3;

    /**
     * Filled from the fragment arguments; when nearby is true these coordinates replace the ones
     * stored in preferences for every request.
     */
    private boolean nearby              = false;
    private double  nearbyLatitude      = 0.0f;
    private double  nearbyLongitude     = 0.0f;

    private EditText            searchKeywordCity;

    private LinearLayout        waitingContainer;
    private LinearLayout        noitemsContainer;

    private ListView            listView;
    private ObjectAnimator      listFadeOut;
    private TileAdapter         adapter;
    private TileItem            loadingItem;
    /**
     * True once the server has returned fewer than limit results or a request failed, which stops
     * further non-new page loads; guarded by doneLocker because the worker thread sets it.
     */
    private boolean             done                    = false;
    private final Object        doneLocker              = new Object();
    /**
     * Set on the UI thread in loadPage and cleared in the result handler on the main looper, so
     * only one request runs at a time.
     */
    private boolean             loading                 = false;
    /**
     * One-based page sent to the server; reset to 1 by each new search on the UI thread and
     * advanced by the worker after a successful response, hence pageLocker.
     */
    private int                 page                    = 1;
    /**
     * Both the page size sent as perpage and the threshold for detecting the last page: a reply
     * shorter than this marks the search done.
     */
    private final int           limit                   = 10;
    private final Object        pageLocker              = new Object();

    //*** Filters
    private String              searchCategory;
    /**
     * Both filters are kept as strings of the popup's integer values; a region of "0" is left out
     * of the query.
     */
    private String              searchRegion;

    //** Dates
    private SimpleDateFormat    simpleDateFormatIn;
    /**
     * Event start dates arrive as month/day/year and are rewritten as year-month-day with a time
     * part before building their tile.
     */
    private SimpleDateFormat    simpleDateFormatOut;

    private boolean getDone()
    {
        synchronized (doneLocker)
        {
            return done;
        }
    }

    private void setDone(boolean done)
    {
        synchronized (doneLocker)
        {
            this.done = done;
        }
    }

    private int getPage()
    {
        synchronized (pageLocker)
        {
            return page;
        }
    }

    private void setPage(int page)
    {
        synchronized (pageLocker)
        {
            this.page = page;
        }
    }

    /**
     * Increments under the lock so the worker's read-modify-write can't interleave with a reset
     * from the UI thread.
     */
    private void pageAddSafely(int add)
    {
        synchronized (pageLocker)
        {
            page += add;
        }
    }

    //************************************************************************************************
    // Inflating
    //************************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_search, container, false);
        // Formats are created once per view rather than per item; the worker thread is their only
        // user.
        simpleDateFormatIn = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        simpleDateFormatOut = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // All setup needs the hosting activity; without it the fragment stays empty and no request
        // is made.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            Bundle arguments = getArguments();
            if (arguments != null)
            {
                // Each value is read only if present, so the field defaults (not nearby, position
                // 0.0) survive partial arguments.
                if (arguments.containsKey("nearby"))
                {
                    nearby = arguments.getBoolean("nearby", false);
                }
                if (arguments.containsKey("nearbyLatitude"))
                {
                    nearbyLatitude = arguments.getDouble("nearbyLatitude", 0.0f);
                }
                if (arguments.containsKey("nearbyLongitude"))
                {
                    nearbyLongitude = arguments.getDouble("nearbyLongitude", 0.0f);
                }
            }

            activity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
            activity.actionBarShowButtons(false, false, false, false, false);
            // A nearby search shows an up button, a plain search shows the menu button.
            if (nearby)
            {
                activity.actionBarShowUpBlack();
            }
            else
            {
                activity.actionBarShowMenuBlack();
            }
            activity.actionBarShowFilter();
            activity.actionBarBackground(R.color.white);
            activity.actionBarShowDelimiter();
            // The filter button lives in the activity's action bar, not in this fragment's layout.
            activity.findViewById(R.id.action_bar_filter).setOnClickListener(new ShowFilterOnClickListener());

            searchKeywordCity = (EditText) rootLayout.findViewById(R.id.listing_search_keyword_city);
            searchKeywordCity.setTypeface(activity.getHelveticaLtRoman());
            // Focusing the keyword box switches to the waiting view; submitting from the keyboard
            // or the button starts a new search.
            searchKeywordCity.setOnFocusChangeListener(new SearchOnFocusChangeListener());
            searchKeywordCity.setOnEditorActionListener(new SearchOnEditorActionListener());

            ImageButton searchBtn = (ImageButton) rootLayout.findViewById(R.id.listing_search_submit);
            searchBtn.setOnClickListener(new SearchOnClickListener());

            //** Loading tile
            loadingItem = new TileItem(1);
            listView = (ListView) rootLayout.findViewById(R.id.listView);

            adapter = new TileAdapter(activity, new ArrayList<TileItem>(), R.layout.tile_item);
            adapter.listView = listView;
            // The adapter gets the list and the top margin for the first row, and pagination is
            // switched on.
            adapter.firstRowMarginTop = activity.getResources().getDimension(R.dimen.activity_vertical_margin);
            adapter.paginationEnabled = true;
            listView.setAdapter(adapter);

            waitingContainer = (LinearLayout) rootLayout.findViewById(R.id.search_waiting_container);
            noitemsContainer = (LinearLayout) rootLayout.findViewById(R.id.search_noitems_container);

            ((TextView) rootLayout.findViewById(R.id.search_waiting_text)).setTypeface(activity.getHelveticaLtRoman());
            ((TextView) rootLayout.findViewById(R.id.search_noitems_text)).setTypeface(activity.getHelveticaLtRoman());

            // All three state views start invisible and GONE so animateState fades the chosen one
            // in from alpha 0.
            listView.setAlpha(0.0F);
            listView.setVisibility(View.GONE);
            waitingContainer.setAlpha(0.0F);
            waitingContainer.setVisibility(View.GONE);
            noitemsContainer.setAlpha(0.0F);
            noitemsContainer.setVisibility(View.GONE);

            // A nearby search already has its position and loads at once; otherwise the user is
            // asked to search first.
            if (nearby)
            {
                loadPage(true);
            }
            else
            {
                animateState(STATE_WAITING);
            }
        }
    }

    /**
     * Fades out every state view other than the target that is still partly visible, then fades
     * the target in from its current alpha over 500 ms; a view whose alpha is already 0 isn't
     * animated again.
     */
    private void animateState(int state)
    {
        if (listView != null && waitingContainer != null && noitemsContainer != null)
        {
            ObjectAnimator objectAnimator = null;

            // The list's fade-out is remembered so a quick return to the tiles state can cancel it
            // before its end listener hides the list.
            if (state != STATE_TILES && listView.getAlpha() > 0.0F)
            {
                objectAnimator = ObjectAnimator.ofFloat(listView, "alpha", 0.0f);
                objectAnimator.addListener(new StateAnimatorListener(listView));
                objectAnimator.setDuration(500);
                objectAnimator.start();
                listFadeOut = objectAnimator;
            }

            if (state != STATE_WAITING && waitingContainer.getAlpha() > 0.0F)
            {
                objectAnimator = ObjectAnimator.ofFloat(waitingContainer, "alpha", 0.0f);
                objectAnimator.addListener(new StateAnimatorListener(waitingContainer));
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }

            if (state != STATE_NOITEMS && noitemsContainer.getAlpha() > 0.0F)
            {
                objectAnimator = ObjectAnimator.ofFloat(noitemsContainer, "alpha", 0.0f);
                objectAnimator.addListener(new StateAnimatorListener(noitemsContainer));
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }

            // Reused for the fade-in; stays null for an unknown state, so nothing is faded in.
            objectAnimator = null;
            switch (state)
            {
                case STATE_TILES:
                {
                    // Cancelling marks the listener cancelled, so the GONE it would set on end is
                    // skipped and the list stays visible.
                    if (listFadeOut != null)
                    {
                        listFadeOut.cancel();
                        listFadeOut = null;
                    }
                    listView.setVisibility(View.VISIBLE);
                    objectAnimator = ObjectAnimator.ofFloat(listView, "alpha", 1.0f);
                    break;
                }
                case STATE_WAITING:
                {
                    waitingContainer.setVisibility(View.VISIBLE);
                    objectAnimator = ObjectAnimator.ofFloat(waitingContainer, "alpha", 1.0f);
                    break;
                }
                case STATE_NOITEMS:
                {
                    noitemsContainer.setVisibility(View.VISIBLE);
                    objectAnimator = ObjectAnimator.ofFloat(noitemsContainer, "alpha", 1.0f);
                    break;
                }
            }
            if (objectAnimator != null)
            {
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }

        }
    }

    /**
     * Starts loading either the first page of a new search (isNew) or the next page of the current
     * one. A further page is refused once done is set, and any call, new search included, is
     * ignored while a request is still running.
     */
    public void loadPage(boolean isNew)
    {
        if ((isNew || getDone() == false) && loading == false)
        {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && searchKeywordCity != null && adapter != null)
            {
                // Cleared again only by the result handler, whatever the outcome of the request.
                loading = true;

                // A new search hides the keyboard, resets paging, empties the list down to the
                // loading tile and shows the tiles view before the request starts.
                if (isNew)
                {
                    activity.hideKeyboard();
                    searchKeywordCity.clearFocus();

                    setDone(false);
                    setPage(1);

                    //** Reset
                    adapter.clear();
                    if (loadingItem != null)
                    {
                        adapter.add(loadingItem);
                    }
                    animateState(STATE_TILES);
                }

                //** Get position
                String lat, lon;
                // Nearby searches use the coordinates from the arguments; other searches use the
                // location saved in the activity's preferences.
                if (nearby)
                {
                    lat =  String.valueOf(nearbyLatitude);
                    lon = String.valueOf(nearbyLongitude);
                }
                else
                {
                    lat =  activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
                    lon = activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
                }

                // create Runnable para pedir la nueva pagina
                Thread pageLoader = new Thread(new LoadPageRunnable(searchKeywordCity.getText().toString(), lat, lon));
                // The worker reads getPage() itself, so the page it requests is the one current
                // when it runs.
                pageLoader.setPriority(Thread.MIN_PRIORITY);
                pageLoader.start();
            }
        }
    }

    /**
     * Called with the popup's chosen values; storing them before loadPage(true) means the new
     * search already carries the filters.
     */
    public void setListingFilter(int filterRubro, int filterRegion)
    {
        this.searchCategory = String.valueOf(filterRubro);
        this.searchRegion = String.valueOf(filterRegion);

        loadPage(true);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            View view = activity.findViewById(R.id.action_bar_filter);
            if (view != null)
            {
                // Moves accessibility focus back to the filter button once the filter has been
                // applied.
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
        }
    }

    //************************************************************************************************
    // Methods
    //************************************************************************************************
    private class LoadPageRunnable implements Runnable
    {
        /**
         * Each load gets its own handler and its own copy of the keyword and position taken when
         * loadPage ran.
         */
        private Handler     uiHandler;
        private String      search;
        private String      latitude;
        private String      longitude;

        LoadPageRunnable(String search, String latitude, String longitude)
        {
            this.search = search;
            this.latitude = latitude;
            this.longitude = longitude;

            // Bound to the main looper, so results are applied on the UI thread whichever thread
            // built this runnable.
            uiHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage (Message msg)
                {
                    super.handleMessage(msg);

                    Task task = (Task) msg.obj;

                    if (adapter != null)
                    {
                        // The loading tile is taken out, the new tiles are appended, and it is
                        // added back at the end only if more pages may follow; it is thus always
                        // the last row while paging continues.
                        adapter.remove(loadingItem);
                        if (task.items != null)
                        {
                            adapter.addAll(task.items);
                        }
                        if (getDone() == false && loadingItem != null)
                        {
                            adapter.add(loadingItem);
                        }
                        // An empty adapter here means the first page brought nothing, since
                        // earlier pages would still be listed; example: a new search whose reply
                        // has an empty listing array shows the no-items view.
                        if (adapter.getCount() <= 0)
                        {
                            animateState(STATE_NOITEMS);
                        }
                    }

                    // Reset even when the adapter was destroyed, so the flag never stays set after
                    // a request ends.
                    loading = false;
                }
            };
        }

        @Override
        public void run()
        {
            // Stays null when the activity is gone, the reply has no listing, the array is empty,
            // or the request throws; the handler then adds nothing.
            List<TileItem> items = null;

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                // The URL is relative and handed to the activity's request method; example: page 2
                // of ten with position lat, long gives
                // search/find?lat=..&long=..&page=2&perpage=10&extended=true.
                String url = "search/find?lat=" + latitude + "&long=" + longitude + "&page=" + String.valueOf(getPage()) + "&perpage=" + String.valueOf(limit) + "&extended=true";
                if (search != null)
                {
                    try
                    {
                        // If encoding throws, the keywords are left out and the search still runs.
                        url += "&keywords=" + URLEncoder.encode(search, "UTF-8");
                    }
                    catch (Exception e)
                    {
                        Log.e("iloveny", Log.getStackTraceString(e));
                    }
                }

                // The category is sent whenever a filter was set, even as "0"; the region is sent
                // only when it isn't "0".
                if (searchCategory != null)
                {
                    url += "&category=" + searchCategory;
                }
                if (searchRegion != null && searchRegion.equals("0") == false)
                {
                    url += "&region=" + searchRegion;
                }

                // Runs the request on this worker thread; if it returned null, json.has would
                // throw and the outer catch would mark the search done.
                JSONObject json = activity.performRequestToWebserviceOnThread(url, true);
                try
                {
                    if (json.has("listing"))
                    {
                        JSONArray list = json.getJSONArray("listing");
                        if (list.length() > 0)
                        {
                            JSONObject item;
                            String date;
                            TileItem tileItem1;
                            TileItem tileItem2 = null;
                            TileItem fullTile;
                            int type, id;
                            int pairIndex = 0;

                            items = new ArrayList<>();
                            for(int i = 0; i < list.length(); i++)
                            {
                                try
                                {
                                    item = list.getJSONObject(i);

                                    // An item missing type or id throws here and is skipped whole,
                                    // without using a pair slot.
                                    type = item.getInt("type");
                                    id = item.getInt("id");

                                    //** Hotels: the collection flag chooses between type 1 and 11
                                    if (type == 1 || type == 11)
                                    {
                                        try
                                        {
                                            // If the collection key is missing or not an int,
                                            // getInt throws and the type keeps the value the
                                            // server sent.
                                            if (item.getInt("collection") == 1)
                                            {
                                                type = 11;
                                            }
                                            else
                                            {
                                                type = 1;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("iloveny", Log.getStackTraceString(e));
                                        }
                                    }

                                    tileItem1 = null;
                                    fullTile = null;
                                    // An event without a startdate falls to the last branch and is
                                    // built like any other listing, with a distance.
                                    if (type == 3 && item.has("startdate"))
                                    {
                                        //** Event: the raw date is kept if it can't be reformatted
                                        date = null;
                                        try
                                        {
                                            date = item.getString("startdate");
                                            Date dateObject = simpleDateFormatIn.parse(date);
                                            date = simpleDateFormatOut.format(dateObject);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("iloveny", Log.getStackTraceString(e));
                                        }

                                        // If parsing failed after startdate was read, date holds
                                        // the raw string; if getString itself failed, date is
                                        // null.
                                        tileItem1 = new TileItem(2, type, id, date, item.getString("name"), item.getString("metro_color"), item.getString("thumbnail"));
                                    }
                                    else if (type == 15)
                                    {
                                        // Types 15 to 19 each map to their own first constructor
                                        // argument and receive the whole JSON object.
                                        fullTile = new TileItem(4, type, id, item);
                                    }
                                    else if (type == 16)
                                    {
                                        fullTile = new TileItem(5, type, id, item);
                                    }
                                    else if (type == 17)
                                    {
                                        fullTile = new TileItem(6, type, id, item);
                                    }
                                    else if (type == 18)
                                    {
                                        fullTile = new TileItem(7, type, id, item);
                                    }
                                    else if (type == 19)
                                    {
                                        fullTile = new TileItem(8, type, id, item);
                                    }
                                    else
                                    {
                                        String thumbnailUrl = "";
                                        if (item.has("thumbnail"))
                                        {
                                            thumbnailUrl = item.getString("thumbnail");
                                        }

                                        // A missing thumbnail becomes an empty string, but a
                                        // missing distance, name or metro_color throws and drops
                                        // the item.
                                        tileItem1 = new TileItem(2, type, id, item.getDouble("distance"), item.getString("name"), item.getString("metro_color"), thumbnailUrl);
                                    }

                                    // Example of the pairing: results A, B, F (full), C give rows
                                    // A with second B, then F, then C alone, since F resets
                                    // pairIndex to 0.
                                    if (fullTile != null)
                                    {
                                        //** Full-width tiles stand alone and restart the pairing
                                        items.add(fullTile);
                                        pairIndex = 0;
                                        tileItem2 = null;
                                    }
                                    else
                                    {
                                        //** Two tiles share a row: the first is added, the second attached to it
                                        if (pairIndex % 2 == 0)
                                        {
                                            // The first tile of a pair is added to the list and
                                            // kept so the next regular tile can be attached to it.
                                            items.add(tileItem1);
                                            tileItem2 = tileItem1;
                                        }
                                        else
                                        {
                                            // The second tile is never added to the list itself;
                                            // it only exists as the first tile's second.
                                            if (tileItem2 != null)
                                            {
                                                tileItem2.second = tileItem1;
                                            }
                                            tileItem2 = null;
                                        }
                                        pairIndex++;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // One bad item is logged and skipped; the rest of the page is
                                    // still processed.
                                    Log.e("iloveny", Log.getStackTraceString(e));
                                }
                            }
                        }

                        // Example with limit 10: a reply of 7 results is the last page, while
                        // exactly 10 lets another page be requested, which may come back empty.
                        if (list.length() < limit)
                        {
                            setDone(true);
                        }
                        // Advances only when the reply has a listing key, even an empty one, so a
                        // failed reply doesn't skip a page.
                        pageAddSafely(1);
                    }
                    else
                    {
                        // A reply without a listing key ends paging.
                        setDone(true);
                    }
                }
                catch (Exception e)
                {
                    Log.e("iloveny", Log.getStackTraceString(e));
                    // Any failure while reading the reply, including a null reply, also ends
                    // paging so the loading tile is not shown again.
                    setDone(true);
                }
            }
            else
            {
                setDone(true);
            }

            // Always posted, even on failure, so the handler removes the loading tile and clears
            // loading.
            Message message = new Message();
            message.obj = new Task(items);
            uiHandler.sendMessage(message);
        }

        /**
         * Carries the built tiles from the worker thread to the handler; a null list means nothing
         * to add.
         */
        private class Task
        {
            List<TileItem> items;

            Task(List<TileItem> items)
            {
                this.items = items;
            }
        }
    }

    //************************************************************************************************
    // Listeners
    //************************************************************************************************
    @Override
    public void onDestroy()
    {
        // Dropping the adapter's list reference and the adapter itself makes a late result from a
        // running worker skip all list updates.
        if (adapter != null)
        {
            adapter.listView = null;
        }
        adapter = null;

        super.onDestroy();
    }

    /**
     * Hides its view when a fade-out finishes, unless the fade was cancelled to show the view
     * again.
     */
    private class StateAnimatorListener implements Animator.AnimatorListener
    {
        private View viewToHide;
        /**
         * Needed because Android still calls onAnimationEnd after onAnimationCancel; without this
         * flag a cancelled fade-out would still hide the view.
         */
        private boolean cancelled = false;

        private StateAnimatorListener(View viewToHide)
        {
            this.viewToHide = viewToHide;
        }

        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (viewToHide != null && !cancelled)
            {
                viewToHide.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
    }

    //** Click listener **//
    private class ShowFilterOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            MainActivity activity = (MainActivity) getActivity();
            // Opens the filter popup preset to the current filters, or 0 for any filter not yet
            // set, which parses the stored strings back to integers.
            if (activity != null && activity.activityShouldDestroy == false)
            {
                (new ListingFilterPopup()).initializeAndShow(activity.getLayoutInflater(), activity, (searchCategory != null ? Integer.valueOf(searchCategory) : 0), (searchRegion != null ? Integer.valueOf(searchRegion) : 0));
            }
        }
    }

    private class SearchOnFocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Losing focus changes nothing; only gaining it leaves the results for the waiting
            // view.
            if (hasFocus)
            {
                animateState(STATE_WAITING);
            }
        }
    }

    private class SearchOnEditorActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Every editor action, whatever its id or key event, starts a new search and is
            // reported as handled.
            loadPage(true);
            return true;
        }
    }

    private class SearchOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Same as submitting from the keyboard: a new search from page 1 with the current
            // keyword and filters.
            loadPage(true);
        }
    }
}
