/*
 * Shows toasts from any thread by posting them to the main looper, using the context that
 * setContext stored.
 */
package com.braneno.kupoo.tool.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {
    private static Context context;

    public static void setContext(Context context) {
        ToastUtil.context = context;
    }

    public static void toast(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void toast(final String message, final int duration) {
        // Null or empty messages are dropped without posting anything.
        if (!TextUtils.isEmpty(message)) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so the context must be set by then.
                    Toast.makeText(context.getApplicationContext(), message, duration).show();
                }
            });
        }
    }


}
