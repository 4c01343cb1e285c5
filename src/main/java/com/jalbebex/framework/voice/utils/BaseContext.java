/*
 * Stores one Context in a static field so static helpers can read it later.
 */
package com.jalbebex.framework.voice.utils;

import android.content.Context;

public class BaseContext {
    private static Context sContext;

    public static void setBaseContext(Context mContext) {
        sContext = mContext;
    }

    public static Context getBaseContext(){
        return sContext;
    }
}
