/*
 * Sends app analytics to Google Analytics through one lazily created app tracker. getInstance
 * keeps a single instance bound to the application context, and each log method asks getTracker
 * for APP_TRACKER and sends a hit only if a tracker comes back. Device operations become events,
 * exceptions become exception hits with a parsed description, and screen names and the session's
 * device list become screen-view hits. Trackers are cached in mTrackers, so the analytics tracker
 * is created once and reused by every hit.
 */
package com.jalbebex.loop.checkin;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GoogleCheckin implements CheckinInterface
{
    private static final String TAG = "LoopUI." + GoogleCheckin.class.getSimpleName();
    /**
     * getTracker creates a tracker only for APP_TRACKER; asking for either other name returns
     * null.
     */
    public enum TrackerName
    {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
                        // roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
                           // company.
    }

    /*
     * maps operation event keys to their index
     */
    private static final Map<String, Integer> OperationEvMap = new HashMap<String, Integer>()
    {
        {
            put("dclass", 1);
            put("action", 2);
            put("result", 3);
        }
    };

    /*
     * Maps event types to their key maps
     */
    private static final Map<String, Map<String, Integer>> EventMap = new HashMap<String, Map<String, Integer>>()
    {
        {
            put("OPERATION", OperationEvMap);
        }
    };

    private static GoogleCheckin sInstance = null;
    private Context mContext;

    /**
     * Cache of created trackers by name; it is read and written only inside the synchronized
     * getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private GoogleCheckin(Context context)
    {
        mContext = context;
    }

    public static synchronized GoogleCheckin getInstance(Context context)
    {

        if (sInstance == null)
        {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an Activity.
            sInstance = new GoogleCheckin(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Returns the cached tracker, creating it on first request with advertising-ID collection
     * enabled. For a name other than APP_TRACKER nothing is stored, so the lookup at the end
     * returns null, which every log method checks before sending.
     */
    synchronized Tracker getTracker(TrackerName trackerId)
    {

        if (!mTrackers.containsKey(trackerId))
        {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER)
            {

                t = analytics.newTracker("UA-XXXXXXXX-X");
                t.enableAdvertisingIdCollection(true);
                mTrackers.put(trackerId, t);

            }

        }

        return mTrackers.get(trackerId);

    }

    @Override
    public void logDeviceOp(String category, String action, String label, Long value)
    {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        if (t != null)
        {
            // value is a boxed Long and may be null; category, action and label go straight onto
            // the event.
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
                    .setValue(value).build());
        }
    }

    @Override
    public void logException(Thread thread, Throwable throwable, boolean fatal)
    {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        if (t != null)
        {
            StandardExceptionParser exceptionParser = new StandardExceptionParser(mContext, null);
            // The description is built from the thread's name and the throwable, so thread must
            // not be null.
            String exceptionDesc = exceptionParser.getDescription(thread.getName(), throwable);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(exceptionDesc).setFatal(fatal).build());
        }
    }

    @Override
    public void logScreenView(String screen)
    {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        if (t != null)
        {
            // The screen name is set on the shared tracker, so it also applies to hits sent after
            // this one, including the screen view from logDevices.
            t.setScreenName(screen);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void logDevices(String[] devices, int size)
    {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        if (t != null)
        {
            // Joins all names with commas, so {"A","B"} gives "A,B"; a null or empty array gives
            // "no_device". size is sent separately, as custom metric 1 and as text in custom
            // dimension 2, and is not checked against the array length.
            String deviceName = "no_device";
            if (devices != null && devices.length > 0)
            {
                deviceName = devices[0];
                for (int i = 1; i < devices.length; i++)
                    deviceName += ("," + devices[i]);
            }
            t.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, deviceName)
                    .setCustomMetric(1, size)
                    .setCustomDimension(2, String.valueOf(size)).build());
        }
    }

    /**
     * Returns true for every context, so CheckinManager always adds this sink.
     */
    public static boolean isSupported(Context context)
    {

        return true;
    }

}
