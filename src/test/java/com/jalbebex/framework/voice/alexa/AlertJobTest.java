/*
 * End-to-end tests of alarms and timers that the cloud sets over the downchannel. setUp signs in
 * with an hour-long token, locks the keyguard, registers a 2000 ms duration for each alert sound,
 * and waits until the downchannel is open, since pushed directives travel over it. tearDown closes
 * the downchannel before stopping the cloud. Each test follows an alert from SetAlert through
 * storage, scheduling, the receiver and the alert service to a ringing screen, checking the events
 * the cloud receives at each step. The helpers stop, ringingScreen and fireAlarm do by hand what
 * Android would do: running the service, opening the screen and pressing stop.
 */
package com.jalbebex.framework.voice.alexa;

import static com.jalbebex.framework.voice.alexa.CloudTestSupport.await;
import static com.jalbebex.framework.voice.alexa.CloudTestSupport.isoIn;
import static com.jalbebex.framework.voice.alexa.CloudTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmActivity;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmReceiver;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmService;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmUIActivity;
import com.jalbebex.framework.voice.alexa.alert.AlexaTimerActivity;
import com.jalbebex.framework.voice.alexa.alert.AlertItem;
import com.jalbebex.framework.voice.alexa.utility.ISO8601;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

/** Alarms and timers set by the voice cloud ring on time and report back. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobTest {
    private VoiceCloudStandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIn = CloudTestSupport.start(3600);
        // The phone is locked when an alert rings.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Robolectric's MediaPlayer shadow only prepares data sources it has info for, so each
        // sound the screens may load is registered here with a 2000 ms duration.
        for (String sound : new String[]{"alarm_default", "alarm_short", "timer_default", "timer_short"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, soundUri(sound)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        manager().startDownChannel();
        await(standIn::isDownchannelOpen);
    }

    /**
     * The stop helper compares this URI with the ringing screen's player data source, so its form
     * must match what the screens set.
     */
    private Uri soundUri(String name) {
        return Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name);
    }

    @After
    public void tearDown() {
        manager().closeOpenDownchannel();
        standIn.stop();
    }

    private void awaitEvent(String name) throws InterruptedException {
        await(() -> standIn.getEventNames().contains(name));
    }

    /** The screen the alert service opens: started directly, or through the full-screen notification. */
    private Intent ringingScreen() {
        // getNextStartedActivity takes the intent off Robolectric's queue. When the service opened
        // no screen directly, the screen comes from the full-screen intent of the notification
        // with id 19. If that notification is absent, the lookup fails with a
        // NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            return started;
        }
        Notification fullScreen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19);
        return shadowOf(fullScreen.fullScreenIntent).getSavedIntent();
    }

    /** Opens the ringing screen, checks its sound and presses its stop button. */
    private void stop(Class<? extends Activity> screen, Intent ring, int cancelId, String sound) throws Exception {
        // setup runs create, start and resume with the ring intent, and the private mPlayer field
        // is read by reflection to check its data source. After the cancel click the activity must
        // be finishing. The remaining lifecycle calls then run onPause, onStop and onDestroy as
        // they would on a device.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, ring).setup();
        java.lang.reflect.Field player = screen.getDeclaredField("mPlayer");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(app, soundUri(sound)), shadowOf((MediaPlayer) player.get(controller.get())).getDataSource());
        controller.get().findViewById(cancelId).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void alarmIsListedRingsOnTimeAndStopReachesTheCloud() throws Exception {
        // isoIn takes seconds from now, so this alarm is due in three seconds.
        String at = isoIn(3);
        standIn.push("Alerts", "SetAlert", VoiceCloudStandIn.alert("alarm-1", "ALARM", at));
        awaitEvent("Alerts.SetAlertSucceeded");

        AlexaAlarmUIActivity list = Robolectric.buildActivity(AlexaAlarmUIActivity.class).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.alexa_alarm_list)).getAdapter().getCount());

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled trigger must equal the alert's ISO time in epoch milliseconds, with no
        // offset added.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(ISO8601.toCalendar(at).getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm manager fires: receiver, then the alert service decides to ring.
        new AlexaAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // Robolectric records services started by the receiver but does not run them. The recorded
        // intent is therefore handed to the alert service by hand, and handleIntent does the
        // service's work on this thread.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AlexaAlarmService.class, serviceIntent).create().handleIntent();
        awaitEvent("Alerts.AlertStarted");
        // AlertStarted is awaited first, so the screen intent or its notification exists before
        // ringingScreen looks for it.
        Intent ring = ringingScreen();
        assertEquals(AlexaAlarmActivity.class.getName(), ring.getComponent().getClassName());

        stop(AlexaAlarmActivity.class, ring, R.id.alexa_alarm_cancel, "alarm_default");
        awaitEvent("Alerts.AlertStopped");
        // Stopping removes the alert from the stored list as well as telling the cloud.
        assertTrue(AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().isEmpty());
    }

    /** The alarm manager fires an alarm: the receiver takes a wake lock and the alert service decides. */
    private PowerManager.WakeLock fireAlarm(String token) {
        AlertItem alarm = new AlertItem(1, token, "ALARM", isoIn(0), "00:11:22:33:44:55", "Escape 500 ANC");
        new AlexaAlarmReceiver().onReceive(app, new Intent().putExtra("ALERTITEM", AlertItem.getJsonString(alarm)));
        // The lock is read after the receiver runs and before the service does. This lets the
        // caller see whether the service left it held once handleIntent returns.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        Robolectric.buildIntentService(AlexaAlarmService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
        return wakeLock;
    }

    @Test
    public void alarmWithABluetoothHeadsetKeepsTheDeviceAwakeUntilTheHeadsetCheck() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // The headset proxy has not answered yet.
        assertTrue(fireAlarm("alarm-4").isHeld());
        // A proxy that answers at once: the check is done and the device may sleep.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        // A new token keeps the second alarm apart from the first. With a headset proxy set, the
        // check finishes inside the service and the lock is released.
        assertFalse(fireAlarm("alarm-5").isHeld());
    }

    @Test
    public void timerInTheBackgroundCountsDownInItsNotificationRingsAndStops() throws Exception {
        // A single running process for this app with cached importance makes the app look to be in
        // the background, which sends the timer down its notification path.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        standIn.push("Alerts", "SetAlert", VoiceCloudStandIn.alert("timer-1", "TIMER", isoIn(3)));
        awaitEvent("Alerts.SetAlertSucceeded");

        // Main-looper time is advanced by hand. One second lets the countdown notification post,
        // and its title carries the headset name from the sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification countdown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alexa Timer(Escape 500 ANC)", shadowOf(countdown).getContentTitle().toString());

        // Four more seconds take the clock past the three-second timer, so it rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitEvent("Alerts.AlertStarted");
        // In the background the timer rings through its full-screen notification.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Intent ring = ringingScreen();
        assertEquals(AlexaTimerActivity.class.getName(), ring.getComponent().getClassName());
        // The ringing intent carries the alert as JSON under ALERTITEM, the same extra the
        // receiver's intents use.
        assertTrue(ring.hasExtra("ALERTITEM"));

        stop(AlexaTimerActivity.class, ring, R.id.alexa_timer_cancel, "timer_default");
        awaitEvent("Alerts.AlertStopped");
    }

    @Test
    public void alertsRungOverBluetoothScoPutTheAudioModeBackWhenStopped() throws Exception {
        // With the SCO link on, each ringing screen switches the audio mode to in-call and must
        // put it back to normal once stopped. The alarm and then the timer run through the
        // parallel arrays by index. Each pass builds the ring intent from the stored item instead
        // of firing the alarm. It also waits for the list to empty, so the next pass's size check
        // of 1 holds.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setBluetoothScoOn(true);
        String[][] alerts = {{"alarm-3", "ALARM"}, {"timer-3", "TIMER"}};
        Class<?>[] screens = {AlexaAlarmActivity.class, AlexaTimerActivity.class};
        int[] cancelIds = {R.id.alexa_alarm_cancel, R.id.alexa_timer_cancel};
        for (int i = 0; i < alerts.length; i++) {
            standIn.push("Alerts", "SetAlert", VoiceCloudStandIn.alert(alerts[i][0], alerts[i][1], isoIn(60)));
            await(() -> AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().size() == 1);
            Intent ring = new Intent().putExtra("ALERTITEM", AlertItem.getJsonString(AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().get(0)));
            // asSubclass is needed because the screens array is typed Class<?>.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), ring).setup();
            assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
            controller.get().findViewById(cancelIds[i]).performClick();
            controller.pause().stop().destroy();
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            await(() -> AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().isEmpty());
        }
    }

    @Test
    public void deleteAlertRemovesItBeforeItRings() throws Exception {
        // Due in a minute, so it is still pending when it is deleted.
        standIn.push("Alerts", "SetAlert", VoiceCloudStandIn.alert("alarm-2", "ALARM", isoIn(60)));
        awaitEvent("Alerts.SetAlertSucceeded");
        standIn.push("Alerts", "DeleteAlert", VoiceCloudStandIn.token("alarm-2"));
        awaitEvent("Alerts.DeleteAlertSucceeded");
        assertTrue(AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().isEmpty());
        // Deleting also cancels the scheduled alarm, not only the stored entry.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // A second delete finds nothing and says so.
        standIn.push("Alerts", "DeleteAlert", VoiceCloudStandIn.token("alarm-2"));
        awaitEvent("Alerts.DeleteAlertFailed");
    }
}
