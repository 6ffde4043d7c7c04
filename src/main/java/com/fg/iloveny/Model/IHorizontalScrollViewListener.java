/*
 * Listener told of old and new scroll offsets of an ObservableHorizontalScrollView.
 */
package com.fg.iloveny.Model;

public interface IHorizontalScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
