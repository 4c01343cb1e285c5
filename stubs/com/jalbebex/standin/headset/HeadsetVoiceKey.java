// Stand-in for the headset's voice key (a host device this machine lacks). It is NOT the headset:
// a press is the broadcast the headset's companion firmware sends to the app's wake receiver,
// carrying the "voice_initiation" extra the voice service acts on.
package com.jalbebex.standin.headset;

import android.content.Context;
import android.content.Intent;

public class HeadsetVoiceKey {
    public static final String WAKE_RECEIVER = "com.jalbebex.framework.voice.receiver.HubbleWakeReceiver";

    public static void press(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), WAKE_RECEIVER);
        intent.putExtra("voice_initiation", "voice_initiation");
        context.sendBroadcast(intent);
    }
}
