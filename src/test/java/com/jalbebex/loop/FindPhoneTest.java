/*
 * Launches a find through FindPhoneLauncher, builds the FindActivity it started, and reads the
 * activity's private player to check that the alarm rings. One test stops the ring with the
 * screen's button, then checks the FIND_FINISHED broadcast and that a second find can start. The
 * other cancels from the headset side: CancelFind starts the activity again, and handing it that
 * intent ends the ring.
 */
package com.jalbebex.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import com.jalbebex.loop.ui.find.FindActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * Job: a find-phone press from the headset starts FindActivity, which rings until the user stops
 * it; stopping sends FIND_FINISHED, which lets the next find start.
 */
@RunWith(RobolectricTestRunner.class)
public class FindPhoneTest {
    /**
     * Set anew before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the default alarm sound a length of 3000 ms and no preparation delay, so the
        // player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Reads FindActivity's private mPlayer, which is null once the ring has been stopped and the
     * player dropped.
     */
    private static MediaPlayer player(FindActivity activity) throws Exception {
        Field f = FindActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(activity);
    }

    @Test
    public void findRingsUntilStopped() throws Exception {
        FindPhoneLauncher.LaunchFind(app);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(FindActivity.ACTION_SHOW, show.getAction());

        // setup() takes the activity to resumed, by which point the ring has started.
        FindActivity activity = Robolectric.buildActivity(FindActivity.class, show).setup().get();
        assertTrue(player(activity).isPlaying());

        activity.findViewById(R.id.find_phone_stop).performClick();
        // Runs the work the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player(activity));
        assertTrue(activity.isFinishing());
        // Takes the first broadcast sent, so FIND_FINISHED must come before any other.
        assertEquals(FindActivity.ACTION_FIND_FINISHED,
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        // the launcher took the broadcast: a new press starts a new find
        FindPhoneLauncher.LaunchFind(app);
        assertEquals(FindActivity.ACTION_SHOW, shadowOf(app).getNextStartedActivity().getAction());
        // Ends the second find, so nothing is left ringing.
        FindPhoneLauncher.CancelFind(app);
    }

    @Test
    public void cancelFromHeadsetEndsTheRing() throws Exception {
        FindPhoneLauncher.LaunchFind(app);
        ActivityController<FindActivity> controller =
                Robolectric.buildActivity(FindActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(player(controller.get()).isPlaying());

        FindPhoneLauncher.CancelFind(app);
        // CancelFind started FindActivity again; newIntent hands that intent to the running
        // activity instead of building a new one.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertNull(player(controller.get()));
        assertTrue(controller.get().isFinishing());
    }
}
