/*
 * Builds and animates the closing screen of a collection: a full-screen payoff image, headline
 * texts, a selfie button, four share buttons, a two-column grid of recommendations sorted by
 * distance, and a list of further listings loaded on a background thread. All of this is wired in
 * onActivityCreated, which needs collectionData set beforehand. setPrepareForAnimations moves the
 * views into a hidden start state. runAnimations then plays a chain of animator callbacks, stepped
 * by the shared currentAnimation counter, that reveals each part in turn and ends in a looping
 * arrow bounce. onResume and onPause restart and stop that loop.
 */
package com.fg.iloveny.Collection;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.ImageHelper;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.NetworkedActivity;
import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IMediaCacheImageCallback so MediaCache can hand the decoded payoff bitmap back
 * through loadImageFromCacheFinished.
 */
public class PayoffFragment extends BaseFragment implements IMediaCacheImageCallback {
    /**
     * Must be assigned before onActivityCreated runs; while it is null no view is filled, no
     * listing thread starts and InitializeListingsCMS is never reached.
     */
    public JSONObject collectionData = null;
    /**
     * One-shot request flag: set by setPrepareForAnimations and cleared only after the posted
     * runnable has managed to reset the views, so the reset survives re-posting while layout is
     * pending.
     */
    private boolean runPrepareForAnimations = false;
    /**
     * Step index of the reveal chain; AnimationsAnimatorListener reads it to choose the next
     * animation and then increments it, and runAnimations resets it to 0.
     */
    private int currentAnimation = 0;
    /**
     * True once the reveal chain has reached the arrow step, so onResume knows to restart the
     * bounce; runAnimations clears it at the start of a new run.
     */
    private boolean arrowShouldAnimate = false;
    /**
     * Checked in ArrowCyclicAnimatorListener.onAnimationEnd; it must be set before cancel(),
     * because a cancelled animator still reports onAnimationEnd and would otherwise schedule the
     * next bounce.
     */
    private boolean arrowShouldStop = false;
    /**
     * Direction of the arrow bounce: false means the next leg moves the arrow back to half the
     * arrow-bottom dimension, true means it moves it to y 0.
     */
    private boolean arrowAnimation = false;
    /**
     * The arrow animator currently running, replaced on every bounce leg; null when no loop is
     * active.
     */
    private ObjectAnimator arrowObjectAnimator = null;
    /**
     * Created on the main thread once the listings arrive; onDestroy clears it.
     */
    private TileAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root is stored in the inherited rootLayout field, which every later method
        // and listener reads instead of getView().
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_collection_payoff, container, false);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter's link to the ListView so the adapter no longer references the
        // destroyed view hierarchy.
        if (adapter != null) {
            adapter.listView = null;
        }
        adapter = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CoreActivity coreActivity = (CoreActivity) getActivity();
        // Everything that follows sits in one try block, so a missing required JSON key (such as
        // name, distance or metro_color) stops the rest of the setup and is only logged.
        if ((coreActivity != null) && (collectionData != null)) {
            try {
                //payoff image
                ImageView imageView = (ImageView) rootLayout.findViewById(R.id.collection_payoff_image);
                // Sizes the payoff image to the full screen width and to the usable height minus
                // the status bar, so the image fills the first screen above the content that
                // follows.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) coreActivity.getScreenSize(false), (int) coreActivity.getUseableScreenHeight() - coreActivity.getStatusBarHeight());
                imageView.setLayoutParams(layoutParams);
                try {
                    // A missing or empty payoff URL leaves the image view blank but does not stop
                    // the rest of the setup, because this inner try catches its own errors.
                    if (collectionData.has("payoff")) {
                        String imageUrl = collectionData.getString("payoff");
                        if (!imageUrl.isEmpty()) {
                            int payoffId = collectionData.getInt("id");
                            imageView.setTag(imageUrl);
                            // For collection id 7 the cache name is "image_11_7_payoff.png"; the
                            // URL is also set as the view's tag and passed as the callback tag.
                            String filename = "image_" + String.valueOf(11) + "_" + String.valueOf(payoffId) + "_payoff" + ".png";
                            MediaCache.loadImageFromCache(coreActivity, imageUrl, filename, imageView, imageUrl, this);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("iloveny", Log.getStackTraceString(ex));
                }

                //MAIN PART - Set all texts, put images into cache...
                TextView txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_headline);
                txtView.setTypeface(coreActivity.getHelveticaLtBold());

                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_subheadline);
                // Replaces every "%s" in the localized template with the collection's name; a
                // missing name key throws and ends the outer try.
                txtView.setText(getString(R.string.collection_payoff_subheadline).replace("%s", collectionData.getString("name")));
                txtView.setTypeface(coreActivity.getHelveticaLtBold());

                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_selfie_text);
                txtView.setTypeface(coreActivity.getHelveticaLtBold());

                Button btn = (Button) rootLayout.findViewById(R.id.collection_payoff_selfie);
                // Each click looks the activity up again and checks for null, because the fragment
                // can be detached by the time the button is pressed.
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DetailActivity detailActivity = (DetailActivity) getActivity();
                        if (detailActivity != null) {
                            detailActivity.goToSelfie();
                        }
                    }
                });

                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_share);
                txtView.setTypeface(coreActivity.getHelveticaLtBold());

                // share buttons forward to the current DetailActivity, if there is one
                btn = (Button) rootLayout.findViewById(R.id.button_fb);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailActivity detailActivity = (DetailActivity) getActivity();
                        if (detailActivity != null) {
                            detailActivity.shareSelfie(0);
                        }
                    }

                });

                btn = (Button) rootLayout.findViewById(R.id.button_instagram);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailActivity detailActivity = (DetailActivity) getActivity();
                        if (detailActivity != null) {
                            detailActivity.shareSelfie(1);
                        }
                    }

                });

                btn = (Button) rootLayout.findViewById(R.id.button_twitter);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailActivity detailActivity = (DetailActivity) getActivity();
                        if (detailActivity != null) {
                            detailActivity.shareSelfie(2);
                        }
                    }

                });

                btn = (Button) rootLayout.findViewById(R.id.button_email);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailActivity detailActivity = (DetailActivity) getActivity();
                        if (detailActivity != null) {
                            detailActivity.shareSelfie(3);
                        }
                    }

                });

                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_more);
                txtView.setTypeface(coreActivity.getHelveticaLtBold());

                //recommendations
                if ((collectionData.has("recommendations")) || (collectionData.has("recommendations_listings"))) {
                    // Merges both optional arrays into one, plain recommendations first, so the
                    // later sort sees all items together.
                    JSONArray recommArray = new JSONArray();
                    if (collectionData.has("recommendations")) {
                        JSONArray recomm = collectionData.getJSONArray("recommendations");
                        for (int i = 0; i < recomm.length(); i++) {
                            recommArray.put(recomm.get(i));
                        }
                    }
                    if (collectionData.has("recommendations_listings")) {
                        JSONArray recommListing = collectionData.getJSONArray("recommendations_listings");
                        for (int i = 0; i < recommListing.length(); i++) {
                            recommArray.put(recommListing.get(i));
                        }
                    }
                    LayoutInflater inflater = coreActivity.getLayoutInflater();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // With no items the container keeps its layout visibility, which
                    // AnimationTimerTaskAnimatorListener later checks to decide whether the "more"
                    // step and the arrow loop run.
                    if (recommArray.length() > 0) {
                        //sort recommendations array by distance
                        List<JSONObject> recommList = new ArrayList<>();
                        for (int i = 0; i < recommArray.length(); i++) {
                            recommList.add(recommArray.getJSONObject(i));
                        }
                        // Orders items by ascending numeric distance; distances arrive as strings
                        // and are parsed on every comparison.
                        Collections.sort(recommList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                try {
                                    float dist_a = Float.valueOf(a.getString("distance"));
                                    float dist_b = Float.valueOf(b.getString("distance"));
                                    // Comparing floats this way, rather than subtracting, keeps
                                    // the result to -1, 0 or 1 without rounding small gaps to
                                    // zero.
                                    if (dist_a < dist_b) {
                                        return -1;
                                    } else if (dist_a > dist_b) {
                                        return 1;
                                    }
                                } catch (Exception ex) {
                                    Log.e("iloveny", Log.getStackTraceString(ex));
                                }
                                // Equal distances, a missing distance key or an unparsable value
                                // all compare as 0, so such items keep no defined place relative
                                // to the others.
                                return 0;
                            }
                        });

                        // Shows at most two decimals without thousands grouping: a distance of
                        // "1.2345" becomes "1.23", and "1200" stays "1200" rather than "1,200".
                        NumberFormat df = NumberFormat.getInstance();
                        df.setMaximumFractionDigits(2);
                        df.setGroupingUsed(false);
                        int listItemMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                        int listItemMarginHalf = (int) getResources().getDimension(R.dimen.activity_horizontal_margin_half);
                        int listItemMarginVerticalHalf = (int) getResources().getDimension(R.dimen.activity_vertical_margin_half);
                        // Two square tiles share one row: with a screen width of 1080, a margin of
                        // 48 and a half margin of 24, each tile is (1080 - 96 - 24) / 2 = 480
                        // pixels wide and high.
                        float listItemWindowWidth = (coreActivity.getScreenSize(false) - listItemMargin * 2 - listItemMarginHalf) / 2.0f;
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams((int) listItemWindowWidth, (int) listItemWindowWidth);
                        // Only a right margin is set, giving the half-margin gap between the two
                        // tiles; the same params object is reused for every tile.
                        lParams.setMargins(0, 0, listItemMarginHalf, 0);

                        LinearLayoutCompat.LayoutParams rowParams = null;
                        LinearLayout rowLayout = null;
                        LinearLayout container = (LinearLayout) rootLayout.findViewById(R.id.collection_payoff_recommendations_container);
                        for (int i = 0; i < recommList.size(); i++) {
                            JSONObject recommItem = recommList.get(i);

                            //find the type && id
                            int mediaId = recommItem.getInt("id");
                            String type = null;
                            if (recommItem.has("type")) {
                                type = recommItem.getString("type");
                            }

                            //create layout row for two views
                            if (i % 2 == 0) {
                                // A new horizontal row starts at each even index; clipChildren is
                                // off so a tile scaled by its pressed state or animation is not
                                // cut at the row's edge.
                                rowLayout = new LinearLayout(coreActivity);
                                rowParams = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                rowLayout.setLayoutParams(rowParams);
                                rowLayout.setPadding(0, 0, 0, listItemMarginVerticalHalf);
                                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                                rowLayout.setClipChildren(false);
                            }

                            //inflate layout
                            View recommListItem = inflater.inflate(R.layout.metro_list_item, rowLayout, false);
                            recommListItem.setLayoutParams(lParams);

                            //category
                            ImageView icon = (ImageView) recommListItem.findViewById(R.id.metro_list_item_type_imageview);
                            // Items without a type field get the adventure icon; any item with a
                            // type gets the distance icon, whatever the type's value.
                            if (type == null) {
                                icon.setImageResource(R.drawable.metro_list_item_adventure);
                            } else {
                                icon.setImageResource(R.drawable.metro_list_item_distance);
                            }

                            //button
                            Button itemBtn = (Button) recommListItem.findViewById(R.id.metro_list_item_button);
                            itemBtn.setTag(recommItem);
                            // Red needs no change because it is the layout's own background; a
                            // colour outside these four also keeps that default.
                            if ("#ab2523".equals(recommItem.getString("metro_color"))) {
                                //red is default
                            } else if ("#d39f00".equals(recommItem.getString("metro_color"))) {
                                itemBtn.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
                            } else if ("#145058".equals(recommItem.getString("metro_color"))) {
                                itemBtn.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
                            } else if ("#216f1c".equals(recommItem.getString("metro_color"))) {
                                itemBtn.setBackgroundResource(R.drawable.metro_list_item_green_selector);
                            }

                            // The clicked item's JSON is read back from the button's tag rather
                            // than captured, so each listener object behaves the same and relies
                            // only on the tag.
                            itemBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DetailActivity detailActivity = (DetailActivity) getActivity();
                                    if (detailActivity != null) {
                                        try {
                                            JSONObject item = (JSONObject) v.getTag();
                                            int listingId = item.getInt("id");
                                            String type = null;
                                            // 11 is the listing type used when the item has no
                                            // type, the same value used for the collection's own
                                            // cache file names.
                                            int listingType = 11;
                                            if (item.has("type")) {
                                                type = item.getString("type");
                                                listingType = CoreExtendedActivity.listingTypeFromText(type);
                                            }
                                            detailActivity.goToDetail(listingType, listingId);
                                        } catch (Exception ex) {
                                            Log.e("iloveny", Log.getStackTraceString(ex));
                                        }
                                    }
                                }
                            });

                            TextView distanceView = (TextView) recommListItem.findViewById(R.id.metro_list_item_distance);
                            distanceView.setTypeface(coreActivity.getHelveticaLtRoman());
                            // The comma-to-dot replacement keeps a dot decimal separator in
                            // locales that format decimals with a comma, so "1,5" is shown as
                            // "1.5".
                            distanceView.setText(df.format(Float.valueOf(recommItem.getString("distance")).floatValue()).replace(",", ".") + " " + getString(R.string.Miles_Away));

                            txtView = (TextView) recommListItem.findViewById(R.id.metro_list_item_textview);
                            txtView.setTypeface(coreActivity.getHelveticaLtBold());
                            if (recommItem.has("name")) {
                                txtView.setText(recommItem.getString("name"));
                            }
                            // Gives screen readers the item's name and distance in one phrase, for
                            // example "Central Park 1.5 Miles Away" with the localized suffix.
                            itemBtn.setContentDescription(txtView.getText() + " " + distanceView.getText());

                            String imageUrl = null;
                            if (recommItem.has("photo_tile")) {
                                imageUrl = recommItem.getString("photo_tile");
                            }
                            // An empty string counts as missing, so the fallback order is
                            // photo_tile, then photo, then image.
                            if ((imageUrl == null) || (imageUrl.isEmpty())) {
                                if (recommItem.has("photo")) {
                                    imageUrl = recommItem.getString("photo");
                                }
                            }
                            if ((imageUrl == null) || (imageUrl.isEmpty())) {
                                if (recommItem.has("image")) {
                                    imageUrl = recommItem.getString("image");
                                }
                            }

                            // For an untyped item with id 42 the name is "11_42_tile.png"; a typed
                            // item uses the number returned by listingTypeFromText instead of 11.
                            String filename = ((type == null) ? String.valueOf(11) : String.valueOf(CoreExtendedActivity.listingTypeFromText(type))) + "_" + String.valueOf(mediaId) + "_tile" + ".png";

                            //content ImageView
                            ImageView itemImageView = (ImageView) recommListItem.findViewById(R.id.metro_list_item_imageview);
                            ItemImageLoadingListener itemImageLoadingListener = new ItemImageLoadingListener();
                            // The first load reads the locally saved copy; the listener falls back
                            // to imageUrl only if that file load fails.
                            itemImageLoadingListener.isCacheCheck = true;
                            itemImageLoadingListener.imageUrl = imageUrl;
                            itemImageLoadingListener.filename = filename;
                            itemImageLoadingListener.targetImageView = itemImageView;
                            itemImageLoadingListener.button = itemBtn;
                            // The local path adds the "image_" prefix, matching the name
                            // ImageSaveToDeviceRunnable later receives, so a tile saved once is
                            // found here next time.
                            imageLoader.loadImage("file://" + coreActivity.getFilesDir().getPath() + "/image_" + filename, itemImageLoadingListener);

                            //add listitem to row ...
                            if (rowLayout != null) {
                                // rowLayout is never null at this point, because the even index
                                // that precedes every odd one has just created it.
                                rowLayout.addView(recommListItem);
                            }

                            //add row to container
                            if (i % 2 == 1) {
                                // Adding the row after its second tile: with five items the rows
                                // hold tiles 0–1 and 2–3, and tile 4 is left in an open row.
                                container.addView(rowLayout);
                                rowLayout = null;
                            }
                        }

                        // Adds the last, half-filled row when the item count is odd.
                        if (rowLayout != null) {
                            container.addView(rowLayout);
                        }

                        container.setVisibility(View.VISIBLE);
                    }
                }

                //initialize listing items
                final Handler handler = new Handler(Looper.getMainLooper());
                // The listing fetch runs off the main thread at minimum priority so it cannot
                // block the UI or delay the reveal animations; the main-looper handler is passed
                // in for posting the result back.
                Thread newThread = new Thread(() -> InitializeListingsCMS(handler));
                newThread.setPriority(Thread.MIN_PRIORITY);
                newThread.start();

                //set to "start state"
                prepareForAnimations();
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Called by MediaCache with the decoded payoff bitmap; the tag argument is not used.
     */
    @Override
    public void loadImageFromCacheFinished(Bitmap loadedImage, ImageView imageView, Object tag) {
        try {
            imageView.setImageBitmap(loadedImage);
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    /**
     * Runs on the worker thread started in onActivityCreated; latitude and longitude are parsed
     * from strings, so a missing or malformed value ends it and is only logged.
     */
    private void InitializeListingsCMS(Handler handler) {
        try {
            int id = collectionData.getInt("id");
            double latitude = Double.parseDouble(collectionData.getString("latitude"));
            double longitude = Double.parseDouble(collectionData.getString("longitude"));
            // Blocks on this worker thread until the items are returned; 11 and the collection id
            // identify the listing they relate to.
            final List listingList = TileAdapter.GetNearbyOrMoreItemsOnThread((NetworkedActivity) getActivity(), 11, id, latitude, longitude, collectionData, true);
            if ((listingList != null) && (listingList.size() > 0)) {
                // Views and adapters may only be touched on the main thread, so the adapter is
                // built inside a runnable posted to the main looper; an empty or null list leaves
                // the ListView hidden.
                handler.post(() -> {
                    try {
                        ListView listView = (ListView) rootLayout.findViewById(R.id.collection_payoff_listView);
                        listView.setVisibility(View.VISIBLE);
                        // Height is set explicitly after the adapter is attached, with
                        // lastTilesMargin as extra bottom space, presumably so the list can sit
                        // inside the scrolling page.
                        adapter = new TileAdapter(getActivity(), listingList, R.layout.tile_item);
                        adapter.listView = listView;
                        adapter.lastTilesMargin = getResources().getDimension(R.dimen.activity_vertical_margin_and_half);
                        listView.setAdapter(adapter);
                        adapter.SetRequiredHeight();
                    } catch (Exception ex) {
                        Log.e("iloveny", Log.getStackTraceString(ex));
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //cyclic arrow animation
        if (arrowShouldAnimate) {
            // Restarts the bounce from its first leg, towards half the arrow-bottom dimension,
            // with both flags reset so the listener keeps it looping.
            arrowAnimation = false;
            arrowShouldStop = false;
            // The target is half of the collection_payoff_more_arrow_bottom dimension; every leg
            // lasts 500 ms.
            arrowObjectAnimator = ObjectAnimator.ofFloat(rootLayout.findViewById(R.id.collection_payoff_more_arrow), "y", ((float) getResources().getDimension(R.dimen.collection_payoff_more_arrow_bottom)) / 2.0f);
            arrowObjectAnimator.addListener(new ArrowCyclicAnimatorListener());
            arrowObjectAnimator.setDuration(500);
            arrowObjectAnimator.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the stop flag before cancel() keeps the end callback that cancel() fires from
        // starting another leg.
        if (arrowObjectAnimator != null) {
            arrowShouldStop = true;
            arrowObjectAnimator.cancel();
            arrowObjectAnimator = null;
        }
    }

    /**
     * Public entry that resets the screen to its hidden start state; it stops any arrow loop
     * first, because the arrow is hidden as part of the reset.
     */
    public void setPrepareForAnimations() {
        runPrepareForAnimations = true;
        if (arrowObjectAnimator != null) {
            arrowShouldStop = true;
            arrowObjectAnimator.cancel();
            arrowObjectAnimator = null;
        }
        prepareForAnimations();
    }

    /**
     * Does nothing unless runPrepareForAnimations is set, so the call from onActivityCreated only
     * takes effect when setPrepareForAnimations has already asked for a reset.
     */
    private void prepareForAnimations() {
        if (rootLayout != null) {
            // Posting defers the work until after the pending layout pass, when view heights may
            // be known.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (runPrepareForAnimations) {
                        if (rootLayout != null) {
                            ObjectAnimator objAnimator;
                            TextView txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_headline);
                            // A height of 0 means layout has not happened yet; the else branch
                            // re-posts the whole check until the headline has been measured.
                            if (txtView.getHeight() > 0) {
                                ImageView imageView = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart);
                                ImageView imageView2 = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart2);
                                ImageView imageView3 = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart3);
                                imageView.setBackground(null);
                                imageView2.setBackground(null);
                                imageView3.setBackground(null);
                                // A 1 ms animator moves the headline down by its own height, so it
                                // starts out of its slot and runAnimations can slide it back to Y
                                // 0.
                                objAnimator = ObjectAnimator.ofFloat(txtView, "Y", txtView.getHeight());
                                objAnimator.setDuration(1);
                                objAnimator.start();
                                //
                                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_subheadline);
                                objAnimator = ObjectAnimator.ofFloat(txtView, "Y", txtView.getHeight());
                                objAnimator.setDuration(1);
                                objAnimator.start();
                                //
                                View view = rootLayout.findViewById(R.id.collection_payoff_selfie_container);
                                // Scale 0 hides the selfie block in place; the reveal chain scales
                                // it up to 1.1 and back down to 1.0.
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                //
                                view = rootLayout.findViewById(R.id.collection_payoff_share);
                                objAnimator = ObjectAnimator.ofFloat(view, "Y", view.getHeight());
                                objAnimator.setDuration(1);
                                objAnimator.start();
                                //
                                view = rootLayout.findViewById(R.id.button_fb);
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                //
                                view = rootLayout.findViewById(R.id.button_instagram);
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                //
                                view = rootLayout.findViewById(R.id.button_twitter);
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                //
                                view = rootLayout.findViewById(R.id.button_email);
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                //
                                txtView = (TextView) rootLayout.findViewById(R.id.collection_payoff_more);
                                objAnimator = ObjectAnimator.ofFloat(txtView, "Y", txtView.getHeight());
                                objAnimator.setDuration(1);
                                objAnimator.start();
                                //
                                view = rootLayout.findViewById(R.id.collection_payoff_more_arrow);
                                // INVISIBLE rather than GONE keeps the arrow's space in the
                                // layout, so the page does not shift when step 5 shows it again.
                                view.setVisibility(View.INVISIBLE);
                                // Any bounce still running is stopped here as well, because the
                                // posted runnable may run after a loop was started elsewhere.
                                if (arrowObjectAnimator != null) {
                                    arrowShouldStop = true;
                                    arrowObjectAnimator.cancel();
                                    arrowObjectAnimator = null;
                                }
                                //
                                runPrepareForAnimations = false;
                            } else {
                                // Re-posting keeps runPrepareForAnimations set, so the reset is
                                // attempted on each later message-loop pass until the headline has
                                // a height.
                                prepareForAnimations();             //not initialized yet, wait for another runnable ...
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the reveal sequence; it assumes the views are in the start state made by
     * prepareForAnimations, since each step animates towards the final position.
     */
    public void runAnimations() {
        if (rootLayout != null) {
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Resetting the step to 0 restarts the chain from the subheadline, and
                    // clearing arrowShouldAnimate keeps onResume from starting the arrow loop
                    // mid-sequence.
                    if (rootLayout != null) {
                        //no cycly animation during the main animations
                        currentAnimation = 0;
                        arrowShouldAnimate = false;

                        //hearts animation
                        ImageView imageView = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart);
                        ImageView imageView2 = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart2);
                        ImageView imageView3 = (ImageView) rootLayout.findViewById(R.id.collection_payoff_heart3);
                        // Each heart view gets its own drawable instance so the three one-shot
                        // sequences can run independently.
                        AdvancedAnimationDrawable animationDrawable = new AdvancedAnimationDrawable();
                        animationDrawable.initAnimation(getActivity(), "congrats_hearts_split_", 0, 41, 5, 1900, null);
                        animationDrawable.setOneShot(true);
                        imageView.setBackground(animationDrawable);
                        animationDrawable.start();
                        animationDrawable = new AdvancedAnimationDrawable();
                        animationDrawable.initAnimation(getActivity(), "congrats_hearts_split_", 0, 41, 5, 1900, null);
                        animationDrawable.setOneShot(true);
                        // The hearts are staggered: the first starts now, the second after 250 and
                        // the third after 500, in the units CoreActivity.scheduleOnce uses.
                        CoreActivity.scheduleOnce(new AnimateHeartsTimerTask(imageView2, animationDrawable), 250);
                        animationDrawable = new AdvancedAnimationDrawable();
                        animationDrawable.initAnimation(getActivity(), "congrats_hearts_split_", 0, 41, 5, 1900, null);
                        animationDrawable.setOneShot(true);
                        CoreActivity.scheduleOnce(new AnimateHeartsTimerTask(imageView3, animationDrawable), 500);

                        //headline
                        View txtView = rootLayout.findViewById(R.id.collection_payoff_headline);
                        // Only the headline animator carries the chain listener; when it ends the
                        // chain moves on to step 0.
                        ObjectAnimator objAnimator = ObjectAnimator.ofFloat(txtView, "Y", 0.0f);
                        objAnimator.addListener(new AnimationsAnimatorListener());
                        objAnimator.setDuration(500);
                        objAnimator.start();
                    }
                }
            });
        }
    }

    /**
     * One listener class drives the whole reveal: each end callback starts the next step and
     * attaches a fresh instance of this listener to the new animator, forming a chain that
     * currentAnimation steps through.
     */
    private class AnimationsAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                ObjectAnimator objAnimator;
                // The counter is incremented after the switch, so each case starts the animation
                // whose own end will run the next case; step 4 adds no listener here, and the
                // chain only resumes through AnimationTimerTaskAnimatorListener.
                switch (currentAnimation) {
                    case 0:
                        // Runs when the headline ends: slides the subheadline back up from the
                        // offset set in prepareForAnimations.
                        objAnimator = ObjectAnimator.ofFloat((TextView) rootLayout.findViewById(R.id.collection_payoff_subheadline), "Y", 0.0f);
                        objAnimator.addListener(new AnimationsAnimatorListener());
                        objAnimator.setDuration(500);
                        objAnimator.start();
                        break;
                    case 1:
                        View view = rootLayout.findViewById(R.id.collection_payoff_selfie_container);
                        // X and Y scale run in parallel with equal durations; the listener sits
                        // only on the Y animator so the chain advances once, not twice.
                        objAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
                        objAnimator.setDuration(200);
                        objAnimator.start();
                        objAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
                        objAnimator.addListener(new AnimationsAnimatorListener());
                        objAnimator.setDuration(200);
                        objAnimator.start();
                        break;
                    case 2:
                        view = rootLayout.findViewById(R.id.collection_payoff_selfie_container);
                        objAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f);
                        objAnimator.setDuration(350);
                        objAnimator.start();
                        objAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f);
                        objAnimator.addListener(new AnimationsAnimatorListener());
                        objAnimator.setDuration(350);
                        objAnimator.start();
                        break;
                    // Runs after the selfie block has settled at scale 1.0: slides the share
                    // heading up into place.
                    case 3:
                        objAnimator = ObjectAnimator.ofFloat(rootLayout.findViewById(R.id.collection_payoff_share), "Y", 0.0f);
                        objAnimator.addListener(new AnimationsAnimatorListener());
                        objAnimator.setDuration(500);
                        objAnimator.start();
                        break;
                    // The four share buttons pop through timer tasks rather than this listener;
                    // only the email button's task is marked last, and its end triggers the "more"
                    // heading.
                    case 4:
                        //each button starts with the delay computed in the previous pass
                        long delay = 0;
                        // Buttons are visited in the fixed order fb, instagram, twitter, email,
                        // and each is reset to scale 0 before its pop is scheduled.
                        for (int i = 0; i < 4; i++) {
                            view = null;
                            switch (i) {
                                case 0:
                                    view = rootLayout.findViewById(R.id.button_fb);
                                    break;
                                case 1:
                                    view = rootLayout.findViewById(R.id.button_instagram);
                                    break;
                                case 2:
                                    view = rootLayout.findViewById(R.id.button_twitter);
                                    break;
                                case 3:
                                    view = rootLayout.findViewById(R.id.button_email);
                                    break;
                            }
                            if (view != null) {
                                view.setScaleX(0.0f);
                                view.setScaleY(0.0f);
                                CoreActivity.scheduleOnce(new AnimationTimerTask(view, i == 3), delay);
                            }
                            delay = i * 80L;
                        }
                        break;
                    // Reached only after the "more" heading slid in, which happens only when the
                    // recommendations container is visible; without recommendations the arrow loop
                    // never starts.
                    case 5:
                        //cyclic arrow animation
                        if (arrowObjectAnimator != null) {
                            // An existing loop is stopped before a new one starts, so only one
                            // arrow animator drives the view at a time.
                            arrowShouldStop = true;
                            arrowObjectAnimator.cancel();
                            arrowObjectAnimator = null;
                        }
                        //
                        arrowShouldAnimate = true;
                        // arrowShouldAnimate marks the loop as wanted so onResume can restart it
                        // after a pause.
                        arrowAnimation = false;
                        arrowShouldStop = false;
                        view = rootLayout.findViewById(R.id.collection_payoff_more_arrow);
                        view.setVisibility(View.VISIBLE);
                        arrowObjectAnimator = ObjectAnimator.ofFloat(view, "y", ((float) getResources().getDimension(R.dimen.collection_payoff_more_arrow_bottom)) / 2.0f);
                        arrowObjectAnimator.addListener(new ArrowCyclicAnimatorListener());
                        arrowObjectAnimator.setDuration(500);
                        arrowObjectAnimator.start();
                        break;
                }
                currentAnimation++;
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    }

    /**
     * Starts one heart's frame animation after a delay, switching from the timer thread back to
     * the looper the task was created on.
     */
    private class AnimateHeartsTimerTask extends TimerTask {
        private Handler uiHandler = null;
        private ImageView imageView = null;
        private AdvancedAnimationDrawable animationDrawable = null;

        AnimateHeartsTimerTask(ImageView imageView, AdvancedAnimationDrawable animationDrawable) {
            this.imageView = imageView;
            this.animationDrawable = animationDrawable;
            // Looper.myLooper() is the main looper here, because these tasks are built inside the
            // runnable runAnimations posts to rootLayout; the view and drawable are only touched
            // in handleMessage on that looper.
            uiHandler = new Handler(Looper.myLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        AnimateHeartsTimerTask.this.imageView.setBackground(AnimateHeartsTimerTask.this.animationDrawable);
                        AnimateHeartsTimerTask.this.animationDrawable.start();
                    } catch (Exception ex) {
                        Log.e("iloveny", Log.getStackTraceString(ex));
                    }
                }
            };
        }

        @Override
        public void run() {
            // The message carries no data; the handler reads the view and drawable from the outer
            // task.
            Message message = new Message();
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Pops one share button: scales it to 1.1 over 200 ms, then AnimationTimerTaskAnimatorListener
     * settles it at 1.0.
     */
    private class AnimationTimerTask extends TimerTask {
        private View view;
        private Handler uiHandler = null;
        private boolean isLast = false;

        AnimationTimerTask(View view, boolean isLast) {
            this.view = view;
            this.isLast = isLast;
            // Bound to the main looper explicitly, since run() may execute on a timer thread and
            // animators have to be started on the main thread.
            uiHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Task item = (Task) msg.obj;
                    item.view.setScaleX(0.0f);
                    item.view.setScaleY(0.0f);
                    item.scaleXAnimator.start();
                    item.scaleYAnimator.start();
                }
            };
        }

        @Override
        public void run() {
            // Animators are only built in run(); the main-thread handler resets the scale and
            // starts them.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
            scaleXAnimator.setDuration(200);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
            // Only the Y animator gets the follow-up listener, matching the X animator's duration,
            // so the settle step runs once per button.
            scaleYAnimator.addListener(new AnimationTimerTaskAnimatorListener(view, isLast));
            scaleYAnimator.setDuration(200);
            Message message = new Message();
            message.obj = new Task(view, isLast, scaleXAnimator, scaleYAnimator);
            uiHandler.sendMessage(message);
        }

        /**
         * Carries a button and its two prepared animators inside the Message so the handler has
         * everything it needs without touching the task's own fields.
         */
        private class Task {
            private View view;
            private ObjectAnimator scaleXAnimator;
            private ObjectAnimator scaleYAnimator;
            private boolean isLast = false;

            Task(View view, boolean isLast, ObjectAnimator scaleXAnimator, ObjectAnimator scaleYAnimator) {
                this.view = view;
                this.isLast = isLast;
                this.scaleXAnimator = scaleXAnimator;
                this.scaleYAnimator = scaleYAnimator;
            }
        }
    }

    /**
     * Two-phase listener for a share button: with a view it starts the settle back to scale 1.0;
     * with a null view it marks the end of that settle and, for the last button only, continues
     * the reveal chain.
     */
    private class AnimationTimerTaskAnimatorListener implements Animator.AnimatorListener {
        private View view;
        private boolean isLast = false;

        AnimationTimerTaskAnimatorListener(View view, boolean isLast) {
            this.view = view;
            this.isLast = isLast;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * The same class serves both phases, and a null view tells the second phase apart from the
         * first.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (view != null) {
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f);
                scaleXAnimator.setDuration(350);
                scaleXAnimator.start();
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f);
                // The follow-up listener gets a null view so that, when the settle ends, it takes
                // the isLast branch instead of starting another settle.
                scaleYAnimator.addListener(new AnimationTimerTaskAnimatorListener(null, isLast));
                scaleYAnimator.setDuration(350);
                scaleYAnimator.start();
            } else if (isLast) {
                // The "more" heading and, through it, step 5's arrow loop only run when
                // recommendations were shown; otherwise the chain ends with the last button.
                LinearLayout recomContainer = (LinearLayout) rootLayout.findViewById(R.id.collection_payoff_recommendations_container);
                if (recomContainer.getVisibility() == View.VISIBLE) {
                    ObjectAnimator objAnimator = ObjectAnimator.ofFloat(rootLayout.findViewById(R.id.collection_payoff_more), "Y", 0.0f);
                    objAnimator.addListener(new AnimationsAnimatorListener());
                    objAnimator.setDuration(500);
                    objAnimator.start();
                }
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    }

    /**
     * Keeps the arrow bouncing: each leg's end starts the opposite leg with a new listener,
     * alternating between half the arrow-bottom dimension and 0 every 500 ms, until
     * arrowShouldStop is set.
     */
    private class ArrowCyclicAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The flag is checked here because cancel() still delivers onAnimationEnd; without it
            // a cancelled loop would restart itself.
            if (!arrowShouldStop) {
                View view = rootLayout.findViewById(R.id.collection_payoff_more_arrow);
                // arrowAnimation records which leg just finished, so the new animator heads the
                // other way and replaces arrowObjectAnimator, which onPause and the reset cancel.
                if (arrowAnimation) {
                    arrowAnimation = false;
                    arrowObjectAnimator = ObjectAnimator.ofFloat(view, "y", ((float) getResources().getDimension(R.dimen.collection_payoff_more_arrow_bottom)) / 2.0f);
                } else {
                    arrowAnimation = true;
                    arrowObjectAnimator = ObjectAnimator.ofFloat(view, "y", 0.0f);
                }
                arrowObjectAnimator.addListener(new ArrowCyclicAnimatorListener());
                arrowObjectAnimator.setDuration(500);
                arrowObjectAnimator.start();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    }

    /**
     * Loads a recommendation tile in two attempts: first from the local file, then, if that fails,
     * from the remote URL, saving the downloaded bitmap so the next visit hits the local copy.
     */
    private class ItemImageLoadingListener implements ImageLoadingListener {
        private Button button;
        private ImageView targetImageView;
        private String filename;
        private String imageUrl;
        /**
         * True while the local file attempt is pending; it flips to false before the remote
         * request, which also keeps the fallback from repeating.
         */
        private Boolean isCacheCheck = false;

        @Override
        public void onLoadingStarted(String uri, View view) {
        }

        @Override
        public void onLoadingFailed(String uri, View view, FailReason reason) {
            // Falls back to the remote URL only once and only when one exists; a tile with no URL
            // at all keeps its empty image view.
            if ((isCacheCheck) && (imageUrl != null)) {
                isCacheCheck = false;
                ImageLoader.getInstance().loadImage(imageUrl, this);
            }
        }

        @Override
        public void onLoadingComplete(String uri, View v, Bitmap loadedImage) {
            CoreActivity coreActivity = (CoreActivity) getActivity();
            // Any missing piece, or an activity already detached, skips the update; a successful
            // load also swaps the coloured button background for the plain selector so the image
            // shows through.
            if ((coreActivity != null) && (filename != null) && (targetImageView != null) && (loadedImage != null) && (button != null)) {
                targetImageView.setImageBitmap(loadedImage);
                button.setBackgroundResource(R.drawable.metro_list_item_button_selector);
                //
                if (!isCacheCheck) {
                    //save file to cache on a separate thread
                    try {
                        // Only a remotely loaded bitmap is saved, on its own thread, under the
                        // same "image_"-prefixed name the local attempt looks for.
                        ImageHelper.ImageSaveToDeviceRunnable cacheImageRunnable = new ImageHelper.ImageSaveToDeviceRunnable();
                        cacheImageRunnable.coreActivity = coreActivity;
                        cacheImageRunnable.filename = "image_" + filename;
                        cacheImageRunnable.bitmap = loadedImage;
                        new Thread(cacheImageRunnable).start();
                    } catch (Exception ex) {
                        Log.e("iloveny", Log.getStackTraceString(ex));
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    }
}
