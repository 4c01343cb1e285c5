/*
 * Wraps a BluetoothDevice so callers go through one type for bonding, pairing, GATT and RFCOMM
 * work, and so it can travel in intents and bundles. Most methods forward straight to the wrapped
 * device; connectGatt wraps its result in a BluetoothGattDelegate, and removeBond reaches a hidden
 * platform method by reflection. equals and hashCode follow the wrapped device, so two delegates
 * of one device are equal. Parceling writes only the wrapped device, and CREATOR rebuilds a
 * delegate around it.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.util.UUID;

/**
 * Parcelable wrapper of a BluetoothDevice. Intents and bundles of the app carry it under
 * EXTRA_DEVICE; system broadcasts carry the raw device under BluetoothDevice.EXTRA_DEVICE.
 */
public class BluetoothDeviceDelegate implements Parcelable {

    public static final String EXTRA_DEVICE = "com.jalbebex.device.delegate.extra.DEVICE";

    /**
     * Set once in the constructor and never checked for null; every accessor dereferences it, so a
     * delegate built around null throws NullPointerException on first use.
     */
    private final BluetoothDevice mDevice;

    public BluetoothDeviceDelegate(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * The device comes from the app's default adapter delegate rather than being wrapped here.
     */
    public static BluetoothDeviceDelegate fromAddress(String address) {
        return BluetoothAdapterDelegate.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The delegate from the app's extra, else the system's raw device wrapped; null if neither. */
    public static BluetoothDeviceDelegate get(Intent intent) {
        if (intent == null) {
            return null;
        }
        return get(intent.getExtras());
    }

    public static BluetoothDeviceDelegate get(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // The class loader must be set before the first get, because reading the bundle unparcels
        // it and needs this class to rebuild a delegate stored under EXTRA_DEVICE.
        extras.setClassLoader(BluetoothDeviceDelegate.class.getClassLoader());
        // The app's own extra wins; the system key is read only when EXTRA_DEVICE is absent or
        // holds another type.
        Object o = extras.get(EXTRA_DEVICE);
        if (o instanceof BluetoothDeviceDelegate) {
            return (BluetoothDeviceDelegate) o;
        }
        Object raw = extras.get(BluetoothDevice.EXTRA_DEVICE);
        // A missing entry or anything other than a BluetoothDevice under the system key gives
        // null.
        return raw instanceof BluetoothDevice ? new BluetoothDeviceDelegate((BluetoothDevice) raw) : null;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public int getBondState() {
        return mDevice.getBondState();
    }

    public int getType() {
        return mDevice.getType();
    }

    public BluetoothClass getBluetoothClass() {
        return mDevice.getBluetoothClass();
    }

    public ParcelUuid[] getUuids() {
        return mDevice.getUuids();
    }

    public boolean createBond() {
        return mDevice.createBond();
    }

    /** BluetoothDevice has no public removeBond; the hidden platform method is called. */
    public boolean removeBond() {
        Boolean r = com.jalbebex.loop.util.Refl.invoke(Boolean.class, mDevice, "removeBond",
                new Object[0], new Class<?>[0]);
        // A null result from the reflective call and a false result both come out as false.
        return r != null && r;
    }

    public boolean setPin(byte[] pin) {
        return mDevice.setPin(pin);
    }

    public boolean setPairingConfirmation(boolean confirm) {
        return mDevice.setPairingConfirmation(confirm);
    }

    /** One line with the device's name, address, bond state, type, class and service UUIDs. */
    public String toDebugString() {
        // getName returns null while the device's name is unknown, and string concatenation then
        // prints "null" in its place.
        return getName() + " [" + getAddress() + "] bond=" + BTClassHelper.bondStateToString(getBondState())
                + " type=" + BTClassHelper.deviceTypeToString(getType())
                + " class=" + BTClassHelper.deviceClassToString(getBluetoothClass())
                + " uuids=" + BTClassHelper.serviceUuidsToString(getUuids());
    }

    public BluetoothGattDelegate connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = mDevice.connectGatt(context, autoConnect, callback);
        // The platform can return null here; that null is passed on instead of being wrapped, so
        // callers must check the result.
        return gatt == null ? null : new BluetoothGattDelegate(gatt);
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return mDevice.createRfcommSocketToServiceRecord(uuid);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing both go through the wrapped device, so delegates can be used as map
        // or set keys per device.
        return o instanceof BluetoothDeviceDelegate
                && mDevice.equals(((BluetoothDeviceDelegate) o).mDevice);
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public String toString() {
        return mDevice.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay symmetric with createFromParcel: one parcelable device is written here and
        // read back there with BluetoothDevice's class loader.
        dest.writeParcelable(mDevice, flags);
    }

    public static final Creator<BluetoothDeviceDelegate> CREATOR = new Creator<BluetoothDeviceDelegate>() {
        @Override
        public BluetoothDeviceDelegate createFromParcel(Parcel in) {
            return new BluetoothDeviceDelegate(
                    (BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BluetoothDeviceDelegate[] newArray(int size) {
            return new BluetoothDeviceDelegate[size];
        }
    };
}
