/*
 * Exposes the two BluetoothManager services the app uses, taking device delegates instead of raw
 * devices; getConnectionState unwraps the delegate before asking the platform.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Thin wrapper that forwards each call to the wrapped BluetoothManager.
 */
public class BluetoothManagerDelegate {
    private final BluetoothManager mManager;

    public BluetoothManagerDelegate(BluetoothManager manager) {
        mManager = manager;
    }

    public int getConnectionState(BluetoothDeviceDelegate device, int profile) {
        // A null delegate throws here, because it is dereferenced before the platform call.
        return mManager.getConnectionState(device.getDevice(), profile);
    }

    public BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback) {
        return mManager.openGattServer(context, callback);
    }
}
