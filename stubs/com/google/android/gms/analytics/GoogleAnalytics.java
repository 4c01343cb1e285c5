// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (the play-services-analytics AAR
// is not served: its implementation is missing from the registry; the analytics host is not
// rebuilt). Hits sent by any tracker are kept in memory, oldest first, and written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mSentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void record(Map<String, String> hit) {
        mSentHits.add(hit);
    }

    /** Every hit sent through this instance's trackers, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (mSentHits) {
            return new ArrayList<Map<String, String>>(mSentHits);
        }
    }
}
