/*
 * Tests of two rules in the alert store, run with a signed-in headset and a VoiceCloudStandIn that
 * records events. One test sets the same token twice through AlexaAlert and reads the stored list
 * back. The other seeds alerts that are already late, calls resetAlerts, and reads from the
 * recorded events which ones were stopped and which rang.
 */
package com.jalbebex.framework.voice.alexa;

import static com.jalbebex.framework.voice.alexa.CloudTestSupport.await;
import static com.jalbebex.framework.voice.alexa.CloudTestSupport.isoIn;
import static com.jalbebex.framework.voice.alexa.CloudTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalbebex.framework.voice.alexa.alert.AlertItem;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlert;
import com.jalbebex.framework.voice.alexa.interfaces.alerts.AvsSetAlertItem;
import com.jalbebex.framework.voice.cloud.VoiceCloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Rules the alert jobs rest on: the stored alert list and what happens to alerts found late. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    private VoiceCloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = CloudTestSupport.start(3600);
        // Called only so the manager exists before each test; the returned value is not kept.
        manager();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void storedListKeepsOneEntryPerTokenAndWholeFields() {
        AlexaAlert alert = AlexaAlert.getInstance();
        // The same token is set twice, 600 and then 900 seconds ahead. The second call replaces
        // the first rather than adding an entry, and the slashes and plus sign survive storage
        // unchanged.
        alert.setAlert(new AvsSetAlertItem("a/b+c", null, "ALARM", isoIn(600), "mac", "Den/2"));
        alert.setAlert(new AvsSetAlertItem("a/b+c", null, "ALARM", isoIn(900), "mac", "Den/2"));
        ArrayList<AlertItem> stored = AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems();
        assertEquals(1, stored.size());
        assertEquals("a/b+c", stored.get(0).getToken());
        assertEquals("Den/2", stored.get(0).getDeviceName());
        assertEquals("ALARM", stored.get(0).getType());
    }

    @Test
    public void lateAlertsRingWithinHalfAnHourAndAreDroppedAfter() throws Exception {
        // One alert is an hour late and one is ten minutes late. After resetAlerts the hour-late
        // one is stopped and removed, while the ten-minute one stays stored and has not started
        // yet.
        AlertItem longGone = new AlertItem(1, "old", "ALARM", isoIn(-3600), CloudTestSupport.MAC, "Escape 500 ANC");
        AlertItem justMissed = new AlertItem(2, "recent", "ALARM", isoIn(-600), CloudTestSupport.MAC, "Escape 500 ANC");
        AlexaAlarmSharedPreferenceHelper.setAllTheAlertItems(new ArrayList<>(Arrays.asList(longGone, justMissed)));

        AlexaAlarmSharedPreferenceHelper.resetAlerts();
        await(() -> standIn.getEventNames().contains("Alerts.AlertStopped"));
        assertEquals(1, AlexaAlarmSharedPreferenceHelper.getAllTheAlertItems().size());
        assertFalse(standIn.getEventNames().contains("Alerts.AlertStarted"));

        // The one missed by ten minutes rings five seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> standIn.getEventNames().contains("Alerts.AlertStarted"));
        // The event carrying the quoted token shows that it was the recent alert that rang.
        assertTrue(standIn.getEvents().toString().contains("\"recent\""));
    }
}
