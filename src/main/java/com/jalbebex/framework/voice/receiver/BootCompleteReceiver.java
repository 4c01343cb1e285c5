/*
 * Starts VoiceService when a broadcast arrives. On API 26 and above it starts the service in the
 * foreground, and only if a saved preference flag is set. On API 21 to 25 it always does a plain
 * start through the application context, and below 21 it does nothing.
 */
package com.jalbebex.framework.voice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.service.VoiceService;

public class BootCompleteReceiver extends BroadcastReceiver {
    private final String LOG_TAG = getClass().getName();
    private SharedPreferences mSharedPreferences;
    private boolean isStartForegroundService;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive() BootCompleted:" + intent.getAction());
        // The preferences object is fetched once and reused on later calls to this receiver
        // instance.
        if(mSharedPreferences == null){
            mSharedPreferences = Util.getPreferences(context);
        }
        // A missing key reads as false, so from API 26 on nothing starts until the flag has been
        // saved.
        isStartForegroundService = mSharedPreferences.getBoolean("is_start_foreground_voice_service", false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isStartForegroundService){
            context.startForegroundService(new Intent(context, VoiceService.class));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            context.getApplicationContext().startService(new Intent(context.getApplicationContext(), VoiceService.class));
        }
    }
}
