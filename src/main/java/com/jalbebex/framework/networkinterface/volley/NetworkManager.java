package com.jalbebex.framework.networkinterface.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue that every cloud request of the app is added to.
 */
public class NetworkManager {

    private static NetworkManager mInstance;
    private final RequestQueue mRequestQueue;

    private NetworkManager(Context context) {
        // Volley's own queue set-up, over HttpURLConnection, with its cache in the app's cache
        // directory.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkManager(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
