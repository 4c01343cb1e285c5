/*
 * Drives the service's pair, unpair, connect and disconnect tasks for one classic headset against
 * Robolectric's shadow adapter, then checks the stored device row and the local broadcasts. setUp
 * stores the device row and registers one local receiver per task action, so each test can wait on
 * `completed` for a task's completion broadcast. Each step runs in the same order: send the task,
 * wait until the service is listening, play the system broadcast that the real stack would send,
 * then wait for the stored state to follow.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.PairState;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Pair, unpair, connect and disconnect of a classic headset: the service acts on the (shadow)
 * adapter, the system's broadcasts come back, and the device row and the UI's broadcasts follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Hardware address of the headset, and also the product-specific id under which its device row
     * is stored and looked up.
     */
    private static final String ADDRESS = "00:11:22:33:44:10";
    private Context app;
    private BluetoothDevice headset;
    /**
     * Full action names of the tasks whose completion broadcast has arrived, in arrival order; the
     * receivers from setUp fill it and await polls it.
     */
    private final List<String> completed = new ArrayList<>();

    @Before
    public void setUp() {
        app = BtTestSupport.signedInPhone();
        headset = BtTestSupport.headset(ADDRESS, "VerveLoop", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // the add-device screen stores the headset before asking for a pairing
        BaseProduct<?> o2 = (BaseProduct<?>) PluginManager.get().getProductForProductId("o2");
        // The row must exist before the tasks run, because unpair is checked by the row's removal
        // and connect by its connectionState.
        o2.getOrCreateDeviceForProductSpecificId(app.getContentResolver(), ADDRESS).save(app);
        // Each action gets its own receiver with that action's completion filter, so each
        // completion is recorded under its own action.
        for (String action : new String[]{"PAIR_DEVICE", "UNPAIR_DEVICE", "CONNECT_DEVICE", "DISCONNECT_DEVICE"}) {
            // A fresh final local on each pass, so each anonymous receiver captures its own action
            // name.
            final String full = "com.jalbebex.loop.bluetoothservice.action." + action;
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    completed.add(full);
                }
            }, BluetoothServiceActions.getTaskCompleteIntentFilter(full));
        }
    }

    /** The system's bond broadcast, and VoiceService's relay of it to BluetoothReceiver (O+). */
    private void bondChanged(int state) {
        // The shadow's bond state is set first, so code that reads getBondState while handling
        // either broadcast sees the new state.
        shadowOf(headset).setBondState(state);
        Intent system = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        system.putExtra(BluetoothDevice.EXTRA_DEVICE, headset);
        system.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        app.sendBroadcast(system);
        Intent relay = new Intent("com.hubbleconnected.vervelife.action.BOND_STATE_CHANGED");
        // The relay is explicit, addressed to BluetoothReceiver by class, and carries the same
        // device and bond-state extras as the system broadcast.
        relay.setClass(app, BluetoothReceiver.class);
        relay.putExtras(system);
        app.sendBroadcast(relay);
    }

    /**
     * Looks the row up by address and returns null once it is gone, which is how the unpair step
     * is checked.
     */
    private Device<?> stored() {
        return PluginManager.get().getDeviceForProductSpecificId(ADDRESS);
    }

    @Test
    public void pairThenUnpairChangesTheStoredDevice() throws Exception {
        // Subscribed before the service starts, so the removal broadcast sent during unpair is
        // captured.
        List<Intent> removed = BtTestSupport.localBroadcasts(Device.ACTION_DEVICE_REMOVED);
        ServiceController<BluetoothService> service = BtTestSupport.start(BtTestSupport.task("PAIR_DEVICE", headset));
        // A bond broadcast sent before this receiver registers would reach no one, and the pair
        // task would not complete.
        await(() -> BtTestSupport.receiverRegistered(LockOnBondStateChangeReceiver.class));
        bondChanged(BluetoothDevice.BOND_BONDED);
        await(() -> completed.contains("com.jalbebex.loop.bluetoothservice.action.PAIR_DEVICE"));
        // The stored row is polled rather than asserted, which gives its update time to land after
        // the completion broadcast.
        await(() -> stored().pairState == PairState.PAIRED);

        shadowOf(headset).setCreatedBond(true);
        BtTestSupport.send(service, BtTestSupport.task("UNPAIR_DEVICE", headset));
        await(() -> BtTestSupport.receiverRegistered(LockOnBondStateChangeReceiver.class));
        bondChanged(BluetoothDevice.BOND_NONE);
        await(() -> completed.contains("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE"));
        assertNull("unpairing forgets the headset", stored());
        // get(0) needs at least one DEVICE_REMOVED broadcast, and its device-id extra is the
        // headset's address.
        assertEquals(ADDRESS, removed.get(0).getStringExtra("com.jalbebex.loop.extra.DEVICE_ID"));
    }

    @Test
    public void connectThenDisconnectChangesTheStoredState() throws Exception {
        // A shadow headset-profile proxy handed out for HEADSET, so the classic connect and
        // disconnect act on it and the test can read its connection state.
        BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        // Started with a heartbeat task and no device; the connect and disconnect tasks are then
        // delivered to this running instance.
        ServiceController<BluetoothService> service = BtTestSupport.start(BtTestSupport.task("BLE_HEARTBEAT", null));

        Intent connect = BtTestSupport.task("CONNECT_DEVICE", headset);
        // The BluetoothEnabled enabler extra selects the classic, profile-based connect path.
        connect.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", BluetoothEnabled.class);
        BtTestSupport.send(service, connect);
        await(() -> completed.contains("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE"));
        assertEquals(BluetoothProfile.STATE_CONNECTED, hfp.getConnectionState(headset));
        // Plays the system's link-up broadcast, and the stored connectionState is checked only
        // after it.
        aclBroadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        await(() -> stored().connectionState == ConnectionState.CONNECTED);

        BtTestSupport.send(service, BtTestSupport.task("DISCONNECT_DEVICE", headset));
        await(() -> completed.contains("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE"));
        assertTrue(hfp.getConnectionState(headset) != BluetoothProfile.STATE_CONNECTED);
        aclBroadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        await(() -> stored().connectionState == ConnectionState.DISCONNECTED);
        // a dropped link wakes the reconnect heartbeat
        boolean heartbeat = false;
        Intent i;
        // Drains every queued startService call, and heartbeat becomes true if any of them carries
        // the heartbeat action.
        while ((i = shadowOf((Application) app).getNextStartedService()) != null) {
            heartbeat |= "com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(i.getAction());
        }
        assertTrue(heartbeat);
    }

    /**
     * Sends a system ACL broadcast for the headset, whose only extra is the device.
     */
    private void aclBroadcast(String action) {
        Intent i = new Intent(action);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, headset);
        app.sendBroadcast(i);
    }
}
