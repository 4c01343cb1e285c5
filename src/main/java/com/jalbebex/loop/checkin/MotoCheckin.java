/*
 * Singleton checkin sink whose log methods have empty bodies. Its isSupported returns false, so
 * CheckinManager never adds it to its sinks.
 */
package com.jalbebex.loop.checkin;

import android.content.Context;

public class MotoCheckin implements CheckinInterface
{
    private static final String TAG = "LoopUI." + MotoCheckin.class.getSimpleName();
    private static MotoCheckin sInstance = null;
    /**
     * Static, so it is set by the constructor and shared at class level; getInstance passes the
     * application context here.
     */
    private static Context mContext = null;

    private MotoCheckin(Context context)
    {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MotoCheckin getInstance(Context context)
    {

        if (sInstance == null)
        {
            sInstance = new MotoCheckin(context.getApplicationContext());
        }

        return sInstance;
    }

    @Override
    public void logDeviceOp(String category, String action, String lable, Long value)
    {
        // Method stub.. Implementation Pending
    }

    @Override
    public void logException(Thread thread, Throwable throwable, boolean fatal)
    {

        // method stub... ImplementationPending

    }

    public static boolean isSupported(Context context)
    {

        // TODO : Implement whether Moto Checkin is supported.
        // If yes return true.
        return false;
    }

    @Override
    public void logScreenView(String screen)
    {
    }

    @Override
    public void logDevices(String[] devices, int size)
    {
    }

}
