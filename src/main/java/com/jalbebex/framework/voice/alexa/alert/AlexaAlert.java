/*
 * Keeps the scheduled alarms and timers that arrive as set and delete items, storing them as one
 * list through AlexaAlarmSharedPreferenceHelper, keyed by token. An ALARM is handed to
 * AlarmManager as an exact wake-up broadcast to AlexaAlarmReceiver that carries the item as JSON.
 * A TIMER instead runs a per-second countdown on the main looper that refreshes a notification and
 * calls AlexaAlarmService.triggerAlarm when it ends. Each item's random request code links its
 * PendingIntent, its notification id and its mTimerMap entry. Registered callbacks hear of every
 * outcome, and resetAlert re-arms, fires or drops stored items against the current time.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.data.Event;
import com.jalbebex.framework.voice.alexa.interfaces.alerts.AvsDeleteAlertItem;
import com.jalbebex.framework.voice.alexa.interfaces.alerts.AvsSetAlertItem;
import com.jalbebex.framework.voice.alexa.utility.ISO8601;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for Alexa Alarms and Timers
 *
 */
public class AlexaAlert {

    /**
     * Built from the runtime class name, so every log line of this object shares one tag.
     */
    private final String LOG_TAG = this.getClass().getName();

    /**
     * The current context of the application
     */
    private Context mContext;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AlexaAlert mInstance;
    private AlarmManager mAlarmMgr;
    /**
     * Listeners told of every set, delete and lifecycle event, in registration order, on whichever
     * thread makes the call.
     */
    private List<Callback> mCallbacks = new ArrayList<>();

    /**
     * Running countdowns keyed by request code, the same number used as the alarm PendingIntent
     * request code and the notification id, so a timer and its notification can be found together.
     */
    private HashMap<Integer, AlexaCountDownNotificationTimer> mTimerMap = new HashMap<>();
    /**
     * Countdowns are built inside runnables posted here, so they tick on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock millis before which resetAlert will not fire another missed alert; zero means
     * none has been fired yet.
     */
    private long mLastAlarmTriggered = 0;

    /**
     * Reads the base context, so BaseContext must already hold one before the first getInstance
     * call.
     */
    private AlexaAlert() {
        Log.d(LOG_TAG, "AlexaAlert()");
        mContext = BaseContext.getBaseContext();
        mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AlexaAlert getInstance() {
        if (mInstance == null) {
            synchronized (AlexaAlert.class) {
                if (mInstance == null) {
                    mInstance = new AlexaAlert();
                }
            }
        }
        return mInstance;
    }

    /**
     * Every method receives only the token of the alert concerned.
     */
    public interface Callback {

        void setAlertSucceeded(String token);

        void deleteAlertSucceeded(String token);

        void deleteAlertFailed(String token);

        void setAlertStarted(String token);

        void setAlertStopped(String token);

        void alertEnterForeground(String token);

        void alertEnterBackground(String token);

    }

    public void setAlert(final AvsSetAlertItem avsSetAlertItem) {
        Random r = new Random();
        int Low = 0;
        int High = 20;
        // nextInt(20) gives 0 to 19; with the nextInt(100000) added below, request codes fall
        // between 0 and 100018, e.g. 7 plus 42000 gives 42007.
        int requestCodePrefix = Low + r.nextInt(High - Low);
        Random ran = new Random();
        int Random_Number = requestCodePrefix + ran.nextInt(100000);

        // Send alert to alarm manager
        String token = avsSetAlertItem.getToken();
        String type = avsSetAlertItem.getType();
        String scheduledTime = avsSetAlertItem.getScheduledTime();
        String macId = avsSetAlertItem.getMacId();
        String deviceName = avsSetAlertItem.getDeviceName();
        final AlertItem finalAlertItem = new AlertItem(Random_Number, token, type, scheduledTime, macId, deviceName);
        Log.d("AlexaAlert", "setAlert AlexaItem to string " + finalAlertItem.toString());

        // Save Alert to sharedpreference.
        ArrayList<AlertItem> existingAlertItems = AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems();
        // Every stored item with the same token is dropped and its alarm and countdown cancelled,
        // so a token that is sent again replaces the old alert instead of being added beside it.
        Iterator iterator = existingAlertItems.iterator();
        AlertItem alert = null;
        while (iterator.hasNext()) {
            alert = (AlertItem) iterator.next();
            if (alert.getToken().equals(finalAlertItem.getToken())) {
                iterator.remove();
                cancelReplacedAlert(alert);
            }
        }
        // The new item goes at the end of the list.
        existingAlertItems.add(finalAlertItem);

        // Check if it is needed to Change Alarm
        if (avsSetAlertItem.getType().equals("ALARM")) {
            Context context = BaseContext.getBaseContext();

            Intent intent = new Intent(context, AlexaAlarmReceiver.class);
            Bundle extras = new Bundle();
            extras.putString("ALERTITEM", AlertItem.getJsonString(finalAlertItem));
            intent.putExtras(extras);
            // The item's own request code keeps this PendingIntent apart from other alerts, and
            // FLAG_UPDATE_CURRENT puts this item's JSON into the extras the receiver will read.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(BaseContext.getBaseContext(), finalAlertItem.getRequestCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device; the time comes from parsing
            // the item's ISO 8601 scheduled time.
            mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    ISO8601.toCalendar(finalAlertItem.getScheduledTime()).getTimeInMillis(), pendingIntent);

        }

        // Saving happens after the replacement, so the stored list now holds this item and no
        // older entry with its token.
        AlexaAlarmSharedPreferenceHelper.setAllTheAlertItems(existingAlertItems);
        // Call the callback
        for (Callback callback : mCallbacks) {
            callback.setAlertSucceeded(avsSetAlertItem.getToken());
        }

        // Set the Notification here if Timer.
        final AlertItem alertItem = finalAlertItem;
        if (finalAlertItem.getType().equals("TIMER")) {
            // The duration is the scheduled time minus now: scheduled 10:05:00 with now 10:00:00
            // gives 300000 ms, and the countdown ticks once each second.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlexaCountDownNotificationTimer timer = new AlexaCountDownNotificationTimer(
                            ISO8601.toCalendar(alertItem.getScheduledTime()).getTimeInMillis() - System.currentTimeMillis(),
                            alertItem);
                    mTimerMap.put(finalAlertItem.getRequestCode(), timer);
                    timer.start();
                }
            });
        }
    }

    /**
     * Removes every stored item with the given token, keeping the last match, and reports failure
     * when none matched; otherwise it cancels that item's alarm, saves the list, reports success
     * and, for a TIMER, stops its countdown and notification.
     */
    public void deleteAlert(final AvsDeleteAlertItem avsDeleteAlertItem) {

        // Save Alert to sharedpreference.
        ArrayList<AlertItem> existingAlertItems = AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems();
        Iterator iterator = existingAlertItems.iterator();
        AlertItem alert = null;
        AlertItem deletedAlertItem = null;
        while (iterator.hasNext()) {
            alert = (AlertItem) iterator.next();
            String token = alert.getToken();
            String token2 = avsDeleteAlertItem.getToken();
            if (token.equals(token2)) {
                iterator.remove();
                deletedAlertItem = alert;
            }
        }
        final AlertItem finalAlertItem = deletedAlertItem;

        // With no match the stored list is left untouched and only deleteAlertFailed is sent.
        if (deletedAlertItem == null) {
            for (Callback callback : mCallbacks) {
                callback.deleteAlertFailed(avsDeleteAlertItem.getToken());
            }
        } else {

            Context context = BaseContext.getBaseContext();

            Intent intent = new Intent(context, AlexaAlarmReceiver.class);
            Bundle extras = new Bundle();
            extras.putString("ALERTITEM", AlertItem.getJsonString(deletedAlertItem));
            intent.putExtras(extras);
            // PendingIntent matching ignores extras, so an intent rebuilt with the same receiver
            // and request code finds the one set in setAlert.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(BaseContext.getBaseContext(), deletedAlertItem.getRequestCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmMgr.cancel(pendingIntent);
            AlexaAlarmSharedPreferenceHelper.setAllTheAlertItems(existingAlertItems);
            for (Callback callback : mCallbacks) {
                callback.deleteAlertSucceeded(avsDeleteAlertItem.getToken());
            }

            if (deletedAlertItem.getType().equals("TIMER")) {

                // Posted to the same handler as the start runnable in setAlert, so a countdown
                // started just before is already in mTimerMap when this runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlexaCountDownNotificationTimer timer = mTimerMap.get(finalAlertItem.getRequestCode());
                        if (timer != null) {
                            cancelTimerNotification(finalAlertItem);
                            timer.cancel();
                            mTimerMap.remove(finalAlertItem.getRequestCode());
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels the alarm and countdown of an item being replaced; its intent has no extras but
     * still matches the original PendingIntent by receiver and request code.
     */
    private void cancelReplacedAlert(final AlertItem oldItem) {
        Intent intent = new Intent(BaseContext.getBaseContext(), AlexaAlarmReceiver.class);
        mAlarmMgr.cancel(PendingIntent.getBroadcast(BaseContext.getBaseContext(), oldItem.getRequestCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes and cancels on the main thread, where the countdown was created, and
                // clears its notification as well.
                AlexaCountDownNotificationTimer timer = mTimerMap.remove(oldItem.getRequestCode());
                if (timer != null) {
                    timer.cancel();
                    cancelTimerNotification(oldItem);
                }
            }
        });
    }

    /**
     * A callback already present by equals is not added again.
     */
    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public void setAlertStarted(AlertItem alertItem) {
        for (Callback callback : mCallbacks) {
            callback.setAlertStarted(alertItem.getToken());
        }
    }

    /**
     * Drops the alert from storage before telling callbacks it stopped.
     */
    public void setAlertStopped(AlertItem alertItem) {
        // Update the sharedpreferance.
        AlexaAlarmSharedPreferenceHelper.deleteAlert(alertItem);
        for (Callback callback : mCallbacks) {
            callback.setAlertStopped(alertItem.getToken());
        }

    }

    public void alertEnterForeground(AlertItem alertItem) {
        for (Callback callback : mCallbacks) {
            callback.alertEnterForeground(alertItem.getToken());
        }

    }

    public void alertEnterBackground(AlertItem alertItem) {
        for (Callback callback : mCallbacks) {
            callback.alertEnterBackground(alertItem.getToken());
        }

    }

    /**
     * Countdown for one TIMER item: each tick rewrites its notification with the time left, and
     * the finish clears the notification, removes itself from mTimerMap and triggers the alarm
     * service.
     */
    private class AlexaCountDownNotificationTimer extends CountDownTimer {

        private AlertItem mAlertItem;

        private String currentConnectedMacId, alertassociatedMacId;

        public AlexaCountDownNotificationTimer(long millisInFuture, AlertItem alertItem) {
            super(millisInFuture, 1000);
            mAlertItem = alertItem;
            SharedPreferences pref = Util.getPreferences(BaseContext.getBaseContext());

            // When both Bluetooth A2DP and a wired headset are on, the wired value wins because it
            // is assigned second; with neither on the field stays null.
            boolean isBluetoothA2DPON = HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn();
            if (isBluetoothA2DPON) {
                currentConnectedMacId = pref.getString("bt_connected_device", null);
            }

            boolean isWiredON = HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn();
            if (isWiredON) {
                currentConnectedMacId = pref.getString("wired_headphones_macid", null);
            }
            alertassociatedMacId = alertItem.getMacId();

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into clock fields, e.g. 3725000 ms gives 1 hr, 2 min, 5
            // sec, shown as "01 hr :02 min :05 sec"; hours wrap at 24, so 25 hours shows as 01.
            long seconds = (millisUntilFinished / 1000) % 60;
            long minutes = (millisUntilFinished / (1000 * 60)) % 60;
            long hours = (millisUntilFinished / (1000 * 60 * 60)) % 24;
            String timerString = String.format("%02d hr :%02d min :%02d sec", hours, minutes, seconds);
            sendTimerNotification(mAlertItem, timerString);

        }

        /**
         * Clears the countdown notification and the map entry before the alarm service takes over
         * the item.
         */
        @Override
        public void onFinish() {
            cancelTimerNotification(mAlertItem);
            mTimerMap.remove(mAlertItem.getRequestCode());
            AlexaAlarmService.triggerAlarm(mAlertItem, null);

        }
    }

    /**
     * Posts or replaces the countdown notification for one item; tapping it opens
     * AlexaTimerNotificationActivity with the item's JSON.
     */
    private void sendTimerNotification(AlertItem alertItem, String title) {
        Intent timerNotificationActivity = new Intent(BaseContext.getBaseContext(), AlexaTimerNotificationActivity.class);
        timerNotificationActivity.putExtra("ALERTITEM", AlertItem.getJsonString(alertItem));
        timerNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager mNotificationManager = (NotificationManager) BaseContext.getBaseContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only-alert-once keeps the per-second updates from sounding each time. Each timer uses its
        // own request code, so with FLAG_UPDATE_CURRENT a tick refreshes only that timer's extras.
        Notification.Builder mBuilder = new Notification.Builder(mContext).setContentText(title)
                    .setContentTitle("Alexa Timer(" + alertItem.getDeviceName() + ")").setSmallIcon(R.drawable.alexa_timer_title_image)
                    .setAutoCancel(false).setOngoing(false).setOnlyAlertOnce(true)
                    .setContentIntent(PendingIntent
                            .getActivity(BaseContext.getBaseContext(), alertItem.getRequestCode(), timerNotificationActivity, PendingIntent.FLAG_UPDATE_CURRENT));
            // Notification channels exist only from Android 8.0, and this builder method is
            // unavailable below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("com.hubbleconnected.vervelife");
            }

        // Using the request code as the id makes each tick replace the previous notification of
        // the same timer.
        mNotificationManager.notify(alertItem.getRequestCode(), mBuilder.build());
    }

    /**
     * Removes the notification posted by sendTimerNotification, found by the item's request code.
     */
    private void cancelTimerNotification(AlertItem alertItem) {
        NotificationManager mNotificationManager = (NotificationManager) BaseContext.getBaseContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(alertItem.getRequestCode());
    }

    /**
     * Sorts a stored item into one of three bands by diff in seconds from Utils.getDateDiff: a
     * positive diff re-arms it, a diff from -1799 to 0 fires it after a short delay, and -1800 or
     * less drops it, e.g. -600 fires and -2700 drops.
     */
    public void resetAlert(final AlertItem finalAlertItem) {
        Log.d(LOG_TAG, "resetAlert AlexaItem to string " + finalAlertItem.toString());
        Date intialDate = new Date(System.currentTimeMillis());
        Date finalDate = ISO8601.toDate(finalAlertItem.getScheduledTime());
        long diff = Utils.getDateDiff(intialDate, finalDate, TimeUnit.SECONDS);

        // ALARM items get a new exact alarm, and TIMER items get a fresh countdown for the
        // remaining time.
        if (diff > 0) {

            if (finalAlertItem.getType().equals("ALARM")) {
                Log.d(LOG_TAG, "regular alarm diff--->" + diff);
                Intent intent = new Intent(BaseContext.getBaseContext(), AlexaAlarmReceiver.class);
                Bundle extras = new Bundle();
                extras.putString("ALERTITEM", AlertItem.getJsonString(finalAlertItem));
                intent.putExtras(extras);

                PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(BaseContext.getBaseContext(), finalAlertItem.getRequestCode(), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                        ISO8601.toCalendar(finalAlertItem.getScheduledTime()).getTimeInMillis(), pendingIntent);

            }

            // Any running countdown and notification for this request code are cancelled on the
            // calling thread before a new countdown is posted, so only one runs per item.
            if (finalAlertItem.getType().equals("TIMER")) {
                cancelTimerNotification(finalAlertItem);
                AlexaCountDownNotificationTimer timer = mTimerMap.get(finalAlertItem.getRequestCode());
                if (timer != null) {
                    timer.cancel();
                }
                mTimerMap.remove(finalAlertItem.getRequestCode());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlexaCountDownNotificationTimer timer = new AlexaCountDownNotificationTimer(
                                ISO8601.toCalendar(finalAlertItem.getScheduledTime()).getTimeInMillis() - System.currentTimeMillis(),
                                finalAlertItem);
                        mTimerMap.put(finalAlertItem.getRequestCode(), timer);
                        timer.start();
                    }
                });

            }
        } else if (diff > -1800) {
            Log.d(LOG_TAG, "trigger alarm diff--->" + diff);
            /* Trigger the event */
            if (System.currentTimeMillis() > mLastAlarmTriggered) {
                Log.d(LOG_TAG, "System.currentTimeMillis() > mLastAlarmTriggered");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlexaAlarmService.triggerAlarm(finalAlertItem, null);
                    }
                }, 5000l);
                mLastAlarmTriggered = System.currentTimeMillis() + 5000l; // Keep
                // delay
                // of 5
                // seconds;
            } else {
                Log.d(LOG_TAG, "Not System.currentTimeMillis() > mLastAlarmTriggered");
                long delay = mLastAlarmTriggered - System.currentTimeMillis() + 3000l;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlexaAlarmService.triggerAlarm(finalAlertItem, null);
                    }
                }, delay);
                mLastAlarmTriggered = System.currentTimeMillis() + delay; // Keep
                // delay
                // of
                // 3
                // seconds
            }

        } else {
            // setAlertStopped repeats this storage delete and then tells callbacks the alert
            // stopped.
            Log.d(LOG_TAG, "delete alarm diff--->" + diff);
            /* Delete the event */
            AlexaAlarmSharedPreferenceHelper.deleteAlert(finalAlertItem);
            AlexaAlert.getInstance().setAlertStopped(finalAlertItem);

        }
    }

    /**
     * Appends to the caller's lists without clearing them: every stored item goes into allalerts,
     * and every item from the manager's active list goes into activearts, each carrying token,
     * type and scheduled time.
     */
    public void fillAlertContext(ArrayList<Event.Context.AllAlert> allalerts, ArrayList<Event.Context.ActiveAlert> activearts) {
        ArrayList<AlertItem> existingAlertItems = AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems();
        for (int i = 0; i < existingAlertItems.size(); i++) {
            AlertItem alert = existingAlertItems.get(i);
            Event.Context.AllAlert event = new Event.Context.AllAlert(alert.getToken(),alert.getType(),alert.getScheduledTime());
            allalerts.add(event);

        }
        ArrayList<AlertItem> activealerts = HubbleAlexaManager.getInstance().getActiveAlertList();
        for (int i = 0; i < activealerts.size(); i++) {
            AlertItem alert = activealerts.get(i);
            Event.Context.ActiveAlert event = new Event.Context.ActiveAlert(alert.getToken(), alert.getType(),alert.getScheduledTime());
            activearts.add(event);

        }

    }

}
