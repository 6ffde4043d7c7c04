/*
 * Reports that an AdvancedAnimationDrawable finished on a view, returning a boolean.
 */
package com.fg.iloveny.Model;

import android.view.View;

public interface IAdvancedAnimationDrawableCallback {
    boolean animationDrawableFinished(final AdvancedAnimationDrawable drawable, final View view);
}
