package com.jalbebex.framework.voice;

import android.content.Context;

import com.jalbebex.framework.voice.utils.BaseContext;

/**
 * Entry point of the voice feature, called once by the application at start.
 */
public class HubbleVoice {

    /**
     * Keeps the application context that the voice service, alerts, alarm service and network
     * check read through BaseContext.
     */
    public static void initializeHubbleVoice(Context context) {
        BaseContext.setBaseContext(context.getApplicationContext());
    }
}
