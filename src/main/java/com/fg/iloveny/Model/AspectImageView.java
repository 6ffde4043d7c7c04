package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView of a specified aspect ratio.
 */
public class AspectImageView extends AppCompatImageView {

    /**
     * This is width divided by height. It is protected so subclasses can read or change it between
     * measures.
     */
    protected float aspectRatio = 1.0f;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public AspectImageView(Context context) {

        // Base class
        super(context);

    } // AspectImageView

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     */
    public AspectImageView(Context context, AttributeSet as) {

        // Base class
        super(context, as);

        // Check for attributes
        int nrAttrs = as.getAttributeCount();
        for (int i = 0; i < nrAttrs; i++) {
            if (as.getAttributeName(i).equals("Aspect")) {
                // The first attribute named "Aspect" in any namespace is used. A value that is not
                // a float leaves the current ratio unchanged.
                aspectRatio = as.getAttributeFloatValue(i, aspectRatio);
                break;
            }
        } // for

    } // AspectImageView

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     * @param defStyleAttr Default style attribute
     */
    public AspectImageView(Context context, AttributeSet as, int defStyleAttr) {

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

    } // AspectImageView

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
        // The image height comes from the measured width alone. For example, width 320 with ratio
        // 1.6 gives 200. A ratio of 0 rounds Infinity to Integer.MAX_VALUE.
        int height = Math.round(width / aspectRatio);
        setMeasuredDimension(width, height);

    } // onMeasure

} // AspectImageView
