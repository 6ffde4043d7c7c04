/*
 * A tooltip built entirely in code as a vertical stack: an arrow image on top, then a padded
 * background bubble holding a centered white text view. `SetText` changes the text afterwards.
 * Text size comes from a dimension resource, and the custom typeface is applied only when the
 * view's context is a `CoreActivity`.
 */
package com.fg.iloveny.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;

public class Tooltip extends LinearLayout {

    /// Components
    private TextView textView;


    // Constructor
    public Tooltip( Context context ) {
        super( context );

        Initialize();
    }


    public Tooltip( Context context, AttributeSet attrs ) {
        super( context, attrs );

        Initialize();
    }


    // Private methods
    private void Initialize() {
        // Vertical with horizontal centering, so the arrow sits centered above the bubble.
        setOrientation( VERTICAL );
        setGravity( Gravity.CENTER_HORIZONTAL );

        // Create main view
        final Context context = getContext();

        // Arrow top
        {
            final ImageView image = new ImageView( context );
            image.setLayoutParams( new LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            image.setImageDrawable( context.getDrawable( R.drawable.tooltip_arrow_top ) );
            addView( image );
        }

        // Background
        {
            final android.widget.FrameLayout image = new android.widget.FrameLayout( context );
            // The bubble spans the tooltip's full width, which is set by its widest child.
            image.setLayoutParams( new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            // Uses half of the activity margins as inner padding, horizontally and vertically.
            image.setPadding( Math.round( context.getResources().getDimension( R.dimen.activity_horizontal_margin_half ) ), Math.round( context.getResources().getDimension( R.dimen.activity_vertical_margin_half ) ), Math.round( context.getResources().getDimension( R.dimen.activity_horizontal_margin_half ) ), Math.round( context.getResources().getDimension( R.dimen.activity_vertical_margin_half ) ) );
            image.setBackground( context.getResources().getDrawable( R.drawable.tooltip_background, null ) );
            addView( image );

            {
                textView = new TextView( context );
                textView.setLayoutParams( new android.widget.FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );
                textView.setGravity( Gravity.CENTER );
                textView.setTextColor( context.getResources().getColor( R.color.white ) );
                // `getDimension` already returns pixels, so the size is set in PX to avoid scaling
                // it a second time.
                textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension( R.dimen.default_text_helvetica ) );
                // Any other context leaves the default typeface.
                if (context instanceof CoreActivity) textView.setTypeface( ((CoreActivity) context).getHelveticaLtRoman() );
                image.addView( textView );
            }
        }
    }


    // Public methods
    public void SetText( final String value ) {
        // Any exception from `setText` is logged under "iloveny" rather than thrown to the caller.
        try {
            textView.setText( value );
        } catch (Exception e) {
            Log.e( "iloveny", Log.getStackTraceString( e ) );
        }
    }
}
