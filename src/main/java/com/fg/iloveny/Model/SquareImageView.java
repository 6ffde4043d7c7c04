/*
 * Image view whose width is forced to match its measured height, making it square.
 */
package com.fg.iloveny.Model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the height chosen by the normal measure pass for both sides. A measured height of
        // 200 gives 200×200, whatever width was offered.
        int d = getMeasuredHeight();
        setMeasuredDimension(d, d);
    }
}
