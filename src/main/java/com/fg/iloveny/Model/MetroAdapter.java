/*
 * Drives a paged list of listing tiles. LoadPageThread builds a query from the current params,
 * page and stored location, fetches one page (or offline data when the response has no list) and
 * hands the JSON array to ProcessData. ProcessData packs the entries into rows of two tiny tiles,
 * one large tile or one CMS tile, and posts each row to the UI thread through AddItemRunnable.
 * configureView draws each row kind, reuses tile views from a small position-keyed cache, fades
 * new tiles in once the first page is done, and looks for images in local files before the
 * network, saving network results for later. The fields page, line, done, loading and lastParams
 * carry paging state between these steps; setParamsRefresh resets them and starts loading, and
 * destroy drops the shared references.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.AdventureV2Activity;
import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.EmailFormActivity;
import com.fg.iloveny.ListingsDetailActivity;
import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;
import com.fg.iloveny.VrActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each adapter position is one MetroListItem row: the header (top), the loader sentinel, the
 * empty-list notice, a pair of tiny tiles (tile1, tile2), a single large tile, or a single CMS
 * tile. configureView checks these in that order, so the first one set decides how the row is
 * drawn.
 */
public class MetroAdapter extends ArrayAdapter<MetroListItem> {
    /**
     * Caller-supplied query prefix; LoadPageThread appends the paging, location and collection
     * arguments to it.
     */
    private String params;
    /**
     * Full argument string of the newest request. LoadPageThread sets it before fetching, and both
     * LoadPageThread and ProcessData compare against it, so a response whose arguments have since
     * been replaced is dropped.
     */
    private String lastParams = "";
    /**
     * True once no further page should be fetched: a page shorter than limit, an offline load or a
     * failed load. It blocks every load trigger in configureView, and it keeps the loader from
     * being re-added after a load.
     */
    private Boolean done = false;
    /**
     * True while a page request is pending. It starts true, so binding rows alone never triggers a
     * fetch until a LoadPageThread has finished and cleared it through AddItemRunnable.
     */
    private Boolean loading = true;
    /**
     * Stays false through the first page. AddItemRunnable turns it on when page one completes, and
     * from then on newly created tiles schedule a fade-in.
     */
    private Boolean animateTiles = false;
    private FrameLayout loaderLayout;
    /**
     * One-based number of the next page to request. ProcessData increments it after each page it
     * processes to the end.
     */
    private Integer page = 1;
    /**
     * Page size sent as perpage. A page with fewer entries marks the end, and half of it (30) is
     * the distance from the end at which configureView prefetches.
     */
    private Integer limit = 60;
    /**
     * Number of half-row slots filled in the row ProcessData is building: 0 empty, 1 one tiny
     * tile, 2 full and ready to post. It survives between pages, so a trailing single tiny tile
     * can be completed by the next page.
     */
    private Integer line = 0;
    /**
     * Pending accessibility-focus requests for the header's region and subcategory controls. Each
     * is applied again and cleared the next time the header row is bound.
     */
    private Boolean regionNeedsAccessibility = false;
    private Boolean filterNeedsAccessibility = false;

    /**
     * Stored by setParamsRefresh together with params.
     */
    private int regionId = 0;
    private int category = 0;
    private int toursCheckedRegionId = 0;
    /**
     * Passed to MainActivity.initMainFragmentViews when the header view is first created.
     */
    private boolean toursShouldShow = false;

    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Margin dimensions in pixels, truncated to int, used as row padding and tile spacing.
     */
    private int horizontal;
    private int vertical;
    private int horizontal_half;
    private int vertical_half;
    /**
     * tinySize is the side of a square tile and the height of a large tile; largeSize is the full
     * usable row width. Both are computed in the constructor.
     */
    private int tinySize;
    private int largeSize;

    /**
     * Shared by every newly created row container: full width, with the height wrapping its tiles.
     */
    private AbsListView.LayoutParams absLayoutParams;

    /**
     * Formats distances with at most two decimals and no grouping separator.
     */
    private NumberFormat format;
    /**
     * Parses event date strings from the listing JSON.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Layout parameters for each tile kind, built once from tinySize and largeSize and reused for
     * every tile.
     */
    private LinearLayout.LayoutParams tinyTileParams;
    private LinearLayout.LayoutParams largeTileParams;
    private LinearLayout.LayoutParams articleParams;
    private FrameLayout.LayoutParams videoParams;
    private FrameLayout.LayoutParams videoPlayParams;
    private LinearLayout.LayoutParams vrParams;
    private LinearLayout.LayoutParams emailParams;

    /**
     * Header view. It is inflated once and moved into whichever row container binds a top item.
     */
    private View top;
    /**
     * Sentinel row that shows the loading animation. The same instance is removed and re-added
     * around every page load.
     */
    private MetroListItem loader;

    /**
     * Listings (id and type) whose fade-in has already started. configureView reads it while
     * AnimationThread checks and adds to it under the list's lock.
     */
    private List<ListItemHolder> animatedTiles;
    /**
     * Cache of recently created tile views, each tagged Integer[]{adapter position, slot}.
     * configureView reuses a tile whose tag matches instead of rebuilding it. removeOldTiles caps
     * it at ten entries, and it is replaced with an empty list on refreshes.
     */
    private List<View> tiles;

    /**
     * The context must be a MainActivity, because it is cast to one here and in later methods. All
     * sizes and layout parameters are computed once here, so a later change in width does not
     * reach them.
     */
    public MetroAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        MainActivity mainActivity = (MainActivity) context;

        imageLoader = ImageLoader.getInstance();
        inflater = mainActivity.getLayoutInflater();

        horizontal = (int) mainActivity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        vertical = (int) mainActivity.getResources().getDimension(R.dimen.activity_vertical_margin);
        horizontal_half = (int) mainActivity.getResources().getDimension(R.dimen.activity_horizontal_margin_half);
        vertical_half = (int) mainActivity.getResources().getDimension(R.dimen.activity_vertical_margin_half);

        // Usable width is the value of getScreenSize(false) minus both side margins, and two tiny
        // tiles plus one half margin fill it. With 1080, a margin of 48 and a half margin of 24, s
        // is 984, tinySize is (984 - 24) / 2 = 480 and largeSize is 984.
        float s = mainActivity.getScreenSize(false) - (horizontal * 2);
        tinySize = (int) ((s - horizontal_half) / 2);
        largeSize = (int) s;

        absLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

        // Example: 3.14159 formats as 3.14 and 1234.5 as 1234.5, with no thousands separator. The
        // decimal separator follows the default locale, and the tile code later turns a comma into
        // a point.
        format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        // Uses a fixed US locale, so parsing does not depend on the device locale.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);

        // Each tile keeps half a margin on its right, which is the gap between the two tiles of a
        // row.
        tinyTileParams = new LinearLayout.LayoutParams(tinySize, tinySize);
        tinyTileParams.setMargins(0, 0, horizontal_half, 0);
        largeTileParams = new LinearLayout.LayoutParams(largeSize, tinySize);
        largeTileParams.setMargins(0, 0, horizontal_half, 0);
        // Heights follow fixed ratios of the row width. With largeSize 984, an article image is
        // round(984 * 0.6186) = 609 px high, a video image 553, an email tile 476, and the play
        // icon is 492 square. VR tiles are square at 984.
        articleParams = new LinearLayout.LayoutParams(largeSize, (int) Math.round(largeSize * 0.618556701030928)); // Image ratio
        videoParams = new FrameLayout.LayoutParams(largeSize, (int) Math.round(largeSize * 0.561855670103093)); // Image ratio
        videoPlayParams = new FrameLayout.LayoutParams((int) Math.round(largeSize * 0.5), (int) Math.round(largeSize * 0.5), Gravity.CENTER);
        vrParams = new LinearLayout.LayoutParams(largeSize, largeSize);
        vrParams.setMargins(0, 0, horizontal_half, 0);
        emailParams = new LinearLayout.LayoutParams(largeSize, (int) Math.round(largeSize * 0.483676975945017)); // Image ratio
        emailParams.setMargins(0, 0, horizontal_half, 0);

        // Same object every time the loader is removed or re-added, so ArrayAdapter.remove finds
        // the one already in the list.
        loader = new MetroListItem();
        loader.loader = true;

        // Builds the loader view once; configureView later moves it between row containers.
        initLoaderViews();

        // A synchronized list locks on itself, so the synchronized block in AnimationThread and
        // the single list calls here share one lock.
        animatedTiles = Collections.synchronizedList(new ArrayList<>());
        tiles = new ArrayList<>();
    }

    /**
     * Appends the header row at the end. With clear true it also drops the tile cache, so no old
     * tile view is matched by position against the new rows, and it refreshes the list.
     */
    public void addTop(Boolean clear) {
        MetroListItem top = new MetroListItem();
        top.top = true;

        this.add(top);

        if (clear) {
            this.tiles = new ArrayList<>();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Starts a new query. It resets the paging and animation state, empties the adapter down to
     * the header, forgets the tile and animation caches, and schedules the first page 50 ms later.
     * loading stays true until that load finishes, so scrolling cannot start a second load
     * meanwhile.
     */
    public void setParamsRefresh(String params, int regionId, int category) {
        page = 1;
        done = false;
        loading = true;
        animateTiles = false;
        line = 0;

        this.params = params;
        this.regionId = regionId;
        this.category = category;

        this.clear();
        addTop(true);

        this.animatedTiles = Collections.synchronizedList(new ArrayList<>());
        this.tiles = new ArrayList<>();

        // run() is called directly, so the load runs on the thread that executes this task; no new
        // thread is started.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LoadPageThread thread = new LoadPageThread();
                thread.run();
            }
        };
        CoreActivity.scheduleOnce(timerTask, 50);
    }

    /**
     * A FrameLayout holding a centered animated image with vertical margins. configureView starts
     * its AnimationDrawable whenever the loader row binds.
     */
    private void initLoaderViews() {
        loaderLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams loaderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loaderLayout.setLayoutParams(loaderLayoutParams);

        ImageView loaderImageView = new ImageView(getContext());
        FrameLayout.LayoutParams loaderImageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        loaderImageViewParams.setMargins(0, (int) getContext().getResources().getDimension(R.dimen.activity_vertical_margin), 0, (int) getContext().getResources().getDimension(R.dimen.activity_vertical_margin));
        loaderImageView.setLayoutParams(loaderImageViewParams);
        loaderImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loaderImageView.setBackgroundResource(R.drawable.loader_animation);
        loaderLayout.addView(loaderImageView);
    }

    /**
     * Runs on the loading thread and turns one page of JSON into rows. Each row is posted to the
     * UI thread on its own with AddItemRunnable (add true by default, refresh off), so rows appear
     * while the page is still being read. An error in one entry is logged and only that entry is
     * skipped.
     */
    private void ProcessData(MainActivity mainActivity, String params, JSONArray array) {
        // Row under construction. It is posted and replaced as rows fill, and on later pages it
        // can be swapped for the adapter's last row.
        MetroListItem metroItem = new MetroListItem();
        boolean add;

        for (int i = 0; i < array.length(); i++) {
            try {
                // Abandons the page if a newer request has replaced lastParams. Rows already
                // posted stay in the adapter, and page is not incremented.
                if (!lastParams.equals(params))
                    return;

                JSONObject obj = array.getJSONObject(i);
                add = true;
                // On a later page a first tiny tile may finish the previous page's half-filled
                // row. At this point the loader item is last, so getCount() - 2 is the last real
                // row. If that row holds only tile1, it is reused with line = 1 and add = false,
                // because it is already in the adapter. A CMS or large first item starts its own
                // row instead.
                if (page != 1 && i == 0) {
                    MetroListItem last = getItem(getCount() - 2);
                    int firstType = obj.optInt("type");
                    boolean firstTiny = obj.optString("metro_tile").equals("tiny") && (firstType < 15 || firstType > 20);
                    if (firstTiny && last.tile1 != null && last.tile2 == null) {
                        line = 1;
                        metroItem = last;
                        add = false;
                    }
                }

                // type stays 0 when it is absent or not an integer, so the entry is treated as a
                // plain tile.
                int type = 0;
                try {
                    type = obj.getInt("type");
                } catch (Exception ignored) {
                }
                // getString throws when metro_tile is missing; the catch below logs it and the
                // entry is skipped. A value other than large or tiny places nothing and leaves
                // line unchanged.
                String tile = obj.getString("metro_tile");
                // CMS types 15 to 20 and large tiles take a full row. A row that already holds a
                // tiny tile is flushed first so the full-row item starts its own row.
                boolean cms = type == 15 || type == 16 || type == 17 || type == 18 || type == 19 || type == 20;
                if (cms || tile.equals("large")) {
                    if (metroItem.tile1 != null) {
                        AddItemRunnable addItemRunnable = new AddItemRunnable();
                        addItemRunnable.item = metroItem;
                        addItemRunnable.refreshTilesCache = false;
                        addItemRunnable.refresh = false;
                        addItemRunnable.remove = false;
                        mainActivity.runOnUiThread(addItemRunnable);
                        metroItem = new MetroListItem();
                    }
                    // Marks the row full, so the check below posts it at once.
                    line = 2;
                    if (cms)
                        metroItem.listingCMS = obj;
                    else
                        metroItem.tileLarge = obj;
                } else if (tile.equals("tiny")) {
                    // Trace: two tiny entries move line to 1 and then 2, and the pair is posted.
                    // Tiny followed by large posts the single tiny row inside the branch above and
                    // then the large row.
                    line++;

                    if (metroItem.tile1 == null)
                        metroItem.tile1 = obj;
                    else if (metroItem.tile2 == null)
                        metroItem.tile2 = obj;
                }

                // Only the reused last row from the previous page has add false. It is already in
                // the adapter and is filled in place, so adding it again would list it twice.
                if (line == 2) {
                    line = 0;

                    if (add) {
                        AddItemRunnable addItemRunnable = new AddItemRunnable();
                        addItemRunnable.item = metroItem;
                        addItemRunnable.refreshTilesCache = false;
                        addItemRunnable.refresh = false;
                        addItemRunnable.remove = false;
                        mainActivity.runOnUiThread(addItemRunnable);
                    }

                    // Fresh row for the next entries; line was reset to 0 above.
                    metroItem = new MetroListItem();
                }
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        // A page that ends with one unpaired tiny tile still posts it as a half row. The next page
        // may complete it through the reuse check at its first entry.
        if (line == 1) {
            line = 0;

            AddItemRunnable addItemRunnable = new AddItemRunnable();
            addItemRunnable.item = metroItem;
            addItemRunnable.refreshTilesCache = false;
            addItemRunnable.refresh = false;
            addItemRunnable.remove = false;
            mainActivity.runOnUiThread(addItemRunnable);

            metroItem = new MetroListItem();
        }

        // A short page is the last one. Example: with limit 60, a page of 42 entries sets done.
        if (array.length() < limit)
            done = true;

        // Only an empty first page shows the empty-list notice; an empty later page just ends
        // paging.
        if (page == 1 && array.length() == 0) {
            metroItem = new MetroListItem();
            metroItem.emptyList = true;

            AddItemRunnable addItemRunnable = new AddItemRunnable();
            addItemRunnable.item = metroItem;
            addItemRunnable.add = true;
            mainActivity.runOnUiThread(addItemRunnable);
        }

        // Counts the page as consumed. LoadPageThread then reads page 2 as the sign that page one
        // has just finished.
        page++;
    }

    /**
     * Always renders with inflate true, so image loading, fade-ins and page loads are active.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return configureView(true, position, convertView, parent);
    }

    /**
     * Builds or rebinds one row container. convertView is assumed to be a LinearLayout that this
     * method created earlier. With inflate false, new tiles are still built, but no image load,
     * fade-in or page load is scheduled. An exception while building tiles is logged, and the
     * partly filled row is returned.
     */
    private View configureView(Boolean inflate, int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        final MainActivity mainActivity = (MainActivity) getContext();

        // Padding is set again on reuse, because the header branch sets it to zero on whatever
        // container it binds.
        if (convertView != null) {
            view = (LinearLayout) convertView;
            ((ViewGroup) view).setPadding(horizontal, 0, horizontal, vertical_half);
            // Clipping is off, so children may draw outside the row and its padding.
            view.setClipChildren(false);
            view.setClipToPadding(false);
        } else {
            view = new LinearLayout(mainActivity);
            ((LinearLayout) view).setLayoutParams(absLayoutParams);
            ((ViewGroup) view).setPadding(horizontal, 0, horizontal, vertical_half);
            ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
            view.setClipChildren(false);
            view.setClipToPadding(false);
        }

        // Prefetch: once at least 30 rows exist and the row being bound is within 30 of the end,
        // the next page is requested. Example: with 70 rows, position 40 gives 70 - 40 = 30, which
        // starts a load unless one is running or paging is done.
        int count = getCount();
        if (count >= limit / 2) {
            if (count - position <= limit / 2 && !done && !loading && inflate) {
                loading = true;

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        LoadPageThread thread = new LoadPageThread();
                        thread.run();
                    }
                };
                CoreActivity.scheduleOnce(timerTask, 50);
            }
        }

        // The container itself is skipped by focus and accessibility, which leaves the tile
        // buttons inside it as the targets.
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        MetroListItem item = getItem(position);

        if (item.top) {
            ((LinearLayout) view).removeAllViews();

            ((LinearLayout) view).setPadding(0, 0, 0, 0);

            // justCreated tells the first bind apart from later ones. The first bind lets
            // MainActivity wire up the freshly inflated header; later binds only refresh its
            // categories.
            boolean justCreated = false;

            if (top == null) {
                justCreated = true;
                top = inflater.inflate(R.layout.metro_list_top, null);
            }

            // The single header view is detached from any previous container first. A view can
            // have only one parent, and addView would otherwise throw.
            try {
                if (top.getParent() != null)
                    ((ViewGroup) top.getParent()).removeView(top);
            } catch (Exception ignored) {
            }

            ((LinearLayout) view).addView(top);

            if (justCreated)
                mainActivity.initMainFragmentViews(((LinearLayout) view), toursShouldShow);
            else
                mainActivity.updateCategories();

            // Focus requested through setAccessibilityRegion or setAccessibilityFilter is applied
            // again once the header is re-added, and then cleared so it happens once. Region takes
            // precedence; if both are pending, the filter flag stays set for the next bind.
            if (regionNeedsAccessibility) {
                regionNeedsAccessibility = false;
                top.findViewById(R.id.metro_region).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            } else if (filterNeedsAccessibility) {
                filterNeedsAccessibility = false;
                top.findViewById(R.id.metro_subcategory).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
        } else if (item.loader) {
            // The one loader layout moves into this container, under the same one-parent rule as
            // the header.
            try {
                if (loaderLayout.getParent() != null)
                    ((ViewGroup) loaderLayout.getParent()).removeView(loaderLayout);
            } catch (Exception ignored) {
            }

            ((LinearLayout) view).removeAllViews();
            ((LinearLayout) view).addView(loaderLayout);

            ((AnimationDrawable) ((ImageView) loaderLayout.getChildAt(0)).getBackground()).start();

            // Binding the loader also requests the next page, which covers lists too short for the
            // 30-row prefetch rule. The loading flag keeps a second request from starting while
            // one is pending.
            if (!done && !loading && inflate) {
                loading = true;

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        LoadPageThread thread = new LoadPageThread();
                        thread.run();
                    }
                };
                CoreActivity.scheduleOnce(timerTask, 50);

            }
        } else if (item.emptyList) {
            ((LinearLayout) view).removeAllViews();

            // Notice for an empty first page, centered across the row.
            TextView emptyListTextView = new TextView(mainActivity);
            emptyListTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            emptyListTextView.setGravity(Gravity.CENTER);
            emptyListTextView.setTypeface(mainActivity.getHelveticaLtBold());
            emptyListTextView.setText(mainActivity.getString(R.string.metro_list_noitems));
            emptyListTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.metro_list_noitems));
            emptyListTextView.setTextColor(mainActivity.getResources().getColor(R.color.black));

            ((LinearLayout) view).addView(emptyListTextView);
        } else if (item.tile1 != null) {
            ((LinearLayout) view).removeAllViews();

            // A tiny row has two slots: slot 1 is tile1 and slot 2 is tile2. A missing tile2
            // leaves the right half empty.
            for (int j = 1; j <= 2; j++) {
                try {
                    JSONObject obj = null;
                    if (j == 1)
                        obj = item.tile1;
                    else if (j == 2)
                        obj = item.tile2;

                    if (obj == null)
                        continue;

                    View tile1 = null;

                    // Looks for a cached tile tagged with this position and slot. Matching uses
                    // position only, so the cache fits only while rows keep their positions. It is
                    // reset when rows are rebuilt (setParamsRefresh, addTop with clear) and around
                    // the first page.
                    try {
                        if (tiles != null) {
                            if (tiles.size() > 0) {
                                for (int i = 0; i < tiles.size(); i++) {
                                    View metroListItem = tiles.get(i);
                                    Integer[] tag1 = (Integer[]) metroListItem.getTag();
                                    if (tag1[0] == position && tag1[1] == j) {
                                        tile1 = metroListItem;
                                        break;
                                    }
                                }
                            }
                        }

                        // A cached tile is taken out of its old container before it is added to
                        // this one.
                        if (tile1 != null) {
                            if (tile1.getParent() != null)
                                ((ViewGroup) tile1.getParent()).removeView(tile1);
                        }
                    } catch (Exception e) {
                        Log.e("iloveny", e.toString());
                        return view;
                    }

                    // No cached tile, so one is built. Everything in this block runs only for a
                    // new tile; a cached tile is added back as it was.
                    if (tile1 == null) {
                        tile1 = inflater.inflate(R.layout.metro_list_item, null);
                        tile1.setLayoutParams(tinyTileParams);
                        tile1.setTag(new Integer[]{position, j});

                        ImageView typeImageView = (ImageView) tile1.findViewById(R.id.metro_list_item_type_imageview);

                        // Maps the type string to the numeric listing type used for navigation and
                        // image names. adventure is 1, or 11 when collection is 1; attraction is
                        // 2, event 3, restaurant 4, accomodation 5, pthistory 9 and tasteny 10.
                        ListItemHolder listItemHolder = new ListItemHolder();
                        listItemHolder.id = obj.getInt("id");

                        String type = obj.getString("type");
                        if (type.equals("adventure")) {
                            if (obj.getInt("collection") == 1) {
                                listItemHolder.type = 11;
                            } else {
                                listItemHolder.type = 1;
                            }
                            typeImageView.setImageResource(R.drawable.metro_list_item_adventure);
                        } else if (type.equals("attraction")) {
                            listItemHolder.type = 2;
                        } else if (type.equals("accomodation")) {
                            listItemHolder.type = 5;
                        } else if (type.equals("event")) {
                            listItemHolder.type = 3;
                            typeImageView.setImageResource(R.drawable.metro_list_item_event);
                        } else if (type.equals("restaurant")) {
                            listItemHolder.type = 4;
                        } else if (type.equals("pthistory")) {
                            listItemHolder.type = 9;
                        } else if (type.equals("tasteny")) {
                            listItemHolder.type = 10;
                        }

                        // Any other type string falls back to obj.getInt("type"), which reads a
                        // numeric string as a number. A non-numeric one throws, and the row is
                        // returned without this tile.
                        if (listItemHolder.type == 0)
                            listItemHolder.type = obj.getInt("type");

                        //promo
                        if (obj.has("metro_promo") && obj.getString("metro_promo").equals("1")) {
                            // A promo value of "1" replaces any adventure or event badge set
                            // above.
                            typeImageView.setImageResource(R.drawable.metro_list_item_promo);
                        }

                        // Stays hidden until an image is set; SetImageRunnable and
                        // ImageLoaderRunnable make it visible.
                        tile1.findViewById(R.id.tile_text_gradient).setVisibility(View.GONE);

                        Button metroListItemButton = (Button) tile1.findViewById(R.id.metro_list_item_button);
                        metroListItemButton.setTag(listItemHolder);

                        // The first colour keeps the layout's default button background, and so
                        // does any colour not listed.
                        String color = obj.getString("metro_color");
                        if (color.equals("#ab2523")) // red
                        {
                        } else if (color.equals("#d39f00")) // yellow
                        {
                            metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
                        } else if (color.equals("#145058")) // blue
                        {
                            metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
                        } else if (color.equals("#216f1c")) // green
                        {
                            metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_green_selector);
                        }

                        // Navigation uses the holder stored on the button. Type 1 opens
                        // AdventureV2Activity, 11 opens StartActivity and anything else opens
                        // ListingsDetailActivity, each with the type and id extras.
                        metroListItemButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity mainActivity = (MainActivity) getContext();
                                ListItemHolder listItemHolder = (ListItemHolder) v.getTag();
                                Intent intent = null;
                                if (listItemHolder.type == 1)
                                    intent = new Intent(mainActivity, AdventureV2Activity.class);
                                else if (listItemHolder.type == 11)
                                    intent = new Intent(mainActivity, StartActivity.class);
                                else
                                    intent = new Intent(mainActivity, ListingsDetailActivity.class);
                                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder.type);
                                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder.id);
                                mainActivity.startActivity(intent);
                            }
                        });

                        TextView metroListItemDistance = (TextView) tile1.findViewById(R.id.metro_list_item_distance);
                        metroListItemDistance.setTypeface(mainActivity.getArcherSSmBook());
                        // Events show their start as a short month name and a day number. An event
                        // without startdate shows its distance instead, and a date that fails to
                        // parse leaves the text empty.
                        if (listItemHolder.type == 3) {
                            if (obj.has("startdate")) {
                                try {
                                    JSONObject dateObject = obj.getJSONObject("startdate");
                                    String date = dateObject.getString("date");
                                    // Drops the fractional seconds so the rest fits
                                    // simpleDateFormat's pattern.
                                    date = date.replace(".000000", "");

                                    java.util.Date date1 = simpleDateFormat.parse(date);

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(date1);

                                    try {
                                        metroListItemDistance.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                                    } catch (Exception ignored) {
                                    }
                                } catch (Exception ignored) {
                                }
                            } else if (obj.has("distance")) {
                                float distance = Float.valueOf(obj.getString("distance"));
                                // Commas become points, so a locale with a decimal comma still
                                // shows 2.5 rather than 2,5. The Miles_Away string follows the
                                // number.
                                metroListItemDistance.setText(format.format(distance).replace(",", ".") + " " + mainActivity.getString(R.string.Miles_Away));
                            }
                        } else if (obj.has("distance")) {
                            float distance = Float.valueOf(obj.getString("distance"));
                            metroListItemDistance.setText(format.format(distance).replace(",", ".") + " " + mainActivity.getString(R.string.Miles_Away));
                        }

                        try {
                            // With currentRegion 0, the badge and the distance are hidden for
                            // every type except events.
                            if (CoreExtendedActivity.currentRegion == 0 && !type.equals("event")) {
                                typeImageView.setVisibility(View.GONE);
                                metroListItemDistance.setVisibility(View.GONE);
                            }

                            TextView metroListItemName = (TextView) tile1.findViewById(R.id.metro_list_item_textview);
                            metroListItemName.setTypeface(mainActivity.getHelveticaLtBold());
                            if (obj.has("name"))
                                metroListItemName.setText(obj.getString("name"));

                            // Screen readers hear the name followed by the distance or date text.
                            metroListItemButton.setContentDescription(metroListItemName.getText() + " " + metroListItemDistance.getText());

                            ImageView metroListItemImageView = (ImageView) tile1.findViewById(R.id.metro_list_item_imageview);

                            // Image source order: image, else photo_tile, else photo. If
                            // photo_tile is present but empty and photo is absent, getString
                            // throws, and the catch below returns the row without this tile.
                            if (inflate) {
                                if (obj.has("image")) {
                                    String image = obj.getString("image");
                                    if (!image.isEmpty()) {
                                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                                        imageLoaderTimerTask.imageUrl = image;
                                        imageLoaderTimerTask.imageView = metroListItemImageView;
                                        // The name is also the local file name: type 2 and id 57
                                        // give metro_image_2_57. ImageLoaderThread checks that
                                        // file first, and SaveImageThread writes it.
                                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                                        imageLoaderTimerTask.listingType = listItemHolder.type;
                                        imageLoaderTimerTask.listingId = listItemHolder.id;

                                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                                    }
                                } else if (obj.has("photo_tile") || obj.has("photo")) {
                                    String image = null;
                                    if (obj.has("photo_tile"))
                                        image = obj.getString("photo_tile");
                                    if (image == null || image.isEmpty())
                                        image = obj.getString("photo");
                                    if (!image.isEmpty()) {
                                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                                        imageLoaderTimerTask.imageUrl = image;
                                        imageLoaderTimerTask.imageView = metroListItemImageView;
                                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                                        imageLoaderTimerTask.listingType = listItemHolder.type;
                                        imageLoaderTimerTask.listingId = listItemHolder.id;

                                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                                    }
                                }
                            }

                            // A listing that has not yet faded in starts transparent. Before the
                            // first page completes animateTiles is false, so such tiles stay
                            // invisible until the last AddItemRunnable of page one clears the tile
                            // cache, turns animation on and refreshes. The tiles are then rebuilt
                            // and scheduled: positions 1 and 2 wait 100 ms, the others 10 ms.
                            if (inflate) {
                                Boolean animated = false;
                                for (int i = 0; i < animatedTiles.size(); i++) {
                                    ListItemHolder tmp = animatedTiles.get(i);
                                    if (listItemHolder.id == tmp.id && listItemHolder.type == tmp.type) {
                                        animated = true;
                                        break;
                                    }
                                }
                                if (!animated)
                                    tile1.setAlpha(0f);
                                if (animateTiles) {
                                    AnimationTimerTask animationTimerTask = new AnimationTimerTask();
                                    animationTimerTask.tile = tile1;
                                    animationTimerTask.holder = listItemHolder;

                                    CoreActivity.scheduleOnce(animationTimerTask, (position == 1 || position == 2) ? 100 : 10);
                                }
                            }

                            // Caches the new tile, then trims the cache back to ten entries.
                            addTileToTiles(tile1);
                            removeOldTiles();
                        } catch (Exception e) {
                            Log.e("iloveny", e.toString());
                            return view;
                        }
                    }

                    // The tile reaches the row only here; an early return above leaves it out.
                    if (tile1 != null)
                        ((LinearLayout) view).addView(tile1);
                } catch (Exception e) {
                    Log.e("iloveny", e.toString());
                    return view;
                }
            }
        } else if (item.tileLarge != null) {
            ((LinearLayout) view).removeAllViews();

            // A large tile fills the row as slot 1. It follows the tiny-tile path with these
            // differences: largeTileParams, event dates from the first entry of a JSON-array
            // string under dates, images only from image or photo, no hiding by region and no
            // content description.
            try {
                JSONObject obj = item.tileLarge;
                if (obj == null)
                    return view;

                View tile = null;

                try {
                    if (tiles != null) {
                        if (tiles.size() > 0) {
                            for (int i = 0; i < tiles.size(); i++) {
                                View metroListItem = tiles.get(i);
                                Integer[] tag1 = (Integer[]) metroListItem.getTag();
                                if (tag1[0] == position && tag1[1] == 1) {
                                    tile = metroListItem;
                                    break;
                                }
                            }
                        }
                    }

                    if (tile != null) {
                        if (tile.getParent() != null)
                            ((ViewGroup) tile.getParent()).removeView(tile);
                    }
                } catch (Exception e) {
                    Log.e("iloveny", e.toString());
                    return view;
                }

                if (tile == null) {
                    tile = inflater.inflate(R.layout.metro_list_item, null);
                    tile.setLayoutParams(largeTileParams);
                    tile.setTag(new Integer[]{position, 1});

                    ImageView typeImageView = (ImageView) tile.findViewById(R.id.metro_list_item_type_imageview);

                    ListItemHolder listItemHolder = new ListItemHolder();
                    listItemHolder.id = obj.getInt("id");

                    String type = obj.getString("type");
                    if (type.equals("adventure")) {
                        if (obj.getInt("collection") == 1) {
                            listItemHolder.type = 11;
                        } else {
                            listItemHolder.type = 1;
                        }
                        typeImageView.setImageResource(R.drawable.metro_list_item_adventure);
                    } else if (type.equals("attraction")) {
                        listItemHolder.type = 2;
                    } else if (type.equals("accomodation")) {
                        listItemHolder.type = 5;
                    } else if (type.equals("event")) {
                        listItemHolder.type = 3;
                        typeImageView.setImageResource(R.drawable.metro_list_item_event);
                    } else if (type.equals("restaurant")) {
                        listItemHolder.type = 4;
                    } else if (type.equals("pthistory")) {
                        listItemHolder.type = 9;
                    } else if (type.equals("tasteny")) {
                        listItemHolder.type = 10;
                    }

                    if (listItemHolder.type == 0)
                        listItemHolder.type = obj.getInt("type");

                    //promo
                    if (obj.has("metro_promo") && obj.getString("metro_promo").equals("1")) {
                        typeImageView.setImageResource(R.drawable.metro_list_item_promo);
                    }

                    tile.findViewById(R.id.tile_text_gradient).setVisibility(View.GONE);

                    Button metroListItemButton = (Button) tile.findViewById(R.id.metro_list_item_button);
                    metroListItemButton.setTag(listItemHolder);

                    String color = obj.getString("metro_color");
                    if (color.equals("#ab2523")) // red
                    {
                    } else if (color.equals("#d39f00")) // yellow
                    {
                        metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
                    } else if (color.equals("#145058")) // blue
                    {
                        metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
                    } else if (color.equals("#216f1c")) // green
                    {
                        metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_green_selector);
                    }

                    metroListItemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity mainActivity = (MainActivity) getContext();
                            ListItemHolder listItemHolder = (ListItemHolder) v.getTag();
                            Intent intent = null;
                            if (listItemHolder.type == 1)
                                intent = new Intent(mainActivity, AdventureV2Activity.class);
                            else if (listItemHolder.type == 11)
                                intent = new Intent(mainActivity, StartActivity.class);
                            else
                                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                            intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder.type);
                            intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder.id);
                            mainActivity.startActivity(intent);
                        }
                    });

                    TextView metroListItemDistance = (TextView) tile.findViewById(R.id.metro_list_item_distance);
                    metroListItemDistance.setTypeface(mainActivity.getArcherSSmBook());
                    if (listItemHolder.type == 3) {
                        if (obj.has("dates")) {
                            try {
                                // dates must hold a string that contains a JSON array. If the
                                // value is not a string, the cast throws and the date stays blank.
                                String dates = (String) obj.get("dates");
                                JSONArray array = new JSONArray(dates);
                                String date = array.getString(0);

                                java.util.Date date1 = simpleDateFormat.parse(date);

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date1);
                                try {
                                    metroListItemDistance.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                                } catch (Exception ignored) {
                                }
                            } catch (Exception ignored) {
                            }
                        } else if (obj.has("distance")) {
                            float distance = Float.valueOf(obj.getString("distance"));
                            metroListItemDistance.setText(format.format(distance).replace(",", ".") + " " + mainActivity.getString(R.string.Miles_Away));
                        }
                    } else if (obj.has("distance")) {
                        float distance = Float.valueOf(obj.getString("distance"));
                        metroListItemDistance.setText(format.format(distance).replace(",", ".") + " " + mainActivity.getString(R.string.Miles_Away));
                    }

                    try {
                        TextView metroListItemName = (TextView) tile.findViewById(R.id.metro_list_item_textview);
                        metroListItemName.setTypeface(mainActivity.getHelveticaLtBold());
                        if (obj.has("name"))
                            metroListItemName.setText(obj.getString("name"));

                        ImageView metroListItemImageView = (ImageView) tile.findViewById(R.id.metro_list_item_imageview);

                        if (inflate) {
                            if (obj.has("image")) {
                                String image = obj.getString("image");
                                if (!image.isEmpty()) {
                                    ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                                    imageLoaderTimerTask.imageUrl = image;
                                    imageLoaderTimerTask.imageView = metroListItemImageView;
                                    imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                                    imageLoaderTimerTask.listingType = listItemHolder.type;
                                    imageLoaderTimerTask.listingId = listItemHolder.id;

                                    CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                                }
                            } else if (obj.has("photo")) {
                                String image = obj.getString("photo");
                                if (!image.isEmpty()) {
                                    ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                                    imageLoaderTimerTask.imageUrl = image;
                                    imageLoaderTimerTask.imageView = metroListItemImageView;
                                    imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                                    imageLoaderTimerTask.listingType = listItemHolder.type;
                                    imageLoaderTimerTask.listingId = listItemHolder.id;

                                    CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                                }
                            }
                        }

                        if (inflate) {
                            Boolean animated = false;
                            for (int i = 0; i < animatedTiles.size(); i++) {
                                ListItemHolder tmp = animatedTiles.get(i);
                                if (listItemHolder.id == tmp.id && listItemHolder.type == tmp.type) {
                                    animated = true;
                                    break;
                                }
                            }
                            if (!animated)
                                tile.setAlpha(0f);
                            if (animateTiles) {
                                AnimationTimerTask animationTimerTask = new AnimationTimerTask();
                                animationTimerTask.tile = tile;
                                animationTimerTask.holder = listItemHolder;

                                CoreActivity.scheduleOnce(animationTimerTask, (position == 1 || position == 2) ? 100 : 10);
                            }
                        }

                        addTileToTiles(tile);
                        removeOldTiles();
                    } catch (Exception e) {
                        Log.e("iloveny", e.toString());
                        return view;
                    }
                }

                if (tile != null)
                    ((LinearLayout) view).addView(tile);
            } catch (Exception e) {
                Log.e("iloveny", e.toString());
            }
        } else if (item.listingCMS != null) {
            ((LinearLayout) view).removeAllViews();

            // CMS row: a cached tile for this position is reused as it is. Otherwise the numeric
            // type picks the layout: 15 to 17 article, 18 video, 19 VR, 20 email. Any other type
            // with no cached tile leaves the row empty.
            try {
                View tile = null;
                try {
                    if (tiles != null) {
                        if (tiles.size() > 0) {
                            for (int i = 0; i < tiles.size(); i++) {
                                View metroListItem = tiles.get(i);
                                Integer[] tag1 = (Integer[]) metroListItem.getTag();
                                if (tag1[0] == position && tag1[1] == 1) {
                                    tile = metroListItem;
                                    break;
                                }
                            }
                        }
                    }

                    if (tile != null) {
                        if (tile.getParent() != null)
                            ((ViewGroup) tile.getParent()).removeView(tile);
                    }
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                    return view;
                }

                ListItemHolder listItemHolder = new ListItemHolder();
                listItemHolder.id = item.listingCMS.getInt("id");
                // The type string is parsed as an integer; a non-numeric value throws and is
                // logged by the outer catch.
                listItemHolder.type = Integer.valueOf(item.listingCMS.getString("type"));
                if (tile == null && (listItemHolder.type == 15 || listItemHolder.type == 16 || listItemHolder.type == 17)) {
                    tile = inflater.inflate(R.layout.tile_article, parent, false);
                    tile.setTag(new Integer[]{position, 1});

                    // Prefers media.image_tile and falls back to media.image when it is missing or
                    // empty. A missing media object throws and is logged by the outer catch; the
                    // same lookup is used for the other CMS layouts.
                    JSONObject mediaObject = item.listingCMS.getJSONObject("media");
                    String imageUrl = null;
                    if (mediaObject.has("image_tile"))
                        imageUrl = mediaObject.getString("image_tile");
                    if (imageUrl == null || imageUrl.isEmpty())
                        if (mediaObject.has("image"))
                            imageUrl = mediaObject.getString("image");

                    ImageView imageView = (ImageView) tile.findViewById(R.id.tile_article_image);
                    imageView.setLayoutParams(articleParams);

                    // The image loads only when rendering for display and a URL was found.
                    if (inflate && imageUrl != null && !imageUrl.isEmpty()) {
                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                        imageLoaderTimerTask.imageUrl = imageUrl;
                        imageLoaderTimerTask.imageView = imageView;
                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                        imageLoaderTimerTask.listingType = listItemHolder.type;
                        imageLoaderTimerTask.listingId = listItemHolder.id;

                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                    }

                    Button button = (Button) tile.findViewById(R.id.tile_article_button);
                    button.setTag(listItemHolder);
                    // Articles open ListingsDetailActivity with the CMS type and id.
                    button.setOnClickListener(v -> {
                        Intent intent = new Intent(mainActivity, ListingsDetailActivity.class);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder.type);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder.id);
                        mainActivity.startActivity(intent);
                    });

                    TextView titleTextView = (TextView) tile.findViewById(R.id.tile_article_title);
                    titleTextView.setTypeface(mainActivity.getHelveticaLtBold());
                    if (item.listingCMS.has("name"))
                        titleTextView.setText(item.listingCMS.getString("name"));

                    TextView textTextView = (TextView) tile.findViewById(R.id.tile_article_text);
                    textTextView.setTypeface(mainActivity.getHelveticaLtRoman());
                    if (item.listingCMS.has("short_text"))
                        textTextView.setText(item.listingCMS.getString("short_text"));

                    ImageView iconImageView = (ImageView) tile.findViewById(R.id.tile_article_icon);
                    iconImageView.setImageDrawable(null);
                    if (listItemHolder.type == 15)
                        iconImageView.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_article));
                    else if (listItemHolder.type == 16)
                        iconImageView.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_listicle));
                    else if (listItemHolder.type == 17)
                        iconImageView.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_gallery));

                    addTileToTiles(tile);
                    removeOldTiles();
                } else if (tile == null && listItemHolder.type == 18) {
                    // Video tiles size the image and center a play icon half the row width across
                    // over it. The button opens ListingsDetailActivity.
                    tile = inflater.inflate(R.layout.tile_video, parent, false);
                    tile.setTag(new Integer[]{position, 1});

                    JSONObject mediaObject = item.listingCMS.getJSONObject("media");
                    String imageUrl = null;
                    if (mediaObject.has("image_tile"))
                        imageUrl = mediaObject.getString("image_tile");
                    if (imageUrl == null || imageUrl.isEmpty())
                        if (mediaObject.has("image"))
                            imageUrl = mediaObject.getString("image");

                    ImageView imageView = (ImageView) tile.findViewById(R.id.tile_video_image);
                    imageView.setLayoutParams(videoParams);

                    if (inflate && imageUrl != null && !imageUrl.isEmpty()) {
                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                        imageLoaderTimerTask.imageUrl = imageUrl;
                        imageLoaderTimerTask.imageView = imageView;
                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                        imageLoaderTimerTask.listingType = listItemHolder.type;
                        imageLoaderTimerTask.listingId = listItemHolder.id;

                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                    }

                    TextView titleTextView = (TextView) tile.findViewById(R.id.tile_video_title);
                    titleTextView.setTypeface(mainActivity.getHelveticaLtBold());
                    if (item.listingCMS.has("name"))
                        titleTextView.setText(item.listingCMS.getString("name"));

                    TextView categoryTextView = (TextView) tile.findViewById(R.id.tile_video_category);
                    // Only the font is set on the category view; no text is assigned here.
                    categoryTextView.setTypeface(mainActivity.getHelveticaLtBold());

                    ImageView playImageView = (ImageView) tile.findViewById(R.id.tile_video_image_play);
                    playImageView.setLayoutParams(videoPlayParams);

                    Button button = (Button) tile.findViewById(R.id.tile_video_button);
                    button.setTag(listItemHolder);
                    button.setOnClickListener(v -> {
                        Intent intent = new Intent(mainActivity, ListingsDetailActivity.class);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder.type);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder.id);
                        mainActivity.startActivity(intent);
                    });

                    addTileToTiles(tile);
                    removeOldTiles();
                } else if (tile == null && listItemHolder.type == 19) {
                    // VR tiles are square and open VrActivity, reading the type and id back from
                    // the button tag.
                    tile = inflater.inflate(R.layout.tile_vr, parent, false);
                    tile.setLayoutParams(vrParams);
                    tile.setTag(new Integer[]{position, 1});

                    JSONObject mediaObject = item.listingCMS.getJSONObject("media");
                    String imageUrl = null;
                    if (mediaObject.has("image_tile"))
                        imageUrl = mediaObject.getString("image_tile");
                    if (imageUrl == null || imageUrl.isEmpty())
                        if (mediaObject.has("image"))
                            imageUrl = mediaObject.getString("image");

                    ImageView imageView = (ImageView) tile.findViewById(R.id.tile_vr_image);

                    if (inflate && imageUrl != null && !imageUrl.isEmpty()) {
                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                        imageLoaderTimerTask.imageUrl = imageUrl;
                        imageLoaderTimerTask.imageView = imageView;
                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                        imageLoaderTimerTask.listingType = listItemHolder.type;
                        imageLoaderTimerTask.listingId = listItemHolder.id;

                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                    }

                    TextView titleTextView = (TextView) tile.findViewById(R.id.tile_vr_title);
                    titleTextView.setTypeface(mainActivity.getHelveticaLtBold());
                    if (item.listingCMS.has("name"))
                        titleTextView.setText(item.listingCMS.getString("name"));

                    TextView categoryTextView = (TextView) tile.findViewById(R.id.tile_vr_category);
                    categoryTextView.setTypeface(mainActivity.getHelveticaLtBold());

                    Button button = (Button) tile.findViewById(R.id.tile_vr_button);
                    button.setTag(listItemHolder);
                    button.setOnClickListener(v -> {
                        ListItemHolder listItemHolder1 = (ListItemHolder) v.getTag();
                        Intent intent = new Intent(mainActivity, VrActivity.class);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder1.type);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder1.id);
                        mainActivity.startActivity(intent);
                    });

                    addTileToTiles(tile);
                    removeOldTiles();
                } else if (tile == null && listItemHolder.type == 20) {
                    // Email tiles open EmailFormActivity with the CMS type and id.
                    tile = inflater.inflate(R.layout.tile_email, parent, false);
                    tile.setLayoutParams(emailParams);
                    tile.setTag(new Integer[]{position, 1});

                    JSONObject mediaObject = item.listingCMS.getJSONObject("media");
                    String imageUrl = null;
                    if (mediaObject.has("image_tile"))
                        imageUrl = mediaObject.getString("image_tile");
                    if (imageUrl == null || imageUrl.isEmpty())
                        if (mediaObject.has("image"))
                            imageUrl = mediaObject.getString("image");

                    ImageView imageView = (ImageView) tile.findViewById(R.id.tile_email_image);

                    if (inflate && imageUrl != null && !imageUrl.isEmpty()) {
                        ImageLoaderTimerTask imageLoaderTimerTask = new ImageLoaderTimerTask();
                        imageLoaderTimerTask.imageUrl = imageUrl;
                        imageLoaderTimerTask.imageView = imageView;
                        imageLoaderTimerTask.imageName = "metro_image_" + String.valueOf(listItemHolder.type) + "_" + String.valueOf(listItemHolder.id);
                        imageLoaderTimerTask.listingType = listItemHolder.type;
                        imageLoaderTimerTask.listingId = listItemHolder.id;

                        CoreActivity.scheduleOnce(imageLoaderTimerTask, 10);
                    }

                    Button button = (Button) tile.findViewById(R.id.tile_email_button);
                    button.setTag(listItemHolder);
                    button.setOnClickListener(v -> {
                        Intent intent = new Intent(mainActivity, EmailFormActivity.class);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listItemHolder.type);
                        intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listItemHolder.id);
                        mainActivity.startActivity(intent);
                    });

                    addTileToTiles(tile);
                    removeOldTiles();
                }

                if (tile != null)
                    ((LinearLayout) view).addView(tile);
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        return view;
    }

    /**
     * Adds a tile to the cache unless an entry with the same position and slot tag is already
     * there. A position therefore never holds two cached views, and the older entry is the one
     * kept.
     */
    private void addTileToTiles(View view) {
        Integer[] tag = (Integer[]) view.getTag();
        boolean add = true;

        if (tiles != null) {
            if (tiles.size() > 0) {
                for (int i = 0; i < tiles.size(); i++) {
                    View metroListItem = tiles.get(i);
                    Integer[] tag1 = (Integer[]) metroListItem.getTag();
                    if (tag1[0].equals(tag[0]) && tag1[1].equals(tag[1])) {
                        add = false;
                        break;
                    }
                }
            }
        }

        if (add) {
            tiles.add(view);
        }
    }

    /**
     * Drops the oldest cached tiles until at most ten remain; from twelve entries, two calls
     * remove the first two. Removed views are only forgotten, not detached from their containers.
     */
    private void removeOldTiles() {
        if (tiles != null) {
            if (tiles.size() > 10) {
                tiles.remove(0);
                if (tiles.size() > 10)
                    removeOldTiles();
            }
        }
    }

    /**
     * Focuses the header's region control now and sets the flag, so configureView focuses it again
     * when the header is next bound. Does nothing before the header exists.
     */
    public void setAccessibilityRegion() {
        if (top != null) {
            top.findViewById(R.id.metro_region).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);

            regionNeedsAccessibility = true;
        }
    }

    /**
     * Does the same for the subcategory control, using filterNeedsAccessibility.
     */
    public void setAccessibilityFilter() {
        if (top != null) {
            top.findViewById(R.id.metro_subcategory).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);

            filterNeedsAccessibility = true;
        }
    }

    /**
     * Releases the adapter's shared references. ImageLoaderRunnable checks imageLoader and does
     * nothing once it is cleared.
     */
    public void destroy() {
        imageLoader = null;
        top = null;
        loader = null;
        absLayoutParams = null;
        animatedTiles = null;
        tiles = null;
    }

    /**
     * Bundle of adapter changes that the loading code runs on the UI thread. The steps run in a
     * fixed order: remove the item, add the item (appended at the end), set loading if given,
     * reset the tile cache, turn animation on, refresh. With remove and the default add both true,
     * the item moves to the end, which is how the loader row is kept last.
     */
    private class AddItemRunnable implements Runnable {
        public Boolean add = true;
        public Boolean remove = false;
        public MetroListItem item;
        public Boolean refreshTilesCache = false;
        public Boolean refresh = false;
        /**
         * null leaves MetroAdapter.loading unchanged; any other value overwrites it.
         */
        public Boolean loading = null;
        public Boolean animatedTilesRefresh = false;

        @Override
        public void run() {
            try {
                if (remove)
                    MetroAdapter.this.remove(item);
                if (add)
                    MetroAdapter.this.add(item);
                if (loading != null)
                    MetroAdapter.this.loading = loading;
                if (refreshTilesCache)
                    MetroAdapter.this.tiles = new ArrayList<>();
                if (animatedTilesRefresh)
                    MetroAdapter.this.animateTiles = true;
                if (refresh)
                    MetroAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("iloveny", e.toString());
            }
        }
    }

    /**
     * Loads one page. A TimerTask calls run() directly, so it runs on that task's thread instead
     * of a new thread, and setThreadPriority lowers that thread's priority. The first step moves
     * the loader to the end and, for page 1, clears the tile cache. The last step moves the loader
     * behind the rows just appended, or removes it when paging is done.
     */
    private class LoadPageThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final MainActivity mainActivity = (MainActivity) getContext();

            try {
                {
                    AddItemRunnable addItemRunnable = new AddItemRunnable();
                    addItemRunnable.item = loader;
                    addItemRunnable.remove = true;
                    if (page == 1)
                        addItemRunnable.refreshTilesCache = true;
                    addItemRunnable.refresh = true;
                    addItemRunnable.loading = true;
                    mainActivity.runOnUiThread(addItemRunnable);
                }

                {
                    // Example: params a=1 on page 2 gives
                    // a=1&page=2&perpage=60&lat=..&long=..&collection=1, with the latitude and
                    // longitude read from stored preferences.
                    String args = "";

                    {
                        args += params;
                    }

                    {
                        args += "&page=" + String.valueOf(page);
                    }

                    {
                        args += "&perpage=" + String.valueOf(limit);
                    }

                    {
                        args += "&lat=" + mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
                    }

                    {
                        args += "&long=" + mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
                    }

                    final String ARGS = args + "&collection=1";

                    Debug.Write("MetroAdapter - LoadPageThread.Run - params:\n" + ARGS);

                    Log.v("TCH_d", "params " + ARGS);

                    // Set before the request, so a load or refresh that starts later replaces it.
                    // This thread then drops its own response at the check after the request.
                    lastParams = ARGS;

                    JSONObject object = mainActivity.performRequestToWebserviceOnThread(ARGS, true);

                    if (!lastParams.equals(ARGS))
                        return;

                    Debug.Write("MetroAdapter - LoadPageThread.Run - object not null: " + String.valueOf(object != null));
                    if(object != null){
                        Debug.Write("MetroAdapter - LoadPageThread.Run - has list: " + String.valueOf(object.has("list")));
                    }

                    // A response with a list is processed as online data. Otherwise paging ends,
                    // and ProcessData gets the array that OfflineMetroProviderKt.Load returns for
                    // the same arguments.
                    if (object != null && object.has("list")) {
                        OfflineMetroProviderKt.setOfflineInUse(false);
                        JSONArray array = object.getJSONArray("list");
                        Debug.Write("MetroAdapter - LoadPageThread.Run - list count: " + String.valueOf(array.length()));
                        ProcessData(mainActivity, ARGS, array);
                    }else{
                        done = true;
                        ProcessData(mainActivity, ARGS, OfflineMetroProviderKt.Load(mainActivity, ARGS));
                    }
                }
            } catch (Exception e) {
                // Any failure ends paging; the loader cleanup below still runs.
                Log.e("iloveny", Log.getStackTraceString(e));

                done = true;
            }

            try {
                AddItemRunnable addItemRunnable = new AddItemRunnable();
                addItemRunnable.item = loader;
                addItemRunnable.remove = true;
                addItemRunnable.refreshTilesCache = false;
                // page is 2 only when ProcessData has just finished page one. This is where tiles
                // hidden during the first load are rebuilt and the fade-in is turned on. A stale
                // or failed first page leaves page at 1 and skips this step.
                if (page == 2) {
                    addItemRunnable.refreshTilesCache = true;
                    addItemRunnable.animatedTilesRefresh = true;
                }
                addItemRunnable.refresh = true;
                addItemRunnable.loading = false;
                // With done set, the loader is removed and not re-added, which ends the list.
                if (done)
                    addItemRunnable.add = false;
                mainActivity.runOnUiThread(addItemRunnable);
            } catch (Exception ignored) {
            }

            // Thread.run does nothing here, since this thread has no target Runnable.
            super.run();
        }
    }

    /**
     * Fades in and slides up one tile, once per listing. The check and the insert happen while
     * holding the list's lock, so two tasks for the same listing cannot both animate it. Errors
     * are ignored.
     */
    private class AnimationThread extends Thread {
        public View tile;
        public ListItemHolder holder;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                final MainActivity mainActivity = (MainActivity) getContext();

                synchronized (animatedTiles) {
                    for (int i = 0; i < animatedTiles.size(); i++) {
                        ListItemHolder tmp = animatedTiles.get(i);
                        if (holder.id == tmp.id && holder.type == tmp.type)
                            return;
                    }

                    animatedTiles.add(holder);

                    // Alpha goes from the tile's current value, normally 0 as set by
                    // configureView, to fully opaque over 350 ms. The listener has no behaviour.
                    ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(tile, "alpha", tile.getAlpha(), 1f);
                    alphaAnim.setDuration(350);
                    alphaAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                    // Each animator is handed to AnimatorRunnable on the UI thread.
                    AnimatorRunnable animatorRunnable = new AnimatorRunnable();
                    animatorRunnable.animator = alphaAnim;
                    mainActivity.runOnUiThread(animatorRunnable);

                    // Moves the tile's y from tinySize down to 0 over the same 350 ms. With
                    // tinySize 480, the tile starts 480 px below its place in the row.
                    ObjectAnimator slide = ObjectAnimator.ofFloat(tile, "y", tinySize, 0f);
                    slide.setDuration(350);

                    AnimatorRunnable animatorRunnable1 = new AnimatorRunnable();
                    animatorRunnable1.animator = slide;
                    mainActivity.runOnUiThread(animatorRunnable1);
                }
            } catch (Exception ignored) {
            }

            super.run();
        }
    }

    /**
     * Timer wrapper that calls AnimationThread.run() on the task's own thread.
     */
    private class AnimationTimerTask extends TimerTask {
        public View tile;
        public ListItemHolder holder;

        @Override
        public void run() {
            AnimationThread saveImageThread = new AnimationThread();
            saveImageThread.tile = tile;
            saveImageThread.holder = holder;
            saveImageThread.run();
        }
    }

    /**
     * Shows a bitmap found on disk. For tile layouts it also switches the button to the standard
     * selector and shows the text gradient. If the image's parent is not a FrameLayout or lacks
     * these views, the exception is ignored, and the bitmap stays set.
     */
    private class SetImageRunnable implements Runnable {
        public ImageView imageView;
        public Bitmap bitmap;

        @Override
        public void run() {
            try {
                imageView.setImageBitmap(bitmap);

                FrameLayout parent = (FrameLayout) imageView.getParent();
                Button button = (Button) parent.findViewById(R.id.metro_list_item_button);
                button.setBackgroundResource(R.drawable.metro_list_item_button_selector);
                parent.findViewById(R.id.tile_text_gradient).setVisibility(View.VISIBLE);
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * Looks for an image in local storage before falling back to the network. The order is the app
     * files entry named imageName, as saved by SaveImageThread; then, for types 15 to 19,
     * cached_image_tile21_<id>.png and cached_image_21_<id>.png, and for other types
     * cached_image_<type>_<id>.png. Example: type 2 and id 57 try metro_image_2_57, then
     * cached_image_2_57.png.
     */
    private class ImageLoaderThread extends Thread {
        public String imageUrl;
        public String imageName;
        public ImageView imageView;
        public int listingType;
        public int listingId;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final MainActivity mainActivity = (MainActivity) getContext();

            try {
                String uri = "file://" + getContext().getFilesDir().getPath() + "/" + imageName;
                Bitmap bmp = imageLoader.loadImageSync(uri);

                if (bmp == null) {
                    if (listingType == 15 || listingType == 16 || listingType == 17 || listingType == 18 || listingType == 19) {
                        uri = "file://" + getContext().getFilesDir().getPath() + "/cached_image_tile" + String.valueOf(21) + "_" + String.valueOf(listingId) + ".png";
                        bmp = imageLoader.loadImageSync(uri);

                        if (bmp == null) {
                            uri = "file://" + getContext().getFilesDir().getPath() + "/cached_image_" + String.valueOf(21) + "_" + String.valueOf(listingId) + ".png";
                            bmp = imageLoader.loadImageSync(uri);
                        }
                    } else {
                        uri = "file://" + getContext().getFilesDir().getPath() + "/cached_image_" + String.valueOf(listingType) + "_" + String.valueOf(listingId) + ".png";
                        bmp = imageLoader.loadImageSync(uri);
                    }
                }

                // A hit is applied on the UI thread. A miss, an error or running out of memory all
                // pass the URL to ImageLoaderRunnable for a network load.
                if (bmp != null) {
                    SetImageRunnable setImageRunnable = new SetImageRunnable();
                    setImageRunnable.bitmap = bmp;
                    setImageRunnable.imageView = imageView;
                    mainActivity.runOnUiThread(setImageRunnable);
                } else {
                    ImageLoaderRunnable imageLoaderRunnable = new ImageLoaderRunnable();
                    imageLoaderRunnable.imageName = imageName;
                    imageLoaderRunnable.imageUrl = imageUrl;
                    imageLoaderRunnable.imageView = imageView;
                    mainActivity.runOnUiThread(imageLoaderRunnable);
                }
            } catch (Exception | OutOfMemoryError e) {
                ImageLoaderRunnable imageLoaderRunnable = new ImageLoaderRunnable();
                imageLoaderRunnable.imageName = imageName;
                imageLoaderRunnable.imageUrl = imageUrl;
                imageLoaderRunnable.imageView = imageView;
                mainActivity.runOnUiThread(imageLoaderRunnable);
            }

            super.run();
        }
    }

    /**
     * Timer wrapper that copies its fields into an ImageLoaderThread and calls its run() directly.
     */
    private class ImageLoaderTimerTask extends TimerTask {
        public String imageUrl;
        public String imageName;
        public ImageView imageView;
        public int listingType;
        public int listingId;

        @Override
        public void run() {
            ImageLoaderThread imageLoaderThread = new ImageLoaderThread();
            imageLoaderThread.imageName = imageName;
            imageLoaderThread.imageUrl = imageUrl;
            imageLoaderThread.imageView = imageView;
            imageLoaderThread.listingType = listingType;
            imageLoaderThread.listingId = listingId;
            imageLoaderThread.run();
        }
    }

    /**
     * Runs on the UI thread and starts an asynchronous load of imageUrl into imageView. On success
     * it applies the bitmap, updates the tile's button and gradient, and schedules a save under
     * imageName 50 ms later, so the next bind finds the file locally. Failure and cancellation do
     * nothing, which leaves the tile without an image.
     */
    private class ImageLoaderRunnable implements Runnable {
        public String imageUrl;
        public String imageName;
        public ImageView imageView;

        @Override
        public void run() {
            if (imageLoader == null)
                return;

            imageLoader.displayImage(imageUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        ((ImageView) view).setImageBitmap(loadedImage);

                        FrameLayout parent = (FrameLayout) view.getParent();
                        Button button = (Button) parent.findViewById(R.id.metro_list_item_button);
                        button.setBackgroundResource(R.drawable.metro_list_item_button_selector);

                        parent.findViewById(R.id.tile_text_gradient).setVisibility(View.VISIBLE);
                    } catch (Exception | OutOfMemoryError ignored) {
                    }

                    SaveImageTimerTask saveImageTimerTask = new SaveImageTimerTask();
                    saveImageTimerTask.imageName = imageName;
                    saveImageTimerTask.bitmap = loadedImage;

                    CoreActivity.scheduleOnce(saveImageTimerTask, 50);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Timer wrapper that calls SaveImageThread.run() on the task's own thread.
     */
    private class SaveImageTimerTask extends TimerTask {
        public String imageName;
        public Bitmap bitmap;

        @Override
        public void run() {
            SaveImageThread saveImageThread = new SaveImageThread();
            saveImageThread.imageName = imageName;
            saveImageThread.bitmap = bitmap;
            saveImageThread.run();
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's private files under imageName, replacing any
     * earlier file of that name. PNG is lossless, so the quality value 90 has no effect. The
     * stream is closed even if compression fails, and all errors are ignored.
     */
    private class SaveImageThread extends Thread {
        public String imageName;
        public Bitmap bitmap;

        @Override
        public void run() {
            try {
                FileOutputStream outputStream = getContext().openFileOutput(imageName, Context.MODE_PRIVATE);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                } finally {
                    outputStream.close();
                }
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * Identity of a listing, used for navigation, image names and the animated-tiles check, which
     * compares id and type together.
     */
    private static class ListItemHolder {
        public int id;
        public int type;
    }
}
