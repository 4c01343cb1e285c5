package com.jalbebex.framework.voice.manager;

/**
 * Created with the voice service and dropped with it; it holds no state of its own.
 */
public class VoiceManager {

    private static VoiceManager sInstance;

    private VoiceManager() {
    }

    public static synchronized VoiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceManager();
        }
        return sInstance;
    }

    public void onDestroy() {
        synchronized (VoiceManager.class) {
            sInstance = null;
        }
    }
}
