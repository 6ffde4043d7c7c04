/*
 * Horizontal gallery of tip cards built from JSON, with an optional row of navigation dots.
 * initTips throws away the old content and inflates one card per tip. If a dots container is
 * given, it also adds one dot per card. onMeasure then stretches each card to the view's own
 * width, so each card fills one page. The resized flag ties the two together: the first measure
 * after new content posts one extra layout pass, and initTips clears the flag so the next content
 * gets that pass too.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.R;

import org.json.JSONObject;

public class TipsScrollView extends GalleryScrollView {

    private boolean resized = false;

    public TipsScrollView(Context context) {
        super(context);
        keep1to1 = false;
        measure = false;
        // Called with nulls, so each instance starts with no content.
        initTips(null, null);
    }

    public TipsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keep1to1 = false;
        measure = false;
        initTips(null, null);
    }

    public TipsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        keep1to1 = false;
        measure = false;
        initTips(null, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calls GalleryScrollView's onMeasure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        // Layout params are only changed here. They take effect on a later layout pass, which is
        // why one requestLayout is posted below.
        if (contents != null && contents.getChildCount() > 0) {
            for (int i = 0; i < contents.getChildCount(); i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contents.getChildAt(i).getLayoutParams();
                params.width = width;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            // The flag limits this to one posted pass per content load; without it, every measure
            // would schedule another layout.
            if (!resized) {
                resized = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    public void initTips(JSONObject[] data, LinearLayout navContainer) {
        initTips(data, navContainer, null);
    }

    public void initTips(JSONObject[] data, LinearLayout navContainer, String tipHeadline) {
        if (contents != null) {
            contents.removeAllViews();
        }
        // The old content is cleared on every call. If data is null or empty, or the context is
        // not a CoreActivity, the view stays empty.
        contents = null;
        removeAllViews();
        navigationContainer = navContainer;

        Context context = getContext();
        if (data != null && data.length > 0 && context != null && context instanceof CoreActivity) {
            CoreActivity activity = (CoreActivity) context;
            LinearLayout newContents = new LinearLayout(context);
            newContents.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            newContents.setOrientation(LinearLayout.HORIZONTAL);
            addView(newContents);
            contents = newContents;

            LayoutInflater inflater = activity.getLayoutInflater();
            LinearLayout.LayoutParams navigationIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // All dots share this one params object, which adds a fixed right margin between them.
            navigationIconParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.tips_navigation_bullet_right), 0);
            if (navContainer != null) {
                navContainer.removeAllViews();
            }

            for (int i = 0; i < data.length; i++) {
                try {
                    String tipText = null;
                    // Reads "text" and falls back to "content". If neither key exists, the card
                    // shows empty text.
                    if (data[i].has("text")) {
                        tipText = data[i].getString("text");
                    }
                    if (tipText == null) {
                        if (data[i].has("content")) {
                            tipText = data[i].getString("content");
                        }
                    }

                    LinearLayout tipView = (LinearLayout) inflater.inflate(R.layout.tips_tip, contents, false);

                    TextView headline = (TextView) tipView.findViewById(R.id.tips_tip_headline);
                    if (tipHeadline != null) {
                        headline.setText(tipHeadline);
                    }
                    headline.setTypeface(activity.getHelveticaLtBold());

                    TextView content = (TextView) tipView.findViewById(R.id.tips_tip_text);
                    content.setText(tipText);
                    content.setTypeface(activity.getHelveticaLtRoman());

                    contents.addView(tipView);

                    if (navContainer != null) {
                        ImageView navTip = new ImageView(getContext());
                        navTip.setLayoutParams(navigationIconParams);
                        navTip.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection));
                        navTip.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        navContainer.addView(navTip);
                        // Only the first dot added while no dot is marked gets the active
                        // drawable.
                        if (lastBullet == null) {
                            lastBullet = navTip;
                            lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_collection_active));
                        }
                    }

                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }

            // With fewer than two dots the row is hidden but keeps its space (INVISIBLE, not
            // GONE).
            if (navContainer != null && navContainer.getChildCount() < 2) {
                navContainer.setVisibility(View.INVISIBLE);
            } else if (navContainer != null) {
                navContainer.setVisibility(View.VISIBLE);
            }

            // Clearing the flag lets the next onMeasure stretch the new cards and post its extra
            // layout pass.
            if (resized) {
                resized = false;
                requestLayout();
                invalidate();
            }
        }
    }
}
