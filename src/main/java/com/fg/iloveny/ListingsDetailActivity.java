/*
 * Shows the detail screen for one listing, identified by a numeric type and id taken from the
 * saved state or the launching intent. onCreate sets the title and request path from the type,
 * wires the favorite button, and starts InitializationRunnable on a low-priority thread. That
 * thread loads the listing from the favorites store, the local cache or the web service, stores it
 * with setData, and sends a sequence of Task messages to a Handler on the main looper. Most Task
 * types fill one part of the screen: gallery, caption, dates, description, tags, HTML content,
 * map, actions, nearby tiles or the heart animation. Types 15 to 18 get an article layout with
 * subtitle, caption and content gallery. Other types get description, tags, a map and a
 * transparent action bar that turns solid on scroll, and click listeners read a private copy of
 * the shared JSON to start dial, browser, calendar, share or map intents.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fg.iloveny.Custom.ContentWebView;
import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.AspectFrameLayout;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.ClockView;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.GalleryScrollView;
import com.fg.iloveny.Model.IAdvancedAnimationDrawableCallback;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.SharePopupWindow;
import com.fg.iloveny.Model.SharePopupWindowCallback;
import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.Model.TileItem;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements five callbacks that other components call back into: onMapReady from the map view,
 * sharePopupTypeChosen from the share popup, animationDrawableFinished from the heart drawable,
 * ProcessJsAction from ContentWebView, and loadImageFromCacheFinished from MediaCache for content
 * gallery tiles.
 */
public class ListingsDetailActivity extends CoreExtendedActivity implements OnMapReadyCallback, SharePopupWindowCallback, IAdvancedAnimationDrawableCallback, IContentWebViewActionCallback, IMediaCacheImageCallback {

    // region vars

    // region listingType/listingId

    private int _listingType = 0;
    /**
     * Type and id are set on the main thread in onCreate but are also read by
     * InitializationRunnable on its own thread and by FavoritesTimerTask, so each value has its
     * own lock object and every access goes through these synchronized getters and setters.
     */
    private final Object listingTypeLocker = new Object();

    private int getListingType() {
        synchronized (listingTypeLocker) {
            return _listingType;
        }
    }

    private void setListingType(int listingType) {
        synchronized (listingTypeLocker) {
            _listingType = listingType;
        }
    }

    /**
     * Same pattern as the type: the id defaults to 0 until onCreate sets it from the bundle or the
     * intent.
     */
    private int _listingId = 0;
    private final Object listingIdLocker = new Object();

    private int getListingId() {
        synchronized (listingIdLocker) {
            return _listingId;
        }
    }

    private void setListingId(int listingId) {
        synchronized (listingIdLocker) {
            _listingId = listingId;
        }
    }

    // endregion listingType/listingId

    private JSONObject _data = null;
    /**
     * _data holds the listing record after InitializationRunnable has unwrapped any "record"
     * wrapper. It stays null until that background thread calls setData, so every reader must
     * expect null.
     */
    private final Object dataLocker = new Object();

    /**
     * Returns the shared object itself, not a copy; the play button listener is its only caller
     * and reads "video" from it.
     */
    private JSONObject getData() {
        synchronized (dataLocker) {
            return _data;
        }
    }

    private void setData(JSONObject value) {
        synchronized (dataLocker) {
            _data = value;
        }
    }

    /**
     * Because the copy is built by serializing and reparsing, later edits to the returned object
     * never reach _data. Before setData has run, _data is null and the toString call throws; the
     * exception is logged and the method falls through to return null, which every caller tests
     * for.
     */
    private JSONObject getDataForLocal() {
        synchronized (dataLocker) {
            try { //Create a local copy, this avoids to keep this.data locked
                return new JSONObject(_data.toString());
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
        return null;
    }

    /**
     * Mirrors whether the favorites store holds this listing. It is set in onCreate and
     * afterFavorites, and it is read when a heart drawable is built and when
     * animationDrawableFinished picks the resting heart frame.
     */
    private boolean isFavorited = false;
    /**
     * Display name chosen by the type switch in onCreate, used as the prefix of every analytics
     * screen name and in the share button label; it stays the literal "null" for a type the switch
     * does not cover.
     */
    private String listingTypeName = "null";
    /**
     * Path prefix for the web service request. For example, type 3 gives "listing-item/event",
     * which InitializationRunnable extends with query parameters; it stays empty for a type the
     * switch does not cover.
     */
    private String listingUrl = "";
    /**
     * True while the header scroll listener has switched the action bar to its solid look. It lets
     * the listener act only when the threshold is crossed, not on every scroll event.
     */
    private boolean actionBarVisible = false;
    /**
     * Set by initGallery only when at least one image URL was given. Both updateGalleryVisibility
     * and the header scroll listener depend on it.
     */
    private boolean galleryHasImages = false;
    /**
     * Set by the caption task. updateGalleryVisibility shows the caption container only when this
     * and galleryHasImages are both true.
     */
    private boolean hasCaption = false;
    /**
     * Hands the position from initMap to onMapReady, which clears it after setting up the camera
     * and marker.
     */
    private LatLng initMapPosition = null;
    private SharePopupWindow sharePopupWindow = null;
    /**
     * Adapter for the nearby list, created by the nearby task; onDestroy drops its list view
     * reference.
     */
    private TileAdapter adapter = null;
    /**
     * One-shot heart animation for the favorite button. It is null until the "animation" task
     * arrives, and animationDrawableFinished swaps in a fresh one after each run.
     */
    private AdvancedAnimationDrawable animationDrawable = null;
    /**
     * Gate for the favorite button: false while a heart animation is running, so taps during it
     * are ignored.
     */
    private boolean animationFinished = true;

    /**
     * Most of these views are looked up lazily by the task that needs them, so several stay null
     * until that task runs; the lifecycle methods check the web and map views for null before
     * using them.
     */
    private ScrollView scrollView;
    private GalleryScrollView galleryScrollView;
    private FrameLayout galleryTitleSuperContainer;
    private LinearLayout galleryTitleContainer;
    private ImageView galleryGradient;
    private TextView galleryTitle;
    private View galleryDummy;
    private ContentWebView contentWebView;
    private ContentWebView tagsWebView;
    private FrameLayout captionContainer;
    private TextView caption;
    private MapView mapView;

    /**
     * Set together with webwrapperUrl by the webwrapper task; the open-in-browser button reads the
     * URL when it is tapped.
     */
    private boolean webwrapper = false;
    private String webwrapperUrl = null;

    /**
     * GoogleMap instance handed over in onMapReady.
     */
    private GoogleMap map;

    /**
     * Found in initGallery and made visible only for type 18, after the gallery has a measured
     * height.
     */
    private Button playButton;

    // endregion vars

    // region Activity lifecycle

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only type and id are saved. onCreate reads them back in preference to the intent extras,
        // and InitializationRunnable reloads the listing itself.
        super.onSaveInstanceState(savedInstanceState);

        // Put the values in the bundle, this one will pass to the next instance of this activity
        savedInstanceState.putInt("listingType", getListingType());    //Save the listing type
        savedInstanceState.putInt("listingId", getListingId());        //Save the listing id
    }

    /**
     * Builds the screen in stages: base setup and layout, action bar, restoring type and id,
     * favorite button state, per-type title and request path, then the background load. The
     * listing data arrives later through InitializationRunnable's messages, so nothing in this
     * method can read getData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs twice with different init flags. The second call comes after
        // setContentView, so whatever it does runs with this activity's layout already set.
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_detail);
        initAndroid = false;
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        super.onCreate(savedInstanceState);
        // The webwrapper task later calls these same helpers again with a different button flag
        // pattern, switching the action bar to its open-in-browser form.
        actionBarShowButtons(false, false, true, false, false);
        actionBarShowUpWhite();
        actionBarSetTitle("");
        actionBarSetTitleColors(R.color.white, 0, 0);

        // The scroll listener is attached before any data exists; it does nothing until
        // initGallery sets galleryHasImages.
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new HeaderOnScrollChangedListener());

        // A saved bundle wins over the intent, so a recreated activity shows the same listing. A
        // missing key leaves the default 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listingType")) {
                setListingType(savedInstanceState.getInt("listingType"));
            }
            if (savedInstanceState.containsKey("listingId")) {
                setListingId(savedInstanceState.getInt("listingId"));
            }
        } else {
            final Intent intent = getIntent();

            // Absent extras give 0. That value matches no case in the type switch below, so the
            // title is left unchanged and listingUrl stays empty.
            setListingType(intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 0));
            setListingId(intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0));
        }

        //region Favorites

        Button btn_favorites = (Button) findViewById(R.id.action_bar_love);

        // Static frames 00034 and 00008 of the heart drawable mark the favorited and unfavorited
        // states; animationDrawableFinished uses the same pair when it resets the button.
        if (this.favorites.is(getListingType(), getListingId()) == true) {
            this.isFavorited = true;
            btn_favorites.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034);
            btn_favorites.setContentDescription(getString(R.string.UnFavorite));
        } else {
            this.isFavorited = false;
            btn_favorites.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008);
            btn_favorites.setContentDescription(getString(R.string.Favorite));
        }

        // endregion Favorites

        switch (getListingType()) {
            // Maps the type number to a title, a display name and a request path. Types 15 to 18
            // share the "listingcms" path, which InitializationRunnable extends with "/id?"
            // instead of "?id=".
            case 2:
                setTitle(getString(R.string.Attraction));
                this.listingTypeName = getString(R.string.Attractions);
                this.listingUrl = "listing-item/attraction";
                break;
            case 3:
                setTitle(getString(R.string.Event));
                this.listingTypeName = getString(R.string.Events);
                this.listingUrl = "listing-item/event";
                break;
            case 4:
                setTitle(getString(R.string.Food_amp_Drink));
                this.listingTypeName = getString(R.string.Food_amp_Drink);
                this.listingUrl = "listing-item/restaurant";
                break;
            case 5:
                setTitle(getString(R.string.Places_to_Stay));
                this.listingTypeName = getString(R.string.Places_to_Stay);
                this.listingUrl = "listing-item/accommodation";
                break;
            case 9:
                setTitle(getString(R.string.Path_Through_History));
                this.listingTypeName = getString(R.string.Path_Through_History);
                this.listingUrl = "listing-item/pthistory";
                break;
            case 10:
                setTitle(getString(R.string.Taste_NY));
                this.listingTypeName = getString(R.string.Taste_NY);
                this.listingUrl = "listing-item/tasteny";
                break;
            case 15:
                setTitle(getString(R.string.Article));
                this.listingTypeName = getString(R.string.Article);
                this.listingUrl = "listingcms";
                break;
            case 16:
                setTitle(getString(R.string.Listicle));
                this.listingTypeName = getString(R.string.Listicle);
                this.listingUrl = "listingcms";
                break;
            case 17:
                setTitle(getString(R.string.Gallery));
                this.listingTypeName = getString(R.string.Gallery);
                this.listingUrl = "listingcms";
                break;
            case 18:
                setTitle(getString(R.string.Video));
                this.listingTypeName = getString(R.string.Video);
                this.listingUrl = "listingcms";
                break;
        }

        // Taps are accepted only while animationFinished is true. The toggle itself is deferred to
        // FavoritesTimerTask, and the animation starts on the button right away.
        btn_favorites.setOnClickListener(view -> {
            if (ListingsDetailActivity.this.animationFinished) {
                // Taps wait only for a running heart animation; the animation arrives after the
                // nearby items, and without it nothing would end the wait.
                ListingsDetailActivity.this.animationFinished = ListingsDetailActivity.this.animationDrawable == null;

                // The tapped view is the favorite button, which favorites.add or remove later
                // receive together with the action bar progress bar.
                FavoritesTimerTask favAction = new FavoritesTimerTask();
                favAction.view = view;
                scheduleOnce(favAction, 50); //Set a little delay to sort animation/ui

                // setBackground replaces the static heart frame. animationDrawableFinished later
                // puts a static frame back and supplies a fresh drawable for the next tap.
                if (ListingsDetailActivity.this.animationDrawable != null) {
                    view.setBackground(ListingsDetailActivity.this.animationDrawable);
                    ListingsDetailActivity.this.animationDrawable.start();
                }
            }
        });

        // On this thread we will read the base data of this listing.
        Thread initialisationThread = new Thread(new InitializationRunnable(savedInstanceState));
        // The Runnable keeps savedInstanceState so it can hand it on to MapView.onCreate through
        // the map task.
        initialisationThread.setPriority(Thread.MIN_PRIORITY);
        initialisationThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The popup is dismissed and dropped when the activity stops; the next share tap builds a
        // new one.
        if (this.sharePopupWindow != null) {
            this.sharePopupWindow.dismiss();
            this.sharePopupWindow = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These views exist only after their tasks have run, hence the null checks. The content
        // and tags tasks also call onResume themselves, because they can create their views after
        // this method has already run.
        if (this.contentWebView != null) {
            this.contentWebView.onResume();
        }
        if (this.tagsWebView != null) {
            this.tagsWebView.onResume();
        }
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume for the same three views, each of which may still be null.
        if (this.contentWebView != null) {
            this.contentWebView.onPause();
        }
        if (this.tagsWebView != null) {
            this.tagsWebView.onPause();
        }
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    // endregion Activity lifecycle

    // region Gallery

    private void initGallery(final String title, final String[] imageUrls) {
        // Runs on the main thread for the "gallery" task. It turns the title's HTML into plain
        // text, sets it on the gallery title and, for types 15 to 18, on the article title, then
        // wires the play button. It starts the image gallery only when there is at least one URL
        // and finally lets updateGalleryVisibility lay out the header. The webwrapper path calls
        // it with null URLs, so only the title part takes effect there.
        String titleString = "";
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY is used only above API 24; the
        // one-argument form serves older devices.
        if (Build.VERSION.SDK_INT > 24) {
            titleString = Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString(); //Parse html
        } else {
            titleString = Html.fromHtml(title).toString(); //Parse html
        }

        // Get a reference to all the views.
        this.galleryGradient = (ImageView) findViewById(R.id.gallery_title_gradient);
        this.galleryTitleContainer = (LinearLayout) findViewById(R.id.gallery_title_container);
        this.galleryDummy = findViewById(R.id.gallery_dummy);
        this.galleryTitleSuperContainer = (FrameLayout) findViewById(R.id.gallery_title_supercontainer);

        this.galleryTitle = (TextView) findViewById(R.id.gallery_title);
        this.galleryScrollView = (GalleryScrollView) findViewById(R.id.gallery_scrollview);
        this.playButton = (Button) findViewById(R.id.video_play);
        // The listener reads "video" from the shared data when tapped. A missing key throws and is
        // logged, and an empty string starts nothing, so only a non-empty URL opens VideoActivity.
        this.playButton.setOnClickListener((view) -> {
            try {
                String videoUrl = getData().getString("video");

                if (!videoUrl.isEmpty()) {
                    Intent videoIntent = new Intent(this, VideoActivity.class);
                    videoIntent.putExtra("com.fg.iloveny.EXTRA_VIDEO", videoUrl);
                    startActivity(videoIntent);
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        });

        // Types other than 15 to 18 show this title over or above the image;
        // updateGalleryVisibility hides it when the text is empty.
        if (this.galleryTitle != null) {
            this.galleryTitle.setText(titleString);
            this.galleryTitle.setTypeface(getHelveticaLtBold());
        }

        if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
            // Get a reference to all the views.
            TextView tv = (TextView) findViewById(R.id.article_title);

            tv.setText(titleString);
            tv.setTypeface(getHelveticaLtBold());
            tv.setVisibility(View.VISIBLE);
        }

        // rememberFirstImage is set before initGallery. The header scroll listener later copies
        // galleryScrollView.firstImage into the action bar background.
        if (this.galleryScrollView != null && imageUrls != null && imageUrls.length > 0) {
            this.galleryScrollView.rememberFirstImage = true;
            this.galleryScrollView.initGallery(imageUrls, (LinearLayout) findViewById(R.id.gallery_navigation), getListingType(), getListingId());
            this.galleryHasImages = true;
        }

        updateGalleryVisibility();
    }

    /**
     * Recomputes the header from the listing type, galleryHasImages and hasCaption. It is called
     * from initGallery and again from the caption task, which arrives after the gallery task, so
     * it has to give the same result when run twice. Article types hide the title overlay and use
     * a white bar. Other types with images lay the title over the image with a gradient under a
     * transparent bar, and without images the title turns black above a white bar.
     */
    private void updateGalleryVisibility() {
        if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
            this.galleryTitleSuperContainer.setVisibility(View.GONE);
        } else {
            this.galleryTitleSuperContainer.setVisibility(View.VISIBLE);

            if (this.galleryTitle != null) {
                // An empty title hides its container as well, so no empty strip is left over the
                // image.
                if (this.galleryTitle.getText().length() > 0) {
                    this.galleryTitleContainer.setVisibility(View.VISIBLE);
                    this.galleryTitle.setVisibility(View.VISIBLE);
                } else {
                    this.galleryTitleContainer.setVisibility(View.GONE);
                    this.galleryTitle.setVisibility(View.GONE);
                }
            }
        }

        if (this.galleryScrollView != null) {
            if (this.galleryHasImages) {

                // Types 15 to 17 get ratio 1.6172 and type 18 gets 1.7742857; other types keep
                // whatever ratio GalleryScrollView starts with.
                if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17) {
                    this.galleryScrollView.SetAspectRatio(1.6172f);
                } else if (getListingType() == 18) {
                    this.galleryScrollView.SetAspectRatio(1.7742857f);
                    // post delays sizing until the gallery has been laid out and has a height. The
                    // play button becomes a centered square 0.6 of that height: for a height of
                    // 600 px, Math.round gives 360 px per side.
                    this.galleryScrollView.post(() -> {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setLayoutParams(new FrameLayout.LayoutParams((int) Math.round(galleryScrollView.getHeight() * 0.6), (int) Math.round(galleryScrollView.getHeight() * 0.6), Gravity.CENTER));
                    });
                }

                this.galleryScrollView.setVisibility(View.VISIBLE);

                // Both conditions are needed. Because the caption task may set hasCaption after
                // the first call, it calls this method again.
                if (this.captionContainer != null && this.hasCaption) {
                    this.captionContainer.setVisibility(View.VISIBLE);
                }

                // Article types keep a white bar with the title image and delimiter even when they
                // have images, unlike the transparent header of the other types.
                if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
                    findViewById(R.id.article_dummy_top).setVisibility(View.VISIBLE);

                    actionBarSetTitleImage(R.drawable.action_bar_image_main);
                    actionBarShowUpBlack();
                    actionBarBackground(R.color.white);
                    actionBarShowDelimiter();
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);
                } else {
                    if (this.galleryGradient != null) {
                        this.galleryGradient.setVisibility(View.VISIBLE);
                        // The gradient is sized in a posted runnable, after the title container
                        // has been measured, so it covers exactly that container's width and
                        // height. The null check is repeated inside because the runnable runs
                        // later.
                        this.galleryGradient.post(() -> {
                            if (this.galleryGradient != null && this.galleryTitleContainer != null) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.galleryTitleContainer.getWidth(), this.galleryTitleContainer.getHeight());
                                this.galleryGradient.setLayoutParams(params);
                                this.galleryGradient.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if (this.galleryDummy != null) {
                        this.galleryDummy.setVisibility(View.GONE);
                    }
                    if (this.galleryTitle != null) {
                        this.galleryTitle.setTextColor(getResources().getColor(R.color.white));
                        ((LinearLayout.LayoutParams) this.galleryTitle.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
                        // The bottom margin was edited in place on the existing layout params, so
                        // requestLayout is needed for it to take effect. It is
                        // activity_vertical_margin over an image and 0 without one.
                        this.galleryTitle.requestLayout();
                    }

                    findViewById(R.id.action_bar_title_image_container).setVisibility(View.GONE);
                    actionBarShowUpWhite();
                    actionBarBackground(R.color.transparent);
                    actionBarHideDelimiter();
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);
                }
            } else {
                // Without images the gallery and caption are hidden, a dummy spacer holds the
                // space, the title turns black, and the action bar is white with the delimiter.
                this.galleryScrollView.setVisibility(View.GONE);
                if (this.captionContainer != null) {
                    this.captionContainer.setVisibility(View.GONE);
                }

                if (this.galleryGradient != null) {
                    this.galleryGradient.setVisibility(View.GONE);
                }
                if (this.galleryDummy != null) {
                    this.galleryDummy.setVisibility(View.VISIBLE);
                }
                if (this.galleryTitle != null) {
                    this.galleryTitle.setTextColor(getResources().getColor(R.color.black));
                    ((LinearLayout.LayoutParams) this.galleryTitle.getLayoutParams()).bottomMargin = 0;
                    this.galleryTitle.requestLayout();
                }

                actionBarSetTitleImage(R.drawable.action_bar_image_main);
                actionBarShowUpBlack();
                actionBarBackground(R.color.white);
                actionBarShowDelimiter();
                findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);
            }
        }
    }

    // endregion Gallery

    // region Map

    protected void initMap(final CoreActivity coreActivity, final Bundle savedInstanceState, final LatLng mapPosition, final String title, final String address) {

        // Sets up the map section for types other than 15 to 18, which leave it hidden. The
        // position goes to initMapPosition for onMapReady and to the MapView's tag, which ShowMaps
        // later reads to build the directions link. MapView.onCreate runs before getMapAsync with
        // the bundle passed down from onCreate. A MapViewRunnable with ratio 1.94 then sizes the
        // map once it has a width, and coreActivity supplies the fonts for the title and address.
        if (getListingType() != 15 && getListingType() != 16 && getListingType() != 17 && getListingType() != 18) {
            View delimiter = findViewById(R.id.map_delimiter);
            if (delimiter != null) {
                delimiter.setVisibility(View.VISIBLE);
            }

            FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);
            if (mapContainer != null) {
                mapContainer.setVisibility(View.VISIBLE);

                // Gets to GoogleMap from the MapView and does initialization stuff
                this.mapView = (MapView) findViewById(R.id.mapView);
                if (this.mapView != null) {
                    // onMapReady consumes this value and sets it back to null.
                    this.initMapPosition = mapPosition;

                    this.mapView.setTag(mapPosition);


                    this.mapView.onCreate(savedInstanceState);

                    // Sets the map ready callback to a new runnable object that will load the map asynchronously.
                    this.mapView.getMapAsync(this);

                    // The mapView may not be displayed within the applications permitted area of time, add it to a new thread.
                    MapViewRunnable mvr = new MapViewRunnable();
                    // With ratio 1.94, a map 1080 px wide is given a height of 556 px.
                    mvr.aspectRatio = 1.94f;
                    mvr.listingMap = true;
                    Thread mapViewThread = new Thread(mvr);
                    mapViewThread.start();
                }

                // Title and address are filled even when mapView is missing, as long as the
                // container exists.
                TextView map_title = (TextView) findViewById(R.id.map_title);
                if (map_title != null) {
                    map_title.setText(title);
                    map_title.setTypeface(coreActivity.getHelveticaLtBold());
                }

                TextView map_address = (TextView) findViewById(R.id.map_address);
                if (map_address != null) {
                    map_address.setText(address);
                    map_address.setTypeface(coreActivity.getHelveticaLtRoman());
                }
            }
        }
    }

    /**
     * Called once the map is ready. Zoom controls and all gestures are turned off, so the map
     * works as a static preview, and a tap goes to ShowMaps.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        if (this.initMapPosition != null) {

            UiSettings mapSettings;
            mapSettings = this.map.getUiSettings();
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setAllGesturesEnabled(false);
            // The camera target is 0.0005 degrees south of the listing, so the marker sits a
            // little above the center. For a listing at latitude 40.0000, the camera centers on
            // 39.9995 at zoom 14.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.initMapPosition.latitude - 0.0005, this.initMapPosition.longitude), 14.0f));

            this.map.addMarker(new MarkerOptions().position(this.initMapPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));

            this.map.setOnMapClickListener(new ShowMaps());

            // Clearing the position means a repeated callback only replaces map and adds no second
            // marker.
            this.initMapPosition = null;
        }
    }

    // endregion Map

    // region Gallery

    private void InitContentGallery() {
        // Runs for the "contentGallery" task, which is sent only for article types whose data has
        // a "gallery" array. It builds a four-column grid of square tiles from a private copy of
        // the data and loads each tile image through MediaCache, with this activity as the
        // callback. Tapping a tile opens LightboxActivity at that index, with the whole array
        // passed as a string. A JSON error is logged and stops the build where it occurred.
        try {
            JSONObject data_local = getDataForLocal();
            if (data_local != null) {
                final JSONArray galleryArray = data_local.getJSONArray("gallery");

                GridLayout gridLayout = findViewById(R.id.content_gallery);
                gridLayout.setColumnCount(4);

                // An empty array leaves the grid and its delimiter hidden.
                if (galleryArray.length() > 0) {
                    LayoutInflater inflater = getLayoutInflater();

                    // The width left after three half-margin gaps and two full side margins is
                    // split into four. For example, a parent 1080 px wide with a 24 px half margin
                    // and a 48 px margin gives (1080 − 72 − 96) / 4 = 228 px. It uses the parent's
                    // current width, so it assumes layout has already happened.
                    int tileSize = Math.round((((ViewGroup) gridLayout.getParent()).getWidth() - getResources().getDimension(R.dimen.activity_horizontal_margin_half) * 3 - getResources().getDimension(R.dimen.activity_horizontal_margin) * 2) / 4);
                    for (int i = 0; i < galleryArray.length(); i++) {
                        JSONObject item = galleryArray.getJSONObject(i);

                        FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.listing_detail_gallery_tile, gridLayout, false);

                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                        layoutParams.width = tileSize;
                        layoutParams.height = tileSize;
                        // Each tile carries a half-margin on its right and bottom, which gives the
                        // gaps counted in tileSize.
                        layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin_half), (int) getResources().getDimension(R.dimen.activity_horizontal_margin_half));
                        fl.setLayoutParams(layoutParams);

                        ImageView imageView = fl.findViewById(R.id.listing_detail_gallery_tile_image);

                        // The "tiles" string is preferred; "image" is used when "tiles" is
                        // missing, not a string or empty. An item with neither still gets a
                        // clickable tile with no image.
                        String image_url = null;
                        if (item.has("tiles") && item.get("tiles") instanceof String)
                            image_url = item.getString("tiles");
                        if ((image_url == null || image_url.isEmpty()) && item.has("image") && item.get("image") instanceof String)
                            image_url = item.getString("image");

                        if (image_url != null)
                            MediaCache.loadImageFromCache(this, image_url, null, imageView, null, this);

                        // Copied into a final local so each button's lambda captures its own
                        // position.
                        final int index = i;
                        Button button = fl.findViewById(R.id.listing_detail_gallery_tile_button);
                        button.setOnClickListener((view) -> {
                            Intent lightboxIntent = new Intent(this, LightboxActivity.class);
                            lightboxIntent.putExtra("com.fg.iloveny.EXTRA_DATA", galleryArray.toString());
                            lightboxIntent.putExtra("com.fg.iloveny.EXTRA_POSITION", index);
                            startActivity(lightboxIntent);
                        });

                        // With no row or column specs, GridLayout places the tiles left to right,
                        // four per row.
                        gridLayout.addView(fl);
                    }

                    findViewById(R.id.content_gallery_delimiter).setVisibility(View.VISIBLE);
                    gridLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    /**
     * Content gallery tiles are the only loads that pass this activity as the callback, so every
     * call targets one of their image views.
     */
    @Override
    public void loadImageFromCacheFinished(Bitmap bitmap, ImageView imageView, Object object) {
        imageView.setImageBitmap(bitmap);
    }

    // endregion Gallery

    // region Actions

    private void initActions() {

        // Rebuilds the row of action buttons from a private data copy, in this order: call when
        // phone is a non-empty string, website likewise, share, then save-to-calendar when
        // startdate is present. Each button's target value is stored in its tag and read by the
        // matching listener at tap time. For article types the row spans the full width, the
        // delimiter gets the default height, and the share button uses the article layout.
        try {

            JSONObject data_local = getDataForLocal();
            if (data_local != null) {

                LayoutInflater inflater = getLayoutInflater();

                LinearLayout actions = (LinearLayout) findViewById(R.id.actions);
                // Clearing first means a repeated run does not leave duplicate buttons.
                actions.removeAllViews();

                // Phone and website are used only when they are strings; any other JSON type
                // leaves them null, so no button is made.
                String phone = null;
                if (data_local.has("phone") && data_local.get("phone") instanceof String)
                    phone = data_local.getString("phone");
                String website = null;
                if (data_local.has("website") && data_local.get("website") instanceof String)
                    website = data_local.getString("website");

                // The label is the Share string followed by the type's display name, such as
                // "Share " plus the Events string for type 3.
                String shareText = getString(R.string.Share) + " " + this.listingTypeName;

                if (phone != null && phone.isEmpty() == false) {

                    AspectFrameLayout listing_detail_action = (AspectFrameLayout) inflater.inflate(R.layout.listing_detail_action, actions, false);

                    Button actions_button = (Button) listing_detail_action.findViewById(R.id.actions_button);
                    actions_button.setTag(phone);
                    actions_button.setOnClickListener(new CallOnClickListener());

                    ((ImageView) listing_detail_action.findViewById(R.id.actions_icon)).setImageResource(R.drawable.icon_phone);

                    TextView actions_text = (TextView) listing_detail_action.findViewById(R.id.actions_text);
                    actions_text.setTypeface(getHelveticaLtBold());
                    actions_text.setText(phone);

                    actions.addView(listing_detail_action);
                }

                if (website != null && website.isEmpty() == false) {

                    AspectFrameLayout listing_detail_action = (AspectFrameLayout) inflater.inflate(R.layout.listing_detail_action, actions, false);

                    Button actions_button = (Button) listing_detail_action.findViewById(R.id.actions_button);
                    actions_button.setTag(website);
                    actions_button.setOnClickListener(new WebsiteOnClickListener());

                    ((ImageView) listing_detail_action.findViewById(R.id.actions_icon)).setImageResource(R.drawable.icon_website);

                    TextView actions_text = (TextView) listing_detail_action.findViewById(R.id.actions_text);
                    actions_text.setTypeface(getHelveticaLtBold());
                    actions_text.setText(getString(R.string.Visit_Website));

                    actions.addView(listing_detail_action);
                }

                int resourceId = R.layout.listing_detail_action;
                // Only the share button uses resourceId; the call, website and calendar buttons
                // always use the standard action layout.
                if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
                    actions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.default_delimiter_height));
                    findViewById(R.id.actions_delimiter).setLayoutParams(params);

                    resourceId = R.layout.listing_detail_action_article;
                }

                AspectFrameLayout listing_detail_action = (AspectFrameLayout) inflater.inflate(resourceId, actions, false);

                Button actions_button = (Button) listing_detail_action.findViewById(R.id.actions_button);
                actions_button.setOnClickListener(new SharePopupOnClickListener());

                ImageView icon = ((ImageView) listing_detail_action.findViewById(R.id.actions_icon));
                icon.setImageResource(R.drawable.icon_share);

                TextView actions_text = (TextView) listing_detail_action.findViewById(R.id.actions_text);
                actions_text.setTypeface(getHelveticaLtBold());
                actions_text.setText(shareText);

                actions.addView(listing_detail_action);

                // The delimiter and row are shown whenever the data copy exists, since the share
                // button is always added.
                findViewById(R.id.actions_delimiter).setVisibility(View.VISIBLE);
                actions.setVisibility(View.VISIBLE);

                // Also made visible by the nearby task; it is shown here even before nearby items
                // are known.
                findViewById(R.id.nearby_delimiter).setVisibility(View.VISIBLE);

                // The calendar button is added after share; its listener parses startdate and
                // enddate again when tapped.
                if (data_local.has("startdate")) { // Events has date information

                    AspectFrameLayout calendarLayout = (AspectFrameLayout) inflater.inflate(R.layout.listing_detail_action, actions, false);

                    Button calendarButton = (Button) calendarLayout.findViewById(R.id.actions_button);
                    calendarButton.setOnClickListener(new saveCalendarOnClickListener());

                    ((ImageView) calendarLayout.findViewById(R.id.actions_icon)).setImageResource(R.drawable.icon_calendar);

                    TextView calendarText = (TextView) calendarLayout.findViewById(R.id.actions_text);
                    calendarText.setTypeface(getHelveticaLtBold());
                    calendarText.setText(getString(R.string.Save_to_Calendar));

                    actions.addView(calendarLayout);
                }
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    // endregion Actions

    // region Nearby

    private class SearchNearbyOnClickListener implements View.OnClickListener {

        /**
         * Opens MainActivity in nearby mode, centered on this listing. The data stores the
         * coordinates as strings, parsed with Double.valueOf, and a missing or unparsable value
         * throws before anything starts and is logged.
         */
        @Override
        public void onClick(View view) {

            try {

                JSONObject data_local = getDataForLocal();
                if (data_local != null) {
                    double latitude = Double.valueOf(data_local.getString("latitude"));
                    double longitude = Double.valueOf(data_local.getString("longitude"));

                    Intent intent = new Intent(ListingsDetailActivity.this, MainActivity.class);
                    intent.putExtra("com.fg.iloveny.EXTRA_NEARBY", true);
                    intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latitude);
                    intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", longitude);
                    ListingsDetailActivity.this.startActivity(intent);

                    // The analytics report has its own try, so a missing name does not undo the
                    // navigation that has already started.
                    try {
                        String name = data_local.getString("name");
                        if (ListingsDetailActivity.this.checkForNetwork()) {
                            String nameString = ListingsDetailActivity.this.listingTypeName + " - " + name + " - Nearby";
                            sendScreenView(nameString, null, nameString);
                        }
                    } catch (Exception ex) {
                        Log.e("iloveny", Log.getStackTraceString(ex));
                    }
                }

            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Public entry that re-reads the favorites store and updates isFavorited and the button's
     * accessibility text. The heart background is left to the animation and to
     * animationDrawableFinished.
     */
    public void afterFavorites() {
        // runOnUiThread lets this be called from any thread, since it touches views.
        ListingsDetailActivity.this.runOnUiThread(() -> {
            try {
                Button btn_favorites = (Button) ListingsDetailActivity.this.findViewById(R.id.action_bar_love);

                if (ListingsDetailActivity.this.favorites.is(ListingsDetailActivity.this.getListingType(), ListingsDetailActivity.this.getListingId()) == true) {
                    ListingsDetailActivity.this.isFavorited = true;
                    btn_favorites.setContentDescription(ListingsDetailActivity.this.getString(R.string.UnFavorite));
                } else {
                    ListingsDetailActivity.this.isFavorited = false;
                    btn_favorites.setContentDescription(ListingsDetailActivity.this.getString(R.string.Favorite));
                }
            } catch (Exception ex) {
                Log.e("iloveny", ex.toString());
            }
        });
    }

    // endregion Nearby

    // region Animations

    @Override
    public boolean animationDrawableFinished(AdvancedAnimationDrawable advancedAnimationDrawable, View view) {
        // Called when the one-shot heart animation ends. The button gets the static frame matching
        // isFavorited, and a new drawable is built for the current state so the next tap animates
        // from it. animationFinished is set last, which reopens the favorite button.
        ListingsDetailActivity.this.animationDrawable = null;

        final Button btn_favorites = ListingsDetailActivity.this.findViewById(R.id.action_bar_love);
        if (isFavorited == true)
            btn_favorites.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00034);
        else
            btn_favorites.setBackgroundResource(R.drawable.heart_like_top_with_shadow_00008);
        // Uses the same arguments as the drawable built at the end of InitializationRunnable.run,
        // apart from the favorite state; the two should be changed together.
        AdvancedAnimationDrawable tmp = new AdvancedAnimationDrawable();
        tmp.initAnimation(ListingsDetailActivity.this, "heart_like_top_with_shadow_", 8, 34, 5, 1200, ListingsDetailActivity.this, null, ListingsDetailActivity.this.isFavorited);
        tmp.setOneShot(true);
        ListingsDetailActivity.this.animationDrawable = tmp;

        ListingsDetailActivity.this.animationFinished = true;
        return true;
    }

    // endregion Animations

    // region JavaScript Action processing

    @Override
    public void ProcessJsAction(JSONObject jsonObject) {

        // Receives actions from ContentWebView in the shape {"action": ..., "data": {...}}.
        try {
            String action = jsonObject.getString("action");

            Log.v("TCH_d", "action " + action);

            // "data" is fetched for logging before the switch, so a message without it throws, is
            // logged and is ignored.
            Log.v("TCH_d", jsonObject.getJSONObject("data").toString());

            switch (action) {
                case "go-to-url":

                    final JSONObject actionData = jsonObject.getJSONObject("data");

                    Log.v("TCH_d", "action " + actionData.getString("url"));

                    // With both listingType and listingId in data, the target opens as another
                    // listing screen through goToDetail; otherwise the URL is shown in
                    // WebWrapperActivity.
                    if (actionData.has("listingType") && actionData.has("listingId")) {
                        goToDetail(actionData.getInt("listingType"), actionData.getInt("listingId"));
                    } else {
                        final Intent intent = new Intent(this, WebWrapperActivity.class);
                        intent.putExtra("edu.cuny.baruch.EXTRA_URL", actionData.getString("url"));

                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    // endregion JavaScript Action processing

    // region Social solution

    @Override
    public void sharePopupTypeChosen(int choice) {
        // Handles the share popup's choice: 1, 2 and 3 go to socials.shareFacebook, shareTwitter
        // and shareEmail, and any other value does nothing. Each share is followed by a
        // screen-view report when the network is available.
        try {

            JSONObject data_local = getDataForLocal();
            if (data_local != null) {

                // The shared link is url_content when present, else website when it is a string,
                // else null.
                String website = data_local.has("website") && data_local.get("website") instanceof String ? data_local.getString("website") : null;
                String url = data_local.has("url_content") ? data_local.getString("url_content") : website;

                String name = "null";
                try {
                    name = data_local.getString("name");
                } catch (Exception ex1) {
                    Log.e("iloveny", Log.getStackTraceString(ex1));
                }

                // The first gallery bitmap is attached only when the gallery's first children are
                // a LinearLayout, a FrameLayout and an ImageView with a BitmapDrawable, in that
                // order; any other shape leaves picture null.
                Bitmap picture = null;
                if (this.galleryScrollView.getChildCount() > 0 && this.galleryScrollView.getChildAt(0) instanceof LinearLayout) {
                    LinearLayout linear_gallery_array = (LinearLayout) this.galleryScrollView.getChildAt(0);
                    if (linear_gallery_array.getChildCount() > 0 && linear_gallery_array.getChildAt(0) instanceof FrameLayout && ((FrameLayout) linear_gallery_array.getChildAt(0)).getChildAt(0) instanceof ImageView) {
                        ImageView imageView = (ImageView) ((FrameLayout) linear_gallery_array.getChildAt(0)).getChildAt(0);
                        try {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                            if (bitmapDrawable != null)
                                picture = bitmapDrawable.getBitmap();
                        } catch (Exception ex) {
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        } catch (OutOfMemoryError ex) {
                            // OutOfMemoryError is an Error, not an Exception, so it needs its own
                            // catch. It also leaves picture null.
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }
                    }
                }

                String image_url;

                switch (choice) {

                    case 1: //Facebook

                        // Without a url, a fixed short link is shared instead.
                        if (url != null && url.isEmpty() == false) {
                            socials.shareFacebook(url, picture);
                        } else
                            socials.shareFacebook("http://bit.ly/1difHvp", picture);

                        if (checkForNetwork()) {
                            String analyticsString = this.listingTypeName + " - " + name + " - Facebook";
                            sendScreenView(analyticsString, null, analyticsString);
                        }

                        break;

                    case 2: //Twitter

                        String text = "";

                        // The name is read here without a guard, so a listing without "name"
                        // aborts the whole share at this point; the exception is logged by the
                        // outer catch.
                        text = data_local.getString("name");

                        String maxText = "I'm exploring New York State with the #iloveny app";
                        if (text.length() < 64) {
                            maxText = "I'm exploring " + text + " with the #iloveny app";
                        }
                        text = maxText;

                        if (url != null && url.isEmpty() == false) {
                            text += " " + url;
                        }

                        socials.shareTwitter(text, picture, getListingType(), getListingId());

                        if (checkForNetwork()) {
                            String analyticsString = this.listingTypeName + " - " + name + " - Twitter";
                            sendScreenView(analyticsString, null, analyticsString);
                        }

                        break;

                    case 3: //Email

                        // The email share takes "image" only as a non-empty string; anything else
                        // passes null.
                        image_url = null;
                        if (data_local.has("image") && data_local.get("image") instanceof String) {
                            image_url = data_local.getString("image");
                            if (image_url == null || image_url.isEmpty()) {
                                image_url = null;
                            }
                        }

                        socials.shareEmail(name, url, image_url, picture, getListingType(), getListingId());

                        if (checkForNetwork()) {
                            String analyticsString = this.listingTypeName + " - " + name + " - EmailShare";
                            sendScreenView(analyticsString, null, analyticsString);
                        }

                        break;
                }
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    // endregion Social network solution

    // region Runnables

    private class InitializationRunnable implements Runnable {

        /**
         * Loads the listing off the main thread and passes each piece to uiHandler as a Task in
         * message.obj. Messages from one Handler arrive in send order, so the screen is built in
         * the order run() sends them: start, analytics, gallery, dates, then description and tags
         * or caption, subtitle, content and contentGallery, then map, actions, end, nearby and
         * animation.
         */
        private Handler uiHandler = null;
        /**
         * Kept for the map task, which passes it to MapView.onCreate.
         */
        private Bundle savedInstanceState;

        InitializationRunnable(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;

            // The handler is bound to the main looper, so each case may touch views. Every obj is
            // cast to Task, so only Task messages may be sent here, and an unknown type string
            // matches no case and does nothing.
            this.uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    final Task task = (Task) message.obj;
                    switch (task.type) {
                        case "start": {
                            // Add the progressbar to the action bar.
                            ListingsDetailActivity.this.addProgressBar(true, null);
                            break;
                        }
                        case "end": {
                            // Remove the progressbar to the action bar.
                            ListingsDetailActivity.this.removeProgressBar();
                            break;
                        }
                        case "analytics": {
                            // Set google analytics.
                            if (ListingsDetailActivity.this.checkForNetwork()) {
                                String nameString = null;
                                switch (ListingsDetailActivity.this.getListingType()) {
                                    case 2:
                                        nameString = "Attractions";
                                        break;
                                    case 3:
                                        nameString = "Events";
                                        break;
                                    case 4:
                                        nameString = "Food";
                                        break;
                                    case 5:
                                        nameString = "Accommodations";
                                        break;
                                    case 9:
                                        nameString = "Path Through History";
                                        break;
                                    case 10:
                                        nameString = "Taste NY";
                                        break;
                                    case 15:
                                        nameString = "Article";
                                        break;
                                    case 16:
                                        nameString = "Listicle";
                                        break;
                                    case 17:
                                        nameString = "Gallery";
                                        break;
                                    case 18:
                                        nameString = "Video";
                                        break;
                                }
                                if (nameString != null) {
                                    sendScreenView(nameString + " - " + task.text, task.text, nameString);
                                }
                            }
                            break;
                        }
                        case "webwrapper": {
                            // For listings flagged as webwrapper, run() sends only this task and a
                            // title-only gallery task and then returns, so no "end" task follows
                            // and this case removes the progress bar itself.
                            ListingsDetailActivity.this.webwrapper = true;
                            ListingsDetailActivity.this.webwrapperUrl = task.webwrapperUrl;

                            // Switches the action bar to its open-in-browser button set, which the
                            // listener below handles.
                            ListingsDetailActivity.this.actionBarShowButtons(false, false, false, true, false);
                            ListingsDetailActivity.this.actionBarShowUpWhite();
                            ListingsDetailActivity.this.actionBarSetTitle("");
                            ListingsDetailActivity.this.actionBarSetTitleColors(R.color.white, 0, 0);

                            Button btnOpenBrowser = (Button) findViewById(R.id.action_bar_openbrowser);
                            // The listener reads webwrapperUrl when tapped rather than capturing
                            // it now.
                            btnOpenBrowser.setOnClickListener((view) -> {
                                Uri uri = Uri.parse(ListingsDetailActivity.this.webwrapperUrl);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(browserIntent);
                            });

                            // The embedded WebView loads url_content with JavaScript and zoom
                            // enabled, in place of the native sections.
                            WebView webView = (WebView) findViewById(R.id.browser);
                            webView.setVisibility(View.VISIBLE);
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setBuiltInZoomControls(true);
                            webSettings.setSupportZoom(true);
                            webView.loadUrl(ListingsDetailActivity.this.webwrapperUrl);

                            ListingsDetailActivity.this.removeProgressBar();
                            break;
                        }
                        case "gallery": {
                            ListingsDetailActivity.this.initGallery(task.text, task.imageUrls);
                            break;
                        }
                        case "caption": {
                            // The caption arrives after the gallery task. hasCaption is set before
                            // updateGalleryVisibility is called again, so the caption container
                            // can now be shown.
                            ListingsDetailActivity.this.captionContainer = (FrameLayout) findViewById(R.id.article_caption_container);
                            ListingsDetailActivity.this.caption = (TextView) findViewById(R.id.article_caption);
                            ListingsDetailActivity.this.caption.setTypeface(getHelveticaLtRoman());
                            if (Build.VERSION.SDK_INT > 24) {
                                ListingsDetailActivity.this.caption.setText(Html.fromHtml(task.text, Html.FROM_HTML_MODE_LEGACY).toString()); // Parse html
                            } else {
                                ListingsDetailActivity.this.caption.setText(Html.fromHtml(task.text).toString()); // Parse html
                            }
                            ListingsDetailActivity.this.hasCaption = true;
                            View articleCaptionButton = findViewById(R.id.article_caption_button);
                            articleCaptionButton.setOnClickListener((view) -> {
                                // The button toggles the caption with a 400 ms fade. GONE is
                                // applied in the end action, after the fade-out, so the fade stays
                                // visible.
                                if (ListingsDetailActivity.this.caption.getVisibility() == View.GONE) {
                                    ListingsDetailActivity.this.caption.setAlpha(0);
                                    ListingsDetailActivity.this.caption.setVisibility(View.VISIBLE);
                                    ListingsDetailActivity.this.caption.animate().alpha(1).setDuration(400);
                                } else {
                                    ListingsDetailActivity.this.caption.animate().alpha(0).setDuration(400).withEndAction(() -> {
                                        ListingsDetailActivity.this.caption.setVisibility(View.GONE);
                                    });
                                }
                            });
                            ListingsDetailActivity.this.updateGalleryVisibility();
                            break;
                        }
                        case "subtitle": {
                            TextView article_subtitle = (TextView) findViewById(R.id.article_subtitle);
                            article_subtitle.setTypeface(getHelveticaLtBold());
                            if (Build.VERSION.SDK_INT > 24) {
                                article_subtitle.setText(Html.fromHtml(task.text, Html.FROM_HTML_MODE_LEGACY).toString()); // Parse html
                            } else {
                                article_subtitle.setText(Html.fromHtml(task.text).toString()); // Parse html
                            }
                            // hide_subheader equal to 1 hides the subtitle even when it has text;
                            // otherwise it is shown, even when empty.
                            if (task.subTitleGone == true) {
                                article_subtitle.setVisibility(View.GONE);
                            } else {
                                article_subtitle.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case "description": {
                            TextView listing_description = (TextView) findViewById(R.id.listing_description);
                            if (listing_description != null) {
                                // Text without a closing paragraph tag is wrapped in one, so
                                // "Sample" becomes "<p>Sample</p>". trim then removes the leading
                                // and trailing whitespace fromHtml adds around paragraphs.
                                if (!task.text.contains("</p>")) {
                                    task.text = "<p>" + task.text + "</p>";
                                }
                                if (Build.VERSION.SDK_INT >= 24) { // N
                                    listing_description.setText(Html.fromHtml(task.text, Html.FROM_HTML_MODE_LEGACY).toString().trim());
                                } else {
                                    listing_description.setText(Html.fromHtml(task.text).toString().trim());
                                }
                                listing_description.setTypeface(getHelveticaLtRoman());
                                listing_description.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case "content": {
                            ListingsDetailActivity.this.contentWebView = (ContentWebView) findViewById(R.id.content);
                            ListingsDetailActivity.this.contentWebView.setVisibility(View.VISIBLE);
                            ListingsDetailActivity.this.contentWebView.actionCallback = new WeakReference<IContentWebViewActionCallback>(ListingsDetailActivity.this);
                            ListingsDetailActivity.this.contentWebView.onResume();
                            // The web view's callback to this activity is held through a
                            // WeakReference, so the web view alone does not keep the activity
                            // reachable. LoadHtmlData fills html/ListingDetailContent.html with
                            // the content and with font size and line height converted from pixels
                            // to density-independent units: a 42 px dimension at density 2.625
                            // gives 16. The lambda fills the H2 placeholders in the same way and
                            // rewrites the relative media path to the absolute media host.
                            ListingsDetailActivity.this.contentWebView.LoadHtmlData("html/ListingDetailContent.html", task.text, String.valueOf((ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_text_helvetica) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density)), String.valueOf((ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_text_helvetica) + ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_line_height_extra)) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density), "HelveticaRoman", "fonts/HelveticaNeueLTCom-Roman.ttf", current -> {
                                current = current.replace("{$fontSizeH2}", String.valueOf(ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_headline_helvetica) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density) + "px");
                                current = current.replace("{$lineHeightH2}", String.valueOf((ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_headline_helvetica) + ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_line_height_extra)) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density) + "px");
                                current = current.replace("{$fontFamilyH2}", "HelveticaBold");
                                current = current.replace("{$fontFamilyFileH2}", "fonts/Helvetica LT Bold.ttf");
                                current = current.replace("../../media/listing_cms", "https://media-host.example/media/listing_cms");
                                return current;
                            });
                            break;
                        }
                        case "tags": {
                            ListingsDetailActivity.this.tagsWebView = (ContentWebView) findViewById(R.id.tags);
                            ListingsDetailActivity.this.tagsWebView.setVisibility(View.VISIBLE);
                            ListingsDetailActivity.this.tagsWebView.onResume();
                            // Same loading as the content view but with the Tags template; the
                            // lambda only rewrites the relative media path.
                            ListingsDetailActivity.this.tagsWebView.LoadHtmlData("html/Tags.html", task.text, String.valueOf((ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_text_helvetica) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density)), String.valueOf((ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_text_helvetica) + ListingsDetailActivity.this.getResources().getDimension(R.dimen.default_line_height_extra)) / ListingsDetailActivity.this.getResources().getDisplayMetrics().density), "HelveticaRoman", "fonts/HelveticaNeueLTCom-Roman.ttf", current -> {
                                current = current.replace("../../media/listing_cms", "https://media-host.example/media/listing_cms");
                                return current;
                            });
                            break;
                        }
                        case "map": {
                            initMap(ListingsDetailActivity.this, task.savedInstanceState, new LatLng(task.latitude, task.longitude), task.text, task.address);
                            break;
                        }
                        case "actions": {
                            initActions();
                            break;
                        }
                        case "contentGallery": {
                            InitContentGallery();
                            break;
                        }
                        case "nearby": {
                            // A null item list skips the section. run() sends this task only for a
                            // non-empty list.
                            if (task.items != null) {

                                View nearby_delimiter = findViewById(R.id.nearby_delimiter);

                                TextView nearby_headline = (TextView) findViewById(R.id.nearby_headline);
                                nearby_headline.setTypeface(getHelveticaLtBold());

                                ListView listView = (ListView) findViewById(R.id.listView);
                                final RelativeLayout nearby_more_container = (RelativeLayout) findViewById(R.id.nearby_more_container);
                                TextView nearby_more = (TextView) findViewById(R.id.nearby_more);
                                nearby_more.setTypeface(getHelveticaLtRoman());
                                nearby_more.setOnClickListener(new SearchNearbyOnClickListener());

                                nearby_delimiter.setVisibility(View.VISIBLE);
                                nearby_headline.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.VISIBLE);
                                nearby_more_container.setVisibility(View.VISIBLE);

                                // For article types the headline and link text change, and the
                                // more container just made visible is hidden again, so only the
                                // list remains.
                                if (task.itemsAsMore == true) {
                                    nearby_headline.setText(getString(R.string.More_to_Explore));
                                    nearby_more.setText(getString(R.string.Explore_More_));
                                    nearby_more_container.setVisibility(View.GONE);
                                }

                                // The adapter gets its list view and last-tile margin before it is
                                // attached; SetRequiredHeight runs last, after setAdapter.
                                ListingsDetailActivity.this.adapter = new TileAdapter(ListingsDetailActivity.this, task.items, R.layout.tile_item);
                                ListingsDetailActivity.this.adapter.listView = listView;

                                ListingsDetailActivity.this.adapter.lastTilesMargin = getResources().getDimension(R.dimen.activity_vertical_margin_and_half);

                                listView.setAdapter(ListingsDetailActivity.this.adapter);

                                ListingsDetailActivity.this.adapter.SetRequiredHeight();
                            }
                            break;
                        }
                        case "dates": {
                            // run() always fills calendarFrom and dateFrom before sending, so in
                            // practice this check passes for every dates task it sends.
                            if (task.calendarFrom != null && task.dateFrom != null) {
                                ClockView datesFromClock = findViewById(R.id.dates_from_clock);
                                datesFromClock.initClock(task.calendarFrom);
                                TextView datesFromText = findViewById(R.id.dates_from_text);
                                datesFromText.setTypeface(getHelveticaLtBold());
                                datesFromText.setText(task.dateFrom);

                                // The end section appears only when the two calendars differ in
                                // milliseconds. An event whose start and end dates match and that
                                // has no times parses both to the same midnight, so only the start
                                // is shown.
                                if (task.calendarTo != null && task.calendarFrom.getTimeInMillis() != task.calendarTo.getTimeInMillis() && task.dateTo != null) {
                                    ClockView datesToClock = findViewById(R.id.dates_to_clock);
                                    datesToClock.initClock(task.calendarTo);
                                    TextView datesToText = findViewById(R.id.dates_to_text);
                                    datesToText.setTypeface(getHelveticaLtBold());
                                    datesToText.setText(task.dateTo);
                                    findViewById(R.id.dates_to_container).setVisibility(View.VISIBLE);
                                    findViewById(R.id.dates_from_arrow).setVisibility(View.VISIBLE);
                                }

                                findViewById(R.id.dates_container).setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case "animation": {
                            // Until this task arrives, animationDrawable is null and favorite taps
                            // change the state without animating.
                            ListingsDetailActivity.this.animationDrawable = task.animationDrawable;
                            break;
                        }
                    }
                }
            };
        }

        /**
         * Tries the sources in order: the favorites store, then the local cache for this type, or
         * for types 15 to 18 the cache under type 21. A non-null network response then replaces
         * whatever was found, so the stored copies are used only offline or when the request
         * returns null. If no listing is found, or a required field is missing and throws, only
         * the "end" task follows, which removes the progress bar.
         */
        @Override
        public void run() {
            // Add the progressbar to the action bar.
            Message message = new Message();
            message.obj = new Task("start");
            this.uiHandler.sendMessage(message);

            JSONObject listing = null;

            // Favorites are checked first, so a favorited listing can be shown from its stored
            // copy without a network call.
            if (favorites.is(getListingType(), getListingId()) == true) {
                listing = favorites.get(getListingType(), getListingId());
            }

            // The else branch runs only when this type's cache missed; articles then fall back to
            // the cache kept under type 21.
            if (listing == null && Cached.is(ListingsDetailActivity.this, getListingType(), getListingId()) == true) {
                listing = Cached.get(ListingsDetailActivity.this, getListingType(), getListingId());
            } else if (listing == null && (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18)) {
                if (Cached.is(ListingsDetailActivity.this, 21, getListingId()) == true) {
                    listing = Cached.get(ListingsDetailActivity.this, 21, getListingId());
                }
            }

            // For example, type 3 with id 42 requests
            // "listing-item/event?id=42&iid=…&lat=…&long=…", while type 15 with id 42 requests
            // "listingcms/42?iid=…". The lat and long values come from the saved location
            // preferences.
            if (checkForNetwork()) {
                String url = null;
                if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
                    url = ListingsDetailActivity.this.listingUrl + "/" + String.valueOf(getListingId()) + "?";
                } else {
                    url = ListingsDetailActivity.this.listingUrl + "?id=" + String.valueOf(getListingId()) + "&";
                }
                url += "iid=" + InstanceID.getInstance(ListingsDetailActivity.this).getId();
                url += "&lat=" + ListingsDetailActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
                url += "&long=" + ListingsDetailActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");

                // The request runs on this background thread; a null response keeps the stored
                // copy chosen above.
                final JSONObject response = performRequestToWebserviceOnThread(url, true);
                if (response != null) {
                    listing = response;
                }
            }

            if (listing != null) {
                try {
                    // Core information.
                    if (listing.has("record")) {
                        // Responses may wrap the listing in "record". Unwrapping before setData
                        // means every later reader sees the same shape.
                        listing = listing.getJSONObject("record");
                    }
                    setData(listing);

                    String name = "";
                    if (listing.has("name") && listing.get("name") instanceof String) {
                        name = listing.getString("name");

                        // Set google analytics.
                        Message message1 = new Message();
                        Task task = new Task("analytics");
                        task.text = name;
                        message1.obj = task;
                        this.uiHandler.sendMessage(message1);
                    }

                    // All four conditions must hold: the key exists, its value is 1, and
                    // url_content exists and is non-empty.
                    if (listing.has("webwrapper") && listing.getInt("webwrapper") == 1 && listing.has("url_content") && !listing.getString("url_content").isEmpty()) {
                        Message message6 = new Message();
                        Task task = new Task("webwrapper");
                        task.webwrapperUrl = listing.getString("url_content");
                        message6.obj = task;
                        this.uiHandler.sendMessage(message6);

                        Message message8 = new Message();
                        Task galleryTask = new Task("gallery");
                        galleryTask.text = name;
                        galleryTask.imageUrls = null;
                        message8.obj = galleryTask;
                        this.uiHandler.sendMessage(message8);
                        return;
                    }

                    // Gallery information.
                    String[] imageUrls = null;
                    // Later sources override earlier ones. A non-empty "image" string is replaced
                    // by images.image, and both are replaced by media.image, so a listing with
                    // image "a" and media.image "c" shows only "c". The nested values are used
                    // even when empty.
                    if (listing.has("image") && listing.get("image") instanceof String) {
                        String image_url = listing.getString("image");
                        if (image_url != null && image_url.isEmpty() == false) {
                            imageUrls = new String[]{image_url};
                        }
                    }
                    if (listing.has("images") && listing.get("images") instanceof JSONObject) {
                        JSONObject imagesObject = listing.getJSONObject("images");
                        if (imagesObject != null) {
                            if (imagesObject.has("image")) {
                                String image_url = imagesObject.getString("image");
                                imageUrls = new String[]{image_url};
                            }
                        }
                    }
                    if (listing.has("media") && listing.get("media") instanceof JSONObject) {
                        JSONObject mediaObject = listing.getJSONObject("media");
                        if (mediaObject != null) {
                            if (mediaObject.has("image")) {
                                String image_url = mediaObject.getString("image");
                                imageUrls = new String[]{image_url};
                            }
                        }
                    }

                    Message message2 = new Message();
                    Task task = new Task("gallery");
                    task.text = name;
                    task.imageUrls = imageUrls;
                    message2.obj = task;
                    this.uiHandler.sendMessage(message2);

                    // Dates information.
                    if (listing.has("startdate")) {
                        try {
                            // Dates are expected as MM/dd/yyyy and parsed with the US locale in
                            // the device time zone, giving midnight of that day.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                            Date startDate = simpleDateFormat.parse(listing.getString("startdate"));
                            Calendar calendarFrom = Calendar.getInstance();
                            calendarFrom.setTime(startDate);

                            Task dtask = new Task("dates");
                            dtask.calendarFrom = calendarFrom;
                            // Formatted as the full month name, the day without padding and a
                            // four-digit year.
                            dtask.dateFrom = String.format(Locale.US, "%1$tB %1$te, %1$tY", calendarFrom);
                            // starttime is in seconds and is multiplied by 1000, so 3600 becomes
                            // 3,600,000 ms. setTime replaces the parsed date with this instant,
                            // and because dtask holds the same Calendar, the clock and the
                            // end-date comparison use the timestamp.
                            if (listing.has("starttime") && listing.getLong("starttime") > 0) {
                                Date tmpStartTime = new Date(listing.getLong("starttime") * 1000);
                                calendarFrom.setTime(tmpStartTime);
                                dtask.dateFrom += String.format(Locale.US, " - %1$tl:%1$tM%1$Tp", calendarFrom);
                            }

                            // A missing or malformed enddate throws into the catch below before
                            // message7 is sent, so the whole dates task is dropped, not just the
                            // end.
                            Date endDate = simpleDateFormat.parse(listing.getString("enddate"));
                            Calendar calendarTo = Calendar.getInstance();
                            calendarTo.setTime(endDate);

                            dtask.calendarTo = calendarTo;
                            dtask.dateTo = String.format(Locale.US, "%1$tB %1$te, %1$tY", calendarTo);
                            if (listing.has("endtime") && listing.getLong("endtime") > 0) {
                                Date tmpEndTime = new Date(listing.getLong("endtime") * 1000);
                                calendarTo.setTime(tmpEndTime);
                                dtask.dateTo += String.format(Locale.US, " - %1$tl:%1$tM%1$Tp", calendarTo);
                            }

                            Message message7 = new Message();
                            message7.obj = dtask;
                            this.uiHandler.sendMessage(message7);
                        } catch (Exception ex) {
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }
                    }

                    // Details information.
                    if (getListingType() != 15 && getListingType() != 16 && getListingType() != 17 && getListingType() != 18) {
                        // getString throws when "description" is missing; the outer catch then
                        // skips everything after this point, including map, actions and nearby,
                        // and only "end" is sent.
                        String description = listing.getString("description");
                        if (description != null && description.isEmpty() == false) {
                            message2 = new Message();
                            task = new Task("description");
                            task.text = description;
                            message2.obj = task;
                            this.uiHandler.sendMessage(message2);
                        }

                        try {
                            // Each true flag in extra_data adds one paragraph with its icon. A
                            // missing extra_data throws into the inner catch, which drops only the
                            // tags.
                            final JSONObject extra_data = listing.getJSONObject("extra_data");
                            final StringBuilder description_and_tags_sb = new StringBuilder("");
                            if (extra_data.has("wheelchair_accessible") && extra_data.getBoolean("wheelchair_accessible") == true) {
                                description_and_tags_sb.append("<p><span><img class=\"icon-wheelchair\" src=\"images/icon_wheelchair.png\"></span>Accessible</p>");
                            }
                            if (extra_data.has("tasteny") && extra_data.getBoolean("tasteny") == true) {
                                description_and_tags_sb.append("<p><span><img class=\"icon-tasteny\" src=\"images/icon_tasteny.png\"></span>Taste New York</p>");
                            }
                            if (extra_data.has("pthistory") && extra_data.getBoolean("pthistory") == true) {
                                description_and_tags_sb.append("<p><span><img class=\"icon-pthistory\" src=\"images/icon_pthistory.png\"></span>Path Through History</p>");
                            }
                            String tags = description_and_tags_sb.toString();
                            if (tags.isEmpty() == false) {
                                message2 = new Message();
                                task = new Task("tags");
                                task.text = tags;
                                message2.obj = task;
                                this.uiHandler.sendMessage(message2);
                            }
                        } catch (Exception ex) {
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }

                    } else {
                        // Article branch: caption, subtitle, content and content gallery tasks are
                        // sent in that order.
                        if (listing.has("image_caption")) {
                            String caption = listing.getString("image_caption");
                            if (caption != null && caption.isEmpty() == false) {
                                message2 = new Message();
                                task = new Task("caption");
                                task.text = caption;
                                message2.obj = task;
                                this.uiHandler.sendMessage(message2);
                            }
                        }

                        // The subtitle is the date from start_date_timestamp (in seconds), then
                        // four spaces, then the author. Either part may be absent, so a listing
                        // with only an author gets just the author.
                        String subtitle = "";
                        if (listing.has("start_date_timestamp")) {
                            Date tmpDate = new Date(listing.getLong("start_date_timestamp") * 1000);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(tmpDate);
                            subtitle = String.format(Locale.US, "%1$tB %1$te, %1$tY", calendar); //month day, year
                        }

                        if (listing.has("author")) {
                            String author = listing.getString("author");
                            if (author != null && author.isEmpty() == false) {
                                if (subtitle.isEmpty() == false) {
                                    subtitle += "    ";
                                }
                                subtitle += author;
                            }
                        }
                        boolean subTitleGone = false;
                        try {
                            // A missing or non-numeric hide_subheader throws here; it is only
                            // logged, and the subtitle stays visible.
                            if (listing.getInt("hide_subheader") == 1) {
                                subTitleGone = true;
                            }
                        } catch (Exception ex1) {
                            Log.e("iloveny", Log.getStackTraceString(ex1));
                        }

                        message2 = new Message();
                        task = new Task("subtitle");
                        task.text = subtitle;
                        task.subTitleGone = subTitleGone;
                        message2.obj = task;
                        this.uiHandler.sendMessage(message2);

                        if (listing.has("content")) {
                            String content = listing.getString("content");
                            if (content != null && content.isEmpty() == false) {
                                message2 = new Message();
                                task = new Task("content");
                                task.text = content;
                                message2.obj = task;
                                this.uiHandler.sendMessage(message2);
                            }
                        }

                        // The task carries no data; InitContentGallery reads "gallery" again
                        // through getDataForLocal, which works because setData has already run.
                        if (listing.has("gallery") && listing.get("gallery") instanceof JSONArray) {
                            message2 = new Message();
                            task = new Task("contentGallery");
                            message2.obj = task;
                            this.uiHandler.sendMessage(message2);
                        }
                    }

                    // Map information.
                    final double latitude = Double.valueOf(listing.getString("latitude")), longitude = Double.valueOf(listing.getString("longitude"));
                    // The coordinates just above are parsed from strings, and a missing or
                    // malformed one throws to the outer catch, skipping map, actions and nearby.
                    // The address is address1, a newline, then city, ", " state and " " zip: with
                    // all present it reads "A\nC, S Z". Zip is added only when state is non-empty,
                    // and with no address1 the result is just the city line.
                    String address = null;
                    if (listing.has("address1"))
                        address = listing.getString("address1");
                    String city = "";
                    if (listing.has("city"))
                        city = listing.getString("city");
                    String state = "";
                    if (listing.has("state"))
                        state = listing.getString("state");
                    String zip = "";
                    if (state != null && state.isEmpty() == false) {
                        if (city != null && city.isEmpty() == false) {
                            city += ", ";
                        }
                        city += state;

                        if (listing.has("zip"))
                            zip = listing.getString("zip");
                        if (zip != null && zip.isEmpty() == false) {
                            city += " " + zip;
                        }
                    }
                    if (address != null && address.isEmpty() == false && city != null && city.isEmpty() == false) {
                        address += "\n" + city;
                    } else if (city != null && city.isEmpty() == false) {
                        address = city;
                    }

                    // Sent for every listing type; initMap itself does nothing for types 15 to 18.
                    message2 = new Message();
                    task = new Task("map");
                    task.savedInstanceState = this.savedInstanceState;
                    task.latitude = latitude;
                    task.longitude = longitude;
                    task.text = name;
                    task.address = address;
                    message2.obj = task;
                    this.uiHandler.sendMessage(message2);

                    // Actions.
                    message2 = new Message();
                    message2.obj = new Task("actions");
                    this.uiHandler.sendMessage(message2);

                    // Remove the progressbar from the action bar.
                    message2 = new Message();
                    // The progress bar is removed before the nearby search, so the screen looks
                    // loaded while nearby items are still being fetched.
                    message2.obj = new Task("end");
                    this.uiHandler.sendMessage(message2);

                    // Search for locations in the area around the provided location coordinates.
                    final List<TileItem> nearby = TileAdapter.GetNearbyOrMoreItemsOnThread(ListingsDetailActivity.this, getListingType(), getListingId(), latitude, longitude, listing);
                    // The nearby search runs on this thread. A null or empty result sends nothing
                    // and leaves the section hidden.
                    if (nearby != null && nearby.size() > 0) {
                        message2 = new Message();
                        task = new Task("nearby");
                        task.items = nearby;
                        if (getListingType() == 15 || getListingType() == 16 || getListingType() == 17 || getListingType() == 18) {
                            task.itemsAsMore = true;
                        }
                        message2.obj = task;
                        this.uiHandler.sendMessage(message2);
                    }

                    // Built here with isFavorited as read from this thread, and sent last. Until
                    // it arrives, the favorite button toggles without animating.
                    AdvancedAnimationDrawable tmpA = new AdvancedAnimationDrawable();
                    tmpA.initAnimation(ListingsDetailActivity.this, "heart_like_top_with_shadow_", 8, 34, 5, 1200, ListingsDetailActivity.this, null, isFavorited);
                    tmpA.setOneShot(true);

                    message2 = new Message();
                    task = new Task("animation");
                    task.animationDrawable = tmpA;
                    message2.obj = task;
                    this.uiHandler.sendMessage(message2);
                    // Returning here skips the fallback "end" below, since "end" has already been
                    // sent.
                    return;
                } catch (Exception ex) {
                    Log.e("iloveny", Log.getStackTraceString(ex));
                }
            }

            // Remove the progressbar from the action bar.
            Message message1 = new Message();
            // Reached when no listing was found or processing threw, so the progress bar never
            // stays up.
            message1.obj = new Task("end");
            this.uiHandler.sendMessage(message1);
        }

        /**
         * Message payload: type selects the handler case. Only the fields that case reads are
         * filled, and the rest keep these defaults.
         */
        private class Task {

            public String type = null;
            public String text = null;
            public boolean subTitleGone = false;
            public String webwrapperUrl = null;
            public String[] imageUrls = null;

            public Bundle savedInstanceState = null;
            public double latitude = 0.0f;
            public double longitude = 0.0f;
            public String address = "";

            public List<TileItem> items = null;
            public boolean itemsAsMore = false;

            public Calendar calendarFrom = null;
            public String dateFrom = null;
            public Calendar calendarTo = null;
            public String dateTo = null;

            public AdvancedAnimationDrawable animationDrawable = null;

            Task(String t) {
                type = t;
            }
        }
    }

    // endregion Runnables

    // region Listeners

    private class FavoritesTimerTask extends TimerTask {
        /**
         * Runs the favorite toggle after the click listener's delay. view is set by the listener
         * before scheduling and is passed, as the button, to favorites.add or remove.
         */
        public View view = null;

        @Override
        public void run() {
            // The name stays "null" when the data is not loaded yet; that only affects the
            // analytics label.
            String name = "null";
            try {
                JSONObject data_local = getDataForLocal();
                if (data_local != null) {
                    name = data_local.getString("name");
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }

            // The store is checked again at run time, so the toggle follows the stored state, not
            // isFavorited.
            if (favorites.is(getListingType(), getListingId()) == true) {
                favorites.remove(getListingType(), getListingId(), (Button) view, (ProgressBar) findViewById(R.id.action_bar_love_progress));

                if (checkForNetwork()) {
                    sendScreenView("Unfavorited - " + listingTypeName + " - " + name, null, "Unfavorited - " + listingTypeName + " - " + name);
                }
            } else {
                favorites.add(getListingType(), getListingId(), (Button) view, (ProgressBar) findViewById(R.id.action_bar_love_progress));

                if (checkForNetwork()) {
                    sendScreenView("Favorited - " + listingTypeName + " - " + name, null, "Favorited - " + listingTypeName + " - " + name);
                }
            }
        }
    }

    /**
     * Switches the action bar between transparent-over-image and solid as the page scrolls, only
     * for non-article listings with gallery images. The threshold is the gallery height minus the
     * action bar height: with a 600 px gallery and a 150 px bar, scrolling to 450 px or more shows
     * the solid bar with the first gallery image in the mask, and going back below 450 restores
     * transparency.
     */
    private class HeaderOnScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

        @Override
        public void onScrollChanged() {
            if (ListingsDetailActivity.this.galleryHasImages == true && getListingType() != 15 && getListingType() != 16 && getListingType() != 17 && getListingType() != 18) {
                final int scrollY = ListingsDetailActivity.this.scrollView.getScrollY();

                // scrollY > 0 keeps the solid bar from showing at the top when the gallery is no
                // taller than the bar and the threshold is 0 or less. actionBarVisible makes each
                // branch run once per crossing.
                if (scrollY > 0 && scrollY >= (ListingsDetailActivity.this.galleryScrollView.getHeight() - getResources().getDimension(R.dimen.action_bar_height)) && ListingsDetailActivity.this.actionBarVisible == false) {
                    ListingsDetailActivity.this.actionBarVisible = true;
                    actionBarSetTitleImage(R.drawable.action_bar_image_main_white);
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);

                    actionBarBackground(R.color.white);
                    actionBarShowDelimiter();

                    ImageView mask = (ImageView) findViewById(R.id.action_bar_background);
                    mask.setVisibility(View.VISIBLE);
                    mask.setImageBitmap(galleryScrollView.firstImage);
                    findViewById(R.id.action_bar_background_overlay).setVisibility(View.VISIBLE);
                } else if (scrollY < (ListingsDetailActivity.this.galleryScrollView.getHeight() - getResources().getDimension(R.dimen.action_bar_height)) && ListingsDetailActivity.this.actionBarVisible == true) {
                    // The mask bitmap is released as well as hidden, so the bar no longer holds
                    // the first gallery image.
                    ListingsDetailActivity.this.actionBarVisible = false;
                    findViewById(R.id.action_bar_title_image_container).setVisibility(View.GONE);
                    findViewById(R.id.action_bar_dummy_center).setVisibility(View.VISIBLE);

                    actionBarBackground(R.color.transparent);
                    actionBarHideDelimiter();

                    ImageView mask = (ImageView) findViewById(R.id.action_bar_background);
                    mask.setVisibility(View.GONE);
                    mask.setImageBitmap(null);

                    findViewById(R.id.action_bar_background_overlay).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sizes the map to a fixed aspect ratio once it has been laid out. Height is width /
     * aspectRatio, so 1080 / 1.94 = 556.7, which the cast truncates to 556.
     */
    private class MapViewRunnable implements Runnable {

        boolean listingMap = false;
        float aspectRatio = 1.0f;

        /**
         * Each instance creates its own handler bound to the main looper, so the sizing code below
         * always runs on the UI thread.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                if (ListingsDetailActivity.this.mapView != null) {
                    final int mapWidth = ListingsDetailActivity.this.mapView.getWidth();
                    if (mapWidth > 0) {
                        final float mapHeight = mapWidth / aspectRatio;

                        // listingMap selects FrameLayout params with activity_horizontal_margin on
                        // both sides; otherwise plain LinearLayout params without margins are
                        // used. The params type has to match the map view's parent.
                        if (listingMap == true) {
                            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(mapWidth, (int) mapHeight);
                            fl.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                            ListingsDetailActivity.this.mapView.setLayoutParams(fl);
                        } else {
                            LinearLayout.LayoutParams mvlp = new LinearLayout.LayoutParams(mapWidth, (int) mapHeight);
                            ListingsDetailActivity.this.mapView.setLayoutParams(mvlp);
                        }
                    } else {
                        // A width of 0 means layout has not happened yet. A new runnable with the
                        // same settings tries again, and this repeats until a width appears or
                        // mapView is null.
                        MapViewRunnable retry = new MapViewRunnable();
                        retry.aspectRatio = aspectRatio;
                        retry.listingMap = listingMap;
                        Thread mapViewThread = new Thread(retry);
                        mapViewThread.start();
                    }
                }
            }
        };

        @Override
        public void run() {
            // The thread only sends an empty message, so its work is the round trip that lets the
            // main thread reach a later layout pass.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            Message message = new Message();
            MapViewRunnable.this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Tapping the map opens directions to the position stored in the MapView's tag through an
     * ACTION_VIEW intent at zoom 15, then reports the tap. Without a tag nothing happens.
     */
    private class ShowMaps implements GoogleMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng arg) {
            if (ListingsDetailActivity.this.mapView != null) {
                // The tag is used rather than map state because initMap stores the listing
                // position there and onMapReady clears initMapPosition.
                final LatLng tmp = (LatLng) ListingsDetailActivity.this.mapView.getTag();
                if (tmp != null) {

                    String url = "http://maps.google.com/maps?daddr=" + tmp.latitude + "," + tmp.longitude + "&z=15";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    try {
                        JSONObject data_local = getDataForLocal();
                        if (data_local != null) {
                            String name = data_local.getString("name");

                            if (checkForNetwork()) {
                                String nameString = ListingsDetailActivity.this.listingTypeName + " - " + name + " - GoogleMaps";
                                sendScreenView(nameString, null, nameString);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("iloveny", Log.getStackTraceString(ex));
                    }
                }
            }
        }
    }

    private class SharePopupOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // The popup is kept so onStop can dismiss it; each tap builds a new popup and
                // replaces the reference.
                ListingsDetailActivity.this.sharePopupWindow = SharePopupWindow.NewPopupWindow(getLayoutInflater(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, getContainer(), Gravity.CENTER, 0, 0, ListingsDetailActivity.this, ListingsDetailActivity.this);

            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * The phone string from the button tag becomes a tel: URI for ACTION_DIAL, which opens the
     * dialer with the number filled in rather than placing the call. A failed name lookup only
     * changes the analytics label.
     */
    private class CallOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            try {
                String name = "null";
                try {
                    JSONObject data_local = getDataForLocal();
                    if (data_local != null) {
                        name = data_local.getString("name");
                    }
                } catch (Exception ex1) {
                    Log.e("iloveny", Log.getStackTraceString(ex1));
                }

                // Parse a phone number into a Uri used to open an intent.
                Uri uri = Uri.parse("tel:" + view.getTag());

                // Create a dial intent with the uri.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                // Calls startActivity to start intent.
                ListingsDetailActivity.this.startActivity(dialIntent);

                if (checkForNetwork()) {
                    String nameString = ListingsDetailActivity.this.listingTypeName + " - " + name + " - Contact";
                    sendScreenView(nameString, null, nameString);
                }

            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Opens the website stored in the button tag inside WebWrapperActivity rather than an external
     * browser. A failed name lookup only changes the analytics label.
     */
    private class WebsiteOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            try {

                String name = "null";
                try {
                    JSONObject data_local = getDataForLocal();
                    if (data_local != null) {
                        name = data_local.getString("name");
                    }
                } catch (Exception ex1) {
                    Log.e("iloveny", Log.getStackTraceString(ex1));
                }

                Intent intent = new Intent(ListingsDetailActivity.this, WebWrapperActivity.class);
                // The tag is the website string set by initActions; the cast relies on that.
                intent.putExtra("edu.cuny.baruch.EXTRA_URL", (String) view.getTag());
                ListingsDetailActivity.this.startActivity(intent);

                if (checkForNetwork()) {
                    String nameString = ListingsDetailActivity.this.listingTypeName + " - " + name + " - Website";
                    sendScreenView(nameString, null, nameString);
                }

            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Builds an ACTION_INSERT on the calendar events provider, with the listing name as the title.
     */
    private class saveCalendarOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            try {
                JSONObject data_local = getDataForLocal();
                if (data_local != null && data_local.has("startdate")) {
                    String name = data_local.getString("name");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

                    // Begin and end are midnight of the start and end dates in the device time
                    // zone; starttime and endtime are not used here.
                    Date startDate = simpleDateFormat.parse(data_local.getString("startdate"));
                    Calendar calendarFrom = Calendar.getInstance();
                    calendarFrom.setTime(startDate);

                    Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarFrom.getTimeInMillis());

                    // A missing or malformed enddate throws before startActivity, so no calendar
                    // screen opens and the exception is logged.
                    Date endDate = simpleDateFormat.parse(data_local.getString("enddate"));
                    Calendar calendarTo = Calendar.getInstance();
                    calendarTo.setTime(endDate);

                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarTo.getTimeInMillis()).putExtra(CalendarContract.Events.TITLE, name);

                    startActivity(intent);

                    if (checkForNetwork()) {
                        String nameString = ListingsDetailActivity.this.listingTypeName + " - " + name + " - Calendar";
                        sendScreenView(nameString, null, nameString);
                    }
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    // endregion Listeners

    @Override
    public void onDestroy() {
        // Releases references after the base teardown: the adapter's list view, the heart drawable
        // through clear, and MapView.onDestroy, which matches the MapView.onCreate call made in
        // initMap.
        super.onDestroy();

        if (this.adapter != null) { //Detach the adapter from its list view
            this.adapter.listView = null;
        }
        this.adapter = null;

        if (this.animationDrawable != null) {
            this.animationDrawable.clear();
            this.animationDrawable = null;
        }

        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }
}
