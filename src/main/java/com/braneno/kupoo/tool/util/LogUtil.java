/*
 * Logs any object at error or debug level under one tag, with an arrow prefix.
 */
package com.braneno.kupoo.tool.util;

import android.util.Log;

public class LogUtil {
    private static String TAG="test";

    public static void e(Object msg){
        Log.e(TAG, "--->" + msg);
    }

    public static void d(Object msg){
        Log.d(TAG, "--->" + msg);
    }

}
