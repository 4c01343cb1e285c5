package com.jalbebex.framework.voice.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jalbebex.framework.voice.service.VoiceService;

public class HubbleWakeReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlexaAlert", "HubbleWakeReceiver onReceive()");
        // The intent and its extras are redirected to VoiceService. The wakeful start holds a wake
        // lock until the service completes the intent.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(),
                VoiceService.class.getName())));
    }
}
