/*
 * Carries a GATT connection made by BluetoothDeviceDelegate.connectGatt. The boolean returns only
 * say whether a request was started; its outcome arrives on the callback passed at connect time.
 * disconnect and close are separate steps: disconnect drops the link, while close releases the
 * platform's resources for the connection.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.jalbebex.loop.util.Refl;

import java.util.List;
import java.util.UUID;

/**
 * Thin wrapper that forwards each call to the wrapped BluetoothGatt.
 */
public class BluetoothGattDelegate {
    private final BluetoothGatt mGatt;

    public BluetoothGattDelegate(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public void disconnect() {
        mGatt.disconnect();
    }

    public void close() {
        mGatt.close();
    }

    /** Clears the platform's GATT cache through the hidden refresh method. */
    public boolean refresh() {
        Boolean r = Refl.invoke(Boolean.class, mGatt, "refresh", new Object[0], new Class<?>[0]);
        // A null result from the reflective call is treated like a false return.
        return r != null && r;
    }

    public boolean discoverServices() {
        // Discovered services come back through the callback; getServices is only filled after
        // discovery has finished.
        return mGatt.discoverServices();
    }

    public List<BluetoothGattService> getServices() {
        return mGatt.getServices();
    }

    public BluetoothGattService getService(UUID uuid) {
        return mGatt.getService(uuid);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return mGatt.setCharacteristicNotification(c, enable);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c) {
        return mGatt.readCharacteristic(c);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return mGatt.writeCharacteristic(c);
    }

    public boolean readDescriptor(BluetoothGattDescriptor d) {
        return mGatt.readDescriptor(d);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor d) {
        return mGatt.writeDescriptor(d);
    }

    /**
     * The MTU actually agreed with the device is reported through the callback and can differ from
     * the one requested.
     */
    public boolean requestMtu(int mtu) {
        return mGatt.requestMtu(mtu);
    }

    public boolean requestConnectionPriority(int priority) {
        return mGatt.requestConnectionPriority(priority);
    }
}
