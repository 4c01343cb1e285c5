/*
 * Makes a card's height follow its width: after the normal measure pass it sets the height to the
 * width times `ratio` and writes that height back into the layout params.
 */
package com.jalbebex.loop.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

/**
 * CardView whose height is its measured width multiplied by a fixed ratio.
 */
public class AspectRatioCardView extends CardView {

    /**
     * Height-to-width factor. The measure step is skipped if this is zero or negative.
     */
    private float ratio = 1.2f;

    public AspectRatioCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectRatioCardView(Context context) {
        this(context, null);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ratio > 0) {
            // The cast truncates. For example, a width of 300 px gives a height of 360 px, and 301
            // px gives 361 px (361.2 truncated).
            int measuredHeight = (int) (getMeasuredWidth() * ratio);
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);

            // Update LayoutParams to pin the height
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Pins the layout params to the computed height, so later layout passes by the parent
            // use that height.
            lp.height = measuredHeight;
            setLayoutParams(lp);
        }
    }
}
