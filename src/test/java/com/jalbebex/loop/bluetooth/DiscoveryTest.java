/*
 * Checks the service's discovery task in three cases: classic discovery reporting one matching
 * headset through a local BT_FOUND broadcast, a signed-out phone on which the service stops itself
 * without scanning, and a BLE scan reporting BLE_FOUND. Each test starts the service with
 * BtTestSupport.discoveryTask and waits until the service is listening, through either its
 * discovery receiver or an LE scan callback. It then feeds results the way the system or the
 * adapter would.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The add-device screens ask the service to discover; a matching headset comes back as found. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Context of the phone set up as signed in; the signed-out test flips that setting afterwards.
     */
    private Context app;

    @Before
    public void setUp() {
        app = BtTestSupport.signedInPhone();
    }

    @Test
    public void classicDiscoveryFindsHeadsetAndSendsBtFound() throws Exception {
        // Subscribed before the task starts, so no BT_FOUND broadcast is missed.
        List<Intent> found = BtTestSupport.localBroadcasts("com.jalbebex.loop.bluetoothservice.action.BT_FOUND");
        Intent task = BtTestSupport.discoveryTask("o2");
        BtTestSupport.start(task);
        // ACTION_FOUND broadcasts sent before this receiver registers would be lost.
        await(() -> BtTestSupport.receiverRegistered(BlockOnDiscoveryReceiver.class));

        BluetoothDevice other = BtTestSupport.headset("00:11:22:33:44:01", "SomeSpeaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice loop = BtTestSupport.headset("00:11:22:33:44:02", "VerveLoop", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Two finds in order, a non-matching one first and then one whose name matches the
        // requested product; only the second should be reported.
        for (BluetoothDevice d : new BluetoothDevice[]{other, loop}) {
            Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
            // EXTRA_RSSI is a short extra, hence the cast, and the report must carry it through
            // unchanged as -40.
            i.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
            app.sendBroadcast(i);
        }
        await(() -> !found.isEmpty());

        assertEquals(1, found.size());
        assertEquals("00:11:22:33:44:02", BluetoothDeviceDelegate.get(found.get(0)).getAddress());
        assertEquals(-40, found.get(0).getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0));
        // After a match, the service has stopped classic discovery on the shadow adapter.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void signedOutServiceScansNothingAndStops() throws Exception {
        // Clears the sign-in setting before the service starts, so the task sees a signed-out
        // phone.
        com.jalbebex.loop.util.LoopPreference.get().setupCfg(app, "SignInCfg", false);
        Intent task = BtTestSupport.discoveryTask("Drake");
        org.robolectric.android.controller.ServiceController<com.jalbebex.loop.BluetoothService> service = BtTestSupport.start(task);
        // The service is expected to call stopSelf; the LE callback list is then checked empty,
        // showing that no scan was started.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leScanFindsBleHeadsetAndSendsBleFound() throws Exception {
        List<Intent> found = BtTestSupport.localBroadcasts("com.jalbebex.loop.bluetoothservice.action.BLE_FOUND");
        Intent task = BtTestSupport.discoveryTask("Drake");
        BtTestSupport.start(task);
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        BluetoothDevice buds = BtTestSupport.headset("00:11:22:33:44:03", "Drake", BluetoothDevice.DEVICE_TYPE_LE);
        // getSingleLeScanCallback expects exactly one registered callback, the service's scan.
        BluetoothAdapter.LeScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Delivers one result straight to the service's callback, with RSSI -55 and a short scan
        // record.
        cb.onLeScan(buds, -55, new byte[]{2, 1, 6});
        await(() -> !found.isEmpty());

        assertEquals("00:11:22:33:44:03", BluetoothDeviceDelegate.get(found.get(0)).getAddress());
        // the first match ends the scan
        await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
