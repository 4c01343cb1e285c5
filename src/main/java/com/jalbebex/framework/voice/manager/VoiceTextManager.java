package com.jalbebex.framework.voice.manager;

/**
 * Created with the voice service and dropped with it; it holds no state of its own.
 */
public class VoiceTextManager {

    private static VoiceTextManager sInstance;

    private VoiceTextManager() {
    }

    public static synchronized VoiceTextManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceTextManager();
        }
        return sInstance;
    }

    public void onDestroy() {
        synchronized (VoiceTextManager.class) {
            sInstance = null;
        }
    }
}
