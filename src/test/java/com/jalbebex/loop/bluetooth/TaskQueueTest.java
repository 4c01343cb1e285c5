/*
 * Starts a discovery task, queues four tasks while its scan runs, then reads the order in which
 * the service reports task starts through a local TASK_STARTED receiver. The expected order
 * follows from the queue's rules. The second UNPAIR_DEVICE, at priority 1, is dropped as a
 * duplicate, so UNPAIR_DEVICE keeps priority 10; GATT_REFRESH at 5 runs before it and PAIR_DEVICE
 * at 50 runs last. The pairing also ends the scan early.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service's task queue: lower priority values run first, a task already queued is not queued
 * twice, and a pairing with a higher value interrupts a running scan.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /**
     * Sets the queue-priority extra on the intent in place and returns the same intent.
     */
    private static Intent withPriority(Intent i, int priority) {
        i.putExtra("priority", priority);
        return i;
    }

    @Test
    public void queuedTasksRunByPriorityAndPairingInterruptsScan() throws Exception {
        Context app = BtTestSupport.signedInPhone();
        BluetoothDevice d = BtTestSupport.headset("00:11:22:33:44:50", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        final List<String> started = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("com.jalbebex.loop.bluetoothservice.action.TASK_STARTED");
        // With a data scheme in the filter, only TASK_STARTED intents whose data URI has that
        // scheme match; the task's action is the URI's last path segment.
        filter.addDataScheme("motoloop");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, leaving bare names such as PAIR_DEVICE.
                started.add(intent.getData().getLastPathSegment().replace("com.jalbebex.loop.bluetoothservice.action.", ""));
            }
        }, filter);

        Intent scan = BtTestSupport.discoveryTask("Drake");
        ServiceController<BluetoothService> service = BtTestSupport.start(scan);
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Wall-clock start of the scan, for the check that it ended early.
        long scanStarted = System.currentTimeMillis();

        BtTestSupport.send(service, withPriority(BtTestSupport.task("UNPAIR_DEVICE", d), 10));
        BtTestSupport.send(service, withPriority(BtTestSupport.task("GATT_REFRESH", d), 5));
        BtTestSupport.send(service, withPriority(BtTestSupport.task("UNPAIR_DEVICE", d), 1));
        BtTestSupport.send(service, withPriority(BtTestSupport.task("PAIR_DEVICE", d), 50));

        // Four starts in all: the discovery plus three queued tasks, with the duplicate unpair not
        // counted.
        await(() -> started.size() == 4);
        assertEquals(Arrays.asList("START_DISCOVERY", "GATT_REFRESH", "UNPAIR_DEVICE", "PAIR_DEVICE"), started);
        // the 7 s scan was cut short by the pairing
        await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Less than 7000 ms since the scan started means it ended before its full run.
        assertEquals(true, System.currentTimeMillis() - scanStarted < 7000);
    }
}
