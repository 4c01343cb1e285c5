// Stand-in for RecyclerView-FlexibleDivider (com.yqritc, not served by Maven Central): a
// horizontal divider of a given colour and pixel height below each row, inset by the margins,
// and below the last row only when asked. Only what the app calls.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mSize;
    private final int mMarginLeft;
    private final int mMarginRight;
    private final boolean mShowLastDivider;

    private HorizontalDividerItemDecoration(Builder builder) {
        mPaint.setColor(builder.color);
        mSize = builder.size;
        mMarginLeft = builder.marginLeft;
        mMarginRight = builder.marginRight;
        mShowLastDivider = builder.showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(parent, view) ? mSize : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) continue;
            int top = child.getBottom();
            c.drawRect(child.getLeft() + mMarginLeft, top, child.getRight() - mMarginRight, top + mSize, mPaint);
        }
    }

    private boolean hasDivider(RecyclerView parent, View view) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return mShowLastDivider || position < count - 1;
    }

    public static class Builder {
        private int color;
        private int size;
        private int marginLeft;
        private int marginRight;
        private boolean showLastDivider;

        /**
         * The context is ignored, so with no call to color the paint keeps colour 0, which is
         * fully transparent, whereas the library's builder uses the context to fall back to the
         * theme's list divider drawable.
         */
        public Builder(Context context) {
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder margin(int leftMargin, int rightMargin) {
            this.marginLeft = leftMargin;
            this.marginRight = rightMargin;
            return this;
        }

        public Builder margin(int horizontalMargin) {
            return margin(horizontalMargin, horizontalMargin);
        }

        public Builder showLastDivider() {
            this.showLastDivider = true;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
