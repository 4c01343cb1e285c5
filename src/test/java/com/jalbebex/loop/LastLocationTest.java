/*
 * Bonds and connects a headset through PluginManager, feeds the location manager a fix, then
 * reports the headset disconnected. The device's slowBundle must then hold that fix's latitude and
 * longitude as its last seen location. The order matters: the fix has to arrive before the
 * disconnect.
 */
package com.jalbebex.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: when a headset disconnects, the phone's last known location is stored as the device's
 * last seen location.
 */
@RunWith(RobolectricTestRunner.class)
public class LastLocationTest {

    @Before
    public void setUp() {
        // Drops the previous test's singletons, the location managers among them.
        ProductsTestSupport.resetSingletons();
    }

    /**
     * Builds the extras PluginManager receives for a connection change; state is one of
     * BluetoothAdapter's STATE_ values.
     */
    private static Bundle stateChange(BluetoothDevice bt, int state) {
        Bundle extras = new Bundle();
        extras.putString("discovery_action", BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, bt);
        extras.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
        return extras;
    }

    @Test
    public void disconnectStoresLastLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before PluginManager is built, so its location client can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Products take devices only while the adapter is enabled, so it is switched on first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PluginManager pm = PluginManager.get();
        shadowOf(Looper.getMainLooper()).idle(); // the location client connects

        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        shadowOf(bt).setName("Escape 200");
        // Reuses the connection extras as a bond report; the connection-state entry stays in the
        // bundle.
        Bundle bond = stateChange(bt, BluetoothAdapter.STATE_CONNECTED);
        bond.putString("discovery_action", BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bond.putInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        pm.registerDeviceUpdate(bt.getAddress(), bond);
        // Bonding alone does not connect the device, so a separate connected state follows.
        pm.registerDeviceUpdate(bt.getAddress(), stateChange(bt, BluetoothAdapter.STATE_CONNECTED));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // Stamped with the current time, as a fresh fix would be.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);

        pm.registerDeviceUpdate(bt.getAddress(), stateChange(bt, BluetoothAdapter.STATE_DISCONNECTED));

        Device<?> device = pm.getDeviceForProductSpecificId(bt.getAddress());
        assertNotNull(device.slowBundle.lastSeenLocation);
        // Checked to within 1e-9 degrees, so the stored value must come through unchanged.
        assertEquals(48.8566, device.slowBundle.lastSeenLocation.latitude, 1e-9);
        assertEquals(2.3522, device.slowBundle.lastSeenLocation.longitude, 1e-9);
    }
}
