package com.braneno.kupoo.tool.util;

import android.content.Context;

public class DpPxUtils {
    private static Context context;

    public static void setContext(Context context) {
        DpPxUtils.context = context;
    }

    /**
     * dp to px at the screen density, rounded. setContext must have been called first.
     */
    public static int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
