/*
 * Holds one process-wide Context in a static field; the getter returns null until a set, and each
 * set replaces the last.
 */
package com.jalbebex.loop.util;

import android.content.Context;

public class CommonContext {
    private static Context sContext = null;

    public static void setCommonContext(Context context) {
        sContext = context;
    }

    public static Context getCommonContext() {
        return sContext;
    }
}
