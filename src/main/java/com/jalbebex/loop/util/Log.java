/*
 * Wraps android.util.Log behind a gate. A message passes when the app's debug flag is on, or when
 * the platform reports the tag, or the shared tag LoopUI.ALL, loggable at that level. Debug calls
 * consult isDebugLogging, and all other levels consult isDebug. Each method returns 0 when the
 * gate is closed; the two-argument forms return 1 when it is open, and the three-argument forms
 * return android.util.Log's own result.
 */
package com.jalbebex.loop.util;

import android.text.TextUtils;

import com.jalbebex.loop.AppConstants;

public final class Log {
    /**
     * Caps tags at 23 characters, the limit isLoggable enforces on older Android releases;
     * "LoopUI.DelayedNotification" (26 characters) becomes "LoopUI.DelayedNotificat". Null or
     * empty tags pass through unchanged.
     */
    private static String trimTag(String tag) {
        if (!TextUtils.isEmpty(tag) && tag.length() > 23) {
            tag = tag.substring(0, 23);
        }

        return tag;
    }

    private static boolean isLoggable(String tag, int level) {
        // Enabling LoopUI.ALL at a level opens the gate for every tag at that level.
        return (android.util.Log.isLoggable(tag, level) || android.util.Log.isLoggable("LoopUI.ALL", level));
    }

    public static int d(java.lang.String tag, java.lang.String msg) {
        tag = trimTag(tag);

        if (!AppConstants.isDebugLogging() && !isLoggable(tag, android.util.Log.DEBUG)) {
            return 0;
        }

        return 1;
    }

    public static int d(java.lang.String tag, java.lang.String msg, java.lang.Throwable tr) {
        tag = trimTag(tag);

        if (!AppConstants.isDebugLogging() && !isLoggable(tag, android.util.Log.DEBUG)) {
            return 0;
        }

        return android.util.Log.d(tag, msg, tr);
    }

    public static int e(java.lang.String tag, java.lang.String msg) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.ERROR)) {
            return 0;
        }

        return 1;
    }

    public static int e(java.lang.String tag, java.lang.String msg, java.lang.Throwable tr) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.ERROR)) {
            return 0;
        }

        return android.util.Log.e(tag, msg, tr);
    }

    public static int i(java.lang.String tag, java.lang.String msg) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.INFO)) {
            return 0;
        }

        return 1;
    }

    public static int i(java.lang.String tag, java.lang.String msg, java.lang.Throwable tr) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.INFO)) {
            return 0;
        }

        return android.util.Log.i(tag, msg, tr);
    }

    public static int v(java.lang.String tag, java.lang.String msg) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.VERBOSE)) {
            return 0;
        }

        return 1;
    }

    public static int w(java.lang.String tag, java.lang.String msg) {
        tag = trimTag(tag);

        if (!AppConstants.isDebug() && !isLoggable(tag, android.util.Log.WARN)) {
            return 0;
        }

        return 1;
    }
}
