package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame layout of a specified aspect ratio.
 */
public class AspectFrameLayout extends FrameLayout {

    /**
     * This is width divided by height. The default of 1 keeps the frame square.
     */
    private float aspectRatio = 1.0f;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public AspectFrameLayout(Context context) {

        // Base class
        super(context);

    } // AspectFrameLayout

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     */
    public AspectFrameLayout(Context context, AttributeSet as) {

        // Base class
        super(context, as);

        // Check for attributes
        int nrAttrs = as.getAttributeCount();
        for (int i = 0; i < nrAttrs; i++) {
            if (as.getAttributeName(i).equals("Aspect")) {
                // The first attribute named "Aspect" in any namespace wins. A value that is not a
                // float keeps the current ratio.
                aspectRatio = as.getAttributeFloatValue(i, aspectRatio);
                break;
            }
        } // for

    } // AspectFrameLayout

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     * @param defStyleAttr Default style attribute
     */
    public AspectFrameLayout(Context context, AttributeSet as, int defStyleAttr) {

        // Base class
        super(context, as, defStyleAttr);

        // Check for attributes
        int nrAttrs = as.getAttributeCount();
        for (int i = 0; i < nrAttrs; i++) {
            if (as.getAttributeName(i).equals("Aspect")) {
                aspectRatio = as.getAttributeFloatValue(i, aspectRatio);
                break;
            }
        } // for

    } // AspectFrameLayout

    /**
     * Set aspect ratio.
     *
     * @param aspect Aspect ratio
     */
    public void setAspect(float aspect) {

        // Save
        aspectRatio = aspect;

    } // setAspect

    /**
     * Get aspect ratio.
     *
     * @return Aspect ratio
     */
    public float getAspect() {

        // Return value
        return aspectRatio;

    } // getAspect

    /**
     * On measure override.
     *
     * @param widthMeasureSpec Width specification
     * @param heightMeasureSpec Height specification
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Base class
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Base size upon measured width
        int width = getMeasuredWidth();
        // The height is kept as a float so the frame and its MATCH_PARENT children round it the
        // same way. For example, 400 / 1.5 = 266.67 rounds to 267.
        float height = width / aspectRatio;
        setMeasuredDimension(width, Math.round(height));

        // Spread children from measured height and width
        if (getChildCount() > 0) {
            // Children were measured by super against the original height, so they are measured
            // again against the new size.
            for (int i = 0 ; i < getChildCount(); ++i) {

                // Get child
                View v = getChildAt(i);
                // Each child must carry MarginLayoutParams. FrameLayout's own params satisfy this.
                MarginLayoutParams params = (MarginLayoutParams)v.getLayoutParams();

                // Build width spec
                int childWidthSpec;
                if (params.width == LayoutParams.MATCH_PARENT) {
                    // MATCH_PARENT children get the exact frame width, with margins not subtracted
                    // in this branch.
                    childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                } else {
                    // Other widths resolve against the original width spec minus horizontal
                    // margins.
                    childWidthSpec = getChildMeasureSpec(
                            widthMeasureSpec,
                            params.leftMargin + params.rightMargin,
                            params.width);
                }

                // Build height spec
                int childHeightSpec;
                if (params.height == LayoutParams.MATCH_PARENT) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(Math.round(height), MeasureSpec.EXACTLY);
                } else {
                    // Non-MATCH_PARENT heights resolve against the original height spec, not the
                    // aspect height.
                    childHeightSpec = getChildMeasureSpec(
                            heightMeasureSpec,
                            params.topMargin + params.bottomMargin,
                            params.height);
                } // if

                // Measure child
                v.measure(childWidthSpec, childHeightSpec);

            }
        } // if

    } // onMeasure

} // AspectFrameLayout
