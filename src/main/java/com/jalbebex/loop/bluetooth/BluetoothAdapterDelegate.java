/*
 * Wraps a BluetoothAdapter so callers deal in BluetoothDeviceDelegate objects instead of raw
 * devices. Most methods forward straight to the adapter, and the ones that return devices wrap
 * each result.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BluetoothAdapterDelegate {
    /**
     * Package-private and not final, so code in this package can read or replace the wrapped
     * adapter.
     */
    BluetoothAdapter mBluetoothAdapter;

    public BluetoothAdapterDelegate(BluetoothAdapter adapter) {
        super();
        mBluetoothAdapter = adapter;
    }

    /**
     * Builds a fresh wrapper on each call. BluetoothAdapter.getDefaultAdapter returns null on
     * hardware without Bluetooth, and every forwarding method then throws NullPointerException.
     */
    public static BluetoothAdapterDelegate getDefaultAdapter() {
        return new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());
    }

    public boolean cancelDiscovery() {
        return mBluetoothAdapter.cancelDiscovery();
    }

    public void closeProfileProxy(int profile, BluetoothProfile proxy) {
        mBluetoothAdapter.closeProfileProxy(profile, proxy);
    }

    public String getAddress() {
        return mBluetoothAdapter.getAddress();
    }

    /**
     * Copies the bonded set into a new HashSet of wrappers, so adding to or removing from the
     * result leaves the adapter's set alone.
     */
    public Set<BluetoothDeviceDelegate> getBondedDevices() {
        Set<BluetoothDeviceDelegate> devices = new HashSet<>();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            devices.add(new BluetoothDeviceDelegate(device));
        }
        return devices;
    }

    public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return mBluetoothAdapter.getProfileProxy(context, listener, profile);
    }

    /**
     * Wraps whatever device the adapter returns for the address. The platform throws
     * IllegalArgumentException for an address that is not valid.
     */
    public BluetoothDeviceDelegate getRemoteDevice(String address) {
        return new BluetoothDeviceDelegate(mBluetoothAdapter.getRemoteDevice(address));
    }

    public boolean isDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }

    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    public boolean startDiscovery() {
        return mBluetoothAdapter.startDiscovery();
    }

    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return mBluetoothAdapter.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapter.stopLeScan(callback);
    }

}
