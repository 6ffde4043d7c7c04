/*
 * Subclass of ViewPager that adds no behaviour; both constructors pass straight through, and the
 * one taking attributes lets it be inflated from XML layouts.
 */
package com.fg.iloveny.Collection;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class DetailViewPager extends ViewPager {

    public DetailViewPager(Context context) {
        super(context);
    }

    public DetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
