/*
 * Runs a card-swiping preference screen. A worker thread fetches an info text and a list of JSON
 * records from the web service. The main thread then shows the records as a stacked deck of at
 * most three cards, drawn at random from a page of up to nine. The top card is answered by
 * dragging, flinging or the two control buttons, and every answer goes through ItemResponse.
 * ItemResponse records the id, fades the card out, deals a replacement from the current page or a
 * fresh page, and re-stacks the deck. The seen and liked id lists are shared by all these paths
 * and decide when the match popup and the results appear; a short tap opens a detail popup whose
 * web and map views get the fragment's resume and pause calls through weak references.
 */
package com.fg.iloveny.ConciergeV3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fg.iloveny.Custom.ContentWebView;
import com.fg.iloveny.Custom.PopupWindow;
import com.fg.iloveny.Custom.ShadowOutlineProvider;
import com.fg.iloveny.Custom.TextPopupWindow;
import com.fg.iloveny.Custom.Tooltip;
import com.fg.iloveny.MainActivity;
import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.GalleryScrollView;
import com.fg.iloveny.Model.IContentWebViewActionCallback;
import com.fg.iloveny.Model.IMediaCacheImageCallback;
import com.fg.iloveny.Model.MediaCache;
import com.fg.iloveny.Model.TipsScrollView;
import com.fg.iloveny.R;
import com.fg.iloveny.WebWrapperActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own callback: actions from ContentWebView arrive in ProcessJsAction and MediaCache
 * bitmaps arrive in loadImageFromCacheFinished. Steps that parse records catch and log their
 * exceptions in place, so a malformed record leaves part of a card or popup unfilled rather than
 * stopping the screen.
 */
public class Fragment extends androidx.fragment.app.Fragment implements IContentWebViewActionCallback, IMediaCacheImageCallback {
    //region Variables
    //region General
    private View background;
    /**
     * Outer scroll container. It is disabled while a card is pressed or dragged, so vertical
     * scrolling does not take over the gesture, and enabled again when the touch ends.
     */
    private ScrollView scrollView;
    private FrameLayout itemsContainer;
    /**
     * One-time hint over the deck. GenerateItems shows it the first time a deck is dealt, and
     * HideTooltip fades it out on any interaction.
     */
    private Tooltip tooltipDetail;
    /**
     * Gets every touch on the top card before the manual drag handling, so a fling answers the
     * card at once.
     */
    private GestureDetector gestureDetector;
    /**
     * Hidden while no card is on screen.
     */
    private LinearLayout controls;
    private Button controlsNegative;
    private Button controlsPositive;
    //endregion

    //region Items
    private String infoContent = null;

    /**
     * Every record from the web service, each a JSON object with an integer id. It stays whole:
     * pages are drawn from it and GoToResults looks liked ids up in it.
     */
    private JSONArray items = new JSONArray();

    /**
     * The page of up to ITEMS_PER_PAGE records being dealt. Replacements are only picked from
     * here, and a new page is drawn once the deck runs empty.
     */
    private JSONArray currentItems = new JSONArray();
    /**
     * Card views in stack order, with index 0 on top. It is kept in step with the children of
     * itemsContainer, which are appended at the end and removed from the top, so child 0 and
     * visibleItems.get(0) are the same card.
     */
    private ArrayList<View> visibleItems = new ArrayList<>();

    /**
     * Ids of answered cards in answer order. They are left out of every new page and every
     * replacement.
     */
    private ArrayList<Integer> seenItems = new ArrayList<>();

    private static final int MIN_ITEMS_SEEN = 9;
    /**
     * Seen count that triggers the next match popup. It rises by MIN_ITEMS_SEEN each time the
     * popup shows, so the first popup needs 9 answers, the next 18, and so on.
     */
    private int minItemsSeenDynamic = 9;

    /**
     * Ids of liked cards in like order; GoToResults keeps this order.
     */
    private ArrayList<Integer> positiveItems = new ArrayList<>();

    /**
     * Likes needed, together with minItemsSeenDynamic answers, before the match popup shows. For
     * example, 9 answers with only 2 likes shows nothing, and the check repeats after every later
     * answer.
     */
    private static final int MIN_ITEMS_POSITIVE = 3;
    //endregion

    //region Animation
    private boolean canAnimateBackground = true;

    /**
     * Stopped in onPause when set.
     */
    private AdvancedAnimationDrawable backAnimationDrawable = null;

    private ArrayList<Timer> backAnimationTimers = new ArrayList<>();
    //endregion

    //region Popup
    private WeakReference<TextPopupWindow> textPopupWindow;

    /**
     * Weak references let onResume, onPause and GoToResults reach whatever popup or view is still
     * alive without keeping it from being collected. popupWindow holds the intro or match popup,
     * whichever was shown last.
     */
    private WeakReference<PopupWindow> popupWindow = null;

    /**
     * Set by InitDetail for the latest detail popup, so a newer detail popup takes over both
     * references.
     */
    private WeakReference<ContentWebView> detailContent = null;
    private WeakReference<MapView> detailMapView = null;
    //endregion

    //region Match
    private AdvancedAnimationDrawable matchAnimation = null;
    //endregion
    //endregion

    //region Constants
    private static final int ITEMS_PER_PAGE = 9;
    /**
     * Deck size: at most three cards are stacked at once, each offset further down and right than
     * the one above it.
     */
    private static final int ITEMS_VISIBLE_AT_ONCE = 3;

    /**
     * Boolean preference keys. Each hint is shown once, and its flag is saved as soon as the hint
     * appears.
     */
    public static final String PREFERENCES_TOOLTIP_INTRO = "preferences_conciergev3_tooltip_intro";
    public static final String PREFERENCES_TOOLTIP_DETAIL = "preferences_conciergev3_tooltip_detail";
    //endregion

    //region Functions
    //region System Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_conciergev3, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();

        //region General
        background = view.findViewById(R.id.background);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Asks the scroll view's parents not to intercept its touch events.
        scrollView.requestDisallowInterceptTouchEvent(true);

        // Headline
        TextView headline = (TextView) view.findViewById(R.id.headline);
        headline.setTypeface(mainActivity.getHelveticaLtBold());
        //endregion

        //region Items
        itemsContainer = (FrameLayout) view.findViewById(R.id.items_container);

        tooltipDetail = (Tooltip) view.findViewById(R.id.tooltip_detail);

        // Its listener answers the top card on a fling; ItemOnTouchListener passes each event here
        // first.
        gestureDetector =
                new GestureDetector(mainActivity, new ItemGestureListener());
        //endregion

        //region Controls
        controls = (LinearLayout) view.findViewById(R.id.controls);

        controlsNegative = (Button) controls.findViewById(R.id.controls_negative);
        // The two buttons answer the top card as dislike and like.
        controlsNegative.setOnClickListener(v -> {
            Negative();
        });

        controlsPositive = (Button) controls.findViewById(R.id.controls_positive);
        controlsPositive.setOnClickListener(v -> {
            Positive();
        });
        //endregion

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = (MainActivity) getActivity();

        // Sets up the shared activity action bar for this screen: no buttons, a title image, a
        // black menu and a white background with a delimiter.
        mainActivity.actionBarShowButtons(false, false, false, false, false);
        mainActivity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
        mainActivity.actionBarShowMenuBlack();

        // The end placeholder stays visible until Initialization finds info text. That step then
        // shows the info button and hides the placeholder again.
        View dummyRight = mainActivity.findViewById(R.id.action_bar_dummy_end);
        dummyRight.setVisibility(View.VISIBLE);
        mainActivity.actionBarBackground(R.color.white);
        mainActivity.actionBarShowDelimiter();

        View actionBarButtonInfo = mainActivity.findViewById(R.id.action_bar_info);
        // Before infoContent has been loaded, ShowInfoPopup does nothing.
        actionBarButtonInfo.setOnClickListener(v -> {
            ShowInfoPopup();
        });

        // The screen view is only reported when there is a connection.
        if (mainActivity.checkForNetwork()) {
            mainActivity.sendScreenView("ConciergeV3 View", null, "ConciergeV3 View");
        }
        mainActivity.checkForNetworkWithAlert(false);

        //region Initialization
        Handler handler = new Handler(Looper.getMainLooper());

        // Both web service requests block, so they run on a low-priority worker thread. The
        // handler bound to the main looper carries every UI change back, and its posts run in the
        // order they were made.
        Thread thread = new Thread(() -> {
            Initialization(mainActivity, handler);
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        //endregion
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwards resume to whichever popup views are still referenced; a reference that is null
        // or cleared is skipped.
        TextPopupWindow textPopupWindowTemp = textPopupWindow != null ? textPopupWindow.get() : null;
        if (textPopupWindowTemp != null) {
            textPopupWindowTemp.onResume();
        }

        ContentWebView detailContentTemp = detailContent != null ? detailContent.get() : null;
        if (detailContentTemp != null) {
            detailContentTemp.onResume();
        }

        MapView detailMapViewTemp = detailMapView != null ? detailMapView.get() : null;
        if (detailMapViewTemp != null) {
            detailMapViewTemp.onResume();
        }

        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            //region Tooltip intro
            boolean introShown = mainActivity.loadFromPreferencesBoolean(PREFERENCES_TOOLTIP_INTRO);
            if (!introShown) {
                PopupWindow popupWindow = PopupWindow.NewPopupWindow(mainActivity.getContainer(),
                        R.layout.conciergev3_intro);
                // Stored so GoToResults can hide it if it is still open.
                this.popupWindow = new WeakReference<>(popupWindow);

                View content = popupWindow.getContentView();

                TextView textView = (TextView) content.findViewById(R.id.textView);
                textView.setTypeface(mainActivity.getHelveticaLtBold());

                // Tapping anywhere on the intro content dismisses it.
                content.setOnClickListener(v -> {
                    popupWindow.Hide();
                });

                mainActivity.saveToPreferencesBoolean(true, PREFERENCES_TOOLTIP_INTRO);
            }
            //endregion
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume by pausing the same referenced views.
        TextPopupWindow textPopupWindowTemp = textPopupWindow != null ? textPopupWindow.get() : null;
        if (textPopupWindowTemp != null) {
            textPopupWindowTemp.onPause();
        }

        ContentWebView detailContentTemp = detailContent != null ? detailContent.get() : null;
        if (detailContentTemp != null) {
            detailContentTemp.onPause();
        }

        MapView detailMapViewTemp = detailMapView != null ? detailMapView.get() : null;
        if (detailMapViewTemp != null) {
            detailMapViewTemp.onPause();
        }

        //region Background animation
        if (backAnimationDrawable != null) {
            backAnimationDrawable.stop();
        }
        //endregion
    }
    //endregion

    //region Initialization
    private void Initialization(MainActivity mainActivity, Handler handler) {
        //region Show loading indicator
        handler.post(() -> {
            // Posted first so the indicator covers both requests. Its removal is posted only after
            // both requests return.
            mainActivity.addProgressBar(true, null);
        });
        //endregion

        //region Concierge info and items
        Boolean relative = true;

        //region Info
        JSONObject groupInfoResponse = mainActivity.performRequestToWebserviceOnThread("conciergev3/info", relative);

        // A null response skips the info step; the items request still runs.
        if (groupInfoResponse != null) {
            try {
                //region Response nested
                if (groupInfoResponse.has("record")) {
                    // A response nested under record is unwrapped; a flat response is used as it
                    // is.
                    groupInfoResponse = groupInfoResponse.getJSONObject("record");
                }
                //endregion

                //region Content
                String text = groupInfoResponse.getString("text");
                // getString throws when text is missing, and the surrounding catch logs it. Only a
                // non-empty text enables the info button.
                if (text != null && !text.isEmpty()) {
                    handler.post(() -> {
                        try {
                            // Set on the main thread, where ShowInfoPopup reads it.
                            this.infoContent = text;

                            mainActivity.ActionBarShowInfo();

                            mainActivity.findViewById(R.id.action_bar_dummy_end).setVisibility(View.GONE);
                        } catch (Exception e) {
                            Log.e("iloveny", Log.getStackTraceString(e));
                        }
                    });
                }
                //endregion
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
        //endregion

        //region Items
        JSONObject groupResponse = mainActivity.performRequestToWebserviceOnThread("conciergev3", relative);

        // A null response or a missing records array leaves the deck empty; the indicator is still
        // removed.
        if (groupResponse != null) {
            try {
                //region Items
                JSONArray items = groupResponse.getJSONArray("records");
                if (items != null) {
                    handler.post(() -> {
                        try {
                            // The records are swapped in and dealt on the main thread. Passing
                            // clean as true resets the seen and liked ids and hides the controls
                            // first.
                            this.items = items;
                            GenerateItems(true, false);
                        } catch (Exception e) {
                            Log.e("iloveny", Log.getStackTraceString(e));
                        }
                    });
                }
                //endregion
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
        //endregion
        //endregion

        //region Remove loading indicator
        handler.post(() -> {
            mainActivity.removeProgressBar();
        });
        //endregion
    }
    //endregion

    //region Items
    private void GenerateItems(boolean clean, boolean itemsVisible) {
        // clean starts a new session by resetting the answer lists. itemsVisible as true skips the
        // static stacking and the touch binding, because the caller animates the new cards into
        // place and binds the top card itself.
        if (clean) {
            visibleItems = new ArrayList<>();

            seenItems = new ArrayList<>();

            positiveItems = new ArrayList<>();

            controls.setVisibility(View.GONE);
        }

        // Draws up to nine unseen records; the result is empty once every record has been
        // answered.
        JSONArray dataItems = GetRandomItems();

        // The container is cleared even when the draw is empty, so the caller can then see an
        // empty deck. In that case currentItems keeps its previous page.
        itemsContainer.removeAllViews();

        if (dataItems.length() > 0) {
            currentItems = dataItems;

            //region Create items
            int i = 0;
            // CreateItem adds each view to itemsContainer, so the child count caps the deck at
            // three even though the page holds up to nine. The rest of the page is dealt later as
            // replacements.
            while (itemsContainer.getChildCount() < ITEMS_VISIBLE_AT_ONCE && i < dataItems.length()) {
                try {
                    JSONObject item = dataItems.getJSONObject(i);
                    View view = CreateItem(item);

                    visibleItems.add(view);
                } catch (Exception ex) {
                    Log.e("iloveny", Log.getStackTraceString(ex));
                }

                i++;
            }

            // i counts attempts, so this holds whenever the page was non-empty.
            if (i > 0) {
                controls.setVisibility(View.VISIBLE);

                if (!itemsVisible) {
                    // Stacks the new cards without animation and lets only the top card take
                    // touches, since CreateItem left every card without a listener.
                    OrderVisibleItems(false, false, null);

                    //region Interactible first item
                    ItemInteractible(visibleItems.get(0), true);
                    //endregion
                }
            }
            //endregion

            //region Detail tooltip
            try {
                MainActivity mainActivity = (MainActivity) getActivity();

                // The detail hint is shown once, the first time a non-empty deck is dealt.
                boolean introShown = mainActivity.loadFromPreferencesBoolean(PREFERENCES_TOOLTIP_DETAIL);
                if (!introShown) {
                    tooltipDetail.setVisibility(View.VISIBLE);

                    tooltipDetail.SetText(getResources().getString(R.string.conciergev3_tooltip_detail));

                    tooltipDetail.setOnClickListener(v -> {
                        HideTooltip();
                    });

                    mainActivity.saveToPreferencesBoolean(true, PREFERENCES_TOOLTIP_DETAIL);
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
            //endregion
        }
    }

    /**
     * Inflates one card and appends it to itemsContainer, so it lands at the bottom of the stack.
     * The record is stored in the tag, which ItemResponse, the replacement search and
     * ShowDetailPopup read back. The card is returned without a touch listener; callers decide
     * which card becomes interactive.
     */
    private View CreateItem(JSONObject item) {
        Context context = itemsContainer.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating against itemsContainer without attaching gives FrameLayout layout params,
        // which OrderVisibleItems casts to MarginLayoutParams.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.conciergev3_item, itemsContainer, false);

        itemsContainer.addView(view);

        view.setTag(item);

        //region Drop shadow
        view.setOutlineProvider(new ShadowOutlineProvider());
        //endregion

        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            //region Features
            Object media = item.get("media");
            // item.get throws when media is missing, and the catch then also skips the name and
            // subheadline. A media value that is present but not an array just leaves the image
            // empty.
            if (media instanceof JSONArray) {
                JSONArray feature = item.getJSONArray("media");

                if (feature.length() > 0) {
                    //region Image
                    String imageUrl = feature.getJSONObject(0).getString("image");
                    // Only the first media entry is used for the card image. It loads
                    // asynchronously and arrives in loadImageFromCacheFinished.
                    if (!imageUrl.isEmpty()) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.item_image);

                        MediaCache.loadImageFromCache((CoreActivity) getActivity(), imageUrl, null, imageView, 0, this);
                    }
                    //endregion
                }
            }
            //endregion

            //region Headline
            TextView headline = (TextView) view.findViewById(R.id.item_name);
            headline.setTypeface(mainActivity.getHelveticaLtBold());

            headline.setText(item.getString("name"));
            //endregion

            //region Description
            TextView description = (TextView) view.findViewById(R.id.item_subheadline);
            description.setTypeface(mainActivity.getHelveticaLtBold());

            description.setText(item.getString("subheadline"));
            //endregion
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }

        //region Interaction
        ItemInteractible(view, false);
        //endregion

        return view;
    }

    //region Callback methods
    //region MediaCache
    @Override
    public void loadImageFromCacheFinished(Bitmap bmp, ImageView imageView, Object tag) {
        // MediaCache hands back the target view that was passed to loadImageFromCache, so each
        // bitmap lands on the card that asked for it.
        imageView.setImageBitmap(bmp);
    }
    //endregion
    //endregion

    private void OrderVisibleItems(boolean animated, boolean disappear, AnimatorListenerAdapter listener) {
        // With an empty deck nothing is laid out or animated, so a listener passed in never fires.
        if (visibleItems.size() > 0) {
            ArrayList<View> temp = new ArrayList<>(visibleItems);
            // Reversed so the last card gets one step of elevation and the top card gets the most.
            // With three cards and a step e, index 0 gets 3e, index 1 gets 2e and index 2 gets e,
            // so index 0 draws on top.
            Collections.reverse(temp);

            int elevation = Math.round(getResources()
                    .getDimension(R.dimen.conciergev3_item_elevation));

            int counter = 0;
            for (View view : temp) {
                counter += 1;

                view.setElevation(counter * elevation);
            }

            int margin = Math.round(getResources()
                    .getDimension(R.dimen.conciergev3_items_item_margin));

            // Card i is shifted down and right by i steps, and the negative right and bottom
            // margins keep its size. With an 8 px step, card 2 gets top and left 16 and right and
            // bottom -16.
            for (int i = 0; i < visibleItems.size(); i++) {
                View view = visibleItems.get(i);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                        view.getLayoutParams();

                if (!animated) {
                    //region Margin
                    params.topMargin = i * margin;
                    params.leftMargin = i * margin;
                    params.rightMargin = 0 - (i * margin);
                    params.bottomMargin = 0 - (i * margin);
                    //endregion
                } else {
                    // A newly dealt card is at the last index and starts transparent. Its margins
                    // jump to the final slot first, so its margin animation below runs from
                    // i*margin to the same value and the card only fades in.
                    if (disappear && i == visibleItems.size() - 1) {
                        //region Margin
                        params.topMargin = i * margin;
                        params.leftMargin = i * margin;
                        params.rightMargin = 0 - (i * margin);
                        params.bottomMargin = 0 - (i * margin);

                        view.requestLayout();
                        //endregion
                    }

                    //region Margin
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(
                            params.topMargin, i * margin);

                    // Animates from the current top margin to the new slot and sets all four
                    // margins from that single value, which relies on them having been set
                    // together as above. For example, a card moving from index 1 to 0 slides from
                    // one step to zero.
                    valueAnimator.setDuration(400L);
                    valueAnimator.addUpdateListener(animation -> {
                        params.topMargin = (Integer) animation.getAnimatedValue();
                        params.leftMargin = (Integer) animation.getAnimatedValue();
                        params.rightMargin = 0 - (Integer) animation.getAnimatedValue();
                        params.bottomMargin = 0 - (Integer) animation.getAnimatedValue();

                        view.requestLayout();
                    });
                    // The same listener is added to every card's animator, so it runs once per
                    // card as each animation ends.
                    valueAnimator.addListener(listener);

                    valueAnimator.start();
                    //endregion

                    if (disappear && i == visibleItems.size() - 1) {
                        //region Alpha
                        view.animate().setDuration(400L).alpha(1.0f).start();
                        //endregion
                    }
                }
            }
        }
    }

    /**
     * Only a card with a listener reacts to drag, fling and tap; clearing the listener blocks
     * further input on that card.
     */
    private void ItemInteractible(View view, boolean interactible) {
        if (interactible) {
            view.setOnTouchListener(new ItemOnTouchListener(view));
        } else {
            view.setOnTouchListener(null);
        }
    }

    /**
     * Answers a card. It records the id once, reports the answer and fades the card over 400 ms.
     * Only after the fade does it remove the card, deal a replacement, re-stack the deck and check
     * for the match popup or the results.
     */
    private void ItemResponse(View view, boolean liked) {
        try {
            //region Item data
            JSONObject data = (JSONObject) view.getTag();

            // The id comes from the record stored in the tag by CreateItem. A null view from an
            // empty container throws here and is logged.
            int id = data.getInt("id");

            // A card already answered is still fading out and stays on top until it is removed.
            if (seenItems.contains(id)) {
                return;
            }
            //endregion

            //region Response
            seenItems.add(id);

            if (liked) {
                positiveItems.add(id);
            }

            try {
                MainActivity mainActivity = (MainActivity) getActivity();

                // Likes and dislikes are reported with the record name in the title.
                if (mainActivity.checkForNetwork()) {
                    String name = data.getString("name");

                    String title = "ConciergeV3 - " + name + " - " + (liked ? "Like" : "Dislike");
                    mainActivity.sendScreenView(title, null, title);
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
            //endregion

            //region Animation
            view.animate().setDuration(400L).alpha(0.0f).withEndAction(() -> {
                try {
                    //region Animation cleanup
                    itemsContainer.removeView(view);

                    // After removal, the next card is both child 0 and visibleItems.get(0).
                    visibleItems.remove(view);
                    //endregion

                    //region Add new part view
                    View newView = null;

                    // A replacement must come from the current page and be neither answered nor
                    // already on screen. Example: on a page of 9 after the first answer, 1 is seen
                    // and 2 are on screen, leaving 6 options.
                    if (currentItems.length() > 0) {
                        //region Find not visible
                        ArrayList<JSONObject> options = new ArrayList<>();

                        for (int i = 0; i < currentItems.length(); i++) {
                            int currentId = currentItems.getJSONObject(i).getInt("id");

                            boolean valid = true;

                            //Seen
                            for (Integer seenId : seenItems) {
                                if (seenId.equals(currentId)) {
                                    valid = false;

                                    break;
                                }
                            }

                            //On screen
                            if (valid) {
                                for (int j = 0; j < itemsContainer.getChildCount(); j++) {
                                    View partView = itemsContainer.getChildAt(j);

                                    int partId = ((JSONObject) partView.getTag()).getInt("id");

                                    if (currentId == partId) {
                                        valid = false;

                                        break;
                                    }
                                }
                            }

                            if (valid) {
                                options.add(currentItems.getJSONObject(i));
                            }
                        }
                        //endregion

                        if (options.size() > 0) {
                            //region Get random part
                            Random randomizer = new Random();

                            // Picked uniformly among the options. It is appended at the bottom of
                            // the stack and starts transparent, so OrderVisibleItems fades it in.
                            JSONObject part = options.get(randomizer.nextInt(options.size()));
                            //endregion

                            //region Create view
                            newView = CreateItem(part);
                            //endregion

                            visibleItems.add(newView);

                            //region Hide
                            newView.setAlpha(0.0f);
                            //endregion
                        }
                    }
                    //endregion

                    //region Animate to next state
                    if (itemsContainer.getChildCount() > 0) {
                        // disappear is true only when a replacement was dealt. The listener binds
                        // touch to the card now at child 0 once the animations end.
                        final View newViewTemp = newView;

                        OrderVisibleItems(true, newViewTemp != null,
                                new ItemInteractibleAnimatorListenerAdapter(
                                        itemsContainer.getChildAt(0)));
                    } else {
                        //region Generate items
                        GenerateItems(false, true);
                        //endregion

                        final View newViewTemp = newView;

                        // The deck ran out, so a fresh page of unseen records is dealt without
                        // resetting answers, and the new cards animate from their inflated margins
                        // into the stack. No replacement can exist in this branch, since one would
                        // have been added to the container, so disappear is false.
                        OrderVisibleItems(true, newViewTemp != null,
                                new ItemInteractibleAnimatorListenerAdapter(
                                        itemsContainer.getChildAt(0)));
                    }
                    //endregion

                    if (itemsContainer.getChildCount() <= 0) {
                        // A deck that is still empty after a fresh deal means every record has
                        // been answered.
                        GoToResults();
                    } else {
                        // Example: at 9 answers with 3 likes the popup shows and the bar moves to
                        // 18; at 18 answers it shows again if there are still at least 3 likes.
                        if (seenItems.size() >= minItemsSeenDynamic && positiveItems.size() >= MIN_ITEMS_POSITIVE) {
                            ShowMatchPopup();

                            minItemsSeenDynamic += MIN_ITEMS_SEEN;
                        }
                    }

                    if (itemsContainer.getChildCount() > 0) {
                        controls.setVisibility(View.VISIBLE);
                    } else {
                        controls.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Log.e("iloveny", Log.getStackTraceString(ex));
                }
            }).start();
            //endregion
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    /**
     * Builds a page of up to ITEMS_PER_PAGE unseen records chosen at random without repeats. A
     * JSON error returns whatever was drawn so far.
     */
    private JSONArray GetRandomItems() {
        JSONArray array = new JSONArray();

        try {
            //region Copy items
            JSONArray itemsCopy = new JSONArray();

            // Copied so that draws can remove entries without touching items.
            for (int i = 0; i < items.length(); i++) {
                itemsCopy.put(items.get(i));
            }
            //endregion

            if (itemsCopy.length() < 1) {
                return array;
            }

            //region Check seen
            if (seenItems.size() > 0) {
                // Keeps only unseen records. Example: 20 records with 5 seen leave 15 candidates,
                // of which 9 are drawn; with only 4 left unseen, the page has 4.
                JSONArray itemsSorted = new JSONArray();

                for (int i = 0; i < itemsCopy.length(); i++) {
                    //region Check not seen
                    int id = itemsCopy.getJSONObject(i).getInt("id");

                    boolean valid = true;

                    for (Integer seenId : seenItems) {
                        if (seenId.equals(id)) {
                            valid = false;

                            break;
                        }
                    }

                    if (valid) {
                        itemsSorted.put(itemsCopy.getJSONObject(i));
                    }
                    //endregion
                }

                itemsCopy = itemsSorted;
            }
            //endregion

            Random randomizer = new Random();
            while (itemsCopy.length() > 0 && array.length() < ITEMS_PER_PAGE) {
                // Each draw removes the picked entry, so no record appears twice on a page.
                int randomIndex = randomizer.nextInt(itemsCopy.length());

                array.put(itemsCopy.get(randomIndex));

                itemsCopy.remove(randomIndex);
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }

        return array;
    }

    /**
     * Dislike button; it only acts while a card is on screen. The frame animation is built on a
     * worker thread. On the main thread it is set on the button and started, and the answer is
     * sent.
     */
    private void Negative() {
        HideTooltip();

        if (itemsContainer.getChildCount() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(() -> {
                try {
                    AdvancedAnimationDrawable nopeAnimation = new AdvancedAnimationDrawable();

                    nopeAnimation.initAnimation(getActivity(), "nope_button_", 5, 28,
                            5, 500f, null);
                    nopeAnimation.setOneShot(true);

                    handler.post(() -> {
                        controlsNegative.setBackground(nopeAnimation);
                        nopeAnimation.start();

                        // The top card is read when this post runs, not when the button was
                        // tapped. A second tap before the fade ends reaches the same card, and the
                        // seen check in ItemResponse ignores it.
                        ItemResponse(itemsContainer.getChildAt(0), false);
                    });
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Like button; it follows the same flow as Negative, with the like animation and a liked
     * answer.
     */
    private void Positive() {
        HideTooltip();

        if (itemsContainer.getChildCount() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(() -> {
                try {
                    AdvancedAnimationDrawable loveAnimation = new AdvancedAnimationDrawable();

                    loveAnimation.initAnimation(getActivity(), "love_button_", 5, 28,
                            5, 600f, null);
                    loveAnimation.setOneShot(true);

                    handler.post(() -> {
                        controlsPositive.setBackground(loveAnimation);
                        loveAnimation.start();

                        ItemResponse(itemsContainer.getChildAt(0), true);

                        BackgroundAnimate(false);
                    });
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }
    //endregion

    //region Info
    private void ShowInfoPopup() {
        // Does nothing until Initialization has stored the info text. The popup gets this fragment
        // as its action callback, so links in its web content reach ProcessJsAction. It is resumed
        // at once and afterwards follows the fragment's resume and pause.
        if (infoContent != null) {
            try {
                MainActivity mainActivity = (MainActivity) getActivity();

                TextPopupWindow textPopupWindow = TextPopupWindow.NewPopupWindow((ViewGroup)
                        mainActivity.findViewById(R.id.container), getString(R.string.Discover_NY),
                        "html/Concierge.html", infoContent, this);

                this.textPopupWindow = new WeakReference<>(textPopupWindow);

                textPopupWindow.onResume();
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        }
    }
    //endregion

    //region Tooltip
    private void HideTooltip() {
        try {
            // Acts only at full opacity, so calls made during or after the fade, which come with
            // every touch event on a card, do nothing. When the fade ends the tooltip is also
            // removed from layout.
            if (tooltipDetail.getAlpha() == 1.0) {
                tooltipDetail.animate().alpha(0.0f).setDuration(400L).
                        withEndAction(() -> {
                            try {
                                tooltipDetail.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.e("iloveny", Log.getStackTraceString(ex));
                            }
                        }).start();
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }
    //endregion

    //region Callback methods
        //region IContentWebViewActionCallback
    @Override
    public void ProcessJsAction(JSONObject action) {
        // Handles actions from web content; only go-to-url is acted on and other names are
        // ignored. A listing type and id open the in-app detail; otherwise the url field opens in
        // WebWrapperActivity. A missing data or url field throws and is logged.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            String name = action.getString("action");
            switch (name) {
                case "go-to-url":
                    JSONObject data = action.getJSONObject("data");

                    if (data.has("listingType") && data.has("listingId")) {
                        mainActivity.goToDetail(data.getInt("listingType"),
                                data.getInt("listingId"));
                    } else {
                        //region Open in web wrapper
                        Intent intent = new Intent(mainActivity, WebWrapperActivity.class);
                        intent.putExtra("edu.cuny.baruch.EXTRA_URL",
                                data.getString("url"));
                        startActivity(intent);
                        //endregion
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }
        //endregion
    //endregion

    private void BackgroundAnimate(boolean initial) {
    }
    //endregion

    //region Classes
    //region Gesture
    private class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Any fling on the top card answers it, and the direction decides which way: raw x rising
         * from the first event to the last is a like. Example: down at 100 and up at 300 gives a
         * like, while an equal x counts as a dislike. Returning true makes ItemOnTouchListener
         * skip its own handling for that event.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (itemsContainer.getChildCount() > 0) {
                HideTooltip();

                View item = itemsContainer.getChildAt(0);

                ItemResponse(item, e1.getRawX() < e2.getRawX());

                if (e1.getRawX() < e2.getRawX()) {
                    BackgroundAnimate(false);
                }

                return true;
            }

            return false;
        }
    }
    //endregion

    //region Interaction
    private class ItemOnTouchListener implements View.OnTouchListener {
        /**
         * A press no longer than this counts as a tap; only longer presses can answer a card.
         */
        private static final long CLICK_DURATION = 200L;

        /**
         * Card position and raw finger x at press time; drags are measured from these and undone
         * back to them.
         */
        private float xView = 0.0f;
        private float yView = 0.0f;
        private float xDown = 0.0f;
        /**
         * Largest vertical shift during a drag, 10 dp in pixels; for example, 30 px at density 3.
         */
        private final float yMax;

        /**
         * Weak, so the listener does not keep a card alive after it has left the deck.
         */
        private WeakReference<View> item;

        /**
         * Dislike and like overlays inside the card. Their alpha also serves as drag progress when
         * the finger lifts.
         */
        private View negative;
        private View positive;

        private long clickStart;

        ItemOnTouchListener(View view) {
            this.item = new WeakReference<>(view);

            yMax = 10.0f * getResources().getDisplayMetrics().density;

            negative = view.findViewById(R.id.item_negative);
            positive = view.findViewById(R.id.item_positive);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View view = item.get();

            // A collected card can no longer be handled, so scrolling is given back.
            if (view == null) {
                scrollView.setEnabled(true);

                return false;
            } else if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                scrollView.setEnabled(true);

                return true;
            } else {
                HideTooltip();

                switch (event.getAction()) {
                    // Scrolling stays off from press to release so the scroll view does not take
                    // the drag. On press the overlays are reset and the press time is noted.
                    case MotionEvent.ACTION_DOWN:
                        //region Save initial position
                        scrollView.setEnabled(false);

                        xView = view.getX();
                        yView = view.getY();

                        xDown = event.getRawX();
                        //endregion

                        //region Hide interactions
                        negative.setAlpha(0.0f);
                        positive.setAlpha(0.0f);
                        //endregion

                        //region Save click start
                        clickStart = Calendar.getInstance().getTimeInMillis();
                        //endregion

                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    // Input on the card stays blocked until the card either fades out or snaps
                    // back.
                    case MotionEvent.ACTION_UP:
                        //region Make uninteractible
                        Fragment.this.ItemInteractible(view, false);
                        //endregion

                        long clickDuration =
                                Calendar.getInstance().getTimeInMillis() - clickStart;

                        // An answer needs three things: the card left or right of its start, the
                        // matching overlay above 0.9 (a drag past 90% of maxX), and a press longer
                        // than CLICK_DURATION. Example: with maxX at 300 px, a 280 px left drag
                        // held for 500 ms is a dislike, while a 200 px drag snaps back.
                        if (view.getX() < xView && negative.getAlpha() > 0.9f &&
                                clickDuration > CLICK_DURATION) {
                            Fragment.this.ItemResponse(view, false);
                        } else if (view.getX() > xView && positive.getAlpha() > 0.9f &&
                                clickDuration > CLICK_DURATION) {
                            Fragment.this.ItemResponse(view, true);

                            Fragment.this.BackgroundAnimate(false);
                        } else {
                            //region Restore initial position
                            view.animate().setDuration(400L)
                                    .x(this.xView)
                                    .y(this.yView)
                                    .rotation(0.0f)
                                    .withEndAction(() -> {
                                        // Touch is given back only after the card is home again.
                                        Fragment.this.ItemInteractible(view, true);
                                    }).start();
                            //endregion

                            //region Hide interactions
                            negative.animate().setDuration(400L).alpha(0.0f).start();
                            positive.animate().setDuration(400L).alpha(0.0f).start();
                            //endregion

                            if (clickDuration <= CLICK_DURATION &&
                                    event.getAction() != MotionEvent.ACTION_CANCEL) {
                                // A short press that ended normally opens the detail popup even if
                                // the finger moved a little; the card still springs back.
                                v.performClick();

                                Fragment.this.ShowDetailPopup(view);
                            }
                        }

                        scrollView.setEnabled(true);

                        return true;
                    // The card follows the finger horizontally, clamped to a third of its width,
                    // and the clamped ratio drives the tilt, the vertical shift and the overlay
                    // fade.
                    case MotionEvent.ACTION_MOVE:
                        //region Animate with movement
                        int viewWidth = view.getWidth();
                        // The division is done on integers before the float conversion: a 900 px
                        // card gives a maxX of 300, a 1000 px card 333.
                        float maxX = viewWidth / 3;

                        float movement = event.getRawX() - xDown;
                        if (Math.abs(movement) > maxX) {
                            movement = movement > 0.0f ? maxX : 0.0f - maxX;
                        }

                        // Example: with width 900 and the finger 150 px left, progress is 0.5. The
                        // card drops half of yMax, tilts -1.5 degrees, and the dislike overlay is
                        // half visible.
                        float progress = Math.abs(movement) / maxX;

                        float yTarget = this.yView;
                        // Left drags sink and tilt left; right drags, and no movement at all, rise
                        // and tilt right.
                        if (movement < 0.0f) {
                            yTarget += yMax * progress;

                            view.setRotation(0.0f - (3 * progress));

                            negative.setAlpha(progress * 1.0F);
                            positive.setAlpha(0.0f);
                        } else {
                            yTarget -= yMax * progress;

                            view.setRotation(3 * progress);

                            negative.setAlpha(0.0f);
                            positive.setAlpha(progress * 1.0F);
                        }

                        view.setX(this.xView + movement);
                        view.setY(yTarget);
                        //endregion

                        return true;
                    default:
                        break;
                }

                return false;
            }
        }
    }
    //endregion

    //region Animation
    private class ItemInteractibleAnimatorListenerAdapter extends AnimatorListenerAdapter {
        private View item;

        ItemInteractibleAnimatorListenerAdapter(View item) {
            this.item = item;
        }

        /**
         * Runs at the end of each card's margin animation, so the top card gets a fresh touch
         * listener once per animated card. Each new listener replaces the one set before.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);

            item.setOnTouchListener(new ItemOnTouchListener(item));
        }
    }
    //endregion

    //region Popup
    private void ShowDetailPopup(View item) {
        HideTooltip();

        // Builds a detail popup from the card's record. It is not stored in popupWindow, so
        // GoToResults does not hide it; its close button does.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            JSONObject data = (JSONObject) item.getTag();

            PopupWindow popupWindow = PopupWindow.NewPopupWindow(mainActivity.getContainer(),
                    R.layout.conciergev3_detail);

            View content = popupWindow.getContentView();

            Button close = (Button) content.findViewById(R.id.close);
            close.setOnClickListener(v -> {
                popupWindow.Hide();
            });

            InitDetail(content, data);
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    private void ShowMatchPopup() {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            PopupWindow popupWindow = PopupWindow.NewPopupWindow(mainActivity.getContainer(),
                    R.layout.conciergev3_match, popup -> {
                    });
            // Replaces the intro popup reference, so GoToResults can hide this popup.
            this.popupWindow = new WeakReference<>(popupWindow);

            View content = popupWindow.getContentView();

            //region GO TO RESULTS
            Button goToResults = (Button) content.findViewById(R.id.concierge_match_results);
            goToResults.setTypeface(mainActivity.getHelveticaLtBold());

            // Leaves the deck for the results, carrying the likes so far.
            goToResults.setOnClickListener(v -> {
                GoToResults();
            });
            //endregion

            //region KEEP STAYING
            Button keepStaying = (Button) content.findViewById(R.id.concierge_match_stay);
            keepStaying.setTypeface(mainActivity.getHelveticaLtBold());

            // Continuing pauses the latest detail web content if it is still referenced, then
            // closes the popup. The deck and the already raised threshold stay as they are.
            keepStaying.setOnClickListener(v -> {
                ContentWebView webView =
                        detailContent != null ? detailContent.get() : null;

                if (webView != null) {
                    webView.onPause();
                }

                popupWindow.Hide();
            });
            //endregion
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }

    private void GoToResults() {
        try {
            // Closes the intro or match popup, if still alive, before leaving.
            PopupWindow popup = this.popupWindow != null ? this.popupWindow.get() : null;
            if (popup != null) {
                popup.Hide();
            }

            MainActivity mainActivity = (MainActivity) getActivity();

            //region Results
            JSONArray items = new JSONArray();

            // Rebuilds the liked records in like order by looking each id up in items, and an id
            // not found there is skipped. Example: likes [7, 3] give [record 7, record 3].
            for (int i = 0; i < positiveItems.size(); i++) {
                for (int j = 0; j < this.items.length(); j++) {
                    int id = this.items.getJSONObject(j).getInt("id");

                    if (positiveItems.get(i).equals(id)) {
                        items.put(this.items.getJSONObject(j));

                        break;
                    }
                }
            }
            //endregion

            Bundle bundle = new Bundle();
            // The records travel to the results step as one JSON string in the bundle.
            bundle.putString("com.fg.iloveny.positives", items.toString());

            //region Go to results
            mainActivity.ChangeConciergeAnimated(1, bundle);
            //endregion

            try {
                if (mainActivity.checkForNetwork()) {
                    mainActivity.sendScreenView("ConciergeV3 - Show results", null,
                            "ConciergeV3 - Show results");
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }
    //endregion

    //region Detail
    private void InitDetail(View container, JSONObject data) {
        // Fills the detail popup in stages. The header, the gallery and the HTML content are
        // filled at once; the map, the address and the tips follow 400 ms later on the main
        // thread.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();

            //region Analytics
            try {
                if (mainActivity.checkForNetwork()) {
                    String name = data.getString("name");

                    String title = "ConciergeV3 - " + name + " - Show detail";
                    mainActivity.sendScreenView(title, null, title);
                }
            } catch (Exception ex) {
                Log.e("iloveny", Log.getStackTraceString(ex));
            }
            //endregion

            //region Header
            LinearLayout galleryTitleContainer = (LinearLayout) container.findViewById(R.id.gallery_title_container);

            TextView headline = (TextView) container.findViewById(R.id.gallery_title);
            // Without a name, the whole title row is hidden.
            if (data.has("name")) {
                headline.setText(data.getString("name"));
                headline.setTypeface(mainActivity.getHelveticaLtBold());

                galleryTitleContainer.setVisibility(View.VISIBLE);
                headline.setVisibility(View.VISIBLE);
            } else {
                galleryTitleContainer.setVisibility(View.GONE);
                headline.setVisibility(View.GONE);
            }

            ImageView galleryTitleGradient = (ImageView) container.findViewById(R.id.gallery_title_gradient);

            View dummy = container.findViewById(R.id.gallery_dummy);

            //region Gallery
            GalleryScrollView gallery = (GalleryScrollView) container.findViewById(R.id.gallery_scrollview);

            boolean hasGallery = false;

            // Each media entry becomes an object with imageUrl. An entry without an image string
            // throws and aborts the rest of InitDetail, including the content and the map.
            Object media = data.has("media") ? data.get("media") : null;
            if (media instanceof JSONArray) {
                ArrayList<JSONObject> images = new ArrayList<>();

                JSONArray feature = data.getJSONArray("media");
                for (int i = 0; i < feature.length(); i++) {
                    //region Create image object
                    JSONObject sliderImage = new JSONObject();
                    sliderImage.put("imageUrl", feature.getJSONObject(i).getString("image"));

                    images.add(sliderImage);
                    //endregion
                }

                if (images.size() > 0) {
                    //region Add items
                    gallery.initGallery(images.toArray(new JSONObject[images.size()]),
                            container.findViewById(R.id.gallery_navigation), 0);
                    //endregion

                    hasGallery = true;
                }
            }
            //endregion

            if (hasGallery) {
                // With a gallery, the title sits in white over the images above a gradient and the
                // spacer is hidden. Without one, the title is black on the plain background and
                // the spacer is shown.
                gallery.setVisibility(View.VISIBLE);

                galleryTitleGradient.setVisibility(View.VISIBLE);
                // Posted so the title container has been laid out, since its width and height are
                // zero before layout.
                galleryTitleGradient.post(() -> {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(galleryTitleContainer.getWidth(), galleryTitleContainer.getHeight());

                    galleryTitleGradient.setLayoutParams(params);
                    galleryTitleGradient.setVisibility(View.VISIBLE);
                });

                dummy.setVisibility(View.GONE);

                headline.setTextColor(getResources().getColor(R.color.white));
                ((LinearLayout.LayoutParams) headline.getLayoutParams()).bottomMargin = (int)
                        getResources().getDimension(R.dimen.activity_vertical_margin);
                headline.requestLayout();
            } else {
                gallery.setVisibility(View.GONE);

                galleryTitleGradient.setVisibility(View.GONE);

                dummy.setVisibility(View.VISIBLE);

                headline.setTextColor(getResources().getColor(R.color.black));
                ((LinearLayout.LayoutParams) headline.getLayoutParams()).bottomMargin = 0;
                headline.requestLayout();
            }
            //endregion

            //region Body
            //region Content
            if (data.has("content")) {
                // Content is optional; without it the web view is left as the layout has it.
                ContentWebView webView = (ContentWebView)
                        container.findViewById(R.id.content);

                // Kept so that the fragment's resume and pause, and the match popup's continue
                // button, reach this web view.
                detailContent = new WeakReference<>(webView);

                webView.setVisibility(View.VISIBLE);

                // Links in the content come back through ProcessJsAction.
                webView.actionCallback = new WeakReference<>(this);
                webView.onResume();

                // Sizes go to the page in CSS pixels, which is a dimension in device pixels
                // divided by density. Example: 48 px at density 3 gives 16.0; the line height adds
                // the extra dimension before dividing.
                webView.LoadHtmlData("html/ListingDetailContent.html",
                        data.getString("content"),
                        String.valueOf(getResources().getDimension(R.dimen.
                                default_text_helvetica) /
                                getResources().getDisplayMetrics().density),
                        String.valueOf((getResources().getDimension(R.dimen.
                                default_text_helvetica) +
                                getResources().getDimension(R.dimen.
                                        default_line_height_extra)) /
                                getResources().getDisplayMetrics().density),
                        "HelveticaRoman",
                        "fonts/HelveticaNeueLTCom-Roman.ttf",
                        html -> {
                            // Fills the H2 placeholders in the template the same way, with a px
                            // suffix. It also rewrites the relative media path in the content into
                            // an absolute one on the media host.
                            return html
                                    .replace("{$fontSizeH2}",
                                            String.valueOf(getResources().getDimension(R.dimen.
                                                    default_headline_helvetica) /
                                                    getResources().getDisplayMetrics().density) +
                                                    "px")
                                    .replace("{$lineHeightH2}",
                                            String.valueOf((getResources().getDimension(R.dimen.
                                                    default_headline_helvetica) +
                                                    getResources().getDimension(R.dimen.
                                                            default_line_height_extra)) /
                                                    getResources().getDisplayMetrics().density) +
                                                    "px")
                                    .replace("{$fontFamilyH2}", "HelveticaBold")
                                    .replace("{$fontFamilyFileH2}", "fonts/Helvetica LT Bold.ttf")
                                    .replace("../../media/conciergev3",
                                            "https://manage.app.example/media/conciergev3");
                        });
            }
            //endregion

            //region Map
            final Handler handler = new Handler(Looper.getMainLooper());
            // Runs 400 ms after the popup is built. Everything in here shares one catch, so a
            // missing or non-numeric latitude or longitude skips the map, its headlines and the
            // tips.
            handler.postDelayed(() -> {
                try {
                    double latitude = Double.valueOf(data.getString("latitude"));
                    double longitude = Double.valueOf(data.getString("longitude"));

                    LatLng latLng = new LatLng(latitude, longitude);

                    FrameLayout mapContainer = (FrameLayout) container.findViewById(R.id.map_container);
                    mapContainer.setVisibility(View.VISIBLE);

                    MapView mapView = (MapView) mapContainer.findViewById(R.id.mapView);
                    detailMapView = new WeakReference<>(mapView);
                    // A MapView needs its lifecycle calls forwarded by hand. onCreate and onResume
                    // start it here, and later resumes and pauses come from the fragment through
                    // detailMapView.
                    mapView.onCreate(null);
                    mapView.onResume();

                    mapView.getMapAsync(googleMap -> {
                        UiSettings settings = googleMap.getUiSettings();
                        settings.setZoomControlsEnabled(false);
                        // The map is a static preview, with no zoom controls and no gestures.
                        settings.setAllGesturesEnabled(false);

                        // The camera centre sits 0.0005 degrees of latitude south of the place, so
                        // the marker appears a little above the centre.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(latitude - 0.0005, longitude), 14.0f));

                        googleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));

                        // Any tap on the map opens a directions request to the place in an app
                        // that handles the view intent. A failure to start it is logged.
                        googleMap.setOnMapClickListener(latLng1 -> {
                            try {
                                String uri = "http://maps.google.com/maps?daddr=" +
                                        latLng.latitude + "," + latLng.longitude + "&z=15";

                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(uri));

                                startActivity(intent);
                            } catch (Exception ex) {
                                Log.e("iloveny", Log.getStackTraceString(ex));
                            }
                        });
                    });

                    // Posted so the map has its laid-out width; the height follows a 1.94 ratio,
                    // so 970 px wide gives 500 px high.
                    mapView.post(() -> {
                        try {
                            int mapWidth = mapView.getWidth();

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapWidth, (int) ((float) mapWidth / 1.94f));
                            params.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                                    0,
                                    (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);

                            mapView.setLayoutParams(params);
                        } catch (Exception ex) {
                            Log.e("iloveny", Log.getStackTraceString(ex));
                        }
                    });

                    //region Headlines
                    TextView headlineMap = (TextView) container.findViewById(R.id.map_title);
                    if (data.has("name")) {
                        headlineMap.setText(data.getString("name"));
                        headlineMap.setTypeface(mainActivity.getHelveticaLtBold());
                    }

                    TextView subheadlineMap = (TextView) container.findViewById(R.id.map_address);
                    if (data.has("address")) {
                        subheadlineMap.setText(data.getString("address"));
                        subheadlineMap.setTypeface(mainActivity.getHelveticaLtRoman());
                    }
                    //endregion

                    //region Tips
                    if (data.has("tips")) {
                        Object tips = data.get("tips");

                        // Tips are shown only for a non-empty array, and every element must be a
                        // JSON object or the copy throws.
                        if (tips != null && tips instanceof JSONArray) {
                            JSONArray array = (JSONArray) tips;

                            if (array.length() > 0) {
                                JSONObject[] slideItems = new JSONObject[array.length()];

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject slideTip = array.getJSONObject(i);

                                    slideItems[i] = slideTip;
                                }

                                // The delimiter may be absent from the layout, so it is checked
                                // for null.
                                View tipsDelimiter = container.findViewById(R.id.tips_delimiter);
                                if (tipsDelimiter != null) {
                                    tipsDelimiter.setVisibility(View.VISIBLE);
                                }

                                LinearLayout tipsContainer = container.findViewById(R.id.tips_container);
                                tipsContainer.setVisibility(View.VISIBLE);

                                TipsScrollView tipsScrollView = container.findViewById(R.id.tips_scrollView);
                                tipsScrollView.initTips(slideItems, container.findViewById(R.id.tips_navigation),
                                        getString(R.string.tips_tip_headline_concierge));
                            }
                        }
                    }
                    //endregion
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }, 400L);
            //endregion
            //endregion
        } catch (Exception ex) {
            Log.e("iloveny", Log.getStackTraceString(ex));
        }
    }
    //endregion
    //endregion
}
