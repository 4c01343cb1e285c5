// Stand-in for com.google.android.gms.analytics.Tracker (see GoogleAnalytics stand-in). A hit is
// the built parameter map plus the tracker's own fields (tracking id, screen name).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mFields.put("&ate", enabled ? "1" : "0");
    }

    /** Stays on every later hit from this tracker until changed. */
    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        mAnalytics.record(hit);
        Log.i(TAG, "send " + hit);
    }
}
