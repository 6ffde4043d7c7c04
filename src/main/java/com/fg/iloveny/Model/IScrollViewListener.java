/*
 * Listener told of old and new scroll offsets of an ObservableScrollView.
 */
package com.fg.iloveny.Model;

public interface IScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
