package com.jalbebex.loop;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Holds GATT characteristic UUID constants and cannot be instantiated. SIG values use the
 * Bluetooth base UUID; vendor ones share the 80000eXX / 80000dXX prefix.
 */
public final class BleCharacteristicUuids {

    private BleCharacteristicUuids() {
    }

    // -----
    // Assigned Numbers for UUIDs defined by the Bluetooth SIG
    // -----

    /**
     * Language String
     */
    public static final UUID Language_String = UUID.fromString("00002aa2-0000-1000-8000-00805f9b34fb");

    /**
     * Battery Level
     */
    public static final UUID Battery_Level = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Model Number String
     */
    public static final UUID Model_Number_String = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * Serial Number String
     */
    public static final UUID Serial_Number_String = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    /**
     * Firmware Revision String
     */
    public static final UUID Firmware_Revision_String = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Hardware Revision String
     */
    public static final UUID Hardware_Revision_String = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * Software Revision String
     */
    public static final UUID Software_Revision_String = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Manufacturer Name String
     */
    public static final UUID Manufacturer_Name_String = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    // -----
    // Assigned Numbers for UUIDs defined by vendors
    // -----

    /**
     * Battery Check
     */
    public static final UUID Battery_Check = UUID.fromString("80000e12-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Erase Characteristic
     */
    public static final UUID Software_Update_Erase_Characteristic = UUID.fromString("80000e21-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Transfer Image Characteristic
     */
    public static final UUID Software_Update_Transfer_Image_Characteristic = UUID.fromString("80000e22-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Transfer Image CRC Characteristic
     */
    public static final UUID Software_Update_Transfer_Image_CRC_Characteristic = UUID.fromString("80000e23-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Validate Image Characteristic
     */
    public static final UUID Software_Update_Validate_Image_Characteristic = UUID.fromString("80000e24-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Commit Image Characteristic
     */
    public static final UUID Software_Update_Commit_Image_Characteristic = UUID.fromString("80000e25-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Image Type Characteristic
     */
    public static final UUID Software_Update_Image_Type_Characteristic = UUID.fromString("80000e26-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Software Update Image Size Characteristic
     */
    public static final UUID Software_Update_Image_Size_Characteristic = UUID.fromString("80000e27-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Supported Features
     */
    public static final UUID Supported_Features_Characteristic = UUID.fromString("80000e31-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Supported Features Settings
     */
    public static final UUID Supported_Features_Settings_Characteristic = UUID.fromString("80000e32-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Find Me
     */
    public static final UUID Find_Me_Characteristic = UUID.fromString("80000e41-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Pairing Required
     */
    public static final UUID Pairing_Required_Characteristic = UUID.fromString("80000e51-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Peer BT Address
     */
    public static final UUID Peer_BT_Address_Characteristic = UUID.fromString("80000e52-3c4f-44be-b5f3-e302e1f59da9");

    // -----
    // Assigned Numbers for UUIDs defined by the Bluetooth SIG
    // -----

    /**
     * Service Changed
     */
    public static final UUID Service_Changed = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");

    /**
     * Alert Level
     */
    public static final UUID Alert_Level = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");


    /**
     * Motorola: Notification Characteristic
     */
    public static final UUID Motorola_Notification_Characteristic = UUID.fromString("80000d11-3c4f-44be-b5f3-e302e1f59da9");

    /**
     * Motorola: Powercycles Characteristic
     */
    public static final UUID Motorola_Powercycles_Characteristic = UUID.fromString("80000D13-3C4F-44BE-B5F3-E302E1F59DA9");

    /**
     * Motorola: Connections Characteristic
     */
    public static final UUID Motorola_Connections_Characteristic = UUID.fromString("80000D14-3C4F-44BE-B5F3-E302E1F59DA9");

    /**
     * Every public field counts, so renaming a constant changes the name returned. UUID.equals
     * compares bits, so the upper-case Motorola strings match their lower-case form. If two
     * constants held one value, which name comes back would depend on getFields order.
     */
    public static String getUuidName(UUID characteristicUuid) {
        if (null == characteristicUuid) {
            // A null argument yields the string "null".
            return "" + characteristicUuid;
        }
        // Looks up the constant whose value matches and returns its field name
        for (Field f : BleCharacteristicUuids.class.getFields()) {
            try {
                // f.get(null) works because every field here is static. A field of another type
                // never equals a UUID.
                if (characteristicUuid.equals(f.get(null))) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
            }
        }
        // With no match, the UUID's lower-case canonical text is returned.
        return "" + characteristicUuid;
    }

}
