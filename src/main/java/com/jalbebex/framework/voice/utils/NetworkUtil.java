/*
 * Lazily creates one shared NetworkUtil with a static NetworkDetector built from the Context held
 * in BaseContext at creation time. isOnline delegates to that detector.
 */
package com.jalbebex.framework.voice.utils;

import com.jalbebex.loop.ui.signin.NetworkDetector;

public class NetworkUtil {

    private static NetworkDetector networkDetector;

    private static NetworkUtil mInstance;

    private NetworkUtil() {
    }

    // critical section synchronization
    public static NetworkUtil getInstance() {
        //double-checked locking idiom
        if (mInstance == null) {
            synchronized (NetworkUtil.class) {
                //this will make sure that
                //a single instance exists at a time.
                if (mInstance == null) {
                    mInstance = new NetworkUtil();
                    networkDetector = new NetworkDetector(BaseContext.getBaseContext());
                }
            }
        }
        return mInstance;
    }

    public boolean isOnline() {
        if (networkDetector == null) {
            networkDetector = new NetworkDetector(BaseContext.getBaseContext());
        }
        return networkDetector.isConnectingToInternet();
    }

    public void destroyInstance() {
        // Only the detector is dropped; the singleton stays, and the next isOnline call rebuilds
        // the detector from BaseContext.
        networkDetector = null;
    }


}
