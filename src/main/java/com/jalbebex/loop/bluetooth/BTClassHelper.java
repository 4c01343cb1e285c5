/*
 * Turns Android Bluetooth numeric codes into readable text, mostly the qualified constant name:
 * major and full device classes, service-class bits, bond and connection states, device types,
 * GATT statuses, access values and packed 48-bit addresses. Every method is static and keeps no
 * state. The BluetoothClass overloads read a code from the object and pass it to the Integer
 * overload. serviceClassesToString walks allServiceClasses and calls serviceClassToString for each
 * bit that is set. A lookup that misses returns null for class and service names, but the decimal
 * code for states, types and statuses, so callers see both styles.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jalbebex.loop.BtServiceUuids;

import java.util.Locale;

public class BTClassHelper {
    /**
     * Service bits tested by serviceClassesToString, in this order. The order here is the order
     * the names appear in its output, and a service bit not listed here is never reported.
     */
    public static final int[] allServiceClasses = {
            BluetoothClass.Service.AUDIO,
            BluetoothClass.Service.CAPTURE,
            BluetoothClass.Service.INFORMATION,
            BluetoothClass.Service.LIMITED_DISCOVERABILITY,
            BluetoothClass.Service.NETWORKING,
            BluetoothClass.Service.OBJECT_TRANSFER,
            BluetoothClass.Service.POSITIONING,
            BluetoothClass.Service.RENDER,
            BluetoothClass.Service.TELEPHONY,
    };

    /**
     * Returns null for a null class object, unlike the Integer overload, which returns the text
     * "null". Otherwise it passes the major class code through.
     */
    public static String majorDeviceClassToString(BluetoothClass bti) {
        if (bti == null) {
            return null;
        }
        return majorDeviceClassToString(bti.getMajorDeviceClass());
    }

    /**
     * The null check has to come before the switch, because switching on a null Integer unboxes it
     * and throws NullPointerException. A code that matches no case gives null, not its number.
     */
    public static String majorDeviceClassToString(Integer majorDeviceClass) {
        if (majorDeviceClass == null) {
            return "null";
        }
        switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                return "BluetoothClass.Device.Major.COMPUTER";
            case BluetoothClass.Device.Major.PHONE:
                return "BluetoothClass.Device.Major.PHONE";
            case BluetoothClass.Device.Major.NETWORKING:
                return "BluetoothClass.Device.Major.NETWORKING";
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "BluetoothClass.Device.Major.AUDIO_VIDEO";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "BluetoothClass.Device.Major.PERIPHERAL";
            case BluetoothClass.Device.Major.IMAGING:
                return "BluetoothClass.Device.Major.IMAGING";
            case BluetoothClass.Device.Major.WEARABLE:
                return "BluetoothClass.Device.Major.WEARABLE";
            case BluetoothClass.Device.Major.TOY:
                return "BluetoothClass.Device.Major.TOY";
            case BluetoothClass.Device.Major.HEALTH:
                return "BluetoothClass.Device.Major.HEALTH";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "BluetoothClass.Device.Major.UNCATEGORIZED";
            case BluetoothClass.Device.Major.MISC:
                return "BluetoothClass.Device.Major.MISC";
            default:
                return null;
        }
    }

    /**
     * Null handling is the same as in the major-class overload, but this forwards getDeviceClass,
     * which holds major and minor bits together, so the result names a specific kind such as
     * PHONE_SMART.
     */
    public static String deviceClassToString(BluetoothClass bti) {
        if (bti == null) {
            return null;
        }
        return deviceClassToString(bti.getDeviceClass());
    }

    /**
     * Matches the combined major-and-minor code against each named device constant, and any code
     * without a case returns null. Null input returns the text "null", for the same unboxing
     * reason as the major overload.
     */
    public static String deviceClassToString(Integer deviceClass) {
        if (deviceClass == null) {
            return "null";
        }
        switch (deviceClass) {
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                return "BluetoothClass.Device.COMPUTER_UNCATEGORIZED";
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                return "BluetoothClass.Device.COMPUTER_DESKTOP";
            case BluetoothClass.Device.COMPUTER_SERVER:
                return "BluetoothClass.Device.COMPUTER_SERVER";
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                return "BluetoothClass.Device.COMPUTER_LAPTOP";
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                return "BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA";
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                return "BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA";
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                return "BluetoothClass.Device.COMPUTER_WEARABLE";
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                return "BluetoothClass.Device.PHONE_UNCATEGORIZED";
            case BluetoothClass.Device.PHONE_CELLULAR:
                return "BluetoothClass.Device.PHONE_CELLULAR";
            case BluetoothClass.Device.PHONE_CORDLESS:
                return "BluetoothClass.Device.PHONE_CORDLESS";
            case BluetoothClass.Device.PHONE_SMART:
                return "BluetoothClass.Device.PHONE_SMART";
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                return "BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY";
            case BluetoothClass.Device.PHONE_ISDN:
                return "BluetoothClass.Device.PHONE_ISDN";
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                return "BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED";
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                return "BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET";
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                return "BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE";
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                return "BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE";
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return "BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER";
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                return "BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES";
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                return "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO";
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                return "BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO";
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                return "BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX";
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                return "BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO";
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                return "BluetoothClass.Device.AUDIO_VIDEO_VCR";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                return "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA";
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                return "BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                return "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                return "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                return "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                return "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY";
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                return "BluetoothClass.Device.WEARABLE_UNCATEGORIZED";
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                return "BluetoothClass.Device.WEARABLE_WRIST_WATCH";
            case BluetoothClass.Device.WEARABLE_PAGER:
                return "BluetoothClass.Device.WEARABLE_PAGER";
            case BluetoothClass.Device.WEARABLE_JACKET:
                return "BluetoothClass.Device.WEARABLE_JACKET";
            case BluetoothClass.Device.WEARABLE_HELMET:
                return "BluetoothClass.Device.WEARABLE_HELMET";
            case BluetoothClass.Device.WEARABLE_GLASSES:
                return "BluetoothClass.Device.WEARABLE_GLASSES";
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                return "BluetoothClass.Device.TOY_UNCATEGORIZED";
            case BluetoothClass.Device.TOY_ROBOT:
                return "BluetoothClass.Device.TOY_ROBOT";
            case BluetoothClass.Device.TOY_VEHICLE:
                return "BluetoothClass.Device.TOY_VEHICLE";
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                return "BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE";
            case BluetoothClass.Device.TOY_CONTROLLER:
                return "BluetoothClass.Device.TOY_CONTROLLER";
            case BluetoothClass.Device.TOY_GAME:
                return "BluetoothClass.Device.TOY_GAME";
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                return "BluetoothClass.Device.HEALTH_UNCATEGORIZED";
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                return "BluetoothClass.Device.HEALTH_BLOOD_PRESSURE";
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                return "BluetoothClass.Device.HEALTH_THERMOMETER";
            case BluetoothClass.Device.HEALTH_WEIGHING:
                return "BluetoothClass.Device.HEALTH_WEIGHING";
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                return "BluetoothClass.Device.HEALTH_GLUCOSE";
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                return "BluetoothClass.Device.HEALTH_PULSE_OXIMETER";
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                return "BluetoothClass.Device.HEALTH_PULSE_RATE";
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                return "BluetoothClass.Device.HEALTH_DATA_DISPLAY";
            default:
                return null;
        }
    }


    /**
     * Builds a comma-separated list by testing each bit from allServiceClasses with hasService.
     * Example: a class that advertises AUDIO and TELEPHONY yields "BluetoothClass.Service.AUDIO,
     * BluetoothClass.Service.TELEPHONY". A class with none of the listed bits yields "none", and a
     * null class yields null.
     */
    public static String serviceClassesToString(BluetoothClass bti) {
        if (bti == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int serviceClass : allServiceClasses) {
            if (bti.hasService(serviceClass)) {
                // The separator goes in before every name except the first, so the result has no
                // leading or trailing comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(serviceClassToString(serviceClass));
            }
        }
        // Lets callers tell an empty set of services apart from a null class, which returned null
        // above.
        if (sb.length() == 0) {
            sb.append("none");
        }
        return sb.toString();
    }

    /**
     * Takes one service bit, not a combined mask. The constants are distinct single bits, so a
     * value with two bits set matches no case and returns null.
     */
    public static String serviceClassToString(Integer serviceClass) {
        if (serviceClass == null) {
            return "null";
        }
        switch (serviceClass) {
            case BluetoothClass.Service.AUDIO:
                return "BluetoothClass.Service.AUDIO";
            case BluetoothClass.Service.CAPTURE:
                return "BluetoothClass.Service.CAPTURE";
            case BluetoothClass.Service.INFORMATION:
                return "BluetoothClass.Service.INFORMATION";
            case BluetoothClass.Service.LIMITED_DISCOVERABILITY:
                return "BluetoothClass.Service.LIMITED_DISCOVERABILITY";
            case BluetoothClass.Service.NETWORKING:
                return "BluetoothClass.Service.NETWORKING";
            case BluetoothClass.Service.OBJECT_TRANSFER:
                return "BluetoothClass.Service.OBJECT_TRANSFER";
            case BluetoothClass.Service.POSITIONING:
                return "BluetoothClass.Service.POSITIONING";
            case BluetoothClass.Service.RENDER:
                return "BluetoothClass.Service.RENDER";
            case BluetoothClass.Service.TELEPHONY:
                return "BluetoothClass.Service.TELEPHONY";
            default:
                return null;
        }
    }

    /**
     * Joins the name BtServiceUuids gives each UUID, in array order, with ", " between them. Each
     * element is passed to getUuidName as it is, so a null entry is passed too. A null array
     * yields null.
     */
    public static String serviceUuidsToString(ParcelUuid serviceUuids[]) {
        if (serviceUuids == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ParcelUuid serviceUuid : serviceUuids) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(BtServiceUuids.getUuidName(serviceUuid));
        }
        // An empty array skips the loop and arrives here with an empty builder, so it gives
        // "none".
        if (sb.length() == 0) {
            sb.append("none");
        }
        return sb.toString();
    }

    /**
     * An unknown bond state falls back to its decimal value instead of null, so this method never
     * returns null.
     */
    public static String bondStateToString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                return "BluetoothDevice.BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BluetoothDevice.BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BluetoothDevice.BOND_NONE";
            default:
                return "" + bondState;
        }
    }

    /**
     * Any value that is not one of BluetoothAdapter's four STATE_ constants comes back in decimal,
     * so 99 gives "99".
     */
    public static String connectionStateToString(int connectionState) {
        switch (connectionState) {
            case BluetoothAdapter.STATE_CONNECTED:
                return "BluetoothAdapter.STATE_CONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "BluetoothAdapter.STATE_CONNECTING";
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "BluetoothAdapter.STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "BluetoothAdapter.STATE_DISCONNECTING";
            default:
                return "" + connectionState;
        }
    }

    /**
     * A type value with no constant, for example 7, comes back as "7".
     */
    public static String deviceTypeToString(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "BluetoothDevice.DEVICE_TYPE_CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "BluetoothDevice.DEVICE_TYPE_DUAL";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "BluetoothDevice.DEVICE_TYPE_LE";
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "BluetoothDevice.DEVICE_TYPE_UNKNOWN";
            default:
                return "" + type;
        }
    }

    /**
     * Status codes are matched by literal value, each labelled with the BluetoothGatt constant it
     * stands for, so 0x101 returns "BluetoothGatt.GATT_FAILURE". Unlisted codes are printed in
     * decimal, not hex, so 0x16 appears as "22".
     */
    public static String gattStatusToString(int status) {
        switch (status) {
            case 0x00: // BluetoothGatt.GATT_SUCCESS:
                return "BluetoothGatt.GATT_SUCCESS";
            case 0x02: // BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "BluetoothGatt.GATT_READ_NOT_PERMITTED";
            case 0x03: // BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "BluetoothGatt.GATT_WRITE_NOT_PERMITTED";
            case 0x05: // BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION";
            case 0x06: // BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED";
            case 0x07: // BluetoothGatt.GATT_INVALID_OFFSET:
                return "BluetoothGatt.GATT_INVALID_OFFSET";
            case 0x0d: // BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0f: // BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION";
            case 0x101: // BluetoothGatt.GATT_FAILURE:
                return "BluetoothGatt.GATT_FAILURE";
            case 0x8F: // BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "BluetoothGatt.GATT_CONNECTION_CONGESTED";
            default:
                return "" + status;
        }
    }

    /**
     * An if chain over the literal values named in the trailing comments. Any other value is
     * returned as its decimal string.
     */
    public static String accessToString(int access) {
        if (access == 1) { // BluetoothDevice.ACCESS_ALLOWED
            return "BluetoothDevice.ACCESS_ALLOWED";
        } else if (access == 2) { // BluetoothDevice.ACCESS_REJECTED
            return "BluetoothDevice.ACCESS_REJECTED";
        } else if (access == 0) { // BluetoothDevice.ACCESS_UNKNOWN
            return "BluetoothDevice.ACCESS_UNKNOWN";
        }
        return "" + access;
    }

    /**
     * Treats the low 48 bits as six address bytes, most significant first, each printed as two
     * upper-case hex digits. Example: 0x112233445566 gives "11:22:33:44:55:66". The shifts and
     * masks drop bits above bit 47, so 0xFF112233445566 prints the same text. Locale.US fixes the
     * formatting instead of using the device default.
     */
    public static String longToMacAddress(long value) {
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                (value >> 40) & 0xFF, (value >> 32) & 0xFF, (value >> 24) & 0xFF, (value >> 16) & 0xFF,(value >> 8) & 0xFF, value & 0xFF);
    }
}
