/*
 * Holds the data for one row of an offline detail list and binds it into a shared row layout. One
 * of the initialize methods (or InitEditorial) fixes the row kind and stores its data;
 * initializeView then hides every section of the passed view, fills only the section for that
 * kind, and records the activity for later callbacks. Slideshow rows keep scroll state across
 * onScrollChanged, a timer task and updateSlideshowNavigation. Tile rows can be revealed later by
 * showTiles, which relies on the tiles layout found by initializeView. Tile and editorial image
 * loads finish asynchronously and are applied only when the target view's tag still matches the
 * row that asked for them.
 */
package com.fg.iloveny.Model;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fg.iloveny.AdventureV2Activity;
import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.ListingsDetailActivity;
import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;
import com.fg.iloveny.RegionActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * An item implements both listener interfaces itself, so it receives scroll events from its own
 * slideshow and image-load callbacks for the views it binds.
 */
public class OfflineDetailItem implements IHorizontalScrollViewListener, IMediaCacheImageCallback {
    /**
     * Row kinds stored in type; initializeView compares against them to decide which section of
     * the layout to show.
     */
    public static final int TYPE_SLIDESHOW = 1;
    public static final int TYPE_HEADLINE = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_SUBHEADLINE = 4;
    public static final int TYPE_TILES = 5;
    public static final int TYPE_MORE = 6;
    public static final int TYPE_SLIDESHOW_GALLERY = 7;
    public static final int TYPE_EDITORIAL = 8;

    private CoreExtendedActivity activity;
    /**
     * Stays -1 until an initialize method runs; with -1, initializeView matches no branch and
     * leaves every section hidden.
     */
    private int type = -1;
    /**
     * Bitmaps for TYPE_SLIDESHOW, one page and one bullet each.
     */
    private ArrayList<Bitmap> images = null;
    /**
     * Image URLs for TYPE_SLIDESHOW_GALLERY, handed to the gallery view; null or empty hides the
     * gallery.
     */
    private String[] imageUrls = null;
    /**
     * Shared by several kinds: headline button text, body text, subheadline, gallery title, and
     * the label of the more row.
     */
    private String text;
    /**
     * Width of one slideshow page and the base for tile sizing; page indices are found by dividing
     * scroll offsets by it.
     */
    private float screenW = 0f;
    private float galleryH = 0f;
    /**
     * Set on finger lift by the slideshow touch listener and consumed by the next onScrollChanged,
     * so one snap timer is scheduled per lift.
     */
    private Boolean paginate = false;
    /**
     * Public switch read by initializeView and by the next tile row's margin check; showTiles
     * turns it false once and fades the tiles in.
     */
    public Boolean tilesHidden = true;
    private Drawable bullet;
    private Drawable bulletActive;
    /**
     * Bullet currently drawn active; updateSlideshowNavigation resets it to the plain drawable
     * before marking the new page.
     */
    private ImageView lastBullet;
    private LinearLayout galleryNavigation;
    /**
     * Tiles container found by initializeView; showTiles does nothing while it is still null.
     */
    private LinearLayout tiles = null;
    private String tile1Text;
    private String tile2Text;
    private String tile1Color;
    private String tile2Color;
    private String date1 = null;
    private String date2 = null;
    private String imageUrl1 = null;
    private String imageUrl2 = null;
    /**
     * Region value carried into the more row's tag, and stored from regionType by the gallery
     * initializer.
     */
    private int regionId = 0;
    private int tile1ListingId;
    private int tile2ListingId;
    /**
     * Listing type for tiles and more rows; it picks the tile icon, whether the subtitle shows a
     * date, and which activity a tile click opens.
     */
    private int tilesListingType;
    /**
     * When true, the more row stays hidden even though its kind is TYPE_MORE.
     */
    public Boolean moreHidden = false;
    /**
     * A tile's coordinates; a zero latitude or longitude means no distance line is shown for that
     * tile.
     */
    private float latitude1, longitude1, latitude2, longitude2;
    private JSONObject data = null;
    /**
     * Editorial rows hold the list weakly and read its width at bind time to size their tiles.
     */
    private WeakReference<ListView> listView = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private SimpleDateFormat simpleDateFormat;
    private NumberFormat numberFormat;

    /**
     * Formatters are built per item. The number format shows at most two decimals without
     * grouping, so 1234.567 becomes 1234.57 in a locale using a point. The date format uses the US
     * locale.
     */
    public OfflineDetailItem() {
        super();
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
    }

    /**
     * Makes a paged slideshow of ready bitmaps; galleryH becomes the height of the page strip
     * built in initializeView.
     */
    public void initializeSlideshow(ArrayList<Bitmap> images, float screenW, float galleryH) {
        this.type = TYPE_SLIDESHOW;
        this.images = images;
        this.screenW = screenW;
        this.galleryH = galleryH;
    }

    /**
     * Makes a gallery row driven by image URLs; regionType is kept in regionId and title is shown
     * over the gallery.
     */
    public void initializeSlideshowGallery(String[] images, float screenW, float galleryH, int regionType, String title) {
        this.type = TYPE_SLIDESHOW_GALLERY;
        this.imageUrls = images;
        this.screenW = screenW;
        this.galleryH = galleryH;
        this.regionId = regionType;
        this.text = title;
    }

    /**
     * The headline, text and subheadline kinds each store only text and differ only in which
     * section initializeView shows.
     */
    public void initializeHeadline(String text) {
        this.type = TYPE_HEADLINE;
        this.text = text;
    }

    public void initializeText(String text) {
        this.type = TYPE_TEXT;
        this.text = text;
    }

    public void initializeSubheadline(String text) {
        this.type = TYPE_SUBHEADLINE;
        this.text = text;
    }

    /**
     * Makes a row of up to two tiles. A tile whose text is null is not shown, and its color,
     * listing id, coordinates, date and image URL are then not used.
     */
    public void initializeTiles(String tile1Text, String tile2Text, String tile1Color, String tile2Color, int tilesListingType, int tile1ListingId, int tile2ListingId, float screenW, float latitude1, float longitude1, float latitude2, float longitude2, String date1, String date2, String imageUrl1, String imageUrl2) {
        this.type = TYPE_TILES;
        this.tile1Text = tile1Text;
        this.tile2Text = tile2Text;
        this.tile1Color = tile1Color;
        this.tile2Color = tile2Color;
        this.tilesListingType = tilesListingType;
        this.tile1ListingId = tile1ListingId;
        this.tile2ListingId = tile2ListingId;
        this.screenW = screenW;
        this.latitude1 = latitude1;
        this.longitude1 = longitude1;
        this.latitude2 = latitude2;
        this.longitude2 = longitude2;
        this.date1 = date1;
        this.date2 = date2;
        this.imageUrl1 = imageUrl1;
        this.imageUrl2 = imageUrl2;
    }

    /**
     * Makes the more row; listingType and regionType go into the tag that the click handler passes
     * on through the clicked view.
     */
    public void initializeMore(String text, int listingType, int regionType) {
        this.type = TYPE_MORE;
        this.text = text;
        this.tilesListingType = listingType;
        this.regionId = regionType;
    }

    /**
     * Makes an editorial row from a JSON object whose string field type selects the tile layout;
     * the list view is needed later for its width.
     */
    public void InitEditorial(JSONObject jobj, ListView listView) {
        this.type = TYPE_EDITORIAL;
        this.data = jobj;
        this.listView = new WeakReference<ListView>(listView);
    }

    /**
     * Binds this item into view, which may have been bound to another item before. pos is the row
     * position used to tag tile images so late loads can be dropped, and prevItem is the row
     * above, consulted only to pick the tiles' bottom margin.
     */
    public void initializeView(int pos, CoreExtendedActivity activity, View view, OfflineDetailItem prevItem) {
        this.activity = activity;

        // The row kind is stored on the view's tag.
        view.setTag(this.type);

        // Every section is hidden first so that a view reused from another kind shows nothing left
        // over; each branch below then reveals just its own parts.
        FrameLayout galleryFrame = view.findViewById(R.id.offline_detail_item_gallery_frame);
        galleryFrame.setVisibility(View.GONE);

        LinearLayout headline = view.findViewById(R.id.offline_detail_item_headline);
        headline.setVisibility(View.GONE);

        TextView textView = view.findViewById(R.id.offline_detail_item_text);
        textView.setVisibility(View.GONE);

        TextView subheadline = view.findViewById(R.id.offline_detail_item_subheadline);
        subheadline.setVisibility(View.GONE);

        tiles = view.findViewById(R.id.offline_detail_item_tiles);
        tiles.setVisibility(View.GONE);

        RelativeLayout moreTileLayout = view.findViewById(R.id.offline_detail_item_more_container);
        moreTileLayout.setVisibility(View.GONE);

        TextView moreTileTextView = view.findViewById(R.id.offline_detail_item_more);

        FrameLayout grayHeadline = view.findViewById(R.id.offline_detail_item_gallery_frame_new);
        grayHeadline.setVisibility(View.GONE);

        View delimiter = view.findViewById(R.id.delimiter);
        delimiter.setVisibility(View.GONE);

        FrameLayout tileArticle = view.findViewById(R.id.tile_article);
        tileArticle.setVisibility(View.GONE);

        FrameLayout tileVideo = view.findViewById(R.id.tile_video);
        tileVideo.setVisibility(View.GONE);

        FrameLayout tileVr = view.findViewById(R.id.tile_vr);
        tileVr.setVisibility(View.GONE);

        FrameLayout tileEmail = view.findViewById(R.id.tile_email);
        tileEmail.setVisibility(View.GONE);

        // The slideshow is rebuilt on each bind: pages and bullets are removed and recreated from
        // images.
        if (this.type == TYPE_SLIDESHOW) {
            galleryFrame.setVisibility(View.VISIBLE);

            ObservableHorizontalScrollView galleryScrollView = (ObservableHorizontalScrollView)view.findViewById(R.id.offline_detail_item_gallery_scrollview);
            galleryScrollView.setScrollViewListener(this);
            galleryScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Snap to a page once the finger is lifted
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        paginate = true;
                    }
                    // Returning false leaves the event to the scroll view, so normal dragging and
                    // flinging still happen.
                    return false;
                }
            });

            LinearLayout galleryLayout = (LinearLayout)view.findViewById(R.id.offline_detail_item_gallery);
            // Clearing both containers keeps a rebound slideshow from accumulating pages and
            // bullets from earlier binds.
            galleryLayout.removeAllViews();

            galleryNavigation = (LinearLayout)view.findViewById(R.id.offline_detail_item_gallery_navigation);
            galleryNavigation.removeAllViews();

            bullet = activity.getResources().getDrawable(R.drawable.progress_dot);
            bulletActive = activity.getResources().getDrawable(R.drawable.progress_dot_active);

            // Marks the first bullet as active and records it in lastBullet, which
            // updateSlideshowNavigation needs as its starting point.
            Boolean activeSet = true;

            for (int i = 0; i < this.images.size(); i++) {
                // Each page is exactly screenW wide, so scroll offsets divide evenly into page
                // indices.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)screenW, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView imageView = new ImageView(activity);
                imageView.setLayoutParams(imageParams);
                // A failure setting one bitmap is swallowed and leaves that page empty while the
                // remaining pages are still added.
                try {
                    imageView.setImageBitmap(this.images.get(i));
                } catch (Exception e) {}
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setContentDescription(activity.getString(R.string.offline_detail_gallery_image));

                galleryLayout.addView(imageView);

                LinearLayout.LayoutParams bulletParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bulletParams.setMargins(0, 0, (int)activity.getResources().getDimension(R.dimen.region_gallery_nav_item_r), 0);

                ImageView imageViewBullet = new ImageView(activity);
                imageViewBullet.setLayoutParams(bulletParams);

                if (activeSet) {
                    activeSet = false;
                    imageViewBullet.setImageDrawable(this.bulletActive);
                    lastBullet = imageViewBullet;
                } else {
                    imageViewBullet.setImageDrawable(this.bullet);
                }
                imageViewBullet.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                galleryNavigation.addView(imageViewBullet);
            }

            // The strip is as wide as all pages side by side, e.g. three images at screenW 1080
            // give 3240 pixels, and galleryH tall.
            int w = galleryLayout.getChildCount();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(w * this.screenW), (int)this.galleryH);
            galleryLayout.setLayoutParams(params);
        } else if (this.type == TYPE_SLIDESHOW_GALLERY) {
            grayHeadline.setVisibility(View.VISIBLE);

            TextView headlineFrameText = view.findViewById(R.id.offline_detail_item_gallery_region);
            headlineFrameText.setTypeface(activity.getHelveticaLtBold());
            headlineFrameText.setText(activity.getString(R.string.Region_Guide));

            TextView headlineTitle = view.findViewById(R.id.gallery_title);
            headlineTitle.setTypeface(activity.getHelveticaLtBold());
            headlineTitle.setText(this.text);

            GalleryScrollView gallery = view.findViewById(R.id.gallery_scrollview);
            LinearLayout galleryNavigation = view.findViewById(R.id.gallery_navigation);
            gallery.initGallery(this.imageUrls, galleryNavigation, 0, 0, false);

            // The gallery and its gradient appear only when at least one URL exists; otherwise a
            // placeholder and a dark title take their place.
            this.updateGalleryVisibility(view, this.imageUrls != null && this.imageUrls.length > 0);
        } else if (this.type == TYPE_HEADLINE) {
            headline.setVisibility(View.VISIBLE);

            TextView headlineText = view.findViewById(R.id.offline_detail_item_headline_top);
            headlineText.setTypeface(activity.getHelveticaLtBold());

            Button headlineButton = view.findViewById(R.id.offline_detail_item_headline_button);
            headlineButton.setTypeface(activity.getHelveticaLtBold());
            headlineButton.setText(this.text);

            // Outside MainActivity the button only displays text: it is recolored, removed from
            // accessibility focus, and the top label reads both texts together.
            if (!(activity instanceof MainActivity)) {
                headlineButton.setTextColor(activity.getResources().getColor(R.color.metro_region));
                headlineButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                headlineText.setContentDescription(headlineText.getText() + " " + this.text);
            }

            ImageView headlineArrow = view.findViewById(R.id.offline_detail_item_headline_arrow);

            // In MainActivity both the button and the arrow close the offline detail, and the
            // button's spoken label adds a hint about returning to region selection.
            if (activity instanceof MainActivity) {
                View.OnClickListener headlineOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity mainActivity = (MainActivity)OfflineDetailItem.this.activity;
                        mainActivity.hideOfflineDetail();
                    }
                };

                headlineButton.setOnClickListener(headlineOnClick);
                headlineArrow.setOnClickListener(headlineOnClick);

                headlineButton.setContentDescription(this.text + ", " + activity.getString(R.string.Go_back_to_region_selection));
            }
        } else if (this.type == TYPE_TEXT) {
            textView.setVisibility(View.VISIBLE);
            textView.setTypeface(activity.getHelveticaLtRoman());
            textView.setText(this.text);
        } else if (this.type == TYPE_SUBHEADLINE) {
            subheadline.setVisibility(View.VISIBLE);
            subheadline.setTypeface(activity.getHelveticaLtBold());
            subheadline.setText(this.text);
            // The subheadline row also shows the delimiter view.
            delimiter.setVisibility(View.VISIBLE);
        } else if (this.type == TYPE_TILES) {
            // Tiles are bound even while hidden so showTiles can reveal them later without
            // rebinding; only the visibility depends on tilesHidden.
            if (this.tilesHidden == false) {
                tiles.setVisibility(View.VISIBLE);
            }

            FrameLayout.LayoutParams tilesParams = (FrameLayout.LayoutParams)tiles.getLayoutParams();
            // Consecutive visible tile rows sit closer: the margin is half the horizontal margin
            // after a visible tile row and one and a half margins otherwise.
            if (prevItem != null && prevItem.type == TYPE_TILES && prevItem.tilesHidden == false) {
                tilesParams.bottomMargin = (int) (activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half));
                tiles.setLayoutParams(tilesParams);
            } else {
                tilesParams.bottomMargin = (int) (activity.getResources().getDimension(R.dimen.activity_horizontal_margin_and_half));
                tiles.setLayoutParams(tilesParams);
            }

            // Two square tiles side by side between the horizontal margins
            float tileWH = (this.screenW - activity.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2f - activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half)) / 2f;

            // For example, screenW 1080 with a 48 pixel margin and a 24 pixel half margin gives
            // (1080 - 96 - 24) / 2 = 480, so each tile is 480 by 480.
            FrameLayout tile1 = view.findViewById(R.id.offline_detail_item_tiles_1);
            FrameLayout tile2 = view.findViewById(R.id.offline_detail_item_tiles_2);

            LinearLayout.LayoutParams tilesParams1 = (LinearLayout.LayoutParams)tile1.getLayoutParams();
            tilesParams1.width = (int)tileWH;
            tilesParams1.height = (int)tileWH;
            tile1.setLayoutParams(tilesParams1);

            LinearLayout.LayoutParams tilesParams2 = (LinearLayout.LayoutParams)tile2.getLayoutParams();
            tilesParams2.width = (int)tileWH;
            tilesParams2.height = (int)tileWH;
            tile2.setLayoutParams(tilesParams2);

            // Both tiles start hidden, so a row with a null second text shows a single tile.
            tile1.setVisibility(View.GONE);
            tile2.setVisibility(View.GONE);

            if (this.tile1Text != null) {
                tile1.setVisibility(View.VISIBLE);

                Button tileButton1 = view.findViewById(R.id.offline_detail_item_tiles_button_1);
                TextView tileTextView1 = view.findViewById(R.id.offline_detail_item_tiles_textview_1);

                // Only these four color strings map to a selector; any other value leaves the
                // button's background as it was.
                if (this.tile1Color.equals("#ab2523")) {
                    tileButton1.setBackgroundResource(R.drawable.metro_list_item_red_selector);
                } else if (this.tile1Color.equals("#d39f00")) {
                    tileButton1.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
                } else if (this.tile1Color.equals("#145058")) {
                    tileButton1.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
                } else if (this.tile1Color.equals("#216f1c")) {
                    tileButton1.setBackgroundResource(R.drawable.metro_list_item_green_selector);
                }

                TextView tile1DistanceTextView = tile1.findViewById(R.id.tile1_distance);
                tile1DistanceTextView.setTypeface(activity.getHelveticaLtRoman());
                // Cleared first so a reused view keeps no earlier date or distance when neither
                // case below applies.
                tile1DistanceTextView.setText("");

                // For listing type 3 with a date, the subtitle is the short US month name and the
                // day of month, e.g. the month abbreviation followed by 7; a parse failure is
                // logged and leaves the subtitle empty.
                if (this.tilesListingType == 3 && this.date1 != null) {
                    try {
                        Date eventDate1 = this.simpleDateFormat.parse(this.date1);
                        Calendar eventCalendar1 = Calendar.getInstance();
                        eventCalendar1.setTime(eventDate1);
                        tile1DistanceTextView.setText(eventCalendar1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + eventCalendar1.get(Calendar.DAY_OF_MONTH));
                    } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
                } else if (this.latitude1 != 0 && this.longitude1 != 0) {
                    // The distance needs the saved location preferences to hold numeric strings,
                    // since they are passed straight to Float.valueOf.
                    Location l1 = new Location("gps");
                    Location l2 = new Location("gps");
                    l1.setLatitude(this.latitude1);
                    l1.setLongitude(this.longitude1);
                    l2.setLatitude(Float.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")));
                    l2.setLongitude(Float.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")));
                    // Meters to miles
                    float distance1 = (l1.distanceTo(l2) / 1000) * 0.6213712f;
                    // For 5000 meters the value is 5 * 0.6213712 = 3.106856, formatted as 3.11;
                    // the comma replacement keeps a decimal point in locales that write a comma.
                    tile1DistanceTextView.setText(this.numberFormat.format(distance1).replace(",", ".") + " " + activity.getString(R.string.Miles_Away));
                }

                ImageView tile1Icon = tile1.findViewById(R.id.tile1_icon);

                // Listing types 1 and 11 get the adventure icon, 3 gets the event icon, and every
                // other type gets the distance icon.
                if (this.tilesListingType == 1 || this.tilesListingType == 11) {
                    tile1Icon.setImageResource(R.drawable.metro_list_item_adventure);
                } else if (this.tilesListingType == 3) {
                    tile1Icon.setImageResource(R.drawable.metro_list_item_event);
                } else {
                    tile1Icon.setImageResource(R.drawable.metro_list_item_distance);
                }

                // The listing id travels on the button's tag and is read back as an int by
                // GoToDetailOnClickListener.
                tileButton1.setTag(this.tile1ListingId);

                // A new listener is made on each bind; its context must be set before clicks
                // arrive, since onClick reads it directly.
                GoToDetailOnClickListener goToDetailOnClickListener = new GoToDetailOnClickListener();
                goToDetailOnClickListener.context = activity;
                tileButton1.setOnClickListener(goToDetailOnClickListener);
                tileButton1.setContentDescription(this.tile1Text);

                tileTextView1.setText(this.tile1Text);
                tileTextView1.setTypeface(activity.getHelveticaLtBold());

                // Images load only for visible tiles; hidden tiles get theirs when showTiles runs.
                if (this.tilesHidden == false) {
                    ImageView tileImageView1 = view.findViewById(R.id.offline_detail_item_tiles_imageview_1);
                    // If the image view last served another position, its old bitmap is cleared so
                    // a reused row does not show the wrong picture while the new one loads.
                    if (tileImageView1.getTag() == null || pos != (Integer)tileImageView1.getTag()) {
                        tileImageView1.setImageBitmap(null);
                    }
                    tileImageView1.setTag(pos);

                    // The cache file name combines listing type and listing id, e.g. type 2 and id
                    // 45 give cached_image_2_45.png under the app's files directory.
                    String cacheImageUrl = "file://" + activity.getFilesDir().getPath() + "/cached_image_" + String.valueOf(tilesListingType) + "_" + String.valueOf(tile1ListingId) + ".png";
                    // pos is passed as the callback object; loadImageFromCacheFinished applies the
                    // bitmap only if the view's tag still equals it.
                    MediaCache.loadImageFromCache(activity, this.imageUrl1, null, tileImageView1, pos, this, cacheImageUrl);
                }
            }

            // The second tile repeats the first tile's steps with the tile-2 fields and views.
            if (this.tile2Text != null) {
                tile2.setVisibility(View.VISIBLE);

                Button tileButton2 = view.findViewById(R.id.offline_detail_item_tiles_button_2);
                TextView tileTextView2 = view.findViewById(R.id.offline_detail_item_tiles_textview_2);

                if (this.tile2Color.equals("#ab2523")) {
                    tileButton2.setBackgroundResource(R.drawable.metro_list_item_red_selector);
                } else if (this.tile2Color.equals("#d39f00")) {
                    tileButton2.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
                } else if (this.tile2Color.equals("#145058")) {
                    tileButton2.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
                } else if (this.tile2Color.equals("#216f1c")) {
                    tileButton2.setBackgroundResource(R.drawable.metro_list_item_green_selector);
                }

                TextView tile2DistanceTextView = tile2.findViewById(R.id.tile2_distance);
                tile2DistanceTextView.setTypeface(activity.getHelveticaLtRoman());
                tile2DistanceTextView.setText("");

                if (this.tilesListingType == 3 && this.date2 != null) {
                    try {
                        Date eventDate2 = this.simpleDateFormat.parse(this.date2);
                        Calendar eventCalendar2 = Calendar.getInstance();
                        eventCalendar2.setTime(eventDate2);
                        tile2DistanceTextView.setText(eventCalendar2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + eventCalendar2.get(Calendar.DAY_OF_MONTH));
                    } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
                } else if (this.latitude2 != 0 && this.longitude2 != 0) {
                    Location l1 = new Location("gps");
                    Location l2 = new Location("gps");
                    l1.setLatitude(this.latitude2);
                    l1.setLongitude(this.longitude2);
                    // Same preference requirement as for the first tile.
                    l2.setLatitude(Float.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")));
                    l2.setLongitude(Float.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")));
                    // Meters to miles
                    float distance2 = (l1.distanceTo(l2) / 1000) * 0.6213712f;
                    tile2DistanceTextView.setText(this.numberFormat.format(distance2).replace(",", ".") + " " + activity.getString(R.string.Miles_Away));
                }

                ImageView tile2Icon = tile2.findViewById(R.id.tile2_icon);

                if (this.tilesListingType == 1 || this.tilesListingType == 11) {
                    tile2Icon.setImageResource(R.drawable.metro_list_item_adventure);
                } else if (this.tilesListingType == 3) {
                    tile2Icon.setImageResource(R.drawable.metro_list_item_event);
                } else {
                    tile2Icon.setImageResource(R.drawable.metro_list_item_distance);
                }

                tileButton2.setTag(this.tile2ListingId);

                GoToDetailOnClickListener goToDetailOnClickListener = new GoToDetailOnClickListener();
                goToDetailOnClickListener.context = activity;
                tileButton2.setOnClickListener(goToDetailOnClickListener);
                tileButton2.setContentDescription(this.tile2Text);

                tileTextView2.setText(this.tile2Text);
                tileTextView2.setTypeface(activity.getHelveticaLtBold());

                if (this.tilesHidden == false) {
                    ImageView tileImageView2 = view.findViewById(R.id.offline_detail_item_tiles_imageview_2);
                    if (tileImageView2.getTag() == null || pos != (Integer)tileImageView2.getTag()) {
                        tileImageView2.setImageBitmap(null);
                    }
                    tileImageView2.setTag(pos);

                    String cacheImageUrl = "file://" + activity.getFilesDir().getPath() + "/cached_image_" + String.valueOf(tilesListingType) + "_" + String.valueOf(tile2ListingId) + ".png";
                    MediaCache.loadImageFromCache(activity, this.imageUrl2, null, tileImageView2, pos, this, cacheImageUrl);
                }
            }

        } else if (this.type == TYPE_MORE) {
            // The more row is bound only when moreHidden is false; otherwise its container stays
            // hidden from the reset above.
            if (this.moreHidden == false) {
                RelativeLayout moreTileLayout2 = view.findViewById(R.id.offline_detail_item_more_container);
                moreTileLayout2.setVisibility(View.VISIBLE);

                moreTileTextView.setTypeface(activity.getHelveticaLtRoman());
                moreTileTextView.setText(this.text);

                // The click handler receives this array through the view: region, listing type,
                // then row position.
                moreTileTextView.setTag(new int[]{this.regionId, this.tilesListingType, pos});

                // As with tiles, the listener's context is assigned before it is attached, since
                // onClick reads it without a check.
                MoreOnClickListener moreOnClickListener = new MoreOnClickListener();
                moreOnClickListener.context = activity;
                moreTileTextView.setOnClickListener(moreOnClickListener);
            }
        } else if (this.type == TYPE_EDITORIAL) {
            // The whole editorial branch runs in one try, so a missing JSON field or an absent
            // list view stops the setup at that point and is only logged, possibly leaving a tile
            // partly filled.
            try {
                // The type field is a string holding a number; Integer.valueOf throws for anything
                // else.
                int tileType = Integer.valueOf(this.data.getString("type"));

                ListView lv = listView.get();
                int horizontalMargin = Math.round(activity.getResources().getDimension(R.dimen.activity_horizontal_margin));
                int verticalMargin = Math.round(activity.getResources().getDimension(R.dimen.activity_vertical_margin_half));

                // Types 15, 16 and 17 share the article layout and differ only by icon; 18, 19 and
                // 20 each have their own layout, and any other type shows nothing.
                if (tileType == 15 || tileType == 16 || tileType == 17) {
                    // Full list width minus both margins, e.g. 1080 - 2 * 48 = 984.
                    float tileWidth = Math.round(lv.getWidth() - horizontalMargin * 2.0f);

                    tileArticle.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)tileArticle.getLayoutParams();
                    layoutParams.bottomMargin = verticalMargin;
                    layoutParams.leftMargin = horizontalMargin;
                    layoutParams.rightMargin = horizontalMargin;

                    ImageView thumbImageView = tileArticle.findViewById(R.id.tile_article_image);
                    LinearLayout.LayoutParams layoutParamsThumb = (LinearLayout.LayoutParams)thumbImageView.getLayoutParams();
                    layoutParamsThumb.width = (int)tileWidth;
                    // With width 984, the thumbnail is round(984 * 0.618556701030928) = 609 pixels
                    // tall.
                    layoutParamsThumb.height = (int)Math.round(tileWidth * 0.618556701030928d);

                    // The thumbnail's tag is this item. If the tag belonged to another item, the
                    // old bitmap is cleared first, and the identity check in
                    // loadImageFromCacheFinished uses the same tag.
                    if (thumbImageView.getTag() != this) {
                        thumbImageView.setImageBitmap(null);
                    }
                    thumbImageView.setTag(this);

                    JSONObject images = null;

                    // Image URLs come from "images", falling back to "media"
                    if (this.data.has("images") && this.data.get("images") instanceof JSONObject) {
                        images = this.data.getJSONObject("images");
                    }
                    if (images == null && this.data.has("media") && this.data.get("media") instanceof JSONObject) {
                        images = this.data.getJSONObject("media");
                    }

                    String imageUrl = null;

                    // The image_tile URL is preferred; an absent or empty one falls back to image,
                    // and with neither, no load starts.
                    if (images != null && images.has("image_tile")) {
                        imageUrl = images.getString("image_tile");
                    }
                    if ((imageUrl == null || imageUrl.isEmpty()) && images != null && images.has("image")) {
                        imageUrl = images.getString("image");
                    }

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        // The item is both the callback and the tag object, matching the identity
                        // comparison in the callback.
                        MediaCache.loadImageFromCache(activity, imageUrl, null, thumbImageView, this, this);
                    }

                    Button button = tileArticle.findViewById(R.id.tile_article_button);
                    // The button carries this item so GoToDetail can read the listing type and id
                    // from its JSON.
                    button.setTag(this);
                    button.setOnClickListener((view2) -> {
                        GoToDetail(view2);
                    });

                    TextView titleTextView = tileArticle.findViewById(R.id.tile_article_title);
                    titleTextView.setTypeface(activity.getHelveticaLtBold());
                    // Title and short text are set only when the JSON has them; otherwise the
                    // views keep whatever they held.
                    if (data.has("name")) {
                        titleTextView.setText(data.getString("name"));
                    }

                    TextView textTextView = tileArticle.findViewById(R.id.tile_article_text);
                    textTextView.setTypeface(activity.getHelveticaLtRoman());
                    if (data.has("short_text")) {
                        textTextView.setText(data.getString("short_text"));
                    }

                    ImageView iconImageView = tileArticle.findViewById(R.id.tile_article_icon);
                    // Cleared before the switch so that only types 15, 16 and 17 leave an icon.
                    iconImageView.setImageDrawable(null);
                    switch (tileType) {
                        case 15:
                            iconImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_article));
                            break;
                        case 16:
                            iconImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_listicle));
                            break;
                        case 17:
                            iconImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_gallery));
                            break;
                    }

                    // The delete control of this layout stays hidden for these rows.
                    View btnIcon = tileArticle.findViewById(R.id.tile_delete);
                    btnIcon.setVisibility(View.GONE);
                } else if (tileType == 20) {
                    float tileWidth = Math.round(lv.getWidth() - horizontalMargin * 2.0f);

                    tileEmail.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)tileEmail.getLayoutParams();
                    layoutParams.width = (int)tileWidth;
                    // Email tiles size the whole frame: at width 984, the height is round(984 *
                    // 0.483676975945017) = 476.
                    layoutParams.height = (int)Math.round(tileWidth * 0.483676975945017d);
                    layoutParams.bottomMargin = verticalMargin;
                    layoutParams.leftMargin = horizontalMargin;
                    layoutParams.rightMargin = horizontalMargin;

                    ImageView thumbImageView = tileEmail.findViewById(R.id.tile_email_image);

                    if (thumbImageView.getTag() != this) {
                        thumbImageView.setImageBitmap(null);
                    }
                    thumbImageView.setTag(this);

                    JSONObject images = null;

                    if (this.data.has("images") && this.data.get("images") instanceof JSONObject) {
                        images = this.data.getJSONObject("images");
                    }
                    if (images == null && this.data.has("media") && this.data.get("media") instanceof JSONObject) {
                        images = this.data.getJSONObject("media");
                    }
                    
                    String imageUrl = null;

                    if (images != null && images.has("image_tile")) {
                        imageUrl = images.getString("image_tile");
                    }
                    if ((imageUrl == null || imageUrl.isEmpty()) && images != null && images.has("image")) {
                        imageUrl = images.getString("image");
                    }

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        MediaCache.loadImageFromCache(activity, imageUrl, null, thumbImageView, this, this);
                    }

                    Button button = tileEmail.findViewById(R.id.tile_email_button);
                    button.setTag(this);
                    button.setOnClickListener((view2) -> {
                        GoToDetail(view2);
                    });
                } else if (tileType == 19) {
                    float tileWidth = Math.round(lv.getWidth() - horizontalMargin * 2.0f);

                    tileVr.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)tileVr.getLayoutParams();
                    layoutParams.width = (int)tileWidth;
                    // VR tiles are square, e.g. 984 by 984.
                    layoutParams.height = (int)tileWidth;
                    layoutParams.bottomMargin = verticalMargin;
                    layoutParams.leftMargin = horizontalMargin;
                    layoutParams.rightMargin = horizontalMargin;

                    ImageView thumbImageView = tileVr.findViewById(R.id.tile_vr_image);
                    if (thumbImageView.getTag() != this) {
                        thumbImageView.setImageBitmap(null);
                    }
                    thumbImageView.setTag(this);

                    JSONObject images = null;

                    if (this.data.has("images") && this.data.get("images") instanceof JSONObject) {
                        images = this.data.getJSONObject("images");
                    }
                    if (images == null && this.data.has("media") && this.data.get("media") instanceof JSONObject) {
                        images = this.data.getJSONObject("media");
                    }

                    String imageUrl = null;

                    if (images != null && images.has("image_tile")) {
                        imageUrl = images.getString("image_tile");
                    }
                    if ((imageUrl == null || imageUrl.isEmpty()) && images != null && images.has("image")) {
                        imageUrl = images.getString("image");
                    }

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        MediaCache.loadImageFromCache(activity, imageUrl, null, thumbImageView, this, this);
                    }

                    TextView titleTextView = tileVr.findViewById(R.id.tile_vr_title);
                    titleTextView.setTypeface(activity.getHelveticaLtBold());
                    if (data.has("name")) {
                        titleTextView.setText(data.getString("name"));
                    }

                    TextView titleTextCategory = tileVr.findViewById(R.id.tile_vr_category);
                    titleTextCategory.setTypeface(activity.getHelveticaLtBold());

                    Button button = tileVr.findViewById(R.id.tile_vr_button);
                    button.setTag(this);
                    button.setOnClickListener((view2) -> {
                        GoToDetail(view2);
                    });
                } else if (tileType == 18) {
                    float tileWidth = Math.round(lv.getWidth() - horizontalMargin * 2.0f);

                    tileVideo.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)tileVideo.getLayoutParams();
                    layoutParams.bottomMargin = verticalMargin;
                    layoutParams.leftMargin = horizontalMargin;
                    layoutParams.rightMargin = horizontalMargin;

                    ImageView thumbImageView = tileVideo.findViewById(R.id.tile_video_image);
                    FrameLayout.LayoutParams layoutParamsThumb = (FrameLayout.LayoutParams)thumbImageView.getLayoutParams();
                    layoutParamsThumb.width = (int)tileWidth;
                    // At width 984, the video thumbnail is round(984 * 0.561855670103093) = 553
                    // tall, and the play icon below is half the width, 492 square.
                    layoutParamsThumb.height = (int)Math.round(tileWidth * 0.561855670103093d);

                    if (thumbImageView.getTag() != this) {
                        thumbImageView.setImageBitmap(null);
                    }
                    thumbImageView.setTag(this);

                    JSONObject images = null;

                    if (this.data.has("images") && this.data.get("images") instanceof JSONObject) {
                        images = this.data.getJSONObject("images");
                    }
                    if (images == null && this.data.has("media") && this.data.get("media") instanceof JSONObject) {
                        images = this.data.getJSONObject("media");
                    }

                    String imageUrl = null;

                    if (images != null && images.has("image_tile")) {
                        imageUrl = images.getString("image_tile");
                    }
                    if ((imageUrl == null || imageUrl.isEmpty()) && images != null && images.has("image")) {
                        imageUrl = images.getString("image");
                    }

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        MediaCache.loadImageFromCache(activity, imageUrl, null, thumbImageView, this, this);
                    }

                    Button button = tileVideo.findViewById(R.id.tile_video_button);
                    button.setTag(this);
                    button.setOnClickListener((view2) -> {
                        GoToDetail(view2);
                    });

                    TextView titleTextView = tileVideo.findViewById(R.id.tile_video_title);
                    titleTextView.setTypeface(activity.getHelveticaLtBold());
                    if (data.has("name")) {
                        titleTextView.setText(data.getString("name"));
                    }

                    TextView titleTextCategory = tileVideo.findViewById(R.id.tile_video_category);
                    titleTextCategory.setTypeface(activity.getHelveticaLtBold());

                    ImageView iconImageView = tileVideo.findViewById(R.id.tile_video_image_play);
                    iconImageView.getLayoutParams().width = (int)Math.round(tileWidth * 0.5d);
                    iconImageView.getLayoutParams().height = (int)Math.round(tileWidth * 0.5d);

                    View btnIcon = tileVideo.findViewById(R.id.tile_delete);
                    btnIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
        }
    }

    /**
     * Receives results from MediaCache loads started here. Tile images are tagged with an Integer
     * row position and editorial thumbnails with their item, so each branch handles one kind.
     */
    @Override
    public void loadImageFromCacheFinished(Bitmap bitmap, ImageView imageView, Object object) {
        // For tiles, the bitmap applies only when the view's position tag equals the requesting
        // position; editorial tags are not Integers, so they leave this check before object is
        // cast.
        if (bitmap != null && imageView.getTag() instanceof Integer && ((Integer)imageView.getTag()).intValue() == ((Integer)object).intValue()) {
            imageView.setImageBitmap(bitmap);
            if (bitmap != null) { try {
                // The tile button is looked up in the image's parent frame, first as button 1 and
                // then as button 2; once an image is shown, its background switches to the generic
                // selector, and a lookup failure is logged.
                Button tileButton = ((FrameLayout)imageView.getParent()).findViewById(R.id.offline_detail_item_tiles_button_1);
                if (tileButton == null) {
                    tileButton = ((FrameLayout)imageView.getParent()).findViewById(R.id.offline_detail_item_tiles_button_2);
                }
                tileButton.setBackgroundResource(R.drawable.metro_list_item_button_selector);
            } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); } }
        } else if (bitmap != null && imageView != null && imageView.getTag() == object) {
            // Editorial thumbnails use reference equality with the item that started the load.
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the gallery or a placeholder depending on show, and shows the title container only
     * when the title text is non-empty. Each view is null-checked, so layouts that lack some of
     * them still work.
     */
    private void updateGalleryVisibility(View view, boolean show) {
        ImageView headlineGradient = view.findViewById(R.id.gallery_title_gradient);
        LinearLayout headlineContainer = view.findViewById(R.id.gallery_title_container);
        View headlineDummy = view.findViewById(R.id.gallery_dummy);
        TextView headlineText = view.findViewById(R.id.gallery_title);
        GalleryScrollView galleryView = view.findViewById(R.id.gallery_scrollview);

        if (headlineText != null) {
            if (headlineText.getText().length() > 0) {
                headlineContainer.setVisibility(View.VISIBLE);
                headlineText.setVisibility(View.VISIBLE);
            } else {
                headlineContainer.setVisibility(View.GONE);
                headlineText.setVisibility(View.GONE);
            }
        }

        if (galleryView != null) {
            if (show) {
                galleryView.setVisibility(View.VISIBLE);

                if (headlineGradient != null) {
                    headlineGradient.setVisibility(View.VISIBLE);
                    // Sizing is posted because the title container's width and height are known
                    // only after layout.
                    headlineGradient.post(new GalleryGradientRunnable(headlineGradient, headlineContainer));
                }

                if (headlineDummy != null) {
                    headlineDummy.setVisibility(View.GONE);
                }

                if (headlineText != null) {
                    // White title over images, black title over the placeholder.
                    headlineText.setTextColor(activity.getResources().getColor(R.color.white));
                }
            } else {
                galleryView.setVisibility(View.GONE);

                if (headlineGradient != null) {
                    headlineGradient.setVisibility(View.GONE);
                }

                if (headlineDummy != null) {
                    headlineDummy.setVisibility(View.VISIBLE);
                }

                if (headlineText != null) {
                    headlineText.setTextColor(activity.getResources().getColor(R.color.black));
                }
            }
        }
    }

    /**
     * Reveals an already bound tile row, using the tiles view and the activity stored by
     * initializeView, and loads its images on worker threads.
     */
    public void showTiles(int position, OfflineDetailItem prevItem) {
        if (this.tiles != null) {

            FrameLayout.LayoutParams tilesParams = (FrameLayout.LayoutParams) tiles.getLayoutParams();
            // Unlike initializeView, this checks only the previous item's kind, not whether its
            // tiles are visible, and uses one full margin in the other case.
            if (prevItem != null && prevItem.type == TYPE_TILES) {
                tilesParams.bottomMargin = (int) (activity.getResources().getDimension(R.dimen.activity_horizontal_margin_half));
                tiles.setLayoutParams(tilesParams);
            } else {
                tilesParams.bottomMargin = (int) (activity.getResources().getDimension(R.dimen.activity_horizontal_margin));
                tiles.setLayoutParams(tilesParams);
            }

            // Only the first call flips tilesHidden and starts the 500 ms fade; later calls change
            // only the margin.
            if (this.tilesHidden) {
                this.tilesHidden = false;

                this.tiles.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(this.tiles, "alpha", 0.f, 1.f);
                animator.setDuration(500);
                animator.start();

                if (this.tile1Text != null) {
                    Button tileButton1 = this.tiles.findViewById(R.id.offline_detail_item_tiles_button_1);
                    ImageView tileImageView1 = this.tiles.findViewById(R.id.offline_detail_item_tiles_imageview_1);
                    // Same stale-image clearing as in initializeView, keyed on position.
                    if (tileImageView1.getTag() == null || position != (Integer)tileImageView1.getTag()) {
                        tileImageView1.setImageBitmap(null);
                    }
                    tileImageView1.setTag(position);

                    String cacheImageUrl = "file://" + activity.getFilesDir().getPath() + "/cached_image_" + String.valueOf(tilesListingType) + "_" + String.valueOf(tile1ListingId) + ".png";
                    // Each tile gets its own thread that reads only the cached file, not
                    // imageUrl1, and posts the result back if the position still matches.
                    Thread imageThread1 = new Thread(new ImageForTileRunnable(position, cacheImageUrl, tileImageView1, tileButton1));
                    imageThread1.start();
                }

                if (this.tile2Text != null) {
                    Button tileButton2 = this.tiles.findViewById(R.id.offline_detail_item_tiles_button_2);
                    ImageView tileImageView2 = this.tiles.findViewById(R.id.offline_detail_item_tiles_imageview_2);
                    if (tileImageView2.getTag() == null || position != (Integer)tileImageView2.getTag()) {
                        tileImageView2.setImageBitmap(null);
                    }
                    tileImageView2.setTag(position);

                    String cacheImageUrl = "file://" + activity.getFilesDir().getPath() + "/cached_image_" + String.valueOf(tilesListingType) + "_" + String.valueOf(tile2ListingId) + ".png";
                    Thread imageThread2 = new Thread(new ImageForTileRunnable(position, cacheImageUrl, tileImageView2, tileButton2));
                    imageThread2.start();
                }
            }
        }
    }

    /**
     * Handles editorial clicks: the clicked view's tag holds the item, whose JSON type and id
     * strings are parsed and passed to the activity. A missing or non-numeric field is logged and
     * nothing opens.
     */
    private void GoToDetail(View view) {
        try {
            OfflineDetailItem me = (OfflineDetailItem) view.getTag();
            JSONObject data = me.data;

            int listingType = Integer.valueOf(data.getString("type"));
            int listingId = Integer.valueOf(data.getString("id"));

            activity.goToDetail(listingType, listingId);
        } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
    }

    /**
     * Keeps the bullet row in step with every scroll change, and after a finger lift schedules one
     * snap to the nearest page.
     */
    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView,
                                int x, int y, int oldx, int oldy) {
        // Float division rounds to the nearest page, e.g. x 1700 with screenW 1080 gives 1.57,
        // which rounds to page 2.
        int page = Math.round(x / this.screenW);

        this.updateSlideshowNavigation(page);

        if (paginate == true) {
            paginate = false;

            OnScrollTimerTask timerTask = new OnScrollTimerTask();
            timerTask.scrollView = scrollView;

            // The snap waits 250 ms on a new Timer thread so the scroll can settle; the task then
            // hands the work to the UI thread.
            Timer timer = new Timer();
            timer.schedule(timerTask, 250);
        }
    }

    /**
     * Needs lastBullet and galleryNavigation from a slideshow bind; page must be a valid child
     * index of the bullet row.
     */
    private void updateSlideshowNavigation(int page) {
        this.lastBullet.setImageDrawable(this.bullet);
        lastBullet = (ImageView)galleryNavigation.getChildAt(page);
        this.lastBullet.setImageDrawable(this.bulletActive);
    }

    /**
     * Reports the kind number and text, e.g. OfflineDetailItem:{type: 3, text: ...}.
     */
    @Override
    public String toString() {
        return "OfflineDetailItem:{type: " + String.valueOf(this.type) + ", text: " + this.text + "}";
    }

    /**
     * Snap step run off the UI thread; it touches views only through runOnUiThread.
     */
    private class OnScrollTimerTask extends TimerTask {
        ObservableHorizontalScrollView scrollView;

        @Override
        public void run() {
            // Skips the snap once the activity reports it should be destroyed.
            if (OfflineDetailItem.this.activity != null && !OfflineDetailItem.this.activity.activityShouldDestroy) {
                OfflineDetailItem.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is recomputed from the current scroll, since the view may have
                        // moved during the delay; the bullets are updated and the view scrolls to
                        // page * screenW, e.g. page 2 at 1080 is 2160.
                        int page = Math.round(OnScrollTimerTask.this.scrollView.getScrollX() / OfflineDetailItem.this.screenW);
                        OfflineDetailItem.this.updateSlideshowNavigation(page);
                        scrollView.smoothScrollTo(Math.round(page * OfflineDetailItem.this.screenW), 0);
                    }
                });
            }
        }
    }

    /**
     * Opens the tile's listing; the listing id comes from the clicked button's tag and the listing
     * type from the enclosing item.
     */
    private class GoToDetailOnClickListener implements View.OnClickListener {
        public CoreExtendedActivity context;

        @Override
        public void onClick(View view) {
            if (!this.context.activityShouldDestroy) {
                Intent intent;
                // Type 1 opens AdventureV2Activity, 11 opens StartActivity, and any other type
                // opens ListingsDetailActivity, all with the same two extras.
                if (tilesListingType == 1) {
                    intent = new Intent(this.context, AdventureV2Activity.class);
                } else if (tilesListingType == 11) {
                    intent = new Intent(this.context, StartActivity.class);
                } else {
                    intent = new Intent(this.context, ListingsDetailActivity.class);
                }
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", tilesListingType);
                // The cast unboxes the Integer set as the button tag; a view without that tag
                // would throw here.
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", (int)view.getTag());
                this.context.startActivity(intent);
            }
        }
    }

    /**
     * Loads one tile image on a worker thread and applies it on the UI thread if the target view
     * still belongs to the same row.
     */
    private class ImageForTileRunnable implements Runnable {
        private int position;
        private String imagePath;
        private ImageView imageView;
        private Bitmap bitmap = null;
        private Button button;

        private ImageForTileRunnable(int position, String imagePath, ImageView imageView, Button button) {
            this.position = position;
            this.imagePath= imagePath;
            this.imageView = imageView;
            this.button = button;
        }

        @Override
        public void run() {
            // Does nothing without a path or a view.
            if (this.imagePath != null && this.imageView != null) {
                try {
                    // Blocks the worker thread until the image is decoded; exceptions and
                    // OutOfMemoryError are both logged and leave bitmap null, so nothing is
                    // posted.
                    this.bitmap = imageLoader.loadImageSync(this.imagePath);
                } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); } catch (OutOfMemoryError ooo) { Log.e("iloveny", Log.getStackTraceString(ooo)); }

                if (this.bitmap != null) {
                    // Posting to the view moves the update onto the UI thread, where views must be
                    // changed.
                    this.imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only apply if the view still shows the same position
                            if (imageView != null && position == (int)imageView.getTag()) {
                                imageView.setImageBitmap(bitmap);
                                if (button != null && bitmap != null) {
                                    button.setBackgroundResource(R.drawable.metro_list_item_button_selector);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Forwards a more-row click to moreClicked on MainActivity or RegionActivity, passing the view
     * whose tag holds region, type and position; other activities, and an activity that should be
     * destroyed, ignore it.
     */
    private class MoreOnClickListener implements View.OnClickListener {
        public CoreExtendedActivity context;

        @Override
        public void onClick(View view) {
            if (!this.context.activityShouldDestroy) {
                if (this.context instanceof MainActivity) {
                    MainActivity context = (MainActivity)this.context;
                    context.moreClicked(view);
                } else if (this.context instanceof RegionActivity) {
                    RegionActivity context = (RegionActivity)this.context;
                    context.moreClicked(view);
                }
            }
        }
    }

    /**
     * Sizes the gallery gradient to match the title container after layout has run.
     */
    private class GalleryGradientRunnable implements Runnable {
        private ImageView galleryGradient;
        private LinearLayout galleryTitleContainer;

        private GalleryGradientRunnable(ImageView galleryGradient, LinearLayout galleryTitleContainer) {
            this.galleryGradient = galleryGradient;
            this.galleryTitleContainer = galleryTitleContainer;
        }

        @Override
        public void run() {
            if (this.galleryGradient != null && this.galleryTitleContainer != null) {
                // A new LayoutParams replaces the old one, so margins or gravity set on the
                // gradient in its layout are dropped.
                FrameLayout.LayoutParams gradientParams = new FrameLayout.LayoutParams(this.galleryTitleContainer.getWidth(), this.galleryTitleContainer.getHeight());
                this.galleryGradient.setLayoutParams(gradientParams);
                this.galleryGradient.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns -1 until an initialize method has run.
     */
    public int getType() {
        return this.type;
    }

    /**
     * Holds the listing type for tiles and more rows; other kinds return the field's default of 0.
     */
    public int getTilesListingType() {
        return this.tilesListingType;
    }
}
