/*
 * Serializable holder of per-device flags and readings; its boxed fields start null, and
 * isBatteryNotifEnabled starts true.
 */
package com.jalbebex.loop.plugin;

import java.io.Serializable;

public class FastBundle implements Serializable {
    private static final long serialVersionUID = -1234320958216966324L;

    public boolean isBatteryNotifEnabled;
    public Float batteryLevel;
    public Short rssi;
    public Boolean seen;
    public boolean batteryCheck;

    public FastBundle() {
        isBatteryNotifEnabled = true;
    }
}
