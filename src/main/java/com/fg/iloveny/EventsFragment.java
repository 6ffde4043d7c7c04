/*
 * Shows an events calendar: an optional seven-column month grid above a list of days with their
 * events, kept in step with each other. InitializationRunnable fills the grid month by month
 * through addMonthToCalendar and queues list months in a synchronized counter. A 500 ms timer
 * drains that counter, fetching one month at a time in addMonthToListLoad and posting rows through
 * UpdateAdapterRunnable on the UI thread. List scrolls start ListFindTopDayThread, which marks the
 * matching grid day and realigns the grid via AlignGridToCurrent, while grid taps scroll the list,
 * and another timer re-issues scrolls that did not land. Touch handlers slide the grid between a
 * collapsed and an expanded position, and a subcategory filter clears both views and reruns
 * initialization.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Custom.ISubcategoriesFilterPopupWindowCallback;
import com.fg.iloveny.Custom.SubcategoriesFilterPopupWindow;
import com.fg.iloveny.Model.CalendarGridAdapter;
import com.fg.iloveny.Model.CalendarGridItem;
import com.fg.iloveny.Model.CalendarListAdapter;
import com.fg.iloveny.Model.CalendarListItem;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.AnimatorRunnable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields here are read and written from the UI thread, the initialization thread, timer threads
 * and short-lived helper threads; only the month counter is guarded by a lock.
 */
public class EventsFragment extends Fragment implements ISubcategoriesFilterPopupWindowCallback {

    /**
     * Codes passed to startLoading and carried by LoadingTask and LoadingThread to choose grid or
     * list loading; LOAD_LIST is the only one the shown code passes.
     */
    public final static int LOAD_GRID = 1;
    public final static int LOAD_LIST = 2;
    private FrameLayout calendarTop;
    private GridView gridView;
    private ListView listView;
    /**
     * Width of one grid cell, from getScreenSize(false) divided by seven columns; it is also the
     * unit for the grid height (four cells) and for the collapsed offset (two cells).
     */
    private float buttonSize = 0;
    /**
     * Months still queued for the list: InitializationRunnable adds twelve via addMonthToList,
     * each finished list load subtracts one, and a filter change resets it to zero. It is accessed
     * only through the three synchronized helpers below because those callers run on different
     * threads.
     */
    private int _monthsToLoad = 0;
    private final Object monthsToLoadLocker = new Object();

    private void setMonthsToLoad(int monthsToLoad){
        synchronized (monthsToLoadLocker){
            _monthsToLoad = monthsToLoad;
        }
    }

    private int getMonthsToLoad(){
        synchronized (monthsToLoadLocker){
            return _monthsToLoad;
        }
    }

    private void monthsToLoadAddSafely(int value){
        synchronized (monthsToLoadLocker){
            _monthsToLoad += value;
        }
    }


    /**
     * When true, the next list load first appends a loading row; set back to true on a filter
     * change so the cleared list shows it again.
     */
    private boolean loader = true;
    /**
     * Set by checkAddMonthToList before a list load is scheduled and cleared when that load
     * finishes, so the 500 ms poll starts at most one load at a time.
     */
    private boolean monthLoading = false;
    /**
     * While true, each list batch added on the UI thread searches for today's header and scrolls
     * to it; cleared once found. Days without events get no header, so when today has none the
     * search repeats on every later batch.
     */
    private boolean monthFindToday = true;
    /**
     * Month (0-based, as Calendar uses) and year of the next list month to request; advanced after
     * each response that has a listing.
     */
    private int loadingMonth;
    private int loadingYear;
    /**
     * Polls checkAddMonthToList every 500 ms from onCreateView on; cancelled in onDestroy.
     */
    private Timer monthTimer = new Timer();
    /**
     * Flips on every grid cell, carried across months, to give neighbouring cells the light or
     * dark colour and the even or odd type.
     */
    private boolean lastOdd;
    /**
     * Set when a list response lacks a listing object; exposed through getDone.
     */
    private boolean done = false;


    private DisplayMetrics metrics = null;
    /**
     * Y of the last touch move during a drag, shared by the grid and list touch handlers; zero
     * means no drag is in progress.
     */
    private float gridMoveFactor = 0;
    /**
     * Whether the grid is expanded with its top at calendarFullTop, rather than collapsed at
     * calendarSmallTop.
     */
    private boolean calendarOpen = false;

    /**
     * Grid top when expanded (the height of calendarTop) and when collapsed (two cells higher);
     * both are set in AnimatePositions.
     */
    private int calendarFullTop;
    private int calendarSmallTop;
    /**
     * Month that the next addMonthToCalendar call appends; each call advances it by one month.
     */
    private Calendar nowCalendar;
    /**
     * Stays true until the user first touch-scrolls the list, which keeps the scroll listener from
     * syncing the grid to the list while the initial scroll to today runs.
     */
    private boolean firstAlignTodayNotDone = true;
    /**
     * Set after a grid tap so the list's programmatic scroll does not move the grid selection
     * again; cleared at the next touch scroll.
     */
    private boolean ignoreListScroll = false;
    /**
     * First visible list row from the latest onScroll; ListFindTopDayThread compares against it to
     * drop results for positions already scrolled past.
     */
    private int lastListFirstVisibleItem = 0;
    private View overlayView;
    /**
     * False when accessibility is enabled; then the grid and weekday header are hidden and only
     * the list is built.
     */
    private boolean showGrid = true;
    /**
     * Timer that re-issues scrolls until lastGridScrollTo and lastListScrollTo are reached; it
     * runs between onResume and onPause.
     */
    private Timer alignFixTimer = null;
    /**
     * Adapter positions of the last programmatic scrolls; -1 when none is pending.
     */
    private int lastGridScrollTo = -1;
    private int lastListScrollTo = -1;
    /**
     * Selected date shown in the title; month is 0-based and year has four digits, as parsed from
     * fixDate.
     */
    private int day;
    private int month;
    private int year;
    /**
     * Grid item last marked current by a list scroll or tap; compared by reference to skip
     * redundant refreshes.
     */
    private CalendarGridItem lastGridCurrent = null;
    /**
     * Subcategory ids sent as event_categories[]; replaced, not mutated, by SubcategoriesSelected,
     * so a list load can detect a filter change by reference.
     */
    private List<String> selectedSubcategories = new ArrayList();
    private boolean featuredOnly = false;

    public boolean getDone(){
        return done;
    }

    public boolean getShowGrid(){
        return showGrid;
    }

    /**
     * Timer task that runs a LoadingThread's body by calling run() directly, so the work happens
     * on whichever thread executes the task and no new thread is started. It does nothing once the
     * fragment is detached.
     */
    private class LoadingTask extends TimerTask {
        public int whichLoad = 0;
        public boolean firstMonth = false;

        public LoadingTask(int whichLoad, boolean firstMonth) {
            this.whichLoad = whichLoad;
            this.firstMonth = firstMonth;

        }

        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                LoadingThread loader = new LoadingThread(this.whichLoad, this.firstMonth);
                loader.run();
            }
        }
    }

    /**
     * Dispatches one load: LOAD_GRID appends one grid month, LOAD_LIST fetches one list month, and
     * other codes do nothing.
     */
    private class LoadingThread extends Thread {
        private int whichLoad = 0;
        private boolean firstMonth = false;

        public LoadingThread(int whichLoad, boolean firstMonth) {
            this.whichLoad = whichLoad;
            this.firstMonth = firstMonth;
        }

        @Override
        public void run() {
            // Process.setThreadPriority applies to the calling thread, which under LoadingTask is
            // the thread running the task.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (this.whichLoad == LOAD_GRID) {
                    addMonthToCalendar(this.firstMonth, false, false);
                }
                if(this.whichLoad == LOAD_LIST) {
                    addMonthToListLoad();
                }
            }
        }
    }

    /**
     * Applied on the UI thread through runOnUiThread: background loaders fill in only the fields
     * they need and post it, so every adapter change happens on the UI thread. The steps run in
     * order: append grid items, append list items, drop the last list row, remove the loading row.
     */
    private class UpdateAdapterRunnable implements Runnable {
        public List<CalendarGridItem> gridList;
        public List<CalendarListItem> listList;
        public boolean gridFindToday = false;
        public boolean removeLastFromList = false;
        public boolean removeLoader = false;

        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (gridView != null && gridList != null) {
                    ((CalendarGridAdapter) gridView.getAdapter()).addItemsRefresh(gridList);
                    if (gridFindToday == true) {
                        gridView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (gridView != null) {
                                    // Same id formula as the items: for 15 March 2024 (Calendar
                                    // month 2) it is 2024 + 3 * 1000000 + 15 * 10000 = 3152024.
                                    int today = year + ((month + 1) * 1000000) + (day * 10000);
                                    for (int index = 0; index < gridView.getAdapter().getCount(); index++) {
                                        CalendarGridItem item = (CalendarGridItem) ((CalendarGridAdapter) gridView.getAdapter()).getItem(index);
                                        if (item.id == today) {
                                            // Fourteen positions is two rows of seven, so today's
                                            // row ends up two rows below the top of the grid; the
                                            // position is stored so the align-fix timer can retry
                                            // the scroll.
                                            lastGridScrollTo = index - 14;
                                            gridView.smoothScrollToPositionFromTop(index - 14, 0);
                                            gridFindToday = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                if (listView != null && listList != null) {
                    ((CalendarListAdapter) listView.getAdapter()).addItemsRefresh(listList);
                    // Uses the fragment field, not a field of this runnable, so the search keeps
                    // running on each batch until today's header appears.
                    if (monthFindToday == true) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    int today = year + ((month + 1) * 1000000) + (day * 10000);
                                    for (int index = 0; index < listView.getAdapter().getCount(); index++) {
                                        CalendarListItem item = (CalendarListItem) ((CalendarListAdapter) listView.getAdapter()).getItem(index);
                                        if (item.id == today) {
                                            // No offset here: the header row itself goes to the
                                            // top of the list.
                                            lastListScrollTo = index;
                                            listView.smoothScrollToPositionFromTop(index, 0);
                                            monthFindToday = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                if (listView != null) {
                    if (removeLastFromList) {
                        ((CalendarListAdapter) listView.getAdapter()).removeLastItemRefresh();
                    }
                }
                if (listView != null) {
                    if (removeLoader == true) {
                        CalendarListAdapter adapter = (CalendarListAdapter) listView.getAdapter();
                        adapter.removeLoaderItemRefresh();
                        // Only when no months remain queued and nothing was listed does the list
                        // get one item from the five-flag constructor, so an empty result still
                        // shows a row.
                        if(getMonthsToLoad() == 0 && adapter.getCount() == 0){
                            List<CalendarListItem> items = new ArrayList<CalendarListItem>();
                            CalendarListItem item = new CalendarListItem(false, false, false, true, true);
                            items.add(item);
                            adapter.addItemsRefresh(items);
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs off the UI thread after list scrolls: finds the day header at or above the first
     * visible row, marks the grid cell with the same id as current, and if that cell changed
     * updates the date, the title and the grid position.
     */
    private class ListFindTopDayThread extends Thread {

        private Handler uiHandler;
        /**
         * Snapshot of the first visible row when the thread was created; it shadows the fragment
         * field of the same name, which holds the latest value.
         */
        private int lastListFirstVisibleItem = 0;

        public ListFindTopDayThread(int firstvisible) {
            this.lastListFirstVisibleItem = firstvisible;

            // Handler bound to the main looper so the grid adapter refresh runs on the UI thread.
            this.uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message mesg) {
                    super.handleMessage(mesg);

                    if (gridView != null) {
                        CalendarGridAdapter adapter = (CalendarGridAdapter) gridView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            };
        }

        @Override
        public void run() {
            super.run();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && listView != null && gridView != null) {
                CalendarListAdapter adapter = (CalendarListAdapter) listView.getAdapter();
                // The row may not exist yet, for example right after a filter change cleared the
                // list.
                if (adapter.getCount() <= lastListFirstVisibleItem) {
                    return;
                }

                CalendarListItem item = (CalendarListItem) adapter.getItem(lastListFirstVisibleItem);
                // Walks upward to the nearest header; item is reset to null on every non-header,
                // so it ends null when no header lies above.
                if (item.isDay == false && lastListFirstVisibleItem > 0) {
                    for (int index = lastListFirstVisibleItem - 1; index >= 0; index--) {
                        item = (CalendarListItem) adapter.getItem(index);
                        if (item.isDay == true) {
                            break;
                        }
                        item = null;
                    }
                } else {
                    if (item.isDay == false) {
                        item = null;
                    }
                }


                // If the list moved on while this thread ran, the result is stale and dropped; a
                // newer thread handles the newer position.
                if (lastListFirstVisibleItem == EventsFragment.this.lastListFirstVisibleItem) {
                    if (item != null) {
                        CalendarGridAdapter gridAdapter = (CalendarGridAdapter) gridView.getAdapter();
                        CalendarGridItem gridCurrent = null;
                        for (int index = 0; index < gridAdapter.getCount(); index++) {
                            CalendarGridItem aItem = (CalendarGridItem) gridAdapter.getItem(index);
                            // Marks the cell whose id matches the header and clears the flag on
                            // every other cell.
                            if (aItem.current == true && aItem.id != item.id) {
                                aItem.current = false;
                            } else if (aItem.id == item.id) {
                                aItem.current = true;
                                gridCurrent = aItem;
                            }
                        }
                        // Reference comparison: only a change of cell triggers the refresh, the
                        // date update and the grid alignment.
                        if (lastGridCurrent == null || lastGridCurrent != gridCurrent) {
                            lastGridCurrent = gridCurrent;
                            uiHandler.sendMessage(new Message());
                            String fixed = activity.fixDate(item.id);
                            // fixDate's result is read as month in characters 0-2, day in 2-4 and
                            // year in 4-8; month is then turned into Calendar's 0-based form.
                            day = Integer.valueOf(fixed.substring(2, 4));
                            month = Integer.valueOf(fixed.substring(0, 2));
                            month = month - 1;
                            year = Integer.valueOf(fixed.substring(4, 8));

                            setTitle();

                            AlignGridToCurrent matchToDay = new AlignGridToCurrent(0);
                            matchToDay.setPriority(Thread.MIN_PRIORITY);
                            matchToDay.start();
                        }
                    }
                }

            }
        }
    }

    /**
     * Finds a grid position off the UI thread and scrolls there through a main-looper handler. An
     * id of 0 means the cell flagged current, any other id means the cell with that id; both shown
     * callers pass 0.
     */
    private class AlignGridToCurrent extends Thread {
        private Handler uiHandler;
        private int currentId = 0;
        private int matchedPosition = 0;

        public AlignGridToCurrent(int currentId) {
            this.currentId = currentId;

            this.uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message mesg) {
                    super.handleMessage(mesg);
                    if (gridView != null) {
                        // Same fourteen-cell, two-row offset as the initial scroll to today.
                        gridView.smoothScrollToPositionFromTop(matchedPosition - 14, 0);
                    }
                }
            };
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null || gridView == null) {
                return;
            }
            CalendarGridAdapter adapter = (CalendarGridAdapter) gridView.getAdapter();
            // Stops at the first match; nothing is posted when no cell matches.
            for (int index = 0; index < adapter.getCount(); index++) {
                CalendarGridItem item = (CalendarGridItem) adapter.getItem(index);
                if ((currentId != 0 && currentId == item.id) || (currentId == 0 && item.current == true)) {
                    matchedPosition = index;
                    uiHandler.sendMessage(new Message());
                    break;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_events, container, false);

        //get the activity
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (view != null) {
                //grab elements on layout
                metrics = getResources().getDisplayMetrics();
                // Accessibility turns the grid off, leaving the list as the only view.
                if(activity.isAccessibilityEnabled()){
                    showGrid = false;
                }
                calendarTop = (FrameLayout) view.findViewById(R.id.calendar_top);
                // Consumes every touch so nothing under the calendar header or the overlay
                // receives it; the overlay is hidden once initialization finishes.
                calendarTop.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                overlayView = view.findViewById(R.id.overlay);
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                gridView = (GridView) view.findViewById(R.id.calendar_grid);
                listView = (ListView) view.findViewById(R.id.calendar_list);
                // One cell per weekday column: if getScreenSize(false) gives 1080, a cell is 1080
                // / 7 ≈ 154.3, truncated to 154 wherever an int is needed.
                buttonSize = activity.getScreenSize(false) / (float) 7;



                if (showGrid == true) {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // A user drag ends the startup phase and re-enables list-to-grid
                            // syncing after a grid tap.
                            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                                firstAlignTodayNotDone = false;
                                ignoreListScroll = false;
                            } else {
                                if (scrollState == SCROLL_STATE_IDLE) {
                                    // When scrolling settles, one more sync runs with the final
                                    // first visible row.
                                    if (firstAlignTodayNotDone == false && ignoreListScroll == false) {
                                        ListFindTopDayThread findTopDay = new ListFindTopDayThread(lastListFirstVisibleItem);
                                        findTopDay.setPriority(Thread.MIN_PRIORITY);
                                        findTopDay.start();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Every scroll callback starts a new sync thread; older threads see
                            // this field changed and drop their result.
                            lastListFirstVisibleItem = firstVisibleItem;
                            if (firstAlignTodayNotDone == false && ignoreListScroll == false) {
                                ListFindTopDayThread findTopDay = new ListFindTopDayThread(lastListFirstVisibleItem);
                                findTopDay.setPriority(Thread.MIN_PRIORITY);
                                findTopDay.start();
                            }
                        }
                    });

                    // Grid and list touches go to the drag handlers that expand and collapse the
                    // calendar; their return value decides whether the view's own scrolling also
                    // gets the event.
                    gridView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return gridTouchListener(v, event);
                        }
                    });

                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return listTouchListener(v, event);
                        }
                    });

                    if (gridView != null) {
                        // Grid height is four cell rows, and the column width matches the cell
                        // size so seven columns fill the width.
                        LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) buttonSize * 4);
                        gridView.setLayoutParams(gridLayoutParams);
                        gridView.setColumnWidth((int) buttonSize);

                        CalendarGridAdapter adapter = new CalendarGridAdapter(activity, R.layout.calendar_item, new ArrayList<CalendarGridItem>());
                        adapter.buttonSize = (int) buttonSize;
                        gridView.setAdapter(adapter);

                    }

                    LinearLayout topDays = (LinearLayout) view.findViewById(R.id.calendar_top_days);
                    if (topDays != null) {
                        if (topDays.getChildCount() > 0) {
                            for (int index = 0; index < topDays.getChildCount(); index++) {
                                TextView day = (TextView) topDays.getChildAt(index);
                                day.setTypeface(activity.getHelveticaLtRoman());
                            }
                        }
                    }
                }else{
                    // Hides the weekday header and the grid; the list alone remains.
                    View gridTop = view.findViewById(R.id.calendar_top_days);
                    gridTop.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                }
                if (listView != null) {
                    CalendarListAdapter adapter = new CalendarListAdapter(activity, R.layout.calendar_list_item, new ArrayList<CalendarListItem>());
                    listView.setAdapter(adapter);
                }


                //call the initialization runnable
                Thread calendarSetup = new Thread(new InitializationRunnable());
                calendarSetup.setPriority(Thread.MIN_PRIORITY);
                calendarSetup.start();

                //start load timer
                monthTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            checkAddMonthToList();
                        }
                    }
                }, 500, 500);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Configures the shared action bar for this screen: blank title until setTitle fills it,
        // filter button shown, transparent background; a screen view is reported only when the
        // network is available.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.actionBarSetTitle("");
            activity.actionBarSetTitleColors(R.color.red_iloveny, 0, 0);
            activity.actionBarShowButtons(false, false, false, false, false);
            activity.actionBarShowMenuBlack();
            activity.actionBarShowFilter();
            activity.actionBarBackground(R.color.transparent);
            activity.actionBarHideDelimiter();
            if (activity.checkForNetwork() == true) {
                activity.sendScreenView("Events Calendar View", null, "Events Calendar View");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Alignment retries run only while the fragment is resumed.
        startAlignFixTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (alignFixTimer != null) {
            alignFixTimer.cancel();
            alignFixTimer = null;
        }
    }

    /**
     * Appends one month of grid cells through UpdateAdapterRunnable, then moves nowCalendar to the
     * next month. first adds non-clickable cells from the month before so day 1 lands under its
     * weekday; firstLoadToday flags today's cell as today and current; monthFindToday asks the UI
     * to scroll to today after this batch. Called from background threads, it returns without
     * effect if detached or before nowCalendar is set.
     */
    public void addMonthToCalendar(boolean first, boolean firstLoadToday, boolean monthFindToday) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || nowCalendar == null) {
            return;
        }
        List<CalendarGridItem> gridList = new ArrayList<CalendarGridItem>();
        Integer days = nowCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Integer firstDay = getFirstDay();

        if (first) {

            // Simplifies to firstDay - 1. DAY_OF_WEEK counts Sunday as 1, so columns start on
            // Sunday: a month starting on Thursday (5) needs four leading cells, one starting on
            // Sunday needs none.
            Integer blanks = 7 - (7 - firstDay + 1);
            // The leading cells come from the month before nowCalendar, with January wrapping to
            // December of the previous year; the calendar named today supplies the month and year
            // of their ids.
            Calendar monthBeforeCalendar;
            Calendar today = Calendar.getInstance();
            if (nowCalendar.get(Calendar.MONTH) == 0) {
                today.set(nowCalendar.get(Calendar.YEAR) - 1, 11, nowCalendar.get(Calendar.DATE));
                monthBeforeCalendar = Calendar.getInstance();
                monthBeforeCalendar.set(nowCalendar.get(Calendar.YEAR) - 1, 11, nowCalendar.get(Calendar.DATE));
            } else {
                today.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH) - 1, nowCalendar.get(Calendar.DATE));
                monthBeforeCalendar = Calendar.getInstance();
                monthBeforeCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH) - 1, nowCalendar.get(Calendar.DATE));

            }

            Integer monthBeforeDays = monthBeforeCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            // The last blanks days of that month: with 31 days and 4 blanks the cells are 28, 29,
            // 30 and 31; with 0 blanks the start is 32 and the loop adds nothing.
            Integer firstMonthBeforeDay = monthBeforeDays - blanks + 1;
            for (Integer monthBeforeFutureDay = firstMonthBeforeDay; monthBeforeFutureDay <= monthBeforeDays; monthBeforeFutureDay++) {
                String day = String.valueOf(monthBeforeFutureDay);
                Integer color;
                String type;
                if (lastOdd == true) {
                    color = R.color.calendar_button_light_pressed;
                    lastOdd = false;
                    type = "even";
                } else {
                    color = R.color.calendar_button_dark_pressed;
                    lastOdd = true;
                    type = "odd";
                }
                // Leading cells use the same id formula as regular days, so fixDate and byDate
                // read them the same way.
                Integer id = today.get(Calendar.YEAR) + ((today.get(Calendar.MONTH) + 1) * 1000000) + (monthBeforeFutureDay * 10000);
                CalendarGridItem item = new CalendarGridItem(day, false, false, color);
                item.id = id;
                item.type = type;
                // Cells outside the month cannot be tapped.
                item.clickable = false;
                gridList.add(item);

            }
        }

        for (int day = 1; day <= days; day++) {
            String displayDay = String.valueOf(day);
            Integer color;
            String type;
            // Regular cells use the selector colours, unlike the pressed colours of the leading
            // cells.
            if (lastOdd == true) {
                color = R.color.calendar_button_light_selector;
                lastOdd = false;
                type = "even";
            } else {
                color = R.color.calendar_button_dark_selector;
                lastOdd = true;
                type = "odd";
            }
            // day id reads as MMDDYYYY
            Integer id = nowCalendar.get(Calendar.YEAR) + ((nowCalendar.get(Calendar.MONTH) + 1) * 1000000) + (day * 10000);
            CalendarGridItem item = new CalendarGridItem(displayDay, false, false, color);
            item.id = id;
            item.type = type;
            // Today's id is built from the fields set by InitializationRunnable, so the flag lands
            // only in the month containing today.
            if (firstLoadToday == true) {
                int todayId = this.year + ((this.month + 1) * 1000000) + (this.day * 10000);
                if (id == todayId) {
                    item.today = true;
                    item.current = true;

                }
            }
            // The first day of each month carries the short month name, for example Mar, in US
            // English.
            if (day == 1) {
                item.textBottom = nowCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
            }
            gridList.add(item);
        }

        // Posted to the UI thread; batches posted in sequence apply in the same order, so the grid
        // stays in month order.
        final UpdateAdapterRunnable updateRunnable = new UpdateAdapterRunnable();
        updateRunnable.gridList = gridList;
        if (monthFindToday == true) {
            updateRunnable.gridFindToday = true;
        }
        activity.runOnUiThread(updateRunnable);

        // Moves to the next month, wrapping December to January of the next year.
        if (nowCalendar.get(Calendar.MONTH) == 11) {
            nowCalendar.set(nowCalendar.get(Calendar.YEAR) + 1, 0, nowCalendar.get(Calendar.DATE));
        } else {
            nowCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH) + 1, nowCalendar.get(Calendar.DATE));
        }

        ((CalendarGridAdapter) gridView.getAdapter()).loading = false;
    }

    /**
     * Only queues a list month; the load itself starts from the 500 ms poll.
     */
    public void addMonthToList() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            monthsToLoadAddSafely(1);
        }

    }

    /**
     * Called from the timer thread; monthLoading keeps a second load from starting before the
     * first finishes and clears it.
     */
    private void checkAddMonthToList() {
        if (monthLoading == false) {
            if (getMonthsToLoad() > 0) {
                monthLoading = true;
                startLoading(LOAD_LIST, false);
            }
        }
    }

    /**
     * Weekday of the 1st of nowCalendar's month, from Sunday = 1 to Saturday = 7.
     */
    private int getFirstDay() {
        Calendar firstWeekDay = Calendar.getInstance();
        firstWeekDay.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), 1);
        return firstWeekDay.get(Calendar.DAY_OF_WEEK);
    }

    private int getLastDay() {
        Calendar lastWeekDay = Calendar.getInstance();
        lastWeekDay.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), 1);
        lastWeekDay.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), lastWeekDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        return lastWeekDay.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Wraps the load in a LoadingTask handed to CoreActivity.scheduleOnce with 50.
     */
    public void startLoading(int whichLoad, boolean first) {
        LoadingTask loadingTask = new LoadingTask(whichLoad, first);
        CoreActivity.scheduleOnce(loadingTask, 50);
    }

    /**
     * Fetches one month of events for loadingMonth and loadingYear and turns it into list rows: a
     * header per day that has events, followed by one row per event. Runs on a background thread
     * and posts all adapter changes to the UI thread. On every outcome the queued-month counter
     * drops by one and monthLoading clears, and the loading row is removed once the counter
     * reaches zero.
     */
    private void addMonthToListLoad() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The loading row is added only on the first load after startup or after a filter
            // change.
            if (loader == true) {
                loader = false;
                List<CalendarListItem> items = new ArrayList<CalendarListItem>();
                CalendarListItem loader = new CalendarListItem(false, false, true, false);
                items.add(loader);
                UpdateAdapterRunnable loaderRunnable = new UpdateAdapterRunnable();
                loaderRunnable.listList = items;
                activity.runOnUiThread(loaderRunnable);
            }

            List<CalendarListItem> addList = new ArrayList<CalendarListItem>();

            // Captures the current filter list by reference for the check after the request.
            List<String> requestedSubcategories = selectedSubcategories;
            // Query from the stored location and filters; for March 2024 with one category and
            // featured only it ends in &event_categories[]=a&featured=1&month=3&year=2024, the
            // month being sent 1-based.
            String eventsListRequest = "listing/events?lat=" + activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "&long=" + activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");

            for(int i = 0; i < selectedSubcategories.size(); i++) {
                eventsListRequest += "&event_categories[]=" + selectedSubcategories.get(i);
            }

            if(featuredOnly) eventsListRequest += "&featured=1";

            eventsListRequest += "&month=" + (loadingMonth + 1) + "&year=" + loadingYear;

            JSONObject eventsListObject = activity.performRequestToWebserviceOnThread(eventsListRequest, true);

            try {
                // Adds a one-second pause per month, so twelve queued months take at least twelve
                // seconds beyond the requests.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A filter chosen meanwhile has cleared the list and queued its own months, so this
            // month's rows are dropped.
            if (requestedSubcategories != selectedSubcategories) {
                return;
            }

            JSONObject eventsObject = null;
            // A null response or one without listing marks the fragment done and leaves
            // loadingMonth unchanged; an empty batch is still posted below.
            if (eventsListObject != null && eventsListObject.has("listing")) {
                try {
                    eventsObject = eventsListObject.getJSONObject("listing");
                } catch (Exception e) {
                    eventsObject = null;
                }
                if (eventsObject != null) {
                    Calendar today = Calendar.getInstance();
                    // Day count of the requested month, for example 29 for February 2024.
                    today.set(loadingYear, loadingMonth, 1);
                    Integer days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
                    for (int day = 1; day <= days; day++) {
                        // A day's rows are kept only if its key holds a non-empty array with at
                        // least one object; otherwise even the header is dropped.
                        boolean dayHasContent = true;
                        List<CalendarListItem> innerAddList = new ArrayList<CalendarListItem>();
                        Calendar dayCalendar = Calendar.getInstance();
                        dayCalendar.set(loadingYear, loadingMonth, day);

                        // The same id becomes the header's id and, through fixDate, the key looked
                        // up in listing.
                        Integer id = today.get(Calendar.YEAR) + ((today.get(Calendar.MONTH) + 1) * 1000000) + (day * 10000);


                        // Header text such as Friday, March 15, 2024, in US English.
                        String dateString = dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) + ", " + dayCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                                + dayCalendar.get(Calendar.DAY_OF_MONTH) + ", " + String.valueOf(dayCalendar.get(Calendar.YEAR));


                        CalendarListItem item = new CalendarListItem(true, false, false, false);
                        item.id = id;
                        item.text = dateString;
                        innerAddList.add(item);

                        if (eventsObject.has(activity.fixDate(id))) {
                            JSONArray dayEventsJSONArray = null;
                            try {
                                dayEventsJSONArray = eventsObject.getJSONArray(activity.fixDate(id));
                            } catch (Exception e) {
                                dayEventsJSONArray = null;
                            }
                            if (dayEventsJSONArray != null && dayEventsJSONArray.length() > 0) {
                                // Reset so that the day counts only if at least one array entry is
                                // an object.
                                dayHasContent = false;
                                for (int index = 0; index < dayEventsJSONArray.length(); index++) {
                                    JSONObject dayEventJSONObject = null;
                                    try {
                                        dayEventJSONObject = dayEventsJSONArray.getJSONObject(index);
                                    } catch (Exception e) {
                                        dayEventJSONObject = null;
                                    }

                                    if (dayEventJSONObject != null) {
                                        try {
                                            // The row is added to the list before the region
                                            // prefix is applied; the list holds the same object,
                                            // so the later change to text still shows. If regionid
                                            // is missing the row keeps the times alone.
                                            item = new CalendarListItem(false, true, false, false);
                                            String eventId = dayEventJSONObject.getString("id");
                                            item.idString = eventId;

                                            String eventName = "";
                                            // FROM_HTML_MODE_LEGACY needs API 24 (N); either way
                                            // the name loses its markup and becomes plain text.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                                                eventName = Html.fromHtml(dayEventJSONObject.getString("name"), Html.FROM_HTML_MODE_LEGACY).toString();

                                            } else {
                                                eventName = Html.fromHtml(dayEventJSONObject.getString("name")).toString();
                                            }
                                            item.title = eventName;

                                            String eventTimes = dayEventJSONObject.getString("times");
                                            item.text = eventTimes;

                                            innerAddList.add(item);

                                            int eventRegionId = dayEventJSONObject.getInt("regionid");

                                            // Text becomes the region name, a bullet and the
                                            // times, or the region name alone when there are no
                                            // times.
                                            if (item.text.isEmpty() == false) {
                                                item.text = MainActivity.getNameForRegion(eventRegionId) + " \u2022 " + item.text;
                                            } else {
                                                item.text = MainActivity.getNameForRegion(eventRegionId);
                                            }

                                        } catch (Exception e) {
                                            // A failure for one event is logged and the rest of
                                            // the day continues; the day still counts as having
                                            // content.
                                            Log.e("morgan", e.toString());
                                        }
                                        dayHasContent = true;
                                    }
                                }
                            } else {
                                dayHasContent = false;
                            }

                        } else {
                            dayHasContent = false;
                        }
                        if (dayHasContent == true) {
                            addList.addAll(innerAddList);
                        }
                    }
                    // Next month to request, wrapping December to January.
                    if (loadingMonth == 11) {
                        loadingMonth = 0;
                        loadingYear = loadingYear + 1;
                    } else {
                        loadingMonth = loadingMonth + 1;
                    }

                }
            } else {
                this.done = true;
            }

            // Posted even when empty, so the batch still runs the search for today.
            UpdateAdapterRunnable updateRunnable = new UpdateAdapterRunnable();
            updateRunnable.listList = addList;
            activity.runOnUiThread(updateRunnable);

            // On failure loadingMonth was not advanced, so the next queued load requests the same
            // month again.
            monthsToLoadAddSafely(-1);

            monthLoading = false;

            ((CalendarListAdapter) listView.getAdapter()).loading = false;

            // After the last queued month, the loading row is removed and, if nothing was listed,
            // the placeholder row is added.
            if(getMonthsToLoad() == 0) {
                UpdateAdapterRunnable removeLoaderRunnable = new UpdateAdapterRunnable();
                removeLoaderRunnable.removeLoader = true;
                activity.runOnUiThread(removeLoaderRunnable);
            }
        }
    }

    /**
     * Stops both timers so no polling or scroll fixing runs after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (monthTimer != null) {
            monthTimer.cancel();
        }
        monthTimer = null;
        if (alignFixTimer != null) {
            alignFixTimer.cancel();
        }
        alignFixTimer = null;

        super.onDestroy();
    }

    /**
     * Posts to the UI thread and shows the month and year of the selected date, for example March
     * 2024; it can be called from any thread.
     */
    private void setTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        Calendar titleDate = Calendar.getInstance();
                        titleDate.set(year,month,day);
                        activity.actionBarSetTitle(titleDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + String.valueOf(titleDate.get(Calendar.YEAR)));
                    }
                }
            });
        }
    }

    /**
     * Handles a tap on a grid cell whose button tag holds its CalendarGridItem: moves the current
     * flag to it, scrolls the grid to it, scrolls the list to that day or the next listed day, and
     * updates the date and title.
     */
    public void calendarGridClickButton(Button button) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || gridView == null || listView == null) {
            return;
        }

        CalendarGridAdapter adapter = (CalendarGridAdapter) gridView.getAdapter();
        // Only the first current cell is cleared; the loop stops there.
        for (int index = 0; index < adapter.getCount(); index++) {
            CalendarGridItem item = (CalendarGridItem) adapter.getItem(index);
            if (item.current == true) {
                item.current = false;
                break;
            }
        }
        CalendarGridItem item = (CalendarGridItem) button.getTag();
        item.current = true;
        lastGridCurrent = item;
        adapter.notifyDataSetChanged();

        AlignGridToCurrent matchToDay = new AlignGridToCurrent(0);
        matchToDay.setPriority(Thread.MIN_PRIORITY);
        matchToDay.start();
        // Keeps the list scroll callbacks caused by the coming list scroll from moving the grid
        // selection back.
        ignoreListScroll = true;


        CalendarListAdapter listAdapter = (CalendarListAdapter) listView.getAdapter();
        for (int index = 0; index < listAdapter.getCount(); index++) {
            CalendarListItem listItem = (CalendarListItem) listAdapter.getItem(index);
            // Tapped days without events have no header, so a row of a later day is accepted as
            // well. Ids are month, day and year in one number, so they are compared by date.
            if (item.id == listItem.id || byDate(item.id) < byDate(listItem.id)) {
                // No scroll happens when every listed day is earlier than the tapped one.
                listView.smoothScrollToPositionFromTop(index, 0);
                break;
            }
        }

        String fixed = activity.fixDate(item.id);
        day = Integer.valueOf(fixed.substring(2, 4));
        month = Integer.valueOf(fixed.substring(0, 2));
        month = month - 1;
        year = Integer.valueOf(fixed.substring(4, 8));

        setTitle();
    }

    /** A day id (month, day and year in one number, as fixDate reads it) as yyyymmdd. */
    private static int byDate(int id) {
        // Example: 3152024 (15 March 2024) gives 2024 * 10000 + 315 = 20240315; raw ids would
        // wrongly rank 1 December 2023 (12012023) after it.
        return id % 10000 * 10000 + id / 10000;
    }

    /**
     * Opens the detail screen with listing type 3 and the event id; idString must be a decimal
     * integer or Integer.valueOf throws.
     */
    public void goToEvent(CalendarListItem item) {
        Intent detailIntent = new Intent(getActivity(), ListingsDetailActivity.class);
        detailIntent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 3);
        detailIntent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", Integer.valueOf(item.idString));
        startActivity(detailIntent);
    }

    /**
     * While collapsed, a downward drag on the grid moves grid and list down together, and on
     * release the grid snaps open or closed. Returns true, consuming the event so the grid does
     * not scroll, while collapsed and false while open.
     */
    private boolean gridTouchListener(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (gridMoveFactor == 0) {
                gridMoveFactor = event.getY();
            } else {
                // Upward drags while open are left to the grid's own scrolling.
                if ((calendarOpen == true && gridMoveFactor > event.getY())) {
                    return false;
                } else if (calendarOpen == false && gridMoveFactor < event.getY()) {
                    int y = (int) (event.getY() - gridMoveFactor);
                    // A step that would carry the grid past calendarFullTop is dropped entirely
                    // rather than shortened.
                    if ((gridView.getY() + y) > calendarFullTop) {
                        y = 0;
                    }
                    // On screens with density 2 or more the step is stretched by 1.5, so 10 pixels
                    // become 15.
                    if (metrics.density >= 2) {
                        y = (int) ((double) y * 1.5);
                    }
                    // Zero-duration animators set y at once, keeping the list directly under the
                    // grid.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", gridView.getY() + (float) y);
                    animation.setDuration(0);
                    animation.start();

                    ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", listView.getY() + (float) y);
                    animationList.setDuration(0);
                    animationList.start();

                    gridMoveFactor = event.getY();
                    return true;
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                gridMoveFactor = 0;
                if (calendarOpen == false) {
                    // The snap threshold is a quarter of the grid height past the collapsed top:
                    // with a 616-pixel grid, releasing 154 pixels or more below calendarSmallTop
                    // expands it.
                    int divide = gridView.getHeight() / 4;
                    if (gridView.getY() >= calendarSmallTop + divide) {

                        ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", (float) calendarFullTop);
                        animation.setDuration(250);
                        animation.start();

                        ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", (float) calendarFullTop + gridView.getHeight());
                        animationList.setDuration(250);
                        animationList.start();
                        calendarOpen = true;
                    } else {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", (float) calendarSmallTop);
                        animation.setDuration(250);
                        animation.start();

                        ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", (float) calendarSmallTop + gridView.getHeight());
                        animationList.setDuration(250);
                        animationList.start();
                        calendarOpen = false;
                    }

                    // getY still reads the position from before the 250 ms animations.
                    if (gridView.getY() >= calendarFullTop) {
                        calendarOpen = true;
                    }

                }
            }
        }
        if (calendarOpen == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirror of gridTouchListener for the list: while expanded, an upward drag moves grid and list
     * up together, clamped at calendarSmallTop, and release snaps using the same quarter-height
     * threshold. Returns true while expanded so the list does not scroll, and false while
     * collapsed.
     */
    private boolean listTouchListener(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (gridMoveFactor == 0) {
                gridMoveFactor = event.getY();
            } else {
                if ((calendarOpen == true && gridMoveFactor > event.getY())) {
                    int y = (int) (gridMoveFactor - event.getY());
                    if ((gridView.getY() - y) < calendarSmallTop) {
                        y = 0;
                    }
                    if (metrics.density >= 2) {
                        y = (int) ((double) y * 1.5);
                    }
                    ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", gridView.getY() - (float) y);
                    animation.setDuration(0);
                    animation.start();

                    ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", listView.getY() - (float) y);
                    animationList.setDuration(0);
                    animationList.start();

                    gridMoveFactor = event.getY();
                    return true;
                }
                // Downward drags while collapsed go to the list's normal scrolling.
                if (calendarOpen == false && gridMoveFactor < event.getY()) {
                    return false;
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                gridMoveFactor = 0;
                if (calendarOpen == true) {
                    int divide = gridView.getHeight() / 4;
                    if (gridView.getY() >= calendarSmallTop + divide) {

                        ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", (float) calendarFullTop);
                        animation.setDuration(250);
                        animation.start();

                        ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", (float) calendarFullTop + gridView.getHeight());
                        animationList.setDuration(250);
                        animationList.start();
                        calendarOpen = true;
                    } else {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(gridView, "y", (float) calendarSmallTop);
                        animation.setDuration(250);
                        animation.start();

                        ObjectAnimator animationList = ObjectAnimator.ofFloat(listView, "y", (float) calendarSmallTop + gridView.getHeight());
                        animationList.setDuration(250);
                        animationList.start();
                        calendarOpen = false;
                    }

                    if (gridView.getY() <= calendarSmallTop) {
                        calendarOpen = false;
                    }

                }
            }
        }
        if (calendarOpen == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on a background thread at creation and after every filter change. It resets the dates
     * to today, builds twelve grid months and queues twelve list months from the current month,
     * sets the title, wires the action bar search and filter buttons, and hides the overlay.
     * Without network only the buttons and overlay are set up.
     */
    private class InitializationRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.addProgressBar(true, null);
                if (showGrid == true) {
                    activity.runOnUiThread(new AnimatePositions());
                }
                if (activity.checkForNetworkWithAlert(false) == true) {
                    // nowCalendar is moved back one month so the grid starts at the previous
                    // month, while the list starts at the current month through loadingMonth.
                    nowCalendar = Calendar.getInstance();
                    day = nowCalendar.get(Calendar.DAY_OF_MONTH);
                    month = loadingMonth = nowCalendar.get(Calendar.MONTH);
                    year = loadingYear = nowCalendar.get(Calendar.YEAR);

                    if (nowCalendar.get(Calendar.MONTH) == 0) {
                        nowCalendar.set(nowCalendar.get(Calendar.YEAR) - 1, 11, nowCalendar.get(Calendar.DATE));
                    } else {
                        nowCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH) - 1, nowCalendar.get(Calendar.DATE));
                    }
                    if(showGrid == true){
                        // With today in March the grid gets February with its leading January
                        // cells, March with today flagged, nine months from April to December,
                        // then January, which also triggers the scroll to today.
                        addMonthToCalendar(true, false, false);
                        addMonthToCalendar(false, true, false);

                        for (int index = 0; index <= 8; index++) {
                            addMonthToCalendar(false, false, false);
                        }

                        addMonthToCalendar(false, false, true);
                    }
                    // Twelve months queued; the 500 ms poll loads them one by one.
                    for (int index = 0; index <= 11; index++) {
                        addMonthToList();
                    }

                    setTitle();
                }

                activity.findViewById(R.id.action_bar_search).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            if (activity.activityShouldDestroy == false) {
                                activity.getSearch().goToSearchResult(3);
                            }
                        }
                    }
                });

                // The filter button opens the subcategory popup.
                activity.findViewById(R.id.action_bar_filter).setOnClickListener((v)->{
                    SubcategoriesFilter();
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (overlayView != null) {
                            overlayView.setVisibility(View.GONE);

                        }
                    }
                });
                // The progress indicator stays up until all grid months are posted and the list
                // months queued.
                activity.removeProgressBar();
            }
        }
    }

    /**
     * Runs on the UI thread: pins calendarTop at y 0, then places the grid at calendarSmallTop and
     * the list right below it. Once the list is placed, its height becomes the screen height minus
     * its y and the status bar height, so it fills the remaining space.
     */
    private class AnimatePositions implements Runnable {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {


                AnimatorRunnable animationsRunnable = new AnimatorRunnable();
                ObjectAnimator animation = ObjectAnimator.ofFloat(calendarTop, "y", 0);
                animation.setDuration(0);
                animationsRunnable.animator = animation;
                activity.runOnUiThread(animationsRunnable);

                calendarFullTop = calendarTop.getHeight();
                // The collapsed top sits two cell rows above the header's bottom: with a 400-pixel
                // header and 154.3-pixel cells, 400 - 308.6 = 91.4, truncated to 91.
                calendarSmallTop = (int) ((float) calendarFullTop - (buttonSize * 2));


                animationsRunnable = new AnimatorRunnable();
                ObjectAnimator gridAnimation = ObjectAnimator.ofFloat(gridView, "y", (float) calendarSmallTop);
                gridAnimation.setDuration(0);
                animationsRunnable.animator = gridAnimation;
                activity.runOnUiThread(animationsRunnable);

                animationsRunnable = new AnimatorRunnable();
                ObjectAnimator listAnimation = ObjectAnimator.ofFloat(listView, "y", (float) calendarSmallTop + gridView.getHeight());
                listAnimation.setDuration(0);
                listAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            if (listView != null && activity.getActionBar() != null) {
                                float height = activity.getScreenSize(true) - listView.getY() - activity.getStatusBarHeight();
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
                                listView.setLayoutParams(lp);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animationsRunnable.animator = listAnimation;
                activity.runOnUiThread(animationsRunnable);

            }
        }
    }

    /**
     * Every 500 ms, repeats pending programmatic scrolls that have not landed. Each target is
     * dropped once the grid's first visible row holds it or sits one row before or after it, or
     * once the list's first visible position is within one of it.
     */
    private void startAlignFixTimer() {
        if (alignFixTimer != null) {
            alignFixTimer.cancel();
            alignFixTimer = null;
        }
        if (gridView == null || listView == null) {
            return;
        }

        alignFixTimer = new Timer();
        alignFixTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean found = false;
                if (gridView != null) {
                    if (lastGridScrollTo >= 0) {
                        found = false;
                        // Checks the first visible row, spanning getNumColumns positions, for the
                        // target, then for the target one row earlier and one row later.
                        for (int index = gridView.getFirstVisiblePosition(); index < gridView.getFirstVisiblePosition() + gridView.getNumColumns(); index++) {
                            if (index == lastGridScrollTo) {
                                found = true;
                                break;
                            }
                        }
                        if (found == false) {
                            int position = lastGridScrollTo - gridView.getNumColumns();
                            for (int index = gridView.getFirstVisiblePosition(); index < gridView.getFirstVisiblePosition() + gridView.getNumColumns(); index++) {
                                if (index == position) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found == false) {
                            int position = lastGridScrollTo + gridView.getNumColumns();
                            for (int index = gridView.getFirstVisiblePosition(); index < gridView.getFirstVisiblePosition() + gridView.getNumColumns(); index++) {
                                if (index == position) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found == false) {
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (gridView != null) {
                                        // Re-issued on each tick until one of the checks passes.
                                        gridView.smoothScrollToPositionFromTop(lastGridScrollTo, 0);
                                    }
                                }
                            });
                        } else {
                            lastGridScrollTo = -1;
                        }
                    }
                }
                if (listView != null) {
                    if (lastListScrollTo >= 0) {
                        if (listView.getFirstVisiblePosition() == lastListScrollTo || listView.getFirstVisiblePosition() == lastListScrollTo - 1 || listView.getFirstVisiblePosition() == lastListScrollTo + 1) {
                            if (listView.getFirstVisiblePosition() == lastListScrollTo || listView.getFirstVisiblePosition() == lastListScrollTo - 1 || listView.getFirstVisiblePosition() == lastListScrollTo + 1) {
                                lastListScrollTo = -1;
                            }
                        } else {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listView != null) {
                                        listView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listView != null) {
                                                    listView.smoothScrollToPositionFromTop(lastListScrollTo, 0);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 500, 500);
    }

    /**
     * Reads the stored subcategories JSON and opens the filter popup with the current selection
     * and featured flag, passing this fragment as the callback. Any failure, such as a preference
     * string that is not valid JSON, is logged and no popup opens.
     */
    private void SubcategoriesFilter(){
        try {
            MainActivity activity = (MainActivity) getActivity();
            JSONObject subcategoriesJSON = new JSONObject(activity.loadFromPreferencesString("PREFERENCES_EVENT_SUBCATEGORIES"));

            SubcategoriesFilterPopupWindow.Companion.NewPopupWindow((ViewGroup) activity.findViewById(R.id.container), activity,
                    getString(R.string.metro_subcategory_popup_headline), subcategoriesJSON, selectedSubcategories, true, featuredOnly, this);
        }catch (Exception exc) {
            Log.e("iloveny", Log.getStackTraceString(exc));
        }
    }

    @Override
    public void SubcategoriesSelected(List<String> selectedSubcategories, boolean featuredOnly) {
        // Replacing the list reference is what lets an in-flight list load see the change and
        // discard its month.
        this.selectedSubcategories = selectedSubcategories;
        this.featuredOnly = featuredOnly;

        // Resets loading state as at startup, so the rerun of InitializationRunnable starts a
        // fresh list with a loading row and a new search for today.
        loader = true;
        setMonthsToLoad(0);
        monthLoading = false;
        monthFindToday = true;

        // Without the grid (accessibility on) there is only the list to clear.
        if (showGrid) {
            ((CalendarGridAdapter)gridView.getAdapter()).clear();
        }
        ((CalendarListAdapter)listView.getAdapter()).clear();

        // Rebuilds grid and list from today's month with the new filter.
        Thread reloadData = new Thread(new InitializationRunnable());
        reloadData.start();
    }
}
