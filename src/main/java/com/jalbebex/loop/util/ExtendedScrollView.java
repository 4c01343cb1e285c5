/*
 * A ScrollView that forwards each scroll-position change to one optional listener, passing itself
 * along with the new and old horizontal and vertical offsets.
 */
package com.jalbebex.loop.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ExtendedScrollView extends ScrollView {
    private OnScrollViewListener mOnScrollViewListener;

    /**
     * Receives the view, the new left and top scroll offsets, and the previous left and top
     * offsets.
     */
    public interface OnScrollViewListener {
        public void onScrollChanged(ExtendedScrollView v, int l, int t, int oldl, int oldt);
    }

    public ExtendedScrollView(Context context) {
        super(context);
    }

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept: setting another replaces it, and passing null stops reporting.
     */
    public void setOnScrollViewListener(final OnScrollViewListener l) {
        this.mOnScrollViewListener = l;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The listener is called on every scroll, before the superclass. Scrolls before it is set
        // are not reported.
        if (mOnScrollViewListener != null) {
            mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
