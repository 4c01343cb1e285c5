/*
 * Holds a single lazily created instance that stores a Context and an Intent. initialize must run
 * before the getters, which return null until it does. A later initialize call replaces both
 * values.
 */
package com.jalbebex.loop.plugin;

import android.content.Context;
import android.content.Intent;

public class MiscPluginApplication {

    private static MiscPluginApplication mApplication;

    private Context context;

    private Intent mIntent;

    public static MiscPluginApplication getInstance(){
        // The first caller creates the instance, and every later call returns that same object.
        if (mApplication == null){
            mApplication = new MiscPluginApplication();
        }
        return mApplication;
    }

    public void initialize(Context context, Intent intent){
        this.context = context;
        this.mIntent = intent;
    }

    public Context getApplicationContext(){
        return context;
    }

    public Intent getLauncherIntent(){
        return mIntent;
    }
}
