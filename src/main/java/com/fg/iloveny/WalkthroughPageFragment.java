/*
 * Shows a walkthrough page whose view is built elsewhere and handed in through content.
 */
package com.fg.iloveny;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.Fragment;

public class WalkthroughPageFragment extends Fragment {

    /**
     * Must be set before the fragment creates its view; onCreateView returns it as it is instead
     * of inflating a layout.
     */
    public View content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return content;
    }

    public void accessibilityTop() {
        // Moves accessibility focus to the page title when content has one.
        View view = content.findViewById(R.id.walkthrough_block_title);
        if (view != null)
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }
}
