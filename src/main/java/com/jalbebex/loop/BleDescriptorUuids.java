package com.jalbebex.loop;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Holds the standard GATT descriptor UUIDs, 0x2900 to 0x2908 in the Bluetooth base UUID, and
 * cannot be instantiated.
 */
public final class BleDescriptorUuids {

    private BleDescriptorUuids() {
    }

    /**
     * Characteristic Extended Properties
     */
    public static final UUID Characteristic_Extended_Properties = UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic User Description
     */
    public static final UUID Characteristic_User_Description = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration
     */
    public static final UUID Client_Characteristic_Configuration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Server Characteristic Configuration
     */
    public static final UUID Server_Characteristic_Configuration = UUID.fromString("00002903-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic Presentation Format Descriptor
     */
    public static final UUID Characteristic_Presentation_Format = UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic Aggregate Format Descriptor
     */
    public static final UUID Characteristic_Aggregate_Format = UUID.fromString("00002905-0000-1000-8000-00805f9b34fb");

    /**
     * Valid Range Descriptor
     */
    public static final UUID Valid_Range = UUID.fromString("00002906-0000-1000-8000-00805f9b34fb");

    /**
     * External Report Reference Descriptor
     */
    public static final UUID External_Report_Reference = UUID.fromString("00002907-0000-1000-8000-00805f9b34fb");

    /**
     * Report Reference Descriptor
     */
    public static final UUID Report_Reference = UUID.fromString("00002908-0000-1000-8000-00805f9b34fb");

    /**
     * Returns the name of the public field equal to uuid. If none matches, it returns the UUID's
     * text, and "null" for a null argument. Renaming a constant changes what this returns.
     */
    public static String getUuidName(UUID uuid) {
        if (null == uuid) {
            return "" + uuid;
        }
        // Looks up the constant whose value matches and returns its field name
        for (Field f : BleDescriptorUuids.class.getFields()) {
            try {
                if (uuid.equals(f.get(null))) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
            }
        }
        return "" + uuid;
    }

}
