package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button of a specified aspect ratio.
 */
public class AspectButton extends AppCompatButton {

    /**
     * This is width divided by height. The default of 1 gives a square.
     */
    private float aspectRatio = 1.0f;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public AspectButton(Context context) {

        // Base class
        super(context);

    } // AspectButton

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     */
    public AspectButton(Context context, AttributeSet as) {

        // Base class
        super(context, as);

        // Check for attributes
        int nrAttrs = as.getAttributeCount();
        for (int i = 0; i < nrAttrs; i++) {
            // The attribute is matched by its bare name "Aspect" in any namespace, and the first
            // match wins.
            if (as.getAttributeName(i).equals("Aspect")) {
                // A value that is not a float keeps the current ratio.
                aspectRatio = as.getAttributeFloatValue(i, aspectRatio);
                break;
            }
        } // for

    } // AspectButton

    /**
     * Constructor.
     *
     * @param context Context
     * @param as Attribute set
     * @param defStyleAttr Default style attribute
     */
    public AspectButton(Context context, AttributeSet as, int defStyleAttr) {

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

    } // AspectButton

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
        // Height follows width alone, ignoring the height spec. For example, width 300 with ratio
        // 1.5 gives 200. A ratio of 0 gives Infinity, which rounds to Integer.MAX_VALUE.
        int height = Math.round(width / aspectRatio);
        setMeasuredDimension(width, height);

    } // onMeasure

} // AspectButton
