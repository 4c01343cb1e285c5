/*
 * Checks the GATT connect path with Robolectric's GATT shadow. The service's connect creates a
 * BluetoothGatt; the test gives it one service holding a battery-level characteristic, simulates
 * the connection and waits for the level read from it. A changed value delivered through the GATT
 * callback then moves the stored level again. The stored level is the byte value as a fraction, so
 * 55 gives 0.55 and 20 gives 0.20.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A BLE headset (shadow GATT): connecting reads its battery characteristic and the stored battery
 * follows; a later battery notification updates it again.
 */
@RunWith(RobolectricTestRunner.class)
public class GattBatteryTest {

    private static final String ADDRESS = "00:11:22:33:44:40";
    private ServiceController<BluetoothService> service;

    @After
    public void tearDown() {
        // Destroys the service if the test got as far as starting it.
        if (service != null) service.destroy();
    }

    /**
     * Stored battery level, null until one has been stored; the first await checks for null before
     * comparing.
     */
    private Float battery() {
        return PluginManager.get().getDeviceForProductSpecificId(ADDRESS).fastBundle.batteryLevel;
    }

    @Test
    public void batteryReadOnConnectAndNotifyUpdateStoredBattery() throws Exception {
        Context app = BtTestSupport.signedInPhone();
        BluetoothDevice buds = BtTestSupport.headset(ADDRESS, "Drake", BluetoothDevice.DEVICE_TYPE_LE);
        ((BaseProduct<?>) PluginManager.get().getProductForProductId("Drake"))
                .getOrCreateDeviceForProductSpecificId(app.getContentResolver(), ADDRESS).save(app);

        Intent connect = BtTestSupport.task("CONNECT_DEVICE", buds);
        connect.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);
        service = BtTestSupport.start(connect);
        // The BluetoothGatt exists only once the service has connected, so the table below is
        // attached to the service's own instance.
        await(() -> !shadowOf(buds).getBluetoothGatts().isEmpty());

        // the headset's GATT table: a readable, notifying battery level of 55 %
        BluetoothGatt gatt = shadowOf(buds).getBluetoothGatts().get(0);
        BluetoothGattService hubble = new BluetoothGattService(BleServiceUuids.Hubble_Connect_Service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleCharacteristicUuids.Battery_Level,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{55});
        hubble.addCharacteristic(level);
        // Registered as discoverable, so service discovery on this GATT returns it after the
        // connection.
        shadowOf(gatt).addDiscoverableService(hubble);
        // Reports a successful connect to the service's GATT callback, and the read that follows
        // is expected to store 0.55.
        shadowOf(buds).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        await(() -> battery() != null && battery() == 0.55f);

        level.setValue(new byte[]{20});
        // The notification is delivered by calling the service's callback directly with the
        // updated characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, level);
        await(() -> battery() == 0.20f);
    }
}
