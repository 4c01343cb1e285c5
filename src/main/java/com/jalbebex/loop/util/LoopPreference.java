/*
 * Keeps app settings in one private SharedPreferences file, reached through a single instance from
 * get(). Each method opens the file by name on the given Context, reads or writes one key, and
 * falls back to a default when the key is absent. The boolean config flags and the battery device
 * id are written with commit, which blocks until saved. The OTA times and MTU values use apply,
 * which saves in the background.
 */
package com.jalbebex.loop.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LoopPreference {
    /**
     * Created when the class loads; the private constructor prevents any other instance.
     */
    private static final LoopPreference mPref = new LoopPreference();

    private LoopPreference() {
    }

    public static final LoopPreference get() {
        return mPref;
    }

    /**
     * An absent key would yield false even without the contains check, so only a stored true
     * returns true.
     */
    public boolean isCfgSetup(Context context, String action) {
        SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        return sp.contains(action) && sp.getBoolean(action, false);
    }

    public void setupCfg(Context context, String action, boolean setup) {
        SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(action, setup);
        editor.commit();
    }

    /**
     * The Long is unboxed to the primitive long the preference stores.
     */
    public void setBatteryNotifDevId(Context context, Long deviceId) {
        SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("BatteryLowDevId", deviceId);
        editor.commit();
    }

    public Long getBatteryNotifDevId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        // Returns -1 when no id has been stored; BatteryNotif compares this value against a device
        // id before cancelling.
        return sp.getLong("BatteryLowDevId", -1);
    }

    /**
     * Signed-in state is the config flag under SignInCfg, written through setupCfg.
     */
    public boolean isSignedIn(Context context) {
        return isCfgSetup(context, "SignInCfg");
    }

    /**
     * Returns 0 when the key was never written.
     */
    public long getLastOtaNotificationTime(final Context context) {
        long lastOtaNotificationTime = 0;

        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        if (sp.contains("OtaUpdateNotifyID"))
            lastOtaNotificationTime = sp.getLong("OtaUpdateNotifyID", 0);

        return lastOtaNotificationTime;
    }

    public void setLastOtaNotificationTime(final Context context, final long timeadded) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("OtaUpdateNotifyID", timeadded);
        editor.apply();
    }

    /**
     * Reads the key that setLastOtaCheckTime writes, giving 0 if it is absent.
     */
    public long getLastOtaCheckTime(final Context context) {
        long lastOtaCheckTime = 0;

        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        if (sp.contains("OtaCheckServerID"))
            lastOtaCheckTime = sp.getLong("OtaCheckServerID", 0);

        return lastOtaCheckTime;
    }

    /**
     * Because apply updates the in-memory copy at once, a read straight after this sees timeNow
     * even before the disk write finishes.
     */
    public void setLastResetOtaNotification(final Context context, final long timeNow) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("OtaResetID", timeNow);
        editor.apply();
    }

    public long getLastResetOtaNotification(final Context context) {
        long lastOtaNotificationTime = 0;

        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        if (sp.contains("OtaResetID"))
            lastOtaNotificationTime = sp.getLong("OtaResetID", 0);

        return lastOtaNotificationTime;
    }

    public void setLastOtaCheckTime(final Context context, final long timeadded) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("OtaCheckServerID", timeadded);
        editor.apply();
    }

    public int getLargeMTUSupported(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        // Returns 3 until setLargeMTUSupported has stored a value.
        int numDays = sp.getInt("ota_large_mtu_supported", 3);

        return numDays;
    }

    public void setLargeMTUSupported(final Context context, final int numDays) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ota_large_mtu_supported", numDays);
        editor.apply();
    }

    public boolean isTransferFailedDueToMTU(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        // Stays false until setTransferFailedDueToMTU stores true.
        boolean mtuFail = sp.getBoolean("ota_transfer_failed_mtu", false);

        return mtuFail;
    }

    public void setTransferFailedDueToMTU(final Context context, final boolean mtuFail) {
        final SharedPreferences sp = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ota_transfer_failed_mtu", mtuFail);
        editor.apply();
    }
}
