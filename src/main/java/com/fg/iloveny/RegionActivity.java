/*
 * Shows a detail screen for one region: a gallery or headline, a subhead, paired listing tiles per
 * category, featured editorial entries and a heart button for favoriting. onCreate reads the
 * region id, wires the heart button and the list, then starts a background thread that fetches the
 * region detail and each category's listings from the web service. The thread hands both JSON
 * objects to a runnable on the UI thread, which fills the list adapter and falls back to cached
 * JSON when no detail was fetched. A scroll listener swaps the action bar between a transparent
 * style and a white style as the header row scrolls away. The heart button is gated by
 * animationFinished, so a new toggle starts only after the previous heart animation reports
 * completion; the id field is shared by every step and is saved across recreation.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.GalleryScrollView;
import com.fg.iloveny.Model.IAdvancedAnimationDrawableCallback;
import com.fg.iloveny.Model.OfflineDetailAdapter;
import com.fg.iloveny.Model.OfflineDetailItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionActivity extends CoreExtendedActivity implements IAdvancedAnimationDrawableCallback {
    /**
     * Region id. It comes from the saved state on recreation, or from the intent extra (default 1)
     * on a fresh start. It is the key for favorites, the cache and every region filter below.
     */
    private Integer id;
    private ImageLoader imageLoader;

    /**
     * Whether the region is currently a favorite. It picks the static heart frame and is passed
     * into each new heart animation.
     */
    private boolean isFavorited;

    private ListView offlineDetailList;
    private OfflineDetailAdapter offlineDetailAdapter;

    private Timer offlineTimer;

    /**
     * True while the white, image-backed action bar style is showing. It keeps the scroll listener
     * from reapplying the same style on every scroll event.
     */
    private boolean actionBarVisible = false;

    private Bitmap primaryImage = null;

    /**
     * Heart animation prepared ahead of the next click. A fresh one replaces it each time an
     * animation finishes.
     */
    private AdvancedAnimationDrawable animationDrawable = null;
    /**
     * Click gate. It is false from the moment a heart click is accepted until
     * animationDrawableFinished runs, so taps during the animation are ignored.
     */
    private boolean animationFinished = true;

    public RegionActivity() {
        this.isFavorited = false;
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the region id so onCreate can restore it on recreation instead of reading the
        // intent again.
        savedInstanceState.putInt("id", id.intValue());
    }

    /**
     * Sets the layout before calling super and configures the action bar. It then restores the
     * region id, wires the heart button and the list, starts the loader thread and prepares the
     * first heart animation.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_region);
        super.onCreate(savedInstanceState);
        actionBarSetTitle("");
        actionBarShowButtons(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false));
        actionBarShowUpWhite();
        this.locationOnlyOnce = Boolean.valueOf(true);
        this.imageLoader = ImageLoader.getInstance();
        // A saved bundle takes precedence over the intent. If the bundle lacks the id key, id is
        // left unset.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("id")) {
                this.id = Integer.valueOf(savedInstanceState.getInt("id"));
            }
        } else {
            // Without the extra, the region id defaults to 1.
            this.id = Integer.valueOf(getIntent().getIntExtra("com.fg.iloveny.EXTRA_REGIONID", 1));
        }

        Button favoriteButton = (Button) findViewById(R.id.action_bar_love);
        // Initial heart state: frame 00034 with the UnFavorite description when favorites holds
        // the pair (7, id), otherwise frame 00008 with the Favorite description.
        if (this.favorites.is(7, this.id)) {
            this.isFavorited = true;
            favoriteButton.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034);
            favoriteButton.setContentDescription(getString(R.string.UnFavorite));
        } else {
            this.isFavorited = false;
            favoriteButton.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008);
            favoriteButton.setContentDescription(getString(R.string.Favorite));
        }
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only one toggle runs at a time. The gate is closed here and reopened by
                // animationDrawableFinished.
                if (RegionActivity.this.animationFinished) {
                    RegionActivity.this.animationFinished = false;
                    FavoritesTimerTask favoritesTimerTask = new FavoritesTimerTask();
                    favoritesTimerTask.view = v;
                    // The favorites change runs in a task scheduled 50 ms later, while the heart
                    // animation starts at once on the button background.
                    scheduleOnce(favoritesTimerTask, 50);
                    if (RegionActivity.this.animationDrawable != null) {
                        v.setBackground(RegionActivity.this.animationDrawable);
                        RegionActivity.this.animationDrawable.start();
                    }
                }
            }
        });
        // The adapter starts empty; OfflineDetailRunnable fills it once the loader thread has
        // finished.
        this.offlineDetailList = (ListView) findViewById(R.id.offline_detail_list);
        this.offlineDetailAdapter = new OfflineDetailAdapter(this);
        this.offlineDetailList.setAdapter(this.offlineDetailAdapter);
        // The listener is registered on the view tree observer, so it fires for scroll changes
        // anywhere in the window. It then checks the first visible list child itself.
        this.offlineDetailList.getViewTreeObserver().addOnScrollChangedListener(new HeaderOnScrollChangedListener());
        InitializationThread initializationThread = new InitializationThread();
        // Priority 1 is Thread.MIN_PRIORITY, so the fetch runs at the lowest Java thread priority.
        initializationThread.setPriority(1);
        initializationThread.start();

        AdvancedAnimationDrawable animationDrawable = new AdvancedAnimationDrawable();
        // The frame prefix and the numbers 8 and 34 match the two static heart frames used above.
        // This activity is passed as the IAdvancedAnimationDrawableCallback, and the current
        // favorite state is passed in as well.
        animationDrawable.initAnimation(this, "heart_like_top_with_shadow_", 8, 34, 5, 1200.0f, this, null, isFavorited);
        // Marked one-shot; animationDrawableFinished builds the replacement drawable for the next
        // click.
        animationDrawable.setOneShot(true);

        this.animationDrawable = animationDrawable;
    }

    /**
     * Handler for a More row, reading an int[] tag in which index 1 is the tiles listing type and
     * index 2 is the More item's adapter position. Online, it saves the region id and listing type
     * to preferences and opens MainActivity with the metro extra. Offline, it reveals the tiles of
     * that type that were left hidden.
     */
    public void moreClicked(View view) {
        // Does nothing once the activity is marked for destruction.
        if (!this.activityShouldDestroy) {
            if (checkForNetwork()) {
                int[] infoInt = (int[]) view.getTag();

                Intent moreIntent = new Intent(this, MainActivity.class);
                moreIntent.setFlags(268468224);
                moreIntent.putExtra("com.fg.iloveny.EXTRA_METRO", true);

                saveToPreferencesString(String.valueOf(this.id), "PREFERENCES_METRO_REGIONID");
                saveToPreferencesString(String.valueOf(infoInt[1]), "PREFERENCES_METRO_CATEGORY");
                // The subcategories extra is added, in its string form, only when that inherited
                // field is set.
                if (this.subcategories != null) {
                    moreIntent.putExtra("com.fg.iloveny.EXTRA_SUBCATEGORIES", this.subcategories.toString());
                }
                startActivity(moreIntent);
            } else if (this.offlineDetailAdapter != null && !this.activityShouldDestroy) {
                // Hides the clicked More view right away and marks its backing item, found by the
                // position stored in the tag, as moreHidden.
                view.setVisibility(8);
                int[] infoInt = (int[]) view.getTag();

                OfflineDetailItem toHideItem = this.offlineDetailAdapter.getItem(infoInt[2]);
                toHideItem.moreHidden = true;

                int tilesType = infoInt[1];
                // Every item of type 5 whose tiles listing type matches gets showTiles with its
                // own position and the following item, or null when it is last. For example, with
                // 10 items, an item at position 9 gets null.
                for (int i = 0; i < this.offlineDetailAdapter.getCount(); i++) {
                    OfflineDetailItem item = this.offlineDetailAdapter.getItem(i);
                    if (item.getType() == 5 && item.getTilesListingType() == tilesType) {
                        OfflineDetailItem nextItem = null;
                        int nextPosition = i + 1;
                        if (nextPosition < this.offlineDetailAdapter.getCount()) {
                            nextItem = this.offlineDetailAdapter.getItem(nextPosition);
                        }
                        item.showTiles(i, nextItem);
                    }
                }
            }
        }
    }

    /**
     * Refreshes isFavorited and the button's accessibility description from the favorites store.
     * The update is posted to the UI thread, so the method can be called from any thread. The
     * background frame is left to animationDrawableFinished.
     */
    public void afterFavorites() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Skipped once the activity is being destroyed or favorites is null.
                    if (!RegionActivity.this.activityShouldDestroy && RegionActivity.this.favorites != null) {
                        Button favoriteButton = (Button) RegionActivity.this.findViewById(R.id.action_bar_love);
                        if (RegionActivity.this.favorites.is(7, RegionActivity.this.id)) {
                            RegionActivity.this.isFavorited = true;
                            favoriteButton.setContentDescription(RegionActivity.this.getString(R.string.UnFavorite));
                        } else {
                            RegionActivity.this.isFavorited = false;
                            favoriteButton.setContentDescription(RegionActivity.this.getString(R.string.Favorite));
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged, so they do not propagate out of the posted
                    // runnable.
                    Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Runs when the heart animation ends. It sets the static frame that matches isFavorited at
     * that moment and replaces the spent one-shot drawable with a new one built from that state.
     * It then reopens the click gate and returns true.
     */
    @Override
    public boolean animationDrawableFinished(AdvancedAnimationDrawable drawable, View view) {
        this.animationDrawable = null;
        final Button favoriteButton = (Button) this.findViewById(R.id.action_bar_love);
        if (isFavorited) {
            favoriteButton.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008);
        }

        AdvancedAnimationDrawable newDrawable = new AdvancedAnimationDrawable();
        newDrawable.initAnimation(this, "heart_like_top_with_shadow_", 8, 34, 5, 1200.0f, this, null, isFavorited);
        newDrawable.setOneShot(true);

        this.animationDrawable = newDrawable;
        // Reopened last, after the replacement drawable exists, so the next accepted click finds a
        // non-null drawable to start.
        animationFinished = true;
        return true;
    }

    /**
     * Cancels the offline timer if one exists, then releases the heart animation through clear()
     * and drops the reference.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.offlineTimer != null) {
            this.offlineTimer.cancel();
        }
        this.offlineTimer = null;

        if (animationDrawable != null) {
            animationDrawable.clear();
            animationDrawable = null;
        }
    }

    /**
     * Switches the action bar style depending on how far the gallery row has scrolled under the
     * bar.
     */
    private class HeaderOnScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
        private HeaderOnScrollChangedListener() {
        }

        public void onScrollChanged() {
            View view = RegionActivity.this.offlineDetailList.getChildAt(0);
            // Acts only while the first visible child carries tag 7, the row that holds the
            // gallery scroll view. Once that row leaves the list, the current style is kept.
            if (view != null && ((Integer) view.getTag()).intValue() == 7) {
                int top = Math.abs(view.getTop());
                // The threshold is the row height minus the action bar height. With a 600 px row
                // and a 150 px bar, the white style turns on once the row's top is 450 px or more
                // above the list top, and turns off again below 450.
                int threadhold = view.getHeight() - ((int) RegionActivity.this.getResources().getDimension(R.dimen.action_bar_height));
                // The actionBarVisible flag makes each switch run once per crossing rather than on
                // every scroll event.
                if (top > 0 && top >= threadhold && !actionBarVisible) {
                    actionBarVisible = true;
                    final GalleryScrollView scrollView = (GalleryScrollView) view.findViewById(R.id.gallery_scrollview);
                    actionBarSetTitleImage(R.drawable.action_bar_image_main_white);
                    RegionActivity.this.findViewById(R.id.action_bar_dummy_center).setVisibility(8);
                    actionBarBackground(R.color.white);
                    actionBarShowDelimiter();
                    ImageView actionBarBackground = (ImageView) RegionActivity.this.findViewById(R.id.action_bar_background);
                    actionBarBackground.setVisibility(0);
                    // The bar background reuses the gallery's first image, and the overlay view is
                    // shown along with it.
                    actionBarBackground.setImageBitmap(scrollView.firstImage);
                    RegionActivity.this.findViewById(R.id.action_bar_background_overlay).setVisibility(0);
                } else if (top < threadhold && actionBarVisible) {
                    actionBarVisible = false;
                    // Undoes the show branch: transparent background, no delimiter, the center
                    // spacer back, and the background image and overlay hidden with the bitmap
                    // reference released.
                    RegionActivity.this.findViewById(R.id.action_bar_title_image_container).setVisibility(8);
                    RegionActivity.this.findViewById(R.id.action_bar_dummy_center).setVisibility(0);
                    actionBarBackground(R.color.transparent);
                    actionBarHideDelimiter();
                    ImageView actionBarBackground2 = (ImageView) RegionActivity.this.findViewById(R.id.action_bar_background);
                    actionBarBackground2.setVisibility(8);
                    actionBarBackground2.setImageBitmap(null);
                    RegionActivity.this.findViewById(R.id.action_bar_background_overlay).setVisibility(8);
                }
            }
        }
    }

    /**
     * Background loader. It fetches the region detail when online, then makes one listings request
     * per category the detail names. It posts the results to OfflineDetailRunnable on the UI
     * thread unless the activity is being destroyed, even when nothing was fetched, so the
     * runnable can fall back to the cache.
     */
    private class InitializationThread extends Thread {
        private InitializationThread() {
        }

        public void run() {
            super.run();
            if (!RegionActivity.this.activityShouldDestroy) {
                // The progress bar shown here is removed at the end of OfflineDetailRunnable.
                RegionActivity.this.addProgressBar(Boolean.valueOf(true), null);
                JSONObject regionDetail = null;
                if (RegionActivity.this.checkForNetwork()) {
                    regionDetail = RegionActivity.this.performRequestToWebserviceOnThread("region-detail?id=" + String.valueOf(RegionActivity.this.id), true);
                }
                JSONObject listingsData = new JSONObject();
                // Parallel arrays: each listing type number pairs with the region detail field at
                // the same index, and 21 pairs with listings_cms.
                int[] listingsType = new int[]{2, 3, 4, 5, 9, 10, 21};
                if (regionDetail != null) {
                    String[] listingsName = new String[]{"attractions", "events", "food", "accommodations", "pthistory", "tasteny", "listings_cms"};
                    for (int i = 0; i < listingsType.length; i++) {
                        int type = listingsType[i];
                        String name = listingsName[i];
                        try {
                            // Each field holds a comma-separated id list. A missing field throws,
                            // which is caught below and skips only that category.
                            String listings = regionDetail.getString(name);
                            if (!(listings == null || listings.isEmpty())) {
                                // The default request is a location search using the saved
                                // latitude and longitude preferences.
                                String pathToAPI = "search/find?lat=" + RegionActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "&extended=true&long=" + RegionActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LONG") + "&only_normal=true";
                                String[] listingsArray = listings.split(",");
                                // Type 21 replaces that path with the CMS list endpoint. For
                                // example, ids "12,34" build listingcms/list?id[]=12&id[]=34.
                                if (type == 21) {
                                    pathToAPI = "listingcms/list";
                                    boolean isFirst = true;
                                    for (String listingsId : listingsArray) {
                                        StringBuilder append = new StringBuilder().append(pathToAPI);
                                        pathToAPI = isFirst ? "?id[]=" + listingsId : "&id[]=" + listingsId;
                                        pathToAPI = append.append(pathToAPI).toString();
                                        isFirst = false;
                                    }
                                } else {
                                    // Other types repeat the type with every id. For example, ids
                                    // "12,34" for type 4 append &type[]=4&id[]=12&type[]=4&id[]=34
                                    // to the search path.
                                    for (String listingsId2 : listingsArray) {
                                        pathToAPI = pathToAPI + "&type[]=" + String.valueOf(type);
                                        pathToAPI = pathToAPI + "&id[]=" + listingsId2;
                                    }
                                }
                                JSONArray jsonArray = null;
                                JSONObject listingsResult = RegionActivity.this.performRequestToWebserviceOnThread(pathToAPI, true);
                                // The result array is read from "listing" when present, otherwise
                                // from "records". If neither key exists, the exception skips this
                                // category.
                                if (listingsResult.has("listing")) {
                                    jsonArray = listingsResult.getJSONArray("listing");
                                }
                                if (jsonArray == null) {
                                    jsonArray = listingsResult.getJSONArray("records");
                                }

                                // Stored under the type number as a string, or under "editorial"
                                // for type 21; OfflineDetailRunnable reads the same keys.
                                String typeKey = type == 21 ? "editorial" : String.valueOf(type);
                                listingsData.put(typeKey, jsonArray);
                            }
                        } catch (Exception e) {
                            Log.e("iloveny", Log.getStackTraceString(e));
                        }
                    }
                }

                // Posted even when regionDetail is null; the runnable then loads the cached copy
                // instead.
                RegionActivity.this.runOnUiThread(new OfflineDetailRunnable(regionDetail, listingsData));
            }
        }
    }

    /**
     * Toggles the region's favorite entry: it removes the entry if present and adds it otherwise,
     * handing the heart button and its progress bar to the favorites store.
     */
    public class FavoritesTimerTask extends TimerTask {
        public View view;

        public void run() {
            ProgressBar progress;
            if (RegionActivity.this.favorites.is(7, RegionActivity.this.id)) {
                Button button = (Button) RegionActivity.this.findViewById(R.id.action_bar_love);
                progress = (ProgressBar) RegionActivity.this.findViewById(R.id.action_bar_love_progress);
                RegionActivity.this.favorites.remove(7, RegionActivity.this.id, button, progress);
                return;
            }
            Button button2 = (Button) RegionActivity.this.findViewById(R.id.action_bar_love);
            progress = (ProgressBar) RegionActivity.this.findViewById(R.id.action_bar_love_progress);
            RegionActivity.this.favorites.add(7, RegionActivity.this.id, button2, progress);
        }
    }

    /**
     * Builds the list on the UI thread from fresh data when available, otherwise from the cache.
     * The order is gallery or headline, subhead, one block per tile category, featured editorial,
     * and then an analytics screen view.
     */
    private class OfflineDetailRunnable implements Runnable {
        private JSONObject data;
        private JSONObject listingsData;

        OfflineDetailRunnable(JSONObject data, JSONObject listingsData) {
            this.data = data;
            this.listingsData = listingsData;
        }

        public void run() {
            // Skipped entirely when the activity is being destroyed, including removal of the
            // progress bar.
            if (!RegionActivity.this.activityShouldDestroy) {
                // Clears earlier content so the list is rebuilt from scratch on each run.
                RegionActivity.this.offlineDetailAdapter.clear();
                RegionActivity.this.offlineDetailAdapter.notifyDataSetChanged();
                JSONObject regionDetail = this.data;
                boolean isFromCached = false;
                if (regionDetail == null) {
                    // Without fresh detail, the cached region entry is used. isFromCached also
                    // switches the tile and editorial data to the cached lists.
                    regionDetail = Cached.get(RegionActivity.this, 7, RegionActivity.this.id.intValue());
                    isFromCached = true;
                }
                if (regionDetail != null) {
                    try {
                        JSONArray jsonArray = regionDetail.getJSONArray("files");
                        List<String> images = null;
                        if (jsonArray != null && jsonArray.length() > 0) {
                            images = new ArrayList();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject file = jsonArray.getJSONObject(i);
                                // Only entries whose type is "file" become gallery images. An
                                // entry with an unreadable url is logged and skipped.
                                if (file.getString("type").equals("file")) {
                                    try {
                                        images.add(file.getString("url"));
                                    } catch (Exception e) {
                                        Log.e("iloveny", Log.getStackTraceString(e));
                                    }
                                }
                            }
                        }
                        // With no images, the list gets a plain headline with the name. With any
                        // images, it gets a slideshow gallery sized to the screen in both
                        // dimensions, carrying the region id and name.
                        if (images == null || images.size() <= 0) {
                            if (regionDetail.has("name")) {
                                OfflineDetailItem item = new OfflineDetailItem();
                                item.initializeHeadline(regionDetail.getString("name"));
                                RegionActivity.this.offlineDetailAdapter.add(item);
                            }
                        } else {
                            OfflineDetailItem item2 = new OfflineDetailItem();
                            item2.initializeSlideshowGallery((String[]) images.toArray(new String[images.size()]), RegionActivity.this.getScreenSize(false), RegionActivity.this.getScreenSize(false), RegionActivity.this.id.intValue(), regionDetail.getString("name"));
                            RegionActivity.this.offlineDetailAdapter.add(item2);
                        }
                        if (regionDetail.has("subhead")) {
                            OfflineDetailItem item22 = new OfflineDetailItem();
                            item22.initializeText(regionDetail.getString("subhead"));
                            RegionActivity.this.offlineDetailAdapter.add(item22);
                        }
                        // The cached lists are read on every run but used only when isFromCached.
                        final JSONObject cachedData = new Cached(RegionActivity.this).getCached(true);
                        try {
                            // The cache names this category paththroughhistory while the region
                            // detail fetch used pthistory; fresh data is keyed by type number
                            // instead.
                            int[] tilesType = new int[]{2, 3, 4, 5, 9, 10};
                            String[] tilesName = new String[]{"attractions", "events", "food", "accommodations", "paththroughhistory", "tasteny"};
                            for (int i2 = 0; i2 < tilesType.length; i2++) {
                                int type = tilesType[i2];
                                String name = tilesName[i2];
                                JSONArray tilesData;
                                if (isFromCached) {
                                    // A missing cache key throws here, and the outer catch then
                                    // ends all remaining tile categories.
                                    tilesData = cachedData.getJSONArray(name);
                                } else {
                                    try {
                                        tilesData = this.listingsData.getJSONArray(String.valueOf(type));
                                    } catch (Exception e2) {
                                        Log.e("iloveny", Log.getStackTraceString(e2));
                                        // A category with no fetched data is logged and skipped.
                                        tilesData = null;
                                    }
                                }
                                if (tilesData != null && tilesData.length() > 0) {
                                    List<OfflineDetailItem> tilesItems = new ArrayList();
                                    // Listings are paired up, two per tiles item; the "Origin" values belong to the first one
                                    OfflineDetailItem tilesItem = null;
                                    // Counts how many listings the pending pair holds: 0 none, 1
                                    // first stored, 2 complete.
                                    int tilesState = 0;
                                    String tilesTitleOrigin = null;
                                    String tilesTitle = null;
                                    String tilesColorOrigin = null;
                                    String tilesColor = null;
                                    int tilesIdOrigin = 0;
                                    int tilesId = 0;
                                    float tilesLatitudeOrigin = 0.0f;
                                    float tilesLongitudeOrigin = 0.0f;
                                    float tilesLatitude = 0.0f;
                                    float tilesLongitude = 0.0f;
                                    String tilesStartDateOrigin = null;
                                    String tilesStartDate = null;
                                    String tilesImageOrigin = null;
                                    String tilesImage = null;
                                    for (int i3 = 0; i3 < tilesData.length(); i3++) {
                                        JSONObject item4;
                                        item4 = tilesData.getJSONObject(i3);

                                        boolean insideRegion = true;
                                        // A listing without a regionid counts as inside the
                                        // region. A string value is a comma-separated id list, and
                                        // any other value is compared as a single int. A
                                        // non-numeric piece throws, and the outer catch stops the
                                        // remaining categories.
                                        if (item4.has("regionid")) {
                                            if (item4.get("regionid") instanceof String) {
                                                insideRegion = false;
                                                for (String item : item4.getString("regionid").split(",")) {
                                                    if (Integer.valueOf(item).equals(RegionActivity.this.id)) {
                                                        insideRegion = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                insideRegion = item4.getInt("regionid") == RegionActivity.this.id.intValue();
                                            }
                                        }
                                        if (insideRegion) {
                                            // The first listing of a pair opens a new tiles item
                                            // and fills the Origin fields.
                                            if (tilesState == 0) {
                                                tilesItem = new OfflineDetailItem();
                                                tilesTitleOrigin = item4.getString("name");
                                                tilesIdOrigin = item4.getInt("id");
                                                tilesColorOrigin = item4.getString("metro_color");
                                                tilesLatitudeOrigin = (float) item4.getDouble("latitude");
                                                tilesLongitudeOrigin = (float) item4.getDouble("longitude");
                                                if (item4.has("startdate")) {
                                                    try {
                                                        // Drops the fraction from the date text, so
                                                        // "...10:00:00.000000" becomes "...10:00:00".
                                                        tilesStartDateOrigin = item4.getJSONObject("startdate").getString("date").replace(".000000", "");
                                                    } catch (Exception e3) {
                                                        Log.e("iloveny", Log.getStackTraceString(e3));
                                                    }
                                                }
                                                try {
                                                    // The image source falls back from image to photo to
                                                    // thumbnail.
                                                    if (item4.has("image")) {
                                                        tilesImageOrigin = item4.getString("image");
                                                    } else if (item4.has("photo")) {
                                                        tilesImageOrigin = item4.getString("photo");
                                                    } else if (item4.has("thumbnail")) {
                                                        tilesImageOrigin = item4.getString("thumbnail");
                                                    }
                                                } catch (Exception e4) {
                                                    Log.e("iloveny", Log.getStackTraceString(e4));
                                                }
                                                tilesState = 1;
                                            } else {
                                                // The second listing fills the unsuffixed fields and
                                                // completes the pair.
                                                tilesTitle = item4.getString("name");
                                                tilesId = item4.getInt("id");
                                                tilesColor = item4.getString("metro_color");
                                                tilesLatitude = (float) item4.getDouble("latitude");
                                                tilesLongitude = (float) item4.getDouble("longitude");
                                                if (item4.has("startdate")) {
                                                    try {
                                                        tilesStartDate = item4.getJSONObject("startdate").getString("date").replace(".000000", "");
                                                    } catch (Exception e32) {
                                                        Log.e("iloveny", Log.getStackTraceString(e32));
                                                    }
                                                }
                                                try {
                                                    if (item4.has("image")) {
                                                        tilesImage = item4.getString("image");
                                                    } else if (item4.has("photo")) {
                                                        tilesImage = item4.getString("photo");
                                                    } else if (item4.has("thumbnail")) {
                                                        tilesImage = item4.getString("thumbnail");
                                                    }
                                                } catch (Exception e42) {
                                                    Log.e("iloveny", Log.getStackTraceString(e42));
                                                }
                                                tilesState = 2;
                                            }
                                            // A complete pair becomes one tiles item. The titles,
                                            // colors, dates, images and ids are then reset and the
                                            // state returns to 0 for the next pair.
                                            if (tilesState == 2) {
                                                tilesItem.initializeTiles(tilesTitleOrigin, tilesTitle, tilesColorOrigin, tilesColor, type, tilesIdOrigin, tilesId, RegionActivity.this.getScreenSize(false), tilesLatitudeOrigin, tilesLongitudeOrigin, tilesLatitude, tilesLongitude, tilesStartDateOrigin, tilesStartDate, tilesImageOrigin, tilesImage);
                                                tilesItems.add(tilesItem);
                                                tilesTitleOrigin = null;
                                                tilesTitle = null;
                                                tilesColorOrigin = null;
                                                tilesColor = null;
                                                tilesStartDateOrigin = null;
                                                tilesStartDate = null;
                                                tilesImageOrigin = null;
                                                tilesImage = null;
                                                tilesIdOrigin = 0;
                                                tilesId = 0;
                                                tilesState = 0;
                                            }
                                        }
                                    }
                                    // An odd count leaves a half pair, which is added as a tiles
                                    // item with no second title or color and a second id of 0. For
                                    // example, five in-region listings give two pairs and one
                                    // single.
                                    if (tilesState != 0) {
                                        tilesItem.initializeTiles(tilesTitleOrigin, null, tilesColorOrigin, null, type, tilesIdOrigin, 0, RegionActivity.this.getScreenSize(false), tilesLatitudeOrigin, tilesLongitudeOrigin, tilesLatitude, tilesLongitude, tilesStartDateOrigin, tilesStartDate, tilesImageOrigin, tilesImage);
                                        tilesItems.add(tilesItem);
                                    }
                                    // A category with no in-region listings adds nothing, not even
                                    // its subheadline.
                                    if (tilesItems.size() > 0) {
                                        OfflineDetailItem subheadlineItem = new OfflineDetailItem();
                                        switch (type) {
                                            case 1:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Collections));
                                                break;
                                            case 2:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Attractions));
                                                break;
                                            case 3:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Events));
                                                break;
                                            case 4:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Food_amp_Drink));
                                                break;
                                            case 5:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Places_to_Stay));
                                                break;
                                            case 11:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Audio_Tours));
                                                break;
                                            case 9:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Top_Path_Through_History));
                                                break;
                                            case 10:
                                                subheadlineItem.initializeSubheadline(RegionActivity.this.getString(R.string.Taste_NY));
                                                break;
                                        }
                                        RegionActivity.this.offlineDetailAdapter.add(subheadlineItem);

                                        // The first two tiles items are always shown. Later ones
                                        // are shown only when offline; online, they keep their
                                        // existing tilesHidden value and a More row is added
                                        // instead, which moreClicked uses to reveal them.
                                        final Boolean hasConnection = RegionActivity.this.checkForNetwork();
                                        int k = 0;
                                        for (OfflineDetailItem item5 : tilesItems) {
                                            if (k > 1) {
                                                if (!hasConnection) {
                                                    item5.tilesHidden = false;
                                                }
                                            } else {
                                                item5.tilesHidden = false;
                                            }
                                            RegionActivity.this.offlineDetailAdapter.add(item5);
                                            k++;
                                        }
                                        // The More row is added only when online and after at
                                        // least one tiles item.
                                        if (k > 0 && hasConnection) {
                                            OfflineDetailItem moreItem = new OfflineDetailItem();
                                            switch (type) {
                                                case 1:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Collections), type, RegionActivity.this.id);
                                                    break;
                                                case 2:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Attractions), type, RegionActivity.this.id);
                                                    break;
                                                case 3:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Events), type, RegionActivity.this.id);
                                                    break;
                                                case 4:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Food_amp_Drink), type, RegionActivity.this.id);
                                                    break;
                                                case 5:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Places_to_Stay), type, RegionActivity.this.id);
                                                    break;
                                                case 11:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Audio_Tours), type, RegionActivity.this.id);
                                                    break;
                                                case 9:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Path_Through_History), type, RegionActivity.this.id);
                                                    break;
                                                case 10:
                                                    moreItem.initializeMore(RegionActivity.this.getString(R.string.More_Taste_NY), type, RegionActivity.this.id);
                                                    break;
                                            }
                                            RegionActivity.this.offlineDetailAdapter.add(moreItem);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e15) {
                            Log.e("iloveny", "Exception: " + Log.getStackTraceString(e15));
                        }
                        try {
                            JSONArray jsonArrayEditorial;
                            if (isFromCached) {
                                // Editorial entries come from the cached listingCMS list or from
                                // the fetched editorial key.
                                jsonArrayEditorial = cachedData.getJSONArray("listingCMS");
                            } else {
                                jsonArrayEditorial = this.listingsData.getJSONArray("editorial");
                            }
                            if (jsonArrayEditorial != null && jsonArrayEditorial.length() > 0) {
                                List<OfflineDetailItem> editorialItems = new ArrayList();

                                // The subheadline is the first element, so editorialItems.size() >
                                // 1 below means at least one in-region entry exists; otherwise
                                // nothing is added.
                                OfflineDetailItem subheadlineItem2 = new OfflineDetailItem();
                                subheadlineItem2.initializeSubheadline(RegionActivity.this.getString(R.string.Featured_Content));
                                editorialItems.add(subheadlineItem2);

                                for (int i5 = 0; i5 < jsonArrayEditorial.length(); i5++) {
                                    JSONObject item6 = jsonArrayEditorial.getJSONObject(i5);

                                    boolean insideRegionEditorial = true;
                                    // Unlike tiles, an editorial entry must carry a regionid: get
                                    // throws when it is absent, and the catch ends the editorial
                                    // block. Empty pieces of a comma list are skipped.
                                    if (item6.get("regionid") instanceof String) {
                                        insideRegionEditorial = false;
                                        for (String item7 : item6.getString("regionid").split(",")) {
                                            if (!item7.isEmpty() && Integer.valueOf(item7).equals(RegionActivity.this.id)) {
                                                insideRegionEditorial = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        insideRegionEditorial = item6.getInt("regionid") == RegionActivity.this.id.intValue();
                                    }

                                    if (insideRegionEditorial) {
                                        OfflineDetailItem editorialItem = new OfflineDetailItem();
                                        // Each entry receives the list view as well as its JSON.
                                        editorialItem.InitEditorial(item6, RegionActivity.this.offlineDetailList);
                                        editorialItems.add(editorialItem);
                                    }
                                }
                                if (editorialItems.size() > 1) {
                                    RegionActivity.this.offlineDetailAdapter.addAll(editorialItems);
                                }
                            }
                        } catch (Exception e16) {
                            Log.e("iloveny", Log.getStackTraceString(e16));
                        }
                        try {
                            // The screen view is reported as "Region - <name>" only when online.
                            if (RegionActivity.this.checkForNetwork()) {
                                String regionName = "Region - " + regionDetail.getString("name");
                                RegionActivity.this.sendScreenView(regionName, null, regionName);
                            }
                        } catch (Exception e17) {
                            Log.e("iloveny", Log.getStackTraceString(e17));
                        }
                    } catch (Exception e18) {
                        Log.e("iloveny", "Exception: " + Log.getStackTraceString(e18));
                    }
                } else {
                    // Neither fresh nor cached detail exists, so an alert is shown and the list
                    // stays empty.
                    RegionActivity.this.showAlert(RegionActivity.this.getString(R.string.cached_error), RegionActivity.this.getString(R.string.cached_error_load_msg), false);
                }
                // Removes the progress bar added by InitializationThread, whichever outcome came
                // before.
                RegionActivity.this.removeProgressBar();
            }
        }
    }
}
