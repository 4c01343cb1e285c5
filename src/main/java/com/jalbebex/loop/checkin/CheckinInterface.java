package com.jalbebex.loop.checkin;

/**
 *
 *         Common interface to be implemented by different checkin sinks
 *         (GoogleCheckin, MotoCheckin, etc..)
 */
public interface CheckinInterface
{
    /**
     * Called to log common Device opertions,
     * Category : Device Name
     * Action : Operation Name
     * Label : Operation Result
     */
    public void logDeviceOp(String category, String action, String label, Long value);

    /**
     * Exception
     */
    public void logException(Thread thread, Throwable throwable, boolean fatal);

    /**
     * Hosting Activity
     */
    public void logScreenView(String screen);

    /**
     * Hosting Activity logs the devices name avaialable in this session.
     */
    public void logDevices(String[] devices, int size);

}
