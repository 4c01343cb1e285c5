// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase is not served here and
// the analytics host is not rebuilt). Logged events are kept in memory and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /** Every event logged in this process, oldest first, as "name" plus its parameters. */
    private final List<Event> mEvents = Collections.synchronizedList(new ArrayList<Event>());

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        mEvents.add(new Event(name, copy));
        Log.i(TAG, "logEvent " + name + " " + copy);
    }

    public List<Event> getLoggedEvents() {
        synchronized (mEvents) {
            return new ArrayList<Event>(mEvents);
        }
    }
}
