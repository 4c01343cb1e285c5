/*
 * Draws one dot per page of an attached ViewPager, with the selected page filled and the others
 * outlined. setViewPager registers this view as page listener, moving it off any earlier pager,
 * and copies the pager's current item; onPageSelected then keeps that index up to date and
 * redraws. The dot count is read from the pager's adapter at each measure and draw, so size and
 * drawing agree.
 */
package com.jalbebex.loop.cards.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, with the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels in screen pixels; the ring stroke is a third of it and dots
     * sit four radii apart. For example, at density 2 the radius is 8 px, the stroke about 2.67 px
     * and the spacing 32 px.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
        mPaintPage.setStyle(Paint.Style.STROKE);
        mPaintPage.setStrokeWidth(mRadius / 3);
        mPaintPage.setColor(Color.GRAY);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.DKGRAY);
    }

    public void setViewPager(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        // view must not be null, since it is dereferenced right away.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // The page count may differ with the new pager, so the width is measured again rather than
        // only redrawn.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes four radii of width, and the extra pixel covers the int cast rounding
        // down; for example, 3 pages at radius 8 with no padding give 97 px.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 4 * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The dots are centred in the view, 4 radii apart.
        float step = 4 * mRadius;
        // Centre of the first dot: with width 97, 3 dots and a step of 32, (97 - 64) / 2 = 16.5,
        // so the dots sit at 16.5, 48.5 and 80.5.
        float left = (getWidth() - (count - 1) * step) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only page selections move the fill; scroll offsets are ignored, so the filled dot jumps
        // rather than slides.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
