package com.jalbebex.framework.voice;

import android.content.Context;

import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.utils.BaseContext;

/**
 * Entry point of the voice feature, called once by the application at start.
 */
public class HubbleVoice {

    /**
     * Keeps the application context that the voice service, alerts, alarm service and network
     * check read through BaseContext, and creates the voice cloud link so alerts that fire before
     * any request still report to the cloud.
     */
    public static void initializeHubbleVoice(Context context) {
        BaseContext.setBaseContext(context.getApplicationContext());
        AlexaManager.getInstance(context.getApplicationContext());
    }
}
