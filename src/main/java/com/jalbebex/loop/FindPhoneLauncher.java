/*
 * Starts and cancels a find-phone screen on one fixed activity component, using a static flag
 * under a lock to keep requests from overlapping. LaunchFind sets the flag, registers a receiver
 * for the finished broadcast, then starts the activity with the show action. CancelFind clears the
 * flag, unregisters that receiver, then starts the same activity with the cancel action. When the
 * finished broadcast arrives, the receiver clears the flag itself, so a later launch can go ahead.
 */
package com.jalbebex.loop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class FindPhoneLauncher {

    public static final ComponentName ACTIVITY_COMPONENT = new ComponentName("com.hubbleconnected.vervelife", "com.jalbebex.loop.ui.find.FindActivity");

    /**
     * True from a launch until a finish or cancel. It is read and written only while holding
     * sLock.
     */
    private static Boolean sFindInProgress = false;

    private static final Object sLock = new Object();

    /**
     * Holds the receiver registered by the latest launch. Each path that clears the flag
     * unregisters it while still under sLock.
     */
    private static ResetOnFindReceiver mReceiver = null;

    private static class ResetOnFindReceiver extends BroadcastReceiver {

        public IntentFilter getFilter() {
            return new IntentFilter("com.jalbebex.findphone.action.FIND_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            // Only the finished action is handled. Registration requires senders to hold a
            // permission, so only broadcasts from holders reach this point.
            if ("com.jalbebex.findphone.action.FIND_FINISHED".equals(action)){
                synchronized (sLock) {
                    // If the find was already cancelled, the flag is false and this returns
                    // without unregistering a second time.
                    if (!sFindInProgress) {
                        return;
                    }
                    sFindInProgress = false;

                    if (mReceiver != null) {
                        context.unregisterReceiver(mReceiver);
                    }
                }
            }
        }

    }

    public static void LaunchFind(Context context) {
        synchronized (sLock) {
            if (sFindInProgress) {
                return;
            } else {
                sFindInProgress = true;
            }

            // The receiver is registered before the activity starts, so a quick finished broadcast
            // cannot be missed.
            mReceiver = new ResetOnFindReceiver();
            context.registerReceiver(mReceiver, mReceiver.getFilter(), "com.hubbleconnected.vervelife.permission.ACTION_FIND_FINISHED", null);
        }

        // The activity is started outside the lock, after the flag and receiver are settled.
        Intent showIntent = new Intent("com.jalbebex.findphone.action.SHOW");
        showIntent.setComponent(FindPhoneLauncher.ACTIVITY_COMPONENT);
        // NEW_TASK lets this start the activity from a context that is not itself an activity.
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startActivity(showIntent);
    }

    public static void CancelFind(Context context) {
        synchronized (sLock) {
            if (!sFindInProgress) {
                return;
            } else {
                sFindInProgress = false;
            }

            if (mReceiver != null) {
                context.unregisterReceiver(mReceiver);
            }
        }

        // The cancel request goes to the same activity component and carries the cancel action.
        Intent showIntent = new Intent("com.jalbebex.findphone.action.CANCEL");
        showIntent.setComponent(FindPhoneLauncher.ACTIVITY_COMPONENT);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startActivity(showIntent);
    }
}
