/*
 * Shows one listing's 360-degree content. onCreate reads the listing id, wires the two VR widgets
 * and starts a low-priority thread running Initialization. That thread fetches the listing record,
 * stores it through SetData and posts every view change back to the main looper. The record picks
 * the mode: a non-empty vr_vimeo or vr_video URL plays in the VrVideoView and sets isVideo,
 * otherwise the vr image is fetched through MediaCache and reaches loadImageFromCacheFinished,
 * which fills the VrPanoramaView and sets panoramaLoaded. Those two flags gate resume, pause and
 * shutdown of the widgets in the lifecycle methods, while tapping either widget fades the action
 * bar, icon and headline in or out.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fg.iloveny.Custom.TextPopupWindow;
import com.fg.iloveny.Custom.VrLoadingView;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.TileAdapter;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class VrActivity extends CoreExtendedActivity implements IMediaCacheImageCallback, IContentWebViewActionCallback {

    private VrLoadingView loadingView;
    private VrPanoramaView panoramaView;
    private VrVideoView videoView;

    /**
     * Held weakly, so onResume and onPause forward to the popup only while get() still returns it;
     * onStop dismisses it and drops the reference.
     */
    private WeakReference<TextPopupWindow> textPopupWindow;

    /**
     * Restored from the saved bundle or from the launching intent's extra, and stays 0 when
     * neither carries it; Initialization builds the request path from it.
     */
    private int listingId = 0;
    private JSONObject _data = null;
    /**
     * The record is written once by the background thread and read on the main thread by the info
     * popup, so every access goes through this lock.
     */
    private final Object dataLocker = new Object();
    private JSONObject GetData() { synchronized (dataLocker) { return _data; } }
    private void SetData(JSONObject data) { synchronized (dataLocker) { _data = data; } }
    /**
     * Returns a fresh JSONObject parsed from the stored record's text, so callers can read it
     * without holding the lock. Before the record is stored, _data is null, the toString call
     * throws, and null is returned after logging.
     */
    private JSONObject GetDataForLocal() { synchronized (dataLocker) { try { return new JSONObject(_data.toString()); } catch (Exception ex) { Log.e("iloveny", Log.getStackTraceString(ex)); return null; } } }

    /**
     * Set only once a bitmap reaches the panorama widget, just as isVideo is set only after
     * loadVideo is called; the lifecycle methods touch a widget's rendering or shutdown only when
     * its flag is true.
     */
    private boolean panoramaLoaded = false;
    private boolean isVideo = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the listing id across recreation so that the same listing is fetched again.
        outState.putInt("listingId", listingId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //initialize in two passes: before and after setting the content view
        initCore = false;
        initActionBar = false;
        initCoreExtended = false;
        // The first pass runs with the core, action bar and extended flags cleared, before any
        // layout exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr);

        // The second pass runs after the layout is set, with initAndroid cleared and the other
        // three flags set, which reverses the first pass for those three.
        initAndroid = false;
        initCore = true;
        initActionBar = true;
        initCoreExtended = true;
        super.onCreate(savedInstanceState);

        //set actionBar title image and show buttons
        actionBarShowButtons(false, false, false, false, false);
        actionBarSetTitleImage(R.drawable.action_bar_image_main);
        actionBarShowUpBlack();
        ActionBarShowInfo();
        actionBarBackground(R.color.white);
        actionBarShowDelimiter();
        // The info popup can open only after Initialization has stored the record; before that
        // VrInfoPopup fails and only logs.
        findViewById(R.id.action_bar_info).setOnClickListener((view) -> {
            VrInfoPopup();
        });

        // A saved bundle takes precedence over the intent, so a recreated activity keeps its
        // listing.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listingId"))
                listingId = savedInstanceState.getInt("listingId");
        }
        else {
            Intent intent = getIntent();
            if (intent.hasExtra("com.fg.iloveny.EXTRA_LISTINGID"))
                listingId = intent.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 0);
        }

        loadingView = (VrLoadingView) findViewById(R.id.vr_loading_view);
        // The fact overlay stays hidden until Initialization knows that a video or panorama will
        // load.
        loadingView.HideFact();

        panoramaView = (VrPanoramaView) findViewById(R.id.panorama);
        videoView = (VrVideoView) findViewById(R.id.video360);
        // This listener hides the loading fact once the video loads and rewinds the video when it
        // completes.
        videoView.setEventListener(new VrEventListener());

        // Consumes every touch action except DOWN and UP. Those two still reach each widget's own
        // touch handling, so a tap produces the click handled below, while other actions such as
        // moves are swallowed first.
        View.OnTouchListener onTouchListener = (v, e) -> { return (e.getAction() != MotionEvent.ACTION_DOWN && e.getAction() != MotionEvent.ACTION_UP); };
        panoramaView.setOnTouchListener(onTouchListener);
        videoView.setOnTouchListener(onTouchListener);

        // Null when there is no action bar; every step below that touches this view checks for
        // that first.
        final View actionBarView = (getActionBar() != null) ? getActionBar().getCustomView() : null;
        final View icon = findViewById(R.id.icon);
        final View headlineGradient = findViewById(R.id.headline_gradient);
        final View headlineContainer = findViewById(R.id.headline_container);
        // The visibility of headlineContainer is the toggle. When it is GONE, the four views are
        // made visible at alpha 0 and faded to 1 over 400 ms. Otherwise they fade to 0 and become
        // GONE only in the end action, so a tap during a fade-out still counts as visible and
        // fades out again.
        panoramaView.setOnClickListener((view) -> {
            if (headlineContainer.getVisibility() == View.GONE) {
                if (actionBarView != null) {
                    actionBarView.setVisibility(View.VISIBLE); actionBarView.setAlpha(0.0f);
                }
                icon.setVisibility(View.VISIBLE); icon.setAlpha(0.0f);
                headlineGradient.setVisibility(View.VISIBLE); headlineGradient.setAlpha(0.0f);
                headlineContainer.setVisibility(View.VISIBLE); headlineContainer.setAlpha(0.0f);
                if (actionBarView != null) {
                    actionBarView.animate().alpha(1.0f).setDuration(400);
                }
                icon.animate().alpha(1.0f).setDuration(400);
                headlineGradient.animate().alpha(1.0f).setDuration(400);
                headlineContainer.animate().alpha(1.0f).setDuration(400);
            }
            else {
                if (actionBarView != null) {
                    actionBarView.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { actionBarView.setVisibility(View.GONE); });
                }
                icon.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { icon.setVisibility(View.GONE); });
                headlineGradient.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { headlineGradient.setVisibility(View.GONE); });
                headlineContainer.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { headlineContainer.setVisibility(View.GONE); });
            }
        });
        // Same toggle as the panorama click, applied to the video widget.
        videoView.setOnClickListener((view) -> {
            if (headlineContainer.getVisibility() == View.GONE) {
                if (actionBarView != null) {
                    actionBarView.setVisibility(View.VISIBLE); actionBarView.setAlpha(0.0f);
                }
                icon.setVisibility(View.VISIBLE); icon.setAlpha(0.0f);
                headlineGradient.setVisibility(View.VISIBLE); headlineGradient.setAlpha(0.0f);
                headlineContainer.setVisibility(View.VISIBLE); headlineContainer.setAlpha(0.0f);
                if (actionBarView != null) {
                    actionBarView.animate().alpha(1.0f).setDuration(400);
                }
                icon.animate().alpha(1.0f).setDuration(400);
                headlineGradient.animate().alpha(1.0f).setDuration(400);
                headlineContainer.animate().alpha(1.0f).setDuration(400);
            }
            else {
                if (actionBarView != null) {
                    actionBarView.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { actionBarView.setVisibility(View.GONE); });
                }
                icon.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { icon.setVisibility(View.GONE); });
                headlineGradient.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { headlineGradient.setVisibility(View.GONE); });
                headlineContainer.animate().alpha(0.0f).setDuration(400).withEndAction(() -> { headlineContainer.setVisibility(View.GONE); });
            }
        });

        // The background thread below starts whatever this check returns.
        checkForNetworkWithAlert(false);

        //Background initialization
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Runs the blocking request and the JSON parsing off the main thread. Every view change it
        // makes is posted to uiHandler on the main looper, and those posts run in the order they
        // were made.
        Thread backgroundInitializationThread = new Thread(() -> { Initialization(uiHandler); });
        backgroundInitializationThread.setPriority(Thread.MIN_PRIORITY);
        backgroundInitializationThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loadingView != null) {
            loadingView.onResume();
        }
        TextPopupWindow popup = (textPopupWindow != null) ? textPopupWindow.get() : null;
        if (popup != null) {
            popup.onResume();
        }
        // Rendering is resumed only for the widget that actually received content; the other
        // widget is left untouched.
        if (panoramaView != null && panoramaLoaded) {
            panoramaView.resumeRendering();
        }
        if (videoView != null && isVideo) {
            videoView.resumeRendering();
        }

        // Both flags are reset because onPause left arrowShouldStop true; without this reset the
        // end listener would stop after the first leg.
        arrowAnimation = false;
        arrowShouldStop = false;
        // The first leg moves the arrow's y to half of collection_payoff_more_arrow_bottom over
        // 500 ms; ArrowCyclicAnimatorListener then alternates it with y = 0.
        arrowObjectAnimator = ObjectAnimator.ofFloat(findViewById(R.id.more_arrow), "y", getResources().getDimension(R.dimen.collection_payoff_more_arrow_bottom) / 2);
        arrowObjectAnimator.addListener(new ArrowCyclicAnimatorListener());
        arrowObjectAnimator.setDuration(500);
        arrowObjectAnimator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingView != null) {
            loadingView.onPause();
        }
        TextPopupWindow popup = (textPopupWindow != null) ? textPopupWindow.get() : null;
        if (popup != null) {
            popup.onPause();
        }
        if (panoramaView != null && panoramaLoaded) {
            panoramaView.pauseRendering();
        }
        if (videoView != null && isVideo) {
            videoView.pauseRendering();
        }

        // arrowShouldStop is set before cancel because cancelling an ObjectAnimator also calls
        // onAnimationEnd, which would otherwise start the next leg.
        if (arrowObjectAnimator != null) {
            arrowShouldStop = true;
            arrowObjectAnimator.cancel();
            arrowObjectAnimator = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TextPopupWindow popup = (textPopupWindow != null) ? textPopupWindow.get() : null;
        if (popup != null) {
            // The popup is dismissed at stop rather than at pause, and the reference is cleared so
            // that later lifecycle calls do not forward to a dismissed window.
            popup.dismiss();
            textPopupWindow = null;
        }
    }

    @Override
    public void onDestroy() {
        // Each widget is shut down only if it was loaded, matching the guards in onResume and
        // onPause.
        if (panoramaView != null && panoramaLoaded) {
            panoramaView.shutdown();
        }
        if (videoView != null && isVideo) {
            videoView.shutdown();
        }
        // The adapter's listView is cleared so the adapter no longer refers to this activity's
        // list view.
        if (adapter != null) adapter.listView = null;
        adapter = null;
        super.onDestroy();
    }

    //region Initialization

    private void Initialization(Handler uiHandler) {
        //start first progress bar
        uiHandler.post(() -> { addProgressBar(true, null); });

        //get listing detail from webservice
        String serviceName = "listingcms/" + String.valueOf(listingId);
        // Blocks this background thread until the webservice answers for listingcms/<listingId>,
        // for example listingcms/42 for id 42. The progress bar is posted before the request and
        // removed right after it, and a null result ends initialization with nothing shown.
        JSONObject result = performRequestToWebserviceOnThread(serviceName, true);
        uiHandler.post(this::removeProgressBar);

        if (result == null) return;

        try {
            // The response may wrap the listing under a record key or be the listing itself;
            // either way the unwrapped object is what SetData stores and what every later step
            // reads.
            if (result.has("record"))
                result = result.getJSONObject("record");
            SetData(result);

            // JSONObject.getString throws when a key is missing, so any absent field from here on
            // sends the method to the final catch and skips every later step.
            String vr = result.getString("vr");

            boolean videoIsVimeoRecorded = true;
            // A non-empty vr_vimeo URL is used and marked for HLS input, and vr_video applies only
            // when vr_vimeo is empty, with the default format. For example, vr_vimeo empty and
            // vr_video set gives FORMAT_DEFAULT.
            String videoUrl = result.getString("vr_vimeo");
            if (videoUrl == null || videoUrl.isEmpty()) {
                videoIsVimeoRecorded = false;
                videoUrl = result.getString("vr_video");
            }

            // A video URL takes precedence over the vr panorama image; the panorama path runs only
            // when both video fields are empty.
            if (videoUrl != null && !videoUrl.isEmpty()) {
                final boolean _videoIsVimeo = videoIsVimeoRecorded;
                final String videoUri = videoUrl;
                uiHandler.post(() -> {
                    try {
                        loadingView.ShowFact();

                        // Sizes the widget to getScreenSize(false) by the usable screen height
                        // less the status bar height, both cast to int.
                        FrameLayout.LayoutParams vLayoutParams = new FrameLayout.LayoutParams((int) getScreenSize(false), (int) getUseableScreenHeight() - getStatusBarHeight());
                        videoView.setLayoutParams(vLayoutParams);
                        videoView.setVisibility(View.VISIBLE);

                        Uri uri = Uri.parse(videoUri);
                        VrVideoView.Options options = new VrVideoView.Options();
                        options.inputFormat = (_videoIsVimeo) ? VrVideoView.Options.FORMAT_HLS : VrVideoView.Options.FORMAT_DEFAULT;
                        options.inputType = VrVideoView.Options.TYPE_MONO;
                        videoView.loadVideo(uri, options);
                        // Set after loadVideo, so from now on pause, resume and shutdown treat the
                        // video widget as live.
                        isVideo = true;

                        // The widget's own info button stays in place but is made invisible, and
                        // clicking it does nothing.
                        View widgetInfoButton = videoView.findViewById(R.id.info_button);
                        widgetInfoButton.setAlpha(0.0f);
                        widgetInfoButton.setOnClickListener((view) -> { });

                        LinearLayout widgetControlLayout = (LinearLayout) videoView.findViewById(R.id.control_layout);
                        LinearLayout localControlLayout = (LinearLayout) findViewById(R.id.control_layout_overlay);

                        ImageButton widgetVrModeButton = (ImageButton) videoView.findViewById(R.id.vr_mode_button);
                        ImageButton widgetFullscreenButton = (ImageButton) videoView.findViewById(R.id.fullscreen_button);

                        // The VR-mode and fullscreen buttons are removed from the widget's control
                        // row before being added to the activity's overlay, because a view can
                        // have only one parent.
                        widgetControlLayout.removeView(widgetVrModeButton);
                        localControlLayout.addView(widgetVrModeButton);
                        widgetControlLayout.removeView(widgetFullscreenButton);
                        localControlLayout.addView(widgetFullscreenButton);
                    }
                    catch (Exception inner) {
                        Log.e("iloveny", Log.getStackTraceString(inner));
                    }
                });
            }
            else if (vr != null && !vr.isEmpty()) {
                //download vr with media cache
                final String _vr = vr;
                // The panorama widget is sized and its buttons are moved the same way as the video
                // widget's; the image itself arrives later through loadImageFromCacheFinished.
                uiHandler.post(() -> {
                    loadingView.ShowFact();
                    if (panoramaView != null) {
                        FrameLayout.LayoutParams vLayoutParams = new FrameLayout.LayoutParams((int) getScreenSize(false), (int) getUseableScreenHeight() - getStatusBarHeight());
                        panoramaView.setLayoutParams(vLayoutParams);
                        panoramaView.setVisibility(View.VISIBLE);
                        try {
                            View widgetInfoButton = panoramaView.findViewById(R.id.info_button);
                            widgetInfoButton.setAlpha(0.0f);
                            widgetInfoButton.setOnClickListener((v) -> { });

                            LinearLayout widgetControlLayout = (LinearLayout) panoramaView.findViewById(R.id.control_layout);
                            LinearLayout localControlLayout = (LinearLayout) findViewById(R.id.control_layout_overlay);

                            ImageButton widgetVrModeButton = (ImageButton) panoramaView.findViewById(R.id.vr_mode_button);
                            ImageButton widgetFullscreenButton = (ImageButton) panoramaView.findViewById(R.id.fullscreen_button);

                            widgetControlLayout.removeView(widgetVrModeButton);
                            localControlLayout.addView(widgetVrModeButton);
                            widgetControlLayout.removeView(widgetFullscreenButton);
                            localControlLayout.addView(widgetFullscreenButton);
                        }
                        catch (Exception inner) {
                            Log.e("iloveny", Log.getStackTraceString(inner));
                        }
                    }
                });
                // This activity is passed as the callback, so the loaded bitmap arrives in
                // loadImageFromCacheFinished.
                MediaCache.loadImageFromCache(this, _vr, null, null, null, this);
            }

            String headline = result.getString("name");

            String screenName = "VR - " + headline;
            // The screen view is sent from the background thread under the listing name, for
            // example VR - <name>.
            sendScreenView(screenName, screenName, null);

            String _headline = headline;
            uiHandler.post(() -> {
                TextView textViewHeadline = (TextView) findViewById(R.id.headline);
                if (textViewHeadline != null) {
                    textViewHeadline.setTypeface(getHelveticaLtBold());
                    textViewHeadline.setText(_headline);
                }
            });

            String caption = result.getString("image_caption");
            uiHandler.post(() -> {
                TextView textViewCaption = (TextView) findViewById(R.id.text);
                if (textViewCaption != null) {
                    textViewCaption.setTypeface(getHelveticaLtRoman());
                    textViewCaption.setText(caption);
                }
            });

            // Posted after the text has been set, and the inner post waits for the caption view's
            // next layout pass, so headlineContainer.getHeight() reflects the new headline and
            // caption when the gradient is sized to match it.
            uiHandler.post(() -> {
                TextView textViewCaption = (TextView) findViewById(R.id.text);
                if (textViewCaption != null) {
                    textViewCaption.post(() -> {
                        View headlineGradient = findViewById(R.id.headline_gradient);
                        LinearLayout headlineContainer = (LinearLayout) findViewById(R.id.headline_container);
                        if (headlineGradient != null && headlineContainer != null) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    headlineContainer.getHeight());
                            headlineGradient.setLayoutParams(layoutParams);
                            headlineGradient.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            //nearby or more
            double latitude = Double.valueOf(result.getString("latitude"));
            // The coordinates arrive as strings; Double.valueOf throws on text that is not a
            // number, which also ends in the final catch.
            double longitude = Double.valueOf(result.getString("longitude"));

            JSONObject _result = result;
            // Called on this background thread with the listing's id, coordinates and record; a
            // null or empty result leaves the nearby section hidden.
            List nearbyOrMore = TileAdapter.GetNearbyOrMoreItemsOnThread(this, 19, listingId, latitude, longitude, _result);

            if (nearbyOrMore != null && nearbyOrMore.size() > 0) {
                uiHandler.post(() -> {
                    TextView nearbyHeadline = (TextView) findViewById(R.id.nearby_headline);
                    nearbyHeadline.setTypeface(getHelveticaLtBold());
                    nearbyHeadline.setText(getString(R.string.More_to_Explore));

                    ListView listView = (ListView) findViewById(R.id.listView);
                    RelativeLayout nearbyMoreContainer = (RelativeLayout) findViewById(R.id.nearby_more_container);

                    TextView tvNearbyMore = (TextView) findViewById(R.id.nearby_more);
                    tvNearbyMore.setTypeface(getHelveticaLtRoman());
                    tvNearbyMore.setText(getString(R.string.Explore_More_));
                    // Opens the main screen in nearby mode, centred on this listing's coordinates.
                    // The screen view is sent only when checkForNetwork passes, and a failure
                    // there is logged without undoing the navigation.
                    tvNearbyMore.setOnClickListener((view) -> {
                        try {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("com.fg.iloveny.EXTRA_NEARBY", true);
                            intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latitude);
                            intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", longitude);
                            startActivity(intent);

                            try {
                                if (checkForNetwork()) {
                                    String screenName1 = "VR - " + headline + " - Nearby";
                                    sendScreenView(screenName1, null, screenName1);
                                }
                            }
                            catch (Exception inner) {
                                Log.e("iloveny", Log.getStackTraceString(inner));
                            }
                        }
                        catch (Exception ex) {
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }
                    });

                    // The nearby list is shown, while the Explore More container stays GONE.
                    delimiter.setVisibility(View.VISIBLE);
                    nearbyHeadline.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    nearbyMoreContainer.setVisibility(View.GONE);

                    // SetRequiredHeight runs last, after the adapter has its list view and bottom
                    // margin value and has been attached to the list.
                    adapter = new TileAdapter(this, nearbyOrMore, R.layout.tile_item);
                    adapter.listView = listView;
                    adapter.lastTilesMargin = getResources().getDimension(R.dimen.activity_vertical_margin_and_half);
                    listView.setAdapter(adapter);
                    adapter.SetRequiredHeight();
                });
            }
        }
        catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void loadImageFromCacheFinished(Bitmap result, ImageView imageView, Object obj) {
        // The fact overlay is hidden whether or not a bitmap arrived; a null bitmap leaves the
        // panorama empty and panoramaLoaded false, so the lifecycle methods keep ignoring that
        // widget.
        loadingView.HideFact();
        if (result != null && panoramaView != null) {
            VrPanoramaView.Options options = new VrPanoramaView.Options();
            options.inputType = VrPanoramaView.Options.TYPE_MONO;
            panoramaView.loadImageFromBitmap(result, options);
            panoramaLoaded = true;
        }
    }

    //endregion

    //region Popup

    private void VrInfoPopup() {
        try {
            // Reads virtual_reality from a copy of the record. Before the record is stored the
            // copy is null, and the resulting exception is caught below, so no popup opens.
            String data = GetDataForLocal().getString("virtual_reality");
            TextPopupWindow popup = TextPopupWindow.NewPopupWindow((ViewGroup) findViewById(R.id.container), getString(R.string.Virtual_Reality), "html/VirtualReality.html", data, this);
            // Only a weak reference is kept, so forwarding from onResume, onPause and onStop works
            // only while the popup is still reachable.
            textPopupWindow = new WeakReference<>(popup);
            popup.onResume();
        }
        catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void ProcessJsAction(JSONObject data) {
        try {
            // Only go-to-url is handled; any other action falls through the switch and nothing
            // happens.
            String action = data.getString("action");
            switch (action) {
                case "go-to-url":
                    data = data.getJSONObject("data");
                    // With both listingType and listingId present, the app's own detail screen
                    // opens. Otherwise the url field is opened in WebWrapperActivity, and a
                    // missing url throws and is logged.
                    if (data.has("listingType") && data.has("listingId")) {
                        goToDetail(data.getInt("listingType"), data.getInt("listingId"));
                    }
                    else {
                        Intent intent = new Intent(this, WebWrapperActivity.class);
                        intent.putExtra(WebWrapperActivity.EXTRA_URL, data.getString("url"));
                        startActivity(intent);
                    }
                    break;
            }
        }
        catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    //endregion

    //region VrEventListener

    private class VrEventListener extends VrVideoEventListener {
        @Override
        public void onLoadSuccess() {
            super.onLoadSuccess();
            // Hides the fact overlay that Initialization showed when it took the video path.
            loadingView.HideFact();
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            try {
                // Returns playback to the start when the video ends; a failing seek is only
                // logged.
                videoView.seekTo(0);
            }
            catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }

    //endregion

    //region Arrows Cyclic Animation

    private boolean arrowShouldStop = false;
    /**
     * Records which target the next leg uses: false means the leg that just ended went to half the
     * dimension, so the next leg goes to 0, and true means the reverse.
     */
    private boolean arrowAnimation = false;
    private ObjectAnimator arrowObjectAnimator = null;

    private class ArrowCyclicAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Stops the cycle once onPause has set the flag; a cancel also reaches this method.
            if (arrowShouldStop) return;

            View arrow = findViewById(R.id.more_arrow);
            // Alternates the legs. With a dimension of 40 px, the arrow's y goes to 20, then 0,
            // then 20, each leg over 500 ms, with a fresh ObjectAnimator and listener for every
            // leg.
            if (arrowAnimation) {
                arrowAnimation = false;
                arrowObjectAnimator = ObjectAnimator.ofFloat(arrow, "y", getResources().getDimension(R.dimen.collection_payoff_more_arrow_bottom) / 2);
            }
            else {
                arrowAnimation = true;
                arrowObjectAnimator = ObjectAnimator.ofFloat(arrow, "y", 0);
            }
            arrowObjectAnimator.addListener(new ArrowCyclicAnimatorListener());
            arrowObjectAnimator.setDuration(500);
            arrowObjectAnimator.start();
        }
    }

    //endregion

    //region Adapter

    private TileAdapter adapter = null;

    //endregion
}
