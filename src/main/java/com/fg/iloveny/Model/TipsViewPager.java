/*
 * Pager that sizes itself to its tallest tip page. On each measure, it builds every page's
 * fragment off-screen and measures each view with the incoming specs. It then passes the largest
 * height to the normal measure as an exact value.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class TipsViewPager extends ViewPager {

    public CoreActivity coreActivity = null;
    public LayoutInflater inflater = null;

    public TipsViewPager(Context context) {
        super(context);
    }

    public TipsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure every tip page and use the tallest one as the exact height.
        try {
            TipsPagerAdapter adapter = (TipsPagerAdapter) getAdapter();
            // Without an inflater or adapter, or when anything throws, the original height spec is
            // used unchanged.
            if (inflater != null && adapter != null && adapter.data.length > 0) {
                int maxHeight = 0;
                for (int i = 0; i < adapter.data.length; i++) {
                    TipsTipFragment fragment = (TipsTipFragment) adapter.getItem(i);
                    // Lifecycle methods are called directly with null bundles, so the borrowed
                    // activity is the only source of fonts. It is cleared again after each page.
                    fragment.coreActivity = coreActivity;

                    LinearLayout fragmentView = (LinearLayout) fragment.onCreateView(inflater, null, null);
                    fragment.onActivityCreated(null);
                    if (fragmentView != null) {
                        fragmentView.measure(widthMeasureSpec, heightMeasureSpec);

                        if (fragmentView.getMeasuredHeight() > maxHeight) {
                            maxHeight = fragmentView.getMeasuredHeight();
                        }
                    }

                    fragment.coreActivity = null;
                }
                // Pages measuring 120, 300 and 180 pixels give exactly 300 for the pager.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            }
        } catch (Exception e) {
            Log.e("iloveny", Log.getStackTraceString(e));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
