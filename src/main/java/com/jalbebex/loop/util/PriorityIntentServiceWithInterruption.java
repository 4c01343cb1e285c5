/*
 * Runs started intents one at a time on a private background thread, in priority order rather than
 * arrival order. onStart builds a QueueItem keyed by task id and drops it if the same id is
 * already queued or running. Otherwise it either sets an alarm when a "delay" extra is present or
 * hands the item to nQueueItem. ServiceHandler polls the head of the queue, wraps onHandleIntent
 * in before and after broadcasts, and reports busy and free states through the local broadcast
 * manager. mQueue and mCurrentItem are shared between the main thread and the handler thread, and
 * subclasses supply ids, priorities, interruption policy and broadcast intents.
 */
package com.jalbebex.loop.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingService;
import com.google.common.primitives.Ints;
import com.jalbebex.framework.voice.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public abstract class PriorityIntentServiceWithInterruption extends InjectingService {
    private static final String TAG = "LoopUI."
            + PriorityIntentServiceWithInterruption.class.getSimpleName();

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private String mName;
    @Inject
    protected LocalBroadcastManager mBroadcastManager;
    @Inject
    protected AlarmManager mAlarmManager;

    public PriorityIntentServiceWithInterruption(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26, a service started with startForegroundService must call startForeground
        // soon after it starts, so the notification is posted here and again in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService();
        }
        HandlerThread thread = new HandlerThread(
                PriorityIntentServiceWithInterruption.class.getSimpleName() + ".FG["
                        + mName + "]");
        thread.start();

        // getLooper blocks until the new thread has prepared its looper, so the handler is bound
        // to a running loop before any start request can post to it.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Log.d(TAG, "Service created");
    }

    /**
     * QueueItem equality uses only taskId, so a probe carrying just the id matches a queued item
     * whatever its priority or startId; the running item and alarmed items are not checked.
     */
    protected final boolean isTaskQueued(Intent intent) {
        QueueItem dummyItem = new QueueItem();
        dummyItem.taskId = getTaskId(intent);
        return mQueue.contains(dummyItem);
    }

    protected abstract Intent getBusyIntent();

    protected abstract Intent getFreeIntent();

    protected abstract String getTaskId(Intent intent);

    protected abstract int getPriority(Intent intent);

    protected abstract void onHandleIntent(Intent intent);

    protected abstract boolean shouldInterrupt(Intent currIntent, Intent queueIntent);

    protected abstract boolean interrupt(Intent currIntent);

    protected abstract void onPreviewIntent(Intent intent);

    protected abstract boolean shouldStopOnEmptyQueue();

    protected abstract Intent getOnBeforeTaskIntent(Intent intent);

    protected abstract Intent getOnAfterTaskIntent(Intent intent);

    @Override
    public void onStart(Intent intent, int startId) {
        QueueItem item = new QueueItem();
        item.intent = intent;
        item.startId = startId;
        // An explicit int "priority" extra overrides the subclass value, and getPriority(intent)
        // only supplies the default.
        item.priority = intent.getIntExtra("priority", getPriority(intent));
        item.taskId = getTaskId(intent);

        if (mQueue.contains(item)) {
            Log.d(TAG, "Skipping queued task: " + item);
            return;
        }

        // A task with the running task's id is dropped unless the intent carries "reschedule",
        // which lets a running task queue a fresh run of itself.
        if (item.equals(mCurrentItem) && !intent.hasExtra("reschedule")) {
            Log.d(TAG, "Skipping current task: " + item);
            return;
        }

        // A delayed task is parked in mAlarms until the alarm re-delivers its intent. That intent
        // no longer has "delay", so it reaches nQueueItem, which removes the entry. Example: delay
        // 5000 sets an alarm for elapsedRealtime() + 5000 ms.
        if (intent.hasExtra("delay")) {
            if (mAlarms.containsKey(item)) {
                Log.d(TAG, "Skipping alarmed task: " + item);
            } else {
                int delayMillis = intent.getIntExtra("delay", 0);
                // The extra must be stripped before the intent is wrapped in the PendingIntent;
                // otherwise the re-delivered intent would be delayed again instead of queued.
                intent.removeExtra("delay");

                // startId serves as the request code. From API 26 the alarm has to start the
                // service as a foreground service.
                PendingIntent alarmPi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(this, item.startId, intent, 0)
                        : PendingIntent.getService(this, item.startId, intent, 0);
                Log.d(TAG, "Delaying task for " + delayMillis + " ms: " + item);
                mAlarms.put(item, alarmPi);
                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device when the alarm is due.
                mAlarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayMillis,
                        alarmPi);
            }
        } else {
            nQueueItem(item);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService();
        }
        onStart(intent, startId);
        Log.e(TAG, " onstartcommand in PriorityIntentServiceWithInterrruption");
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending handler messages are removed before the looper quits, so no further queued task
        // is started after destruction.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceLooper.quit();
        mQueue.clear();
        Log.d(TAG, "Service gone");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("PriorityIntentService: NTR");
    }

    /**
     * An item's identity is its taskId alone. priority and startId only decide order in mQueue, so
     * two intents with the same id count as one task in mQueue, mAlarms and mCurrentItem checks.
     */
    private static final class QueueItem {
        int startId;
        int priority;
        String taskId;
        Intent intent;

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null) {
                return false;
            } else if (getClass() != object.getClass()) {
                return false;
            }
            QueueItem other = (QueueItem) object;
            if (taskId == null) {
                if (other.taskId != null) {
                    return false;
                }
            } else if (!taskId.equals(other.taskId)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mirrors equals by hashing only taskId; a null id yields 31 * 1 + 0 = 31.
            result = prime * result + ((taskId == null) ? 0 : taskId.hashCode());
            return result;
        }

        public String toString() {
            // For example, priority 2, startId 7 and taskId "sync" print as "[2, 7] sync".
            return "[" + priority + ", " + startId + "] " + taskId;
        }
    }

    /**
     * Written by the handler thread and read on the main thread in onStart and nQueueItem;
     * volatile makes each write visible across the two threads.
     */
    volatile QueueItem mCurrentItem = null;
    private Comparator<QueueItem> mPriorityComparator = new Comparator<QueueItem>() {
        public int compare(QueueItem lhs, QueueItem rhs) {
            // A lower priority value comes first, with ties broken by the earlier startId.
            // Example: (1, 9) precedes (2, 3), and (2, 3) precedes (2, 5).
            return lhs.priority != rhs.priority
                    ? Ints.compare(lhs.priority, rhs.priority)
                    : Ints.compare(lhs.startId, rhs.startId);
        }
    };

    /**
     * Initial capacity 11 with no bound. contains and remove rely on equals, so lookups match by
     * taskId while ordering uses the comparator.
     */
    private PriorityBlockingQueue<QueueItem> mQueue = new PriorityBlockingQueue<QueueItem>(11,
            mPriorityComparator);

    /**
     * Only onStart and nQueueItem touch this map, and both run in the service's start path.
     */
    private HashMap<QueueItem, PendingIntent> mAlarms = new HashMap<QueueItem, PendingIntent>();

    private void nQueueItem(QueueItem item) {
        // Cancelling a pending alarm for the same id first keeps a task queued directly from
        // running a second time when its alarm fires.
        PendingIntent pi = mAlarms.remove(item);
        if (pi != null) {
            Log.d(TAG, "Canceling alarm for item: " + item);
            mAlarmManager.cancel(pi);
        }

        if (!mQueue.contains(item)) {
            // The busy broadcast goes out only when this item is the first one waiting in the
            // queue.
            if (mQueue.isEmpty()) {
                mBroadcastManager.sendBroadcast(getBusyIntent());
                Log.v(TAG, "Getting busy");
            }

            // The handler thread may clear the current item at any time, so read it once
            QueueItem currentItem = mCurrentItem;
            // Interruption is considered only when the new item's priority value is greater than
            // the running item's, and the subclass then decides through shouldInterrupt.
            if (currentItem != null &&
                    currentItem.priority < item.priority &&
                    shouldInterrupt(currentItem.intent, item.intent)) {
                interrupt(currentItem.intent);
            }

            Log.v(TAG, "Queued task: " + item);
            mQueue.add(item);
            onPreviewIntent(item.intent);
            // One message is posted per queued item, and each message polls one item; a message
            // that finds the queue empty just logs and returns.
            mServiceHandler.sendEmptyMessage(0);
        } else {
            Log.v(TAG, "Skipping duplicate task: " + item);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // poll rather than take, so the handler thread never blocks inside handleMessage
            // waiting for work.
            mCurrentItem = mQueue.poll();
            if (mCurrentItem == null) {
                Log.d(TAG, "Null task");
                return;
            }

            Log.v(TAG, "Starting task: " + mCurrentItem);
            mBroadcastManager.sendBroadcast(
                    getOnBeforeTaskIntent(mCurrentItem.intent));
            onHandleIntent(mCurrentItem.intent);
            Log.v(TAG, "Task complete: " + mCurrentItem);
            mBroadcastManager.sendBroadcast(
                    getOnAfterTaskIntent(mCurrentItem.intent));
            mCurrentItem = null;

            // The free broadcast follows any task that leaves the queue empty; the subclass
            // decides whether the service then stops itself.
            if (mQueue.isEmpty()) {
                mBroadcastManager.sendBroadcast(getFreeIntent());
                Log.v(TAG, "Now I'm free");

                if (shouldStopOnEmptyQueue()) {
                    stopSelf();
                }
            }
        }
    }
    /**
     * Builds a notification with a custom layout whose click opens the splash activity, resolved
     * by class name. If that class cannot be loaded, the exception is printed and startForeground
     * is not called.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent notificationIntent = new Intent(this, Class.forName("com.jalbebex.loop.ui.signin.SplashActivity"));
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent intent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
                contentView.setOnClickPendingIntent(R.id.notification_layout, intent);
                Notification notification = new NotificationCompat.Builder(this, "com.hubbleconnected.vervelife")
                        .setSmallIcon(R.drawable.hubble_notification_icon)
                        .setCustomContentView(contentView)
                        .build();
                startForeground(18, notification);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
