package com.jalbebex.framework.voice.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jalbebex.framework.voice.service.VoiceService;

public class HubbleWakeReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlexaAlert", "HubbleWakeReceiver onReceive()");
        // The intent and its extras are redirected to VoiceService. Before Android 8.0 the wakeful
        // start holds a wake lock until the service completes the intent. From 8.0 a plain start
        // from the background is refused, so the service is started in the foreground, which it
        // enters on start.
        intent.setComponent(new ComponentName(context.getPackageName(), VoiceService.class.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            startWakefulService(context, intent);
        }
    }
}
