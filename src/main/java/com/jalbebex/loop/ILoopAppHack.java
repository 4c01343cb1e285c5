/*
 * Declares what the host application must supply: a bluetooth service that reports a device's
 * connection state, asked either by device class or by product. It also supplies lookup of a
 * device from a database cursor and the current location.
 */
package com.jalbebex.loop;

import android.database.Cursor;

import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;

public interface ILoopAppHack {

    interface IBluetoothService {
        ConnectionState getConnectionState(BluetoothDeviceDelegate deviceDelegate, Class<?> requestedDevice);
        ConnectionState getConnectionState(BluetoothDeviceDelegate deviceDelegate, Product requestedProduct);
    }

    IBluetoothService getBluetoothService();

    Device<?> getDeviceForCursor(Cursor cursor);
    DeviceLocation getLocation();
}
