package com.jalbebex.loop.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalbebex.loop.LoopApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash and event reporting: what LoopApplication and the screens hand to CheckinManager reaches
 * the analytics sink as hits.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinManagerTest {

    private static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
    }

    @Test
    public void crashOnAnyThreadIsReportedAsFatalException() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LoopApplication);
        int before = hits().size();

        // The application's uncaught-exception handler reports before handing the crash on.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom", new ArithmeticException("divide by zero"));
            }
        }, "ota-worker");
        worker.start();
        worker.join();

        Map<String, String> hit = null;
        for (Map<String, String> h : hits().subList(before, hits().size())) {
            // Each LoopApplication this JVM has created chains its handler, so any may report it.
            if ("exception".equals(h.get("&t")) && h.get("&exd").endsWith("{ota-worker}")) {
                hit = h;
            }
        }
        assertNotNull("no exception hit for the crash", hit);
        assertEquals("1", hit.get("&exf"));
        // Described by the root cause, where it was thrown, and the crashing thread.
        assertTrue(hit.get("&exd"), hit.get("&exd").startsWith("ArithmeticException (@"));
    }

    @Test
    public void deviceOpsAndDeviceListsAreSentAsHits() {
        Context context = RuntimeEnvironment.getApplication();
        CheckinManager checkin = CheckinManager.getInstance(context);
        int before = hits().size();

        checkin.logDeviceOp(null, "Headset", "SUCCESS", 0L); // no category: not forwarded
        checkin.logDeviceOp("PAIR", "Headset", "FAIL", 1500L);
        checkin.logScreenView("DeviceGalleryFragment");
        checkin.logDevices(null, 0);
        checkin.logDevices(new String[] {"Buds", "Speaker"}, 2);

        List<Map<String, String>> sent = new ArrayList<>();
        for (Map<String, String> h : hits().subList(before, hits().size())) {
            if (!"exception".equals(h.get("&t"))) {
                sent.add(h);
            }
        }
        assertEquals(4, sent.size());
        Map<String, String> op = sent.get(0);
        assertEquals("event", op.get("&t"));
        assertEquals("PAIR", op.get("&ec"));
        assertEquals("Headset", op.get("&ea"));
        assertEquals("FAIL", op.get("&el"));
        assertEquals("1500", op.get("&ev"));
        assertEquals("DeviceGalleryFragment", sent.get(1).get("&cd"));
        assertEquals("no_device", sent.get(2).get("&cd1"));
        assertEquals("0", sent.get(2).get("&cd2"));
        assertEquals("Buds,Speaker", sent.get(3).get("&cd1"));
        // The screen name set once stays on the later hits of the same tracker.
        assertEquals("DeviceGalleryFragment", sent.get(3).get("&cd"));
    }
}
