/*
 * Builds horizontal RecyclerView dividers from the shared application context, which setContext
 * must set first.
 */
package com.braneno.kupoo.tool.util;

import android.content.Context;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class ItemDecorationUtil {
    private static Context context;

    public static void setContext(Context context) {
        ItemDecorationUtil.context = context;
    }

    public static HorizontalDividerItemDecoration getHorDivider(int color, int size) {
        // Short form of the method below, with no margins and no divider after the last item.
        return getHorDivider(color, size, 0, 0, 0, false);
    }

    public static HorizontalDividerItemDecoration getHorDivider(int color, int size, int marginLeft, int marginRight, int margin, boolean isShowLastDivider) {
        HorizontalDividerItemDecoration.Builder builder = new HorizontalDividerItemDecoration.Builder(context);
        builder.color(color).size(size).margin(marginLeft, marginRight).margin(margin);
        // By default the last item gets no divider; this flag adds one.
        if (isShowLastDivider) {
            builder.showLastDivider();
        }
        return builder.build();
    }
}
