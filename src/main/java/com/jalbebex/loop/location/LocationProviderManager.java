/*
 * Hands out one shared LocationProvider. It is created on the first call by delegating to
 * BestAvailableLocation's singleton, then cached in a static field.
 */
package com.jalbebex.loop.location;

import android.content.Context;

public class LocationProviderManager {

    private static LocationProvider sInstance;
    private static final String TAG = "LoopUI." + LocationProviderManager.class.getSimpleName();

    public static LocationProvider getProvider(Context context) {
        if (sInstance == null) {
            sInstance = BestAvailableLocation.getInstance(context);
        }
        return sInstance;
    }
}
