/*
 * A frame layout that can cap its measured width at a limit read from a `CustomMaxWidth`
 * attribute, which must reference a dimension resource. `Initialize` reads the limit when the view
 * is inflated with attributes. `onMeasure` measures normally, then clamps the width and
 * re-measures every child against the limit. Children are measured only once when no limit is set
 * or the width already fits.
 */
package com.fg.iloveny.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FrameLayout extends android.widget.FrameLayout {

    /// Variables
    private int maxWidth = -1;


    // Constructor
    public FrameLayout( Context context ) {
        // Without attributes the limit stays -1, meaning no cap.
        super( context );
    }


    public FrameLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );

        Initialize( context, attrs );
    }


    public FrameLayout( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );

        Initialize( context, attrs );
    }


    // Private methods
    private void Initialize( Context context, AttributeSet attrs ) {
        // Scans every attribute by name, since this one is not declared as a styleable.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            final String attributeName = attrs.getAttributeName( i );

            if (attributeName.equals( "CustomMaxWidth" )) {
                // Returns a resource id only when the value is a reference such as `@dimen/x`. A
                // literal like "300dp" yields -1 and is ignored.
                final int attributeValue = attrs.getAttributeResourceValue( i, -1 );

                if (attributeValue > 0) {
                    // `getDimension` returns pixels. For example, 320dp at density 2.0 gives 640.
                    maxWidth = Math.round( context.getResources().getDimension( attributeValue ) );
                }
            }
        }
    }


    // Protected methods
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Runs first so the unclamped measured size is available to compare against the limit.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // Clamp the width to maxWidth and re-measure the children against it
        if ((maxWidth > 0) && (measuredWidth > maxWidth)) {
            // Only the width is clamped; the measured height is kept.
            setMeasuredDimension( maxWidth, measuredHeight );

            if (getChildCount() > 0) {
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt( i );
                    // The cast holds for this layout's own `LayoutParams`, which extend
                    // `MarginLayoutParams`. For example, a `WRAP_CONTENT` child with 16 px side
                    // margins under a 640 px cap is measured AT_MOST 608.
                    final MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();

                    // MATCH_PARENT children get exactly maxWidth or the measured height. Others
                    // are measured against at most maxWidth (or the parent's original height spec) minus their margins.
                    child.measure( (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) ? MeasureSpec.makeMeasureSpec( maxWidth, MeasureSpec.EXACTLY ) : getChildMeasureSpec( MeasureSpec.makeMeasureSpec( maxWidth, MeasureSpec.AT_MOST ), layoutParams.leftMargin + layoutParams.rightMargin, layoutParams.width ), (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) ? MeasureSpec.makeMeasureSpec( Math.round( measuredHeight ), MeasureSpec.EXACTLY ) : getChildMeasureSpec( heightMeasureSpec, layoutParams.topMargin + layoutParams.bottomMargin, layoutParams.height ) );
                }
            }
        }
    }
}
