/*
 * Shows a full-screen popup where the user picks one listing category or one region, then passes
 * the choice back to MainActivity. initializeAndShow stores the activity, inflater and starting
 * selections and schedules InitializationTimerTask. That task builds the popup on the UI thread,
 * wires the tab, map, list and close buttons, schedules a ListThread to fill the list and fades
 * the popup in. ListThread inflates a row per category or region and posts each row to the UI
 * thread, where itemSelected toggles the selection markers; the shared categoriesVisible flag
 * decides which list is built and how tags are read. hide() fades the popup out, dismisses it,
 * calls setListingFilter with the selections and resets them to 0.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;

import java.util.TimerTask;

/**
 * Nearly every method first checks mainActivity and its activityShouldDestroy flag. hide() sets
 * mainActivity, inflater, parent and popupWindow to null, so after it later taps, list rebuilds
 * and show() do nothing until initializeAndShow supplies those fields again.
 */
public class ListingFilterPopup {

    /**
     * Read only inside the initialization runnable on the UI thread, so it must be set before that
     * runnable runs, for example before initializeAndShow is called. When true, the popup opens on
     * the region list and the categories tab container is hidden.
     */
    public boolean hideCategories = false;

    /**
     * categories and regions act as tabs: the tab whose list is on screen is disabled and the
     * other is enabled. close always calls hide(), and it is restyled as a GO button after the
     * first selection change.
     */
    private Button categories, regions, close;

    /**
     * parent is the inflated popup root that fades in and out. map holds the region map buttons,
     * and its height is animated between 0 and region_listing_map_background_h.
     */
    private FrameLayout parent, map;

    /**
     * Each arrow is VISIBLE only while its own tab's list is shown.
     */
    private ImageView categoriesArrow, regionsArrow;

    /**
     * Holds the category or region rows. ListThread refills it, and itemSelected walks its
     * children to match rows by tag.
     */
    private LinearLayout listLayout;

    private LayoutInflater inflater;

    private MainActivity mainActivity;

    private PopupWindow popupWindow;

    /**
     * 0 means nothing is selected. itemSelected sets a value back to 0 when the selected item is
     * tapped again, and hide() resets both after reporting them.
     */
    private int selectedCategory = 0, selectedRegion = 0;

    /**
     * categoriesVisible is true while the category list is shown. It decides whether ListThread
     * builds category or region rows, and whether itemSelected parses row tags as Strings or casts
     * them to Integer. closeIsGo makes the close-button restyling happen only once.
     */
    private Boolean categoriesVisible = true, closeIsGo = false;

    /**
     * No view work happens here; the popup is built later, when the scheduled task runs, and that
     * code reads the fields assigned below.
     */
    public void initializeAndShow(LayoutInflater layoutInflater, MainActivity mainActivityValue,
                                  int selectedCategoryValue, int selectedRegionValue)
    {
        this.mainActivity = mainActivityValue;
        this.inflater = layoutInflater;
        this.selectedCategory = selectedCategoryValue;
        this.selectedRegion = selectedRegionValue;
        TimerTask timerTask = new InitializationTimerTask();
        CoreActivity.scheduleOnce(timerTask, 50);
    }

    /**
     * Needs parent from initialization; if initialization has not run, or hide() has cleared it,
     * nothing is shown.
     */
    private void show() {
        if (this.mainActivity != null && !this.mainActivity.activityShouldDestroy && this.parent != null) {
            // The popup was kept GONE during setup. Alpha is set to 0 in the same UI pass as the
            // visibility change, so no frame is drawn at full opacity. A single-value ofFloat then
            // animates from that 0 to 1 over 500.
            this.parent.setVisibility(View.VISIBLE);
            this.parent.setAlpha(0.0f);
            final ObjectAnimator animator = ObjectAnimator.ofFloat(this.parent, "alpha",
                    new float[] { 1.0f });
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the fade finishes, accessibility focus moves to the categories tab
                    // button.
                    if (ListingFilterPopup.this.categories != null) ListingFilterPopup.this.categories.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    private void hide() {
        if (this.mainActivity != null && !this.mainActivity.activityShouldDestroy) {
            // The activity and popup are captured in locals because the fields are nulled right
            // after the animation starts, while onAnimationEnd runs later.
            final MainActivity activity = this.mainActivity;
            final PopupWindow popup = this.popupWindow;
            // Fades from the current alpha to 0 over 500. The popup is dismissed only when the
            // fade ends, so the fade stays visible.
            ObjectAnimator animator  = ObjectAnimator.ofFloat(parent, "alpha",
                    new float[] { 0.0f });
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    popup.dismiss();
                    if (activity != null && !activity.activityShouldDestroy) {
                        try {
                            // The filter is applied once, at the end of the fade, rather than on
                            // each tap. An exception from setListingFilter is only logged under
                            // the "iloveny" tag, so the reset below still runs.
                            activity.setListingFilter(ListingFilterPopup.this.selectedCategory, ListingFilterPopup.this.selectedRegion);
                        }
                        catch (Exception e) {
                            Log.e("iloveny", e.toString());
                        }
                    }
                    // Both selections go back to "none" after reporting, so they do not carry over
                    // to the next initializeAndShow.
                    ListingFilterPopup.this.selectedCategory = 0;
                    ListingFilterPopup.this.selectedRegion = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

        // These four fields are cleared whether or not the fade ran, which makes the guarded
        // methods no-ops. listLayout, map and the buttons keep their references.
        this.inflater = null;
        this.mainActivity = null;
        this.parent = null;
        this.popupWindow = null;
    }

    /**
     * Toggles the tapped item: the old selection's row gets the inactive marker and a "not
     * selected" description, the tapped row gets the active ones, and the stored selection becomes
     * the tapped value, or 0 if that value was already selected.
     */
    private void itemSelected(Button item) {
        if (this.mainActivity != null && !this.mainActivity.activityShouldDestroy && this.listLayout != null) {
            // Category rows carry the String ids set by ListThread, so tags are parsed with
            // Integer.valueOf. Comparing the result with == against an int unboxes it, so values
            // are compared, not references.
            if (this.categoriesVisible) {
                for (int i = 0; i < this.listLayout.getChildCount(); i++) {
                    View v = this.listLayout.getChildAt(i);
                    Button button = (Button) v.findViewById(R.id.listing_filter_popup_list_item_button);
                    // If the tapped row is the current selection, only this first branch matches,
                    // so that row ends up inactive and no row is marked active.
                    if (Integer.valueOf((String) button.getTag()) == this.selectedCategory) {
                        ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                        image.setImageResource(R.drawable.metro_subcategory_item);
                        button.setContentDescription(button.getText() + ", " + this.mainActivity.getString(R.string.Not_selected));
                    }
                    else if (Integer.valueOf((String) button.getTag()).equals(Integer.valueOf((String)item.getTag()))) {
                        ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                        image.setImageResource(R.drawable.metro_subcategory_item_active);
                        button.setContentDescription(button.getText() + ", " + this.mainActivity.getString(R.string.Selected));

                    }
                }
                // Example: selectedCategory is 4 and the row tagged "7" is tapped. Row 4 turns
                // inactive, row 7 turns active and selectedCategory becomes 7. Tapping "7" again
                // marks it inactive and sets 0.
                if (Integer.valueOf((String)item.getTag()) == this.selectedCategory) this.selectedCategory = 0;
                else this.selectedCategory = Integer.valueOf((String)item.getTag());
            }
            else {
                // Region rows and map buttons carry Integer tags, so they are cast rather than
                // parsed. A map button sets its tag just before calling here, and the loop updates
                // only the rows inside listLayout whose numbers match.
                for (int i = 0; i < this.listLayout.getChildCount(); i++) {
                    View v = this.listLayout.getChildAt(i);
                    Button button = (Button) v.findViewById(R.id.listing_filter_popup_list_item_button);
                    if (((Integer)(button.getTag())) == this.selectedRegion) {
                        ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                        image.setImageResource(R.drawable.metro_subcategory_item);
                        button.setContentDescription(button.getText() + ", " + this.mainActivity.getString(R.string.Not_selected));
                    }
                    else if (((Integer)(button.getTag())).equals(((Integer)(item.getTag())))) {
                        ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                        image.setImageResource(R.drawable.metro_subcategory_item_active);
                        button.setContentDescription(button.getText() + ", " + this.mainActivity.getString(R.string.Selected));
                    }
                }
                // Example: selectedRegion is 6 and region 9 is tapped from the list or the map.
                // Row 6 turns inactive, row 9 turns active and selectedRegion becomes 9; a second
                // tap on 9 sets it back to 0.
                if (((Integer)(item.getTag())) == this.selectedRegion) this.selectedRegion = 0;
                else this.selectedRegion = (Integer)item.getTag();
            }

            // Any selection change, a deselect included, resizes close to
            // metro_region_popup_close_go and relabels it GO. Its listener is still hide(), so the
            // button both reports the choice and dismisses the popup.
            if (!this.closeIsGo) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.close.getLayoutParams();
                params.width = (int)this.mainActivity.getResources().getDimension(R.dimen.metro_region_popup_close_go);
                params.height = (int)this.mainActivity.getResources().getDimension(R.dimen.metro_region_popup_close_go);
                this.close.setLayoutParams(params);
                this.close.setText("GO");
                this.close.setContentDescription("GO");
                this.close.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector);
                closeIsGo = true;
            }
        }
    }

    /**
     * Acts only when the region list is showing, so repeated taps on the categories tab do not
     * restart the animations or rebuild the list.
     */
    private void showCategories() {
        if (this.mainActivity != null && !this.mainActivity.activityShouldDestroy) {
            if (!this.categoriesVisible) {
                // The flag is flipped before the rebuild is scheduled, because ListThread reads it
                // when it runs to decide which rows to build.
                this.categoriesVisible = true;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        (new ListThread()).run();
                    }
                };
                CoreActivity.scheduleOnce(timerTask, 50);
                this.categories.setEnabled(false);
                this.categoriesArrow.setVisibility(View.VISIBLE);
                this.regions.setEnabled(true);
                this.regionsArrow.setVisibility(View.GONE);
                // With accessibility enabled, the map is hidden at once. Otherwise it fades out
                // first and then collapses.
                if (this.mainActivity.isAccessibilityEnabled()) this.map.setVisibility(View.GONE);
                else {
                    // Phase one: alpha goes to 0 over 250.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this.map, "alpha", new float[] {0.0f});
                    animator.setDuration(250);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Phase two runs only if the popup was not hidden during the fade. It
                            // shrinks the map height from region_listing_map_background_h to 0
                            // over 250 by writing each animated value into the layout params.
                            if (ListingFilterPopup.this.mainActivity != null && !ListingFilterPopup.this.mainActivity.activityShouldDestroy) {
                                ValueAnimator animator = ValueAnimator.ofInt(
                                        (int) ListingFilterPopup.this.mainActivity.getResources().getDimension(R.dimen.region_listing_map_background_h), 0);
                                animator.setDuration(250);
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (ListingFilterPopup.this.map != null) {
                                            Integer value = (Integer)animation.getAnimatedValue();
                                            ViewGroup.LayoutParams params = ListingFilterPopup.this.map.getLayoutParams();
                                            params.height = value;
                                            ListingFilterPopup.this.map.setLayoutParams(params);
                                        }
                                    }
                                });
                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Once the height reaches 0, the map is also set GONE,
                                        // matching its state right after initialization.
                                        if (ListingFilterPopup.this.map != null) ListingFilterPopup.this.map.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                animator.start();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();
                }
            }
        }
    }

    /**
     * Mirror of showCategories: acts only while the category list is showing, flips the flag
     * first, then schedules the rebuild and swaps the tab states.
     */
    private void showRegions() {
        if (this.mainActivity != null && !this.mainActivity.activityShouldDestroy) {
            if (this.categoriesVisible) {
                this.categoriesVisible = false;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        (new ListThread()).run();
                    }
                };
                CoreActivity.scheduleOnce(timerTask, 50);
                this.categories.setEnabled(true);
                this.categoriesArrow.setVisibility(View.GONE);
                this.regions.setEnabled(false);
                this.regionsArrow.setVisibility(View.VISIBLE);
                // With accessibility enabled, the map stays GONE in region mode too, so the list
                // is the only way to pick a region.
                if (this.mainActivity.isAccessibilityEnabled()) this.map.setVisibility(View.GONE);
                else {
                    // The map is made VISIBLE while fully transparent, then grows from height 0 to
                    // region_listing_map_background_h over 250 and fades in afterwards: the
                    // reverse order of showCategories.
                    this.map.setAlpha(0.0f);
                    this.map.setVisibility(View.VISIBLE);
                    ValueAnimator animator = ValueAnimator.ofInt(
                            0,
                            (int) this.mainActivity.getResources().getDimension(R.dimen.region_listing_map_background_h));
                    animator.setDuration(250);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (ListingFilterPopup.this.map != null) {
                                Integer value = (Integer)animation.getAnimatedValue();
                                ViewGroup.LayoutParams params = ListingFilterPopup.this.map.getLayoutParams();
                                params.height = value;
                                ListingFilterPopup.this.map.setLayoutParams(params);
                            }
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The fade-in is skipped if the popup was hidden while the map was
                            // growing.
                            if (ListingFilterPopup.this.mainActivity != null && !ListingFilterPopup.this.mainActivity.activityShouldDestroy) {
                                ObjectAnimator animator = ObjectAnimator.ofFloat(ListingFilterPopup.this.map, "alpha", new float[] {1});
                                animator.setDuration(250);
                                animator.start();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();
                }
            }
        }
    }

    /**
     * Adds one prebuilt row to listLayout on the UI thread. item is assigned before the runnable
     * is posted, and the add is skipped once hide() has cleared mainActivity.
     */
    private class ItemRunnable implements Runnable {
        public View item;

        public void run() {
            if (ListingFilterPopup.this.mainActivity != null && !ListingFilterPopup.this.mainActivity.activityShouldDestroy && this.item != null && ListingFilterPopup.this.listLayout != null) ListingFilterPopup.this.listLayout.addView(this.item);
        }
    }

    /**
     * Timer tasks call run() directly rather than start(), so this body runs on the thread that
     * executes the task. super.run() does nothing for a Thread built without a target, and the
     * priority change applies to that current thread.
     */
    private class ListThread extends Thread {

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Snapshots are taken because hide() may null mainActivity and inflater while rows are
            // still being built. The loop keeps using the captured references, while each UI-side
            // add re-checks the live field.
            final MainActivity activity = ListingFilterPopup.this.mainActivity;
            final LayoutInflater layoutInflater = ListingFilterPopup.this.inflater;
            final LinearLayout layout = ListingFilterPopup.this.listLayout;

            if (activity != null && !activity.activityShouldDestroy && layoutInflater != null && layout != null) {

                // runOnUiThread either runs at once on the UI thread or posts in call order.
                // Either way the clear happens before any new row is added, so a rebuild replaces
                // the old rows instead of appending to them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ListingFilterPopup.this.listLayout != null) ListingFilterPopup.this.listLayout.removeAllViews();
                    }
                });

                ItemRunnable itemRunnable = null;

                if (ListingFilterPopup.this.categoriesVisible) {
                    Button b;

                    // Each option is a String array: index 0 is the numeric id, used as the tag
                    // and compared with selectedCategory; index 1 is the button text.
                    for (String[] data : activity.getCategoriesAsOptions())
                    {
                        // The row is inflated against layout with attachToRoot false, so it gets
                        // LinearLayout params without being attached. Attaching is left to
                        // ItemRunnable on the UI thread.
                        View v = layoutInflater.inflate(R.layout.listing_filter_popup_list_item, layout, false);

                        b = (Button) v.findViewById(R.id.listing_filter_popup_list_item_button);
                        b.setTypeface(activity.getArcherSSmBook());
                        b.setText(data[1]);
                        b.setTag(data[0]);

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ListingFilterPopup.this.itemSelected((Button)view);
                            }
                        });

                        // Rows matching the current selection start with the active marker, so
                        // reopening the popup or switching tabs shows the existing choice.
                        if (Integer.valueOf(data[0]) == ListingFilterPopup.this.selectedCategory) {
                            ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                            image.setImageResource(R.drawable.metro_subcategory_item_active);
                            b.setContentDescription(b.getText() + ", " + activity.getString(R.string.Selected));
                        }
                        else {
                            b.setContentDescription(b.getText() + ", " + activity.getString(R.string.Not_selected));
                        }

                        // A new ItemRunnable is created per row because each carries its own view
                        // and may run after the loop has moved on.
                        itemRunnable = new ItemRunnable();
                        itemRunnable.item = v;
                        activity.runOnUiThread(itemRunnable);
                    }
                }

                else
                {
                    Button b;

                    // Fixed display order of the eleven region numbers, the same set wired to the
                    // map buttons r1 to r13. Tags here are Integers, unlike the String tags on
                    // category rows.
                    for (Integer region : new Integer[] { 1, 6, 7, 8, 9, 10, 11, 12, 13, 2, 3 })
                    {
                        View v = layoutInflater.inflate(R.layout.listing_filter_popup_list_item, layout, false);

                        b = (Button) v.findViewById(R.id.listing_filter_popup_list_item_button);
                        b.setTypeface(activity.getArcherSSmBook());
                        b.setText(MainActivity.getNameForRegion(region));
                        b.setTag(region);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ListingFilterPopup.this.itemSelected((Button)view);
                            }
                        });

                        // region is an Integer and selectedRegion an int, so == unboxes and
                        // compares values.
                        if (region == ListingFilterPopup.this.selectedRegion) {
                            ImageView image = (ImageView) v.findViewById(R.id.listing_filter_popup_list_item_image);
                            image.setImageResource(R.drawable.metro_subcategory_item_active);
                            b.setContentDescription(b.getText() + ", " + activity.getString(R.string.Selected));
                        }
                        else {
                            b.setContentDescription(b.getText() + ", " + activity.getString(R.string.Not_selected));
                        }

                        itemRunnable = new ItemRunnable();
                        itemRunnable.item = v;
                        activity.runOnUiThread(itemRunnable);
                    }
                }
            }
        }
    }

    private class InitializationThread extends Thread {

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // The view building is posted to the UI thread because views are created and attached
            // there.
            if (ListingFilterPopup.this.mainActivity != null && !ListingFilterPopup.this.mainActivity.activityShouldDestroy)
            {
                ListingFilterPopup.this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked inside the runnable because the activity may begin shutting
                        // down between the post and its execution.
                        if (ListingFilterPopup.this.mainActivity != null && !ListingFilterPopup.this.mainActivity.activityShouldDestroy) {
                            ListingFilterPopup.this.parent = (FrameLayout)ListingFilterPopup.this.inflater.inflate(R.layout.listing_filter_popup, null);
                            // The popup fills the screen and is anchored at the centre of the
                            // activity's container view.
                            ListingFilterPopup.this.popupWindow = new PopupWindow(ListingFilterPopup.this.parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            ListingFilterPopup.this.popupWindow.showAtLocation(ListingFilterPopup.this.mainActivity.getContainer(), Gravity.CENTER, 0, 0);
                            // Kept GONE until show() fades it in at the end of this setup.
                            ListingFilterPopup.this.parent.setVisibility(View.GONE);
                            ListingFilterPopup.this.categories = (Button)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_categories);
                            ListingFilterPopup.this.categories.setTypeface(ListingFilterPopup.this.mainActivity.getHelveticaLtBold());
                            // The category list is the first tab (categoriesVisible starts true),
                            // so its button starts disabled.
                            ListingFilterPopup.this.categories.setEnabled(false);
                            ListingFilterPopup.this.categories.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ListingFilterPopup.this.showCategories();
                                }
                            });
                            ListingFilterPopup.this.categoriesArrow = (ImageView)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_categories_arrow);
                            ListingFilterPopup.this.regions = (Button)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_regions);
                            ListingFilterPopup.this.regions.setTypeface(ListingFilterPopup.this.mainActivity.getHelveticaLtBold());
                            ListingFilterPopup.this.regions.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ListingFilterPopup.this.showRegions();
                                }
                            });
                            ListingFilterPopup.this.regionsArrow = (ImageView)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_regions_arrow);
                            ListingFilterPopup.this.regionsArrow.setVisibility(View.GONE);
                            ListingFilterPopup.this.map = (FrameLayout)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_map);
                            // The map starts collapsed, at height 0 and GONE, which is the state
                            // showRegions expects to grow from.
                            ViewGroup.LayoutParams params = ListingFilterPopup.this.map.getLayoutParams();
                            params.height = 0;
                            ListingFilterPopup.this.map.setLayoutParams(params);
                            ListingFilterPopup.this.map.setVisibility(View.GONE);
                            // Each map button's listener writes its region number into the tag
                            // before calling itemSelected, which reads tags as Integers while the
                            // region list is active.
                            Button r1 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_1),
                                    r2 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_2),
                                    r3 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_3),
                                    r6 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_6),
                                    r7 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_7),
                                    r8 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_8),
                                    r9 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_9),
                                    r10 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_10),
                                    r11 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_11),
                                    r12 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_12),
                                    r13 = (Button)ListingFilterPopup.this.map.findViewById(R.id.region_listing_map_13);
                            r1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(1);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(2);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(3);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(6);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r7.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(7);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r8.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(8);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r9.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(9);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r10.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(10);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r11.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(11);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r12.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(12);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            r13.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setTag(13);
                                    ListingFilterPopup.this.itemSelected((Button)v);
                                }
                            });
                            // listLayout must be assigned before any ListThread runs, because
                            // ListThread does nothing while it is null.
                            ListingFilterPopup.this.listLayout = (LinearLayout)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_list);
                            ListingFilterPopup.this.close = (Button)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_close);
                            ListingFilterPopup.this.close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ListingFilterPopup.this.hide();
                                }
                            });
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    (new ListThread()).run();
                                }
                            };
                            // The first fill is scheduled with 500, against 50 for tab switches.
                            // ListThread reads categoriesVisible when it runs, not when scheduled,
                            // so with hideCategories it can build region rows after showRegions
                            // below has flipped the flag.
                            CoreActivity.scheduleOnce(timerTask, 500);
                            // Region-only mode: switch to the region list, hide the categories tab
                            // container, shrink the regions container to its content, pad the
                            // regions button by half the horizontal margin and show the dummy
                            // view.
                            if (ListingFilterPopup.this.hideCategories) {
                                ListingFilterPopup.this.showRegions();
                                ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_categories_container).setVisibility(View.GONE);
                                FrameLayout f = (FrameLayout)ListingFilterPopup.this.parent.findViewById(R.id.listing_filter_popup_regions_container);
                                // These new params have zero weight and no margins, so any weight
                                // or margins set in the layout file are dropped.
                                f.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                double p = ListingFilterPopup.this.mainActivity.getResources().getDimension(R.dimen.activity_horizontal_margin_half);
                                ListingFilterPopup.this.regions.setPadding((int)p, 0, (int)p, 0);
                                ListingFilterPopup.this.parent.findViewById(R.id.dummy).setVisibility(View.VISIBLE);
                            }
                            // Called last, so the fade-in begins only after every view and
                            // listener has been wired.
                            ListingFilterPopup.this.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Calls InitializationThread.run() directly, so initialization starts on the thread executing
     * this task, and its UI work is then posted to the UI thread.
     */
    private class InitializationTimerTask extends TimerTask {

        @Override
        public void run() {
            (new InitializationThread()).run();
        }
    }
}
