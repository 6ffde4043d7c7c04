/*
 * Shows one adventure, whose id comes from the saved bundle or the launching intent. A
 * low-priority background thread gathers its JSON from favorites, then the cache, then the
 * webservice, where a non-null response wins. It sends typed Task messages in a fixed order to a
 * main-looper handler, which builds the image gallery, the list of content blocks and the heart
 * animation. A scroll listener switches the action bar between a transparent header over the
 * gallery and a white bar once the gallery has scrolled away. Taps on the heart toggle the
 * favorite through a delayed task, and animationDrawableFinished rebuilds the one-shot animation
 * for the next tap.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.GalleryScrollView;
import com.fg.iloveny.Model.IAdvancedAnimationDrawableCallback;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.SquareImageView;
import com.google.android.gms.iid.InstanceID;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdventureV2Activity extends CoreExtendedActivity implements IMediaCacheImageCallback, IAdvancedAnimationDrawableCallback
{
    /**
     * These gallery views are looked up in initGallery, which runs on the UI thread when the
     * "gallery" task arrives, so they stay null until the data has loaded.
     */
    private TextView region;
    private ImageView galleryGradient;
    private LinearLayout galleryTitleContainer;
    private TextView galleryTitle;
    private GalleryScrollView galleryScrollView;
    private View galleryDummy;

    private ScrollView scrollView;

    /**
     * The id is guarded by a lock because the UI thread writes it, while InitializationRunnable
     * and FavoritesTimerTask read it from other threads; it is 0 when neither the bundle nor the
     * intent supplies one.
     */
    private int _adventureId;
    private final Object adventureIdLocker = new Object();
    private int getAdventureId() { synchronized (adventureIdLocker) { return _adventureId; } }
    private void setAdventureId(int __adventureId) { synchronized (adventureIdLocker) { _adventureId = __adventureId; } }

    /**
     * The init thread writes this and FavoritesTimerTask reads it; it stays null when no source
     * produced data.
     */
    private JSONObject _adventureData;
    private final Object adventureDataLocker = new Object();
    private JSONObject getAdventureData() { synchronized (adventureDataLocker) { return _adventureData; } }
    /**
     * Returns a deep copy, made by serialising and reparsing under the lock, so the caller can
     * read it without holding the lock; before any data is set, toString on null throws, and the
     * catch logs it and returns null.
     */
    private JSONObject getAdventureDataForLocal()
    {
        synchronized (adventureDataLocker)
        {
            try
            {
                return new JSONObject(_adventureData.toString());
            }
            catch (Exception e)
            {
                Log.e("iloveny", Log.getStackTraceString(e));
                return null;
            }
        }
    }
    private void setAdventureData(JSONObject __adventureData) { synchronized (adventureDataLocker) { _adventureData = __adventureData; } }

    /**
     * isFavorited mirrors the heart state and picks the start state of each new heart animation;
     * actionBarVisible lets the scroll listener act only on transitions; galleryHasImages is set
     * once initGallery receives at least one URL and is never reset.
     */
    private boolean isFavorited = false;
    private boolean actionBarVisible = false;
    private boolean galleryHasImages = false;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the id lets a recreated activity restore it from the bundle instead of the
        // intent.
        outState.putInt("adventureId", getAdventureId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Base setup first; core, action bar and extended parts are initialised once the layout is set
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adventure_v2);
        initAndroid = false;

        // The second super.onCreate runs with initAndroid false and the three other flags true,
        // the reverse of the first call.
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        super.onCreate(savedInstanceState);

        actionBarShowButtons(false, false, true, false, false);
        actionBarShowUpWhite();

        // Starts with the centre dummy shown; updateGalleryVisibility hides it again when the
        // adventure has no images.
        findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        // Registered before any data exists; the listener does nothing until galleryHasImages
        // becomes true.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new HeaderOnScrollChangedListener());

        // On recreation the id comes only from the bundle, and _adventureId stays 0 if the key is
        // absent; on first launch a missing extra also gives 0.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("adventureId")) { setAdventureId(savedInstanceState.getInt("adventureId")); }
        }
        else { setAdventureId(getIntent().getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0)); }

        final Button button = (Button) findViewById(R.id.action_bar_love);
        // The static heart is frame 00034 when favorited and 00008 otherwise, the same end frames
        // (8 and 34) that initAnimation later animates between.
        if (favorites.is(1, getAdventureId()))
        {
            isFavorited = true;
            button.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034);
            button.setContentDescription(getString(R.string.UnFavorite));
        }
        else
        {
            isFavorited = false;
            button.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008);
            button.setContentDescription(getString(R.string.Favorite));
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps wait only for a running heart animation (animationDrawableFinished ends
                // the wait); the animation arrives after the screen loads, and without it nothing
                // would end the wait.
                if (animationFinished)
                {
                    animationFinished = animationDrawable == null;

                    // The toggle runs in a FavoritesTimerTask 50 ms later rather than here, and
                    // the tapped view goes with it as the button for favorites to update.
                    FavoritesTimerTask task = new FavoritesTimerTask();
                    task.view = v;
                    scheduleOnce(task, 50L);

                    if (animationDrawable != null)
                    {
                        // The animation becomes the button background before it starts so its
                        // frames play on the heart itself.
                        v.setBackground(animationDrawable);

                        animationDrawable.start();
                    }
                }
            }
        });

        checkForNetworkWithAlert(false);

        // Loading runs off the UI thread at minimum priority; every view change it causes comes
        // back through the handler in InitializationRunnable.
        Thread initRunnable = new Thread(new InitializationRunnable());
        initRunnable.setPriority(Thread.MIN_PRIORITY);
        initRunnable.start();
    }

    /**
     * Toggles the favorite for the current adventure, deciding between add and remove from the
     * favorites store when it runs, not from isFavorited.
     */
    private class FavoritesTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Stays the literal "null" when the data has not loaded or lacks a name, since
            // getString throws and the catch leaves the default.
            String analyticsName = "null";

            try
            {
                JSONObject adventureData = getAdventureDataForLocal();
                if (adventureData != null) { analyticsName = adventureData.getString("name"); }
            }
            catch (Exception e)
            {
                Log.e("iloveny", Log.getStackTraceString(e));
            }

            // Both branches hand the love button and its progress bar to favorites; the
            // screen-view event is sent only when a network is available.
            if (favorites.is(1, getAdventureId()))
            {
                favorites.remove(1, getAdventureId(), (Button) view, (ProgressBar) findViewById(R.id.action_bar_love_progress));

                if (checkForNetwork())
                {
                    sendScreenView("Unfavorited - Collections - " + analyticsName, null, "Unfavorited - Collections - " + analyticsName);
                }
            }
            else
            {
                favorites.add(1, getAdventureId(), (Button) view, (ProgressBar) findViewById(R.id.action_bar_love_progress));

                if (checkForNetwork())
                {
                    sendScreenView("Favorited - Collections - " + analyticsName, null, "Favorited - Collections - " + analyticsName);
                }
            }
        }

        /**
         * Set by the click listener before scheduling, and cast to Button, so it must be the love
         * button.
         */
        public View view;
    }

    /**
     * Loads the adventure and sends UI work as Task messages: "start", then "analytics",
     * "gallery", "content" and "animation" when data exists, and always "end".
     */
    private class InitializationRunnable implements Runnable
    {
        /**
         * Bound to the main looper, so each case touches views on the UI thread; messages from the
         * single loader thread arrive in the order sent, and an unknown type is ignored.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                Task task = (Task)msg.obj;

                switch (task.type)
                {
                    case "start":
                    {
                        addProgressBar(true, null);
                        break;
                    }
                    case "gallery":
                    {
                        initGallery(task.text, task.region, task.imageUrls);
                        break;
                    }
                    case "content":
                    {
                        generateContent(task.blocks);
                        break;
                    }
                    case "analytics":
                    {
                        if (checkForNetwork()) { sendScreenView("Collection - " + task.text, task.text, "Collection"); }
                        break;
                    }
                    case "animation":
                    {
                        // Until this runs, taps still toggle the favorite but play no animation.
                        animationDrawable = task.animationDrawable;
                        break;
                    }
                    case "end":
                    {
                        removeProgressBar();
                        break;
                    }
                }
            }
        };

        @Override
        public void run()
        {
            // "start" goes first so the progress bar shows while loading; "end" is sent after the
            // try block, so the bar is removed even when no data is found or parsing throws.
            Message msg = new Message();
            msg.obj = new Task("start");

            uiHandler.sendMessage(msg);

            JSONObject adventureData = null;

            // Source priority: the favorites copy, else the cache, then a non-null webservice
            // reply replaces either; offline with cached data shows the cached copy, and a failed
            // request keeps whichever fallback was found.
            if (favorites.is(1, getAdventureId())) { adventureData = favorites.get(1, getAdventureId()); }
            if (adventureData == null) { if (Cached.is(AdventureV2Activity.this, 1, getAdventureId())) { adventureData = Cached.get(AdventureV2Activity.this, 1, getAdventureId()); } }

            if (checkForNetwork())
            {
                // For id 42 the endpoint begins "listing-item/adventure?id=42", followed by the
                // instance id and the saved latitude and longitude from preferences.
                String endpoint = "listing-item/adventure?id=" + String.valueOf(getAdventureId());
                endpoint += "&iid=" + InstanceID.getInstance(AdventureV2Activity.this).getId();
                endpoint += "&lat=" + loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "&long=" + loadFromPreferencesString("PREFERENCES_LOCATION_LONG");

                JSONObject temp = performRequestToWebserviceOnThread(endpoint, true);
                if (temp != null) { adventureData = temp; }
            }

            // If all three sources fail, the only messages sent are "start" and "end".
            if (adventureData != null)
            {
                setAdventureData(adventureData);

                try
                {
                    String name = "";
                    // The name is sent for analytics only when it is a string; otherwise it stays
                    // "", and updateGalleryVisibility then hides the gallery title.
                    if (adventureData.has("name") && adventureData.get("name") instanceof String)
                    {
                        name = adventureData.getString("name");

                        msg = new Message();
                        Task task = new Task("analytics");
                        task.text = adventureData.getString("name");
                        msg.obj = task;
                        uiHandler.sendMessage(msg);
                    }

                    String[] imageUrls = null;

                    // The "photo" URL is used as given and becomes the first gallery entry, while
                    // "images" URLs get MediaUrl() prepended.
                    if (adventureData.has("photo") && adventureData.get("photo") instanceof String)
                    {
                        String url = adventureData.getString("photo");
                        if (url != null && !url.isEmpty())
                        {
                            imageUrls = new String[]{url};
                        }
                    }

                    // With a photo and 3 images the array grows to 4, with the photo at 0 and j =
                    // 1 so the images fill slots 1 to 3; with no photo they fill from slot 0.
                    if (adventureData.has("images") && adventureData.get("images") instanceof JSONArray)
                    {
                        JSONArray images = adventureData.getJSONArray("images");
                        int j = 0;
                        if (imageUrls == null) { imageUrls = new String[images.length()]; }
                        else
                        {
                            String[] temp = new String[imageUrls.length + images.length()];
                            System.arraycopy(imageUrls, 0, temp, 0, imageUrls.length);
                            j = imageUrls.length;
                            imageUrls = temp;
                        }

                        for (int i = 0; i < images.length(); i++)
                        {
                            JSONObject image = images.getJSONObject(i);
                            if (image.has("url") && image.get("url") instanceof String)
                            {
                                String url = MediaUrl() + image.getString("url");
                                imageUrls[j + i] = url;
                            }
                        }
                    }

                    String __region = null;

                    // A missing "regionid" leaves the region null, and its label is then not set;
                    // a non-integer value throws, and the catch skips the gallery, content and
                    // animation messages.
                    if (adventureData.has("regionid"))
                    {
                        int regionId = adventureData.getInt("regionid");
                        __region = MainActivity.getNameForRegion(regionId);
                    }

                    msg = new Message();
                    Task task = new Task("gallery");
                    task.text = name;
                    task.region = __region;
                    task.imageUrls = imageUrls;
                    msg.obj = task;
                    uiHandler.sendMessage(msg);

                    // Content blocks are sent only when "blocks" is an array, so the content area
                    // stays untouched otherwise.
                    if (adventureData.has("blocks") && adventureData.get("blocks") instanceof JSONArray)
                    {
                        msg = new Message();
                        task = new Task("content");
                        task.blocks = adventureData.getJSONArray("blocks");
                        msg.obj = task;
                        uiHandler.sendMessage(msg);
                    }

                    // Built off the UI thread with the current isFavorited; this activity is
                    // passed as its callback, so animationDrawableFinished runs when it ends.
                    AdvancedAnimationDrawable heartAnimation = new AdvancedAnimationDrawable();
                    heartAnimation.initAnimation(AdventureV2Activity.this, "heart_like_top_with_shadow_", 8, 34, 5, 1200, AdventureV2Activity.this, null, isFavorited);
                    heartAnimation.setOneShot(true);

                    msg = new Message();
                    task = new Task("animation");
                    task.animationDrawable = heartAnimation;
                    msg.obj = task;
                    uiHandler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }

            msg = new Message();
            msg.obj = new Task("end");
            uiHandler.sendMessage(msg);
        }

        /**
         * Plain carrier for one handler message; only the fields its type uses are filled.
         */
        private class Task
        {
            public Task(String __type) { type = __type; }

            public String type;
            public String text;
            public String region;
            public String[] imageUrls;
            public JSONArray blocks;
            public AdvancedAnimationDrawable animationDrawable;
        }
    }

    /**
     * The threshold is the scroll view's width minus the action bar height in pixels: with a width
     * of 1080 and a bar of 168, scrolling to 912 or more turns the bar white with the first
     * gallery image behind it, and going back below 912 makes it transparent again.
     */
    private class HeaderOnScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener
    {
        @Override
        public void onScrollChanged()
        {
            if (galleryHasImages)
            {
                int scrollViewY = scrollView.getScrollY();

                // The scrollViewY > 0 test keeps the bar from switching at the top, where a width
                // of 0 before layout would give a negative threshold.
                if (scrollViewY > 0 && scrollViewY >= (scrollView.getWidth() - getResources().getDimension(R.dimen.action_bar_height)) && !actionBarVisible)
                {
                    actionBarVisible = true;

                    actionBarSetTitleImage(R.drawable.action_bar_image_main_white);
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);
                    actionBarBackground(R.color.white);
                    actionBarShowDelimiter();
                    ImageView backgroundImage = (ImageView)findViewById(R.id.action_bar_background);
                    backgroundImage.setVisibility(View.VISIBLE);
                    backgroundImage.setImageBitmap(galleryScrollView.firstImage);
                    findViewById(R.id.action_bar_background_overlay).setVisibility(View.VISIBLE);
                }
                else if (scrollViewY < (scrollView.getWidth() - getResources().getDimension(R.dimen.action_bar_height)) && actionBarVisible)
                {
                    actionBarVisible = false;

                    // Leaving the white mode hides the title image container directly, where
                    // entering it sets the image through actionBarSetTitleImage.
                    findViewById(R.id.action_bar_title_image_container).setVisibility(View.GONE);
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);
                    actionBarBackground(R.color.transparent);
                    actionBarHideDelimiter();
                    ImageView backgroundImage = (ImageView)findViewById(R.id.action_bar_background);
                    backgroundImage.setVisibility(View.GONE);
                    backgroundImage.setImageBitmap(null);
                    findViewById(R.id.action_bar_background_overlay).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void loadImageFromCacheFinished(Bitmap temp, ImageView imageView, Object index)
    {
        // MediaCache calls this with the loaded bitmap; the index argument is ignored, and a null
        // target view means nothing is drawn.
        if (imageView != null) { imageView.setImageBitmap(temp); }
    }

    /**
     * Runs on the UI thread from the "gallery" task; the region text is set only when a name was
     * resolved, and galleryHasImages is set only for a non-empty URL array.
     */
    private void initGallery(String name, String __region, String[] imageUrls)
    {
        galleryGradient = (ImageView)findViewById(R.id.gallery_title_gradient);
        galleryTitleContainer = (LinearLayout)findViewById(R.id.gallery_title_container);
        galleryDummy = findViewById(R.id.gallery_dummy);
        galleryTitle = (TextView) findViewById(R.id.gallery_title);
        galleryScrollView = (GalleryScrollView) findViewById(R.id.gallery_scrollview);
        region = (TextView) findViewById(R.id.adventure_region);

        if (galleryTitle != null)
        {
            galleryTitle.setText(name);
            galleryTitle.setTypeface(getHelveticaLtBold());
        }

        if (galleryScrollView != null)
        {
            if (imageUrls != null && imageUrls.length > 0)
            {
                LinearLayout layout = (LinearLayout) findViewById(R.id.gallery_navigation);

                // The gallery gets the navigation layout, listing type 1 and the adventure id
                // together with the URLs.
                galleryScrollView.initGallery(imageUrls, layout, 1, getAdventureId());

                galleryHasImages = true;
            }
        }

        if (__region != null)
        {
            region.setText(__region);
            region.setTypeface(getHelveticaLtBold());
        }

        updateGalleryVisibility();
    }

    /**
     * Switches between two layouts: with images, a white title over a gradient and a transparent
     * action bar; without them, a black title, a white bar with delimiter and no region label.
     */
    private void updateGalleryVisibility()
    {
        if (galleryTitle != null)
        {
            // The title and its container are shown only when the title text is non-empty.
            if (galleryTitle.getText().length() > 0)
            {
                galleryTitleContainer.setVisibility(View.VISIBLE);
                galleryTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                galleryTitleContainer.setVisibility(View.GONE);
                galleryTitle.setVisibility(View.GONE);
            }
        }

        if (galleryScrollView != null)
        {
            if (galleryHasImages)
            {
                galleryScrollView.setVisibility(View.VISIBLE);

                if (galleryGradient != null)
                {
                    galleryGradient.setVisibility(View.VISIBLE);

                    // Posted so it runs after a layout pass; reading the title container's width
                    // and height right away could give 0 before it has been measured.
                    galleryGradient.post(new Runnable() {
                        @Override
                        public void run() {
                            if (galleryGradient != null && galleryTitleContainer != null)
                            {
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(galleryTitleContainer.getWidth(), galleryTitleContainer.getHeight());
                                galleryGradient.setLayoutParams(layoutParams);

                                galleryGradient.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                if (galleryDummy != null) { galleryDummy.setVisibility(View.GONE); }

                if (galleryTitle != null)
                {
                    // Over images the title is white with a vertical margin below it; without
                    // images the margin is set back to 0.
                    galleryTitle.setTextColor(getResources().getColor(R.color.white));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)galleryTitle.getLayoutParams();
                    layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.activity_vertical_margin);
                    galleryTitle.requestLayout();
                }

                // This matches the transparent state of the scroll listener, so actionBarVisible
                // starting false agrees with what is on screen.
                findViewById(R.id.action_bar_title_image_container).setVisibility(View.GONE);
                actionBarBackground(R.color.transparent);
                actionBarHideDelimiter();
                findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);
                region.setVisibility(View.VISIBLE);
            }
            else
            {
                galleryScrollView.setVisibility(View.GONE);

                if (galleryGradient != null) { galleryGradient.setVisibility(View.GONE); }
                if (galleryDummy != null) { galleryDummy.setVisibility(View.VISIBLE); }

                if (galleryTitle != null)
                {
                    galleryTitle.setTextColor(getResources().getColor(R.color.black));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)galleryTitle.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    galleryTitle.requestLayout();
                }

                actionBarSetTitleImage(R.drawable.action_bar_image_main);
                actionBarBackground(R.color.white);
                actionBarShowDelimiter();
                findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);
                region.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button tag holds the listing JSON set in listingItem; "type" is read as a string and
     * parsed, so a non-numeric type throws, is logged, and nothing opens.
     */
    private class GoToDetail implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                JSONObject listingData = (JSONObject)v.getTag();

                int listingType = Integer.valueOf(listingData.getString("type"));
                int listingId = listingData.getInt("id");

                Intent intent = new Intent(AdventureV2Activity.this, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", listingType);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", listingId);
                startActivity(intent);
            }
            catch (Exception e)
            {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Holds the previous listing in an unbroken run; when another listing follows, the previous
     * item's listing area gets the shared params, and a text block resets this to null.
     */
    private FrameLayout lastItemLayout = null;
    /**
     * Renders nothing unless "name" is non-empty; "address1" and "city" are required keys, so if
     * either is missing getString throws before addView and the item is dropped.
     */
    private void listingItem(LinearLayout linearLayout, FrameLayout.LayoutParams layoutParams, int type, JSONObject listingData, FrameLayout frameLayout)
    {
        try
        {
            String name = listingData.getString("name");
            if (name != null && !name.isEmpty())
            {
                TextView temp = (TextView) frameLayout.findViewById(R.id.collection_collection_item_title);
                temp.setTypeface(getHelveticaLtBold());
                temp.setText(name);

                String address = listingData.getString("address1");
                String city = listingData.getString("city");
                // The subtitle joins the non-empty parts: "A" and "B" give "A, B", an empty
                // address with city "B" gives "B", and with both empty no subtitle is set.
                if (city != null && !city.isEmpty())
                {
                    if (address != null && !address.isEmpty()) { address += ", "; }
                    address += city;
                }
                if (address != null && !address.isEmpty())
                {
                    temp = (TextView)frameLayout.findViewById(R.id.collection_collection_item_subtitle);
                    temp.setTypeface(getHelveticaLtBold());
                    temp.setText(address);
                }
                frameLayout.findViewById(R.id.collection_collection_item_listing).setVisibility(View.VISIBLE);

                linearLayout.addView(frameLayout);

                String url = listingData.optString("image");
                if (url != null && !url.isEmpty())
                {
                    try
                    {
                        int listingId = listingData.getInt("id");

                        SquareImageView image = (SquareImageView) frameLayout.findViewById(R.id.collection_collection_item_image);

                        // Cached as "image_<type>_<id>.png", so an attraction (type 2) with id 17
                        // uses "image_2_17.png"; the result comes back through
                        // loadImageFromCacheFinished.
                        MediaCache.loadImageFromCache(this, url, "image_" + String.valueOf(type) + "_" + String.valueOf(listingId) + ".png", image, null, this);
                    }
                    catch (Exception e)
                    {
                        Log.e("iloveny", Log.getStackTraceString(e));
                    }
                }

                Button button = (Button)frameLayout.findViewById(R.id.collection_collection_item_button);
                button.setTag(listingData);
                button.setOnClickListener(new GoToDetail());

                // For listings A, B, text, C, only A gets the shared params, when B is added,
                // because the text block clears lastItemLayout before C.
                if (lastItemLayout != null) { lastItemLayout.findViewById(R.id.collection_collection_item_listing).setLayoutParams(layoutParams); }

                lastItemLayout = frameLayout;
            }
        }
        catch (Exception e)
        {
            Log.e("iloveny", Log.getStackTraceString(e));
        }
    }

    /**
     * Clears the content area and rebuilds it from the blocks; a fresh item view is inflated for
     * each block, even when it ends up unused.
     */
    private void generateContent(JSONArray blocksData)
    {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.adventure_content);
        if (linearLayout != null)
        {
            linearLayout.removeAllViews();

            if (blocksData != null && blocksData.length() > 0)
            {
                // Shared params for items followed by another listing: full width, fixed frame
                // height, horizontal margins on both sides and a vertical margin below.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.collection_collection_item_frame));
                layoutParams.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int)getResources().getDimension(R.dimen.activity_horizontal_margin), (int)getResources().getDimension(R.dimen.activity_vertical_margin));

                LayoutInflater inflater = getLayoutInflater();

                for (int i = 0; i < blocksData.length(); i++)
                {
                    try
                    {
                        JSONObject block = blocksData.getJSONObject(i);

                        FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.collection_collection_item, linearLayout, false);

                        // Named types read their data from a nested object under the same key with
                        // a fixed listing type (accommodation 5, attraction 2, food 4, tasteny 10,
                        // pthistory 9); any other type is parsed as the number and the block
                        // itself is the listing, and a non-numeric type throws and skips only that
                        // block.
                        String blockType = block.getString("type");

                        switch (blockType)
                        {
                            case "text":
                            {
                                String text = block.getString("text");
                                if (text != null && !text.isEmpty())
                                {
                                    TextView temp = (TextView)frameLayout.findViewById(R.id.collection_collection_item_text);
                                    temp.setText(text);
                                    temp.setTypeface(getHelveticaLtRoman());
                                    temp.setVisibility(View.VISIBLE);
                                    linearLayout.addView(frameLayout);
                                    // A text block breaks the run of listings, so the next listing
                                    // does not restyle the one before this text.
                                    lastItemLayout = null;
                                }

                                break;
                            }
                            case "accommodation":
                            {
                                listingItem(linearLayout, layoutParams, 5, block.getJSONObject("accommodation"), frameLayout);

                                break;
                            }
                            case "attraction":
                            {
                                listingItem(linearLayout, layoutParams, 2, block.getJSONObject("attraction"), frameLayout);

                                break;
                            }
                            case "food":
                            {
                                listingItem(linearLayout, layoutParams, 4, block.getJSONObject("food"), frameLayout);

                                break;
                            }
                            case "tasteny":
                            {
                                listingItem(linearLayout, layoutParams, 10, block.getJSONObject("tasteny"), frameLayout);

                                break;
                            }
                            case "pthistory":
                            {
                                listingItem(linearLayout, layoutParams, 9, block.getJSONObject("pthistory"), frameLayout);

                                break;
                            }
                            default:
                            {
                                listingItem(linearLayout, layoutParams, Integer.valueOf(blockType), block, frameLayout);

                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("iloveny", Log.getStackTraceString(e));
                    }
                }
            }

            // The area is made visible only when at least one block was added; this method never
            // hides it.
            if (linearLayout.getChildCount() > 0) { linearLayout.setVisibility(View.VISIBLE); }
        }
    }

    /**
     * Re-reads favorites on the UI thread and updates isFavorited and the button's content
     * description; the background frame is left for animationDrawableFinished to set.
     */
    public void afterFavorites()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Button button = (Button) findViewById(R.id.action_bar_love);
                    if (favorites.is(1, getAdventureId()))
                    {
                        isFavorited = true;
                        button.setContentDescription(getString(R.string.UnFavorite));
                    } else
                    {
                        isFavorited = false;
                        button.setContentDescription(getString(R.string.Favorite));
                    }
                }
                catch (Exception e)
                {
                    Log.e("iloveny", e.toString());
                }
            }
        });
    }

    /**
     * Null until the "animation" task arrives, and again briefly while animationDrawableFinished
     * swaps in a new one; animationFinished gates taps while an animation plays.
     */
    private AdvancedAnimationDrawable animationDrawable = null;
    private boolean animationFinished = true;

    /**
     * Because the animation is one-shot, it is replaced after each run: the static frame is set
     * for the current isFavorited, a new animation is built in that state, and taps are accepted
     * again.
     */
    @Override
    public boolean animationDrawableFinished(AdvancedAnimationDrawable drawable, View view)
    {
        animationDrawable = null;

        Button button = (Button)findViewById(R.id.action_bar_love);
        if (isFavorited) { button.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034); }
        else { button.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008); }

        AdvancedAnimationDrawable heartAnimation = new AdvancedAnimationDrawable();
        heartAnimation.initAnimation(this, "heart_like_top_with_shadow_", 8, 34, 5, 1200, this, null, isFavorited);
        heartAnimation.setOneShot(true);
        animationDrawable = heartAnimation;

        animationFinished = true;

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only the animation waiting for the next tap is cleared, and nulling it stops any later
        // use.
        if (animationDrawable != null)
        {
            animationDrawable.clear();
            animationDrawable = null;
        }
    }
}
