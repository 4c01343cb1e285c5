/*
 * Identifies a GATT attribute by its service UUID, characteristic UUID and optional descriptor
 * UUID. It resolves that path against a gatt delegate one level at a time and returns null as soon
 * as any level is missing. Equality compares all three UUIDs and tolerates nulls. toString joins
 * the looked-up names for each level that is present. Static helpers format byte arrays for
 * logging.
 */
package com.jalbebex.loop;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.common.base.Objects;
import com.jalbebex.loop.bluetooth.BluetoothGattDelegate;

import java.util.UUID;

public class GattIdentifier {

    public final UUID mServiceUuid;
    public final UUID mCharacteristicUuid;
    public final UUID mDescriptorUuid;

    /**
     * The descriptor is left null, so the result equals an identifier built from the same two
     * UUIDs.
     */
    public GattIdentifier(BluetoothGattCharacteristic characteristic) {
        this(characteristic.getService().getUuid(), characteristic.getUuid());
    }

    public GattIdentifier(BluetoothGattDescriptor descriptor) {
        this(descriptor.getCharacteristic().getService().getUuid(), descriptor.getCharacteristic().getUuid(), descriptor.getUuid());
    }

    public GattIdentifier(UUID serviceUuid, UUID characteristicUuid) {
        this(serviceUuid, characteristicUuid, null);
    }

    public GattIdentifier(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        mServiceUuid = serviceUuid;
        mCharacteristicUuid = characteristicUuid;
        mDescriptorUuid = descriptorUuid;
    }

    public static String byteaToString(final byte[] array) {
        if (array == null) {
            return "null";
        }
        // Decodes the bytes with the platform default charset.
        return new String(array);
    }

    public static String byteaToHexString(final byte[] array) {
        if (array == null) {
            return "null";
        }
        // The capacity is only a starting size. Each byte adds three characters, so {0x0A, 0xFF}
        // gives "[0A FF ]".
        StringBuilder buffer = new StringBuilder(array.length);
        for (byte b : array) {
            buffer.append(String.format("%02X ", b));
        }
        return "[" + buffer + "]";
    }

    public static String prettyValue(final byte[] value) {
        if (value == null) {
            return "null";
        }
        StringBuilder hexBuilder = new StringBuilder(value.length);
        StringBuilder charBuilder = new StringBuilder(value.length);
        charBuilder.append(" ");

        for (byte b : value) {
            hexBuilder.append(String.format("%02X ", b));
            // Printable ASCII range
            if (32 <= b && b <= 126) {
                charBuilder.append((char) b);
            }
        }

        return "[" + hexBuilder + "] " + charBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used instead of instanceof, so a subclass instance never equals a plain
        // GattIdentifier.
        if (o == null || getClass() != o.getClass()) return false;

        GattIdentifier that = (GattIdentifier) o;

        if (!Objects.equal(this.mServiceUuid, that.mServiceUuid)) return false;
        if (!Objects.equal(this.mCharacteristicUuid, that.mCharacteristicUuid)) return false;
        return Objects.equal(this.mDescriptorUuid, that.mDescriptorUuid);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The service name is always printed. Characteristic and descriptor names are added with a
        // "|" separator only when their UUIDs are non-null.
        builder.append(BleServiceUuids.getUuidName(this.mServiceUuid));
        builder.append(this.mCharacteristicUuid == null ? "" : "|" + BleCharacteristicUuids.getUuidName(this.mCharacteristicUuid));
        builder.append(this.mDescriptorUuid == null ? "" : "|" + BleDescriptorUuids.getUuidName(this.mDescriptorUuid));
        return builder.toString();
    }

    public BluetoothGattService getService(BluetoothGattDelegate mGatt) {
        if (mGatt == null) {
            return null;
        } else {
            return mGatt.getService(this.mServiceUuid);
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattDelegate mGatt) {
        // Each lookup builds on the one above it, so a missing service or characteristic ends with
        // null instead of an exception.
        BluetoothGattService service = this.getService(mGatt);
        if (service == null) {
            return null;
        } else {
            return service.getCharacteristic(this.mCharacteristicUuid);
        }
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGattDelegate mGatt) {
        BluetoothGattCharacteristic characteristic = this.getCharacteristic(mGatt);
        if (characteristic == null) {
            return null;
        } else {
            return characteristic.getDescriptor(this.mDescriptorUuid);
        }
    }
}
