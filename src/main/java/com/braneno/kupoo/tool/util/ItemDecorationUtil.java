package com.braneno.kupoo.tool.util;

import android.content.Context;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class ItemDecorationUtil {
    private static Context context;

    public static void setContext(Context context) {
        ItemDecorationUtil.context = context;
    }

    /**
     * Short form with no margins and no divider after the last item.
     */
    public static HorizontalDividerItemDecoration getHorDivider(int colorId, int sizeId) {
        return getHorDivider(colorId, sizeId, 0, 0, 0, false);
    }

    public static HorizontalDividerItemDecoration getHorDivider(int colorId, int sizeId, int marginLeftId, int marginRightId, int marginId, boolean isShowLastDivider) {
        // setContext must have been called first, or the builder receives a null context.
        HorizontalDividerItemDecoration.Builder mDividerBuilder = new HorizontalDividerItemDecoration.Builder(context);
        mDividerBuilder.color(colorId).size(sizeId).margin(marginLeftId, marginRightId).margin(marginId);
        if (isShowLastDivider) {
            mDividerBuilder.showLastDivider();
        }
        return mDividerBuilder.build();
    }
}
