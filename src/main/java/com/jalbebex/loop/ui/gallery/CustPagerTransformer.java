/*
 * Page transformer for a `ViewPager` that shrinks each page by how far its centre sits from the
 * pager's centre and slides it back toward the middle. The constructor turns 180 dp into a pixel
 * limit for that slide. `transformPage` takes the pager from the first page it sees and reuses it
 * on every later call.
 */
package com.jalbebex.loop.ui.gallery;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * This class will animate the {@link ViewPager} transition. The animation applied will scale the views
 * on perspective
 */
public class CustPagerTransformer implements ViewPager.PageTransformer {

    private int maxTranslateOffsetX;
    private ViewPager viewPager;

    public CustPagerTransformer(Context context) {
        this.maxTranslateOffsetX = dp2px(context, 180);
    }

    @Override
    public void transformPage(View view, float position) {
        // The pager is cached from the first page's parent; this assumes every page passed in has
        // the same `ViewPager` parent.
        if (viewPager == null) {
            viewPager = (ViewPager) view.getParent();
        }

        // Pixel distance between the page's centre and the pager's visible centre, which is
        // negative to the left. The two `/ 2` halves use integer division.
        float leftInScreen =
                view.getLeft() - viewPager.getScrollX() + view.getMeasuredWidth() / 2 - viewPager.getMeasuredWidth() / 2;
        // For example, a pager 1000 px wide with a page one full width to the left gives -1000 ×
        // 0.38 / 1000 = -0.38. Scale becomes 0.62, and translation is +0.38 × the pixel limit,
        // toward the centre.
        float sidePadding = leftInScreen * 0.38f / viewPager.getMeasuredWidth();
        float offset = 1 - Math.abs(sidePadding);
        // Pages more than 1/0.38 pager widths from the centre would get a scale of zero or less,
        // so they are left with their previous transform.
        if (offset > 0) {
            view.setScaleX(offset);
            view.setScaleY(offset);
            view.setTranslationX(-maxTranslateOffsetX * sidePadding);
        }
    }

    private int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 180 dp at density 1.5 gives 270 + 0.5 = 270.5,
        // which becomes 270.
        return (int) (dipValue * scale + 0.5f);
    }
}
