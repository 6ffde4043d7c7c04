package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View of a specified aspect ratio.
 */
public class AspectView extends View {

    /**
     * This is width divided by height, protected so subclasses can use it. The default of 1 gives
     * a square.
     */
    protected float aspectRatio = 1.0f;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public AspectView(Context context) {

        // Base class
        super(context);

    } // AspectView

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     */
    public AspectView(Context context, AttributeSet as) {

        // Base class
        super(context, as);

        // Check for attributes
        int nrAttrs = as.getAttributeCount();
        for (int i = 0; i < nrAttrs; i++) {
            if (as.getAttributeName(i).equals("Aspect")) {
                // Only the first "Aspect" attribute, matched in any namespace, is read. A value
                // that is not a float keeps the current ratio.
                aspectRatio = as.getAttributeFloatValue(i, aspectRatio);
                break;
            }
        } // for

    } // AspectView

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     * @param defStyleAttr Default style attribute
     */
    public AspectView(Context context, AttributeSet as, int defStyleAttr) {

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

    } // AspectView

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
        // The height spec is ignored. For example, width 200 with ratio 0.5 gives 400. A ratio of
        // 0 yields Integer.MAX_VALUE.
        int height = Math.round(width / aspectRatio);
        setMeasuredDimension(width, height);

    } // onMeasure

} // AspectView
