/*
 * Checks one heartbeat cycle for a stored BLE headset that is disconnected and has ring-phone on.
 * Starting the service with a heartbeat task sets a repeating half-hour alarm and starts an LE
 * scan. One scan result for the headset then leads to two startService calls: a GATT connect for
 * its address and a reschedule of the heartbeat. Handing the reschedule back to the service turns
 * it into a one-shot alarm about seven seconds out that fires the next heartbeat.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLE heartbeat: while a stored BLE headset is away it scans, asks the service to reconnect
 * what it sees, and schedules the next beat.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void heartbeatReconnectsSeenHeadsetAndReschedulesItself() throws Exception {
        Context app = BtTestSupport.signedInPhone();
        BluetoothDevice buds = BtTestSupport.headset("00:11:22:33:44:20", "Drake", BluetoothDevice.DEVICE_TYPE_LE);
        Device<?> stored = ((BaseProduct<?>) PluginManager.get().getProductForProductId("Drake"))
                .getOrCreateDeviceForProductSpecificId(app.getContentResolver(), "00:11:22:33:44:20");
        // The heartbeat looks for a disconnected row, and the row is saved only after both fields
        // are set.
        stored.connectionState = ConnectionState.DISCONNECTED;
        // ring-phone on: the app keeps the heartbeat going while in the background
        stored.slowBundle.ringPhoneEnabled = true;
        stored.save(app);

        ServiceController<BluetoothService> service = BtTestSupport.start(BtTestSupport.task("BLE_HEARTBEAT", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the pacemaker alarm set when the service starts
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.getNextScheduledAlarm().interval);

        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // One result for the stored headset, delivered to the service's only scan callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(buds, -50, new byte[]{2, 1, 6});

        List<Intent> started = new ArrayList<>();
        // Keeps draining queued startService calls into started until at least two have arrived,
        // since they may be queued at different times.
        await(() -> {
            Intent i;
            while ((i = shadowOf((android.app.Application) app).getNextStartedService()) != null) started.add(i);
            return started.size() >= 2;
        });
        Intent reschedule = null;
        Intent connect = null;
        // Picks each intent by its mark: the reschedule carries a reschedule extra and the connect
        // has the connect action; if several match, the last one wins.
        for (Intent i : started) {
            if (i.hasExtra("reschedule")) reschedule = i;
            if ("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE".equals(i.getAction())) connect = i;
        }
        assertNotNull(connect);
        assertEquals("00:11:22:33:44:20", BluetoothDeviceDelegate.get(connect).getAddress());
        assertEquals(GattEnabled.class, connect.getSerializableExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER"));
        assertNotNull(reschedule);

        // the system hands the reschedule to the service, which holds it until its delay is over
        long before = SystemClock.elapsedRealtime();
        BtTestSupport.send(service, reschedule);
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // A zero interval marks a one-shot alarm, which tells the held heartbeat apart from
            // the repeating pacemaker.
            if (a.interval == 0) next = a;
        }
        assertNotNull(next);
        // The trigger must land 7000 to 7999 ms after the send.
        assertTrue(next.triggerAtTime - before >= 7000 && next.triggerAtTime - before < 8000);
        Intent held = shadowOf(next.operation).getSavedIntent();
        assertEquals("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT", held.getAction());
        // The intent the alarm will fire is a plain heartbeat task without the delay extra.
        assertTrue(!held.hasExtra("delay"));
    }
}
