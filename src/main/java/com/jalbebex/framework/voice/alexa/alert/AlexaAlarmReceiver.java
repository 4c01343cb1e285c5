/*
 * Retargets each received broadcast intent, extras included, at AlexaAlarmService and starts that
 * service under a wake lock, which stays held until completeWakefulIntent is called with the same
 * intent.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlexaAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlexaAlert","AlexaAlarmReceiver onReceive()");
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(),
                AlexaAlarmService.class.getName()))));
    }

}
