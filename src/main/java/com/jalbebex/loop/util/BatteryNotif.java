/*
 * Posts or clears a single battery-status notification for a device. sendBatteryNotif maps the
 * notification type to a title string. It then builds a low-priority notification whose tap
 * launches an activity in another package with the device id, and posts it under one fixed id, so
 * each new post replaces the previous one. The device id is recorded in LoopPreference, and
 * cancelBatteryNotif reads it back so a CANCEL for one device does not clear a notification shown
 * for another. cancelAnyNotification clears it no matter which device it belongs to.
 */
package com.jalbebex.loop.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;

public class BatteryNotif {
    private static final String TAG = "LoopUI." + BatteryNotif.class.getSimpleName();
    /**
     * One id is shared by every battery notification, so posting for a second device overwrites
     * the first, and cancelling by this id removes whichever one is showing.
     */
    private static final int NOTIF_ID = -1105468994;
    private static final String CLASS_LAUNCHER_EXTERNAL = "com.jalbebex.loop.ui.signin.LauncherActivity";
    private static final String HUBBLE_CONNECT_PACKAGE = "com.hubbleconnected.vervelife";
    private static final String ACTION_SETUP_DEVICE = "com.jalbebex.loop.action.SETUP_DEVICE";
    private static final String EXTRA_DEVICE_ID = "com.jalbebex.loop.extra.DEVICE_ID";

    public static enum BATTERY_LOW_NOTIF_TYPE {
        BATTERY_LOW,
        BATTERY_FULL,
        BATTERY_LOW_2WEEKS,
        BATTERY_LOW_1MONTH,
        CANCEL
    }

    /**
     * sendBatteryNotif
     * @param context
     * @param device
     * @param product
     * posts the battery notification for the given type, or cancels it for CANCEL
     */
    public static void sendBatteryNotif(Context context, Device<?> device, Product product, BATTERY_LOW_NOTIF_TYPE notifType) {
        int stringId;
        // CANCEL branches away before anything is built, so only the four battery types reach the
        // builder below.
        switch (notifType) {
            case BATTERY_LOW:
                stringId = R.string.notif_battery_low_device_title;
                break;
            case BATTERY_FULL:
                stringId = R.string.notif_battery_full_device_title;
                break;
            case BATTERY_LOW_2WEEKS:
                stringId = R.string.notif_battery_low_2weeks_device_title;
                break;
            case BATTERY_LOW_1MONTH:
                stringId = R.string.notif_battery_low_1month_device_title;
                break;
            case CANCEL:
                cancelBatteryNotif(context, device);
                return;
            default:
                Log.d(TAG, "not valid type");
                return;
        }
        // The device's friendly name becomes the title and the type-specific string becomes the
        // body text.
        String friendlyName = product.getFriendlyName(context, device);
        String textLabel = context.getResources().getString(stringId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_connect)
                        .setContentTitle(friendlyName)
                        .setContentText(textLabel)
                        .setColor(context.getResources().getColor(R.color.primary_color))
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true);

        ComponentName cn = new ComponentName(HUBBLE_CONNECT_PACKAGE, CLASS_LAUNCHER_EXTERNAL);
        Intent startIntent = new Intent(ACTION_SETUP_DEVICE);
        startIntent.setComponent(cn);
        startIntent.putExtra(EXTRA_DEVICE_ID, device._id);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse the same PendingIntent
        // and overwrite its extras, so a tap opens setup for the device posted most recently.
        PendingIntent pi = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        NotificationManagerCompat.from(context).notify(NOTIF_ID, builder.build());
        // Saved after notify so cancelBatteryNotif can tell which device owns the visible
        // notification.
        LoopPreference.get().setBatteryNotifDevId(context, device._id);
        Log.d(TAG, "Sent notification to curtain");
    }

    /**
     * cancelBatteryNotif
     * @param context
     * @param device
     * cancel the notification if it was posted for this device
     */
    private static void cancelBatteryNotif(Context context, Device<?> device) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        long lastId = LoopPreference.get().getBatteryNotifDevId(context);
        // lastId is -1 when nothing was stored. Example: after a post for device 7, a CANCEL for
        // device 9 leaves it showing, while a CANCEL for device 7 removes it.
        if (device._id == lastId) {
            manager.cancel(NOTIF_ID);
        }
    }

    /**
     * cancelAnyNotification - cancels the battery notification regardless of device id
     * @param context
     */
    public static void cancelAnyNotification(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(NOTIF_ID);
    }
}
