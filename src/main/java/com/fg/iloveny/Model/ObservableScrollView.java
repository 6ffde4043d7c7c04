/*
 * Passes every vertical scroll change on to at most one listener set through
 * setIScrollViewListener, while scrolling works as usual.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to its listener.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Null until a listener is set, and changes are then dropped.
     */
    private IScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIScrollViewListener(IScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The listener hears of a change only after the view has handled it, with the new offsets
        // x and y and the old ones.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
