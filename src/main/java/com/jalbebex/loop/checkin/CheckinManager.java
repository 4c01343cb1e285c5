/*
 * Forwards each analytics call to every checkin sink the device supports, so callers log once
 * through one shared instance. The constructor asks each sink's isSupported and adds the supported
 * ones to a list that is not changed afterwards. Each log method then loops over that list in
 * insertion order and passes its arguments through unchanged.
 */
package com.jalbebex.loop.checkin;

import android.content.Context;

import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CheckinManager implements CheckinInterface
{
    private static final String TAG = "LoopUI." + CheckinManager.class.getSimpleName();
    /**
     * Filled only in the constructor, Moto before Google, so sinks receive each call in that
     * order; if neither sink is supported the list is empty and every log call does nothing.
     */
    private final List<CheckinInterface> mSinks;
    private static CheckinManager sInstance = null;

    private CheckinManager(Context context)
    {

        mSinks = new ArrayList<>();

        // Call the constructors based on support available on the device.
        if (MotoCheckin.isSupported(context))
        {
            mSinks.add(MotoCheckin.getInstance(context));
        }
        if (GoogleCheckin.isSupported(context))
        {
            mSinks.add(GoogleCheckin.getInstance(context));
        }

        // isSupported is asked again here only for logging, so these lines match the list only
        // while each sink gives the same answer on every call.
        Log.d(TAG, "Moto Checkin " + (MotoCheckin.isSupported(context) ? "enabled" : "disabled"));
        Log.d(TAG, "Google Analytics " + (GoogleCheckin.isSupported(context) ? "enabled" : "disabled"));
    }

    /**
     * The context passed on the first call decides which sinks are enabled; later calls return the
     * same instance and ignore their context.
     */
    public static CheckinManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new CheckinManager(context);
        }

        return sInstance;
    }

    @Override
    public void logDeviceOp(String category, String action, String label, Long value)
    {
        // Operations without a category are not forwarded.
        if (category == null)
            return;
        for (CheckinInterface c : mSinks)
            c.logDeviceOp(category, action, label, value);
    }

    @Override
    public void logException(Thread thread, Throwable e, boolean fatal)
    {
        for (CheckinInterface c : mSinks)
            c.logException(thread, e, fatal);
    }

    @Override
    public void logScreenView(String screen)
    {
        for (CheckinInterface c : mSinks)
            c.logScreenView(screen);
    }

    @Override
    public void logDevices(String[] devices, int size)
    {
        for (CheckinInterface c : mSinks)
            c.logDevices(devices, size);
    }

}
