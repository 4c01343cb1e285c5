/*
 * A broadcast receiver that posts a Notification carried inside an intent, using the
 * NotificationManager held by the shared sInstance. The intent must carry the NOTIFY action and
 * both the id and notification extras; otherwise the receiver logs and returns without posting.
 */
package com.jalbebex.loop.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DelayedNotification {
    private static final String TAG = "LoopUI." + DelayedNotification.class.getSimpleName();
    private static DelayedNotification sInstance;
    private NotificationManager mNotificationManager;

    public static class Receiver extends BroadcastReceiver {
        private static final String ACTION_NOTIFY = "com.jalbebex.loop.delayednotification.action.NOTIFY";
        private static final String EXTRA_ID = "id";
        private static final String EXTRA_NOTIFICATION = "notif";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            Log.d(TAG, "Action: " + action);
            if (ACTION_NOTIFY.equals(action)) {
                // The checks run in order (no instance, missing id, missing notification), and the
                // first failure stops the post.
                if (sInstance == null) {
                    Log.e(TAG, "Instance is null");
                    return;
                }

                if (!intent.hasExtra(EXTRA_ID)) {
                    Log.e(TAG, "No notif id");
                    return;
                }

                if (!intent.hasExtra(EXTRA_NOTIFICATION)) {
                    Log.e(TAG, "No notif content");
                    return;
                }

                // hasExtra above ensures the id key exists, so the -1 default applies only if that
                // key holds a non-int value.
                sInstance.mNotificationManager.notify(intent.getIntExtra(EXTRA_ID, -1),
                        (Notification)intent.getParcelableExtra(EXTRA_NOTIFICATION));

                Log.d(TAG, "Notification posted");
            }
        }
    }
}
