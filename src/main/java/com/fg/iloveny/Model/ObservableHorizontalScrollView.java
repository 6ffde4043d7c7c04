/*
 * Passes every horizontal scroll change on to at most one listener, which a screen can set or
 * replace at any time. The view itself adds no scrolling behaviour.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll change to its listener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Null means no one is told. A later setScrollViewListener replaces the previous listener.
     */
    private IHorizontalScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(IHorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The normal scroll handling runs first, then the listener gets the view with the new and
        // previous offsets.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
