/*
 * Parses BLE advertisement data, a run of structures each led by a length byte counting the type
 * byte and payload; one walk finds the manufacturer-specific structure whose id bytes match
 * MOTOROLA_ID, isOwned reads a flag from it, and dumpScanRecord renders every structure as hex.
 */
package com.jalbebex.loop;

import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;

import java.util.Arrays;

public class BleScanRecordHelper
{
    private static final byte[] MOTOROLA_ID = new byte[] { 0x00, 0x08 };

    /**
     * Returns the first matching structure's start or -1; the walk stops at a non-positive length,
     * including length bytes of 0x80 and above since byte is signed, or when the last byte i + len
     * lies outside the array.
     */
    static int getMotoRecordIndex(byte[] scanRecord)
    {
        if (scanRecord == null)
        {
            return -1;
        }

        int i = 0;
        while (i < scanRecord.length)
        {
            int len = scanRecord[i];
            if (len <= 0 || i + len >= scanRecord.length)
            {
                break;
            }

            // len of at least 3 keeps i + 3 inside the structure; the id bytes are compared in
            // reversed order.
            if (len < 3
                    || scanRecord[i + 1] != (byte) 0xff
                    || scanRecord[i + 2] != MOTOROLA_ID[1]
                    || scanRecord[i + 3] != MOTOROLA_ID[0])
            {
                /* Not the motorola record */
                i += len + 1;
                continue;
            }
            else
            {
                return i;
            }
        }
        return -1;
    }

    public static String dumpScanRecord(BluetoothDeviceDelegate btDevice, byte[] scanRecord)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + btDevice.getAddress() + "] " + btDevice.getName()
                + ": "
                + GattIdentifier.byteaToHexString(scanRecord)
                + "\n");
        sb.append("Parsed record:\n");

        int i = 0;
        while (i < scanRecord.length)
        {
            int len = scanRecord[i];
            if (len <= 0 || i + len >= scanRecord.length)
            {
                break;
            }

            byte type = scanRecord[i + 1];
            // The body is bytes i + 2 through i + len, the payload after the type byte; scanRecord
            // must not be null since its length is read.
            byte body[] = Arrays.copyOfRange(scanRecord, i + 2, i + len + 1);

            sb.append("  Record : " + String.format("%02X ", type) + ": " + GattIdentifier.byteaToHexString(body) + "\n");

            i += len + 1;
        }
        return sb.toString();
    }

    public static boolean isMotoDevice(byte[] scanRecord)
    {
        return getMotoRecordIndex(scanRecord) != -1;
    }

    /**
     * @return true if owned, false otherwise, null for error or nothing found
     */
    public static Boolean isOwned(byte[] scanRecord)
    {
        // Example: a record starting 05 FF, the two id bytes, 00 01 gives index 0, length 5, byte
        // 4 zero and byte 5 equal to 1, so true; any other byte 5 gives false.
        int mrIndex = getMotoRecordIndex(scanRecord);

        if (mrIndex == -1)
        {
            /* Not a Motorola product */
            return null;
        }

        if (scanRecord[mrIndex] <= 4)
        {
            /* Too short to contain ownership+id */
            return null;
        }

        if (scanRecord[mrIndex + 4] != 0)
        {
            /* ID Length 1 is wrong */
            return null;
        }

        return scanRecord[mrIndex + 4 + 1] == 1 ? true : false;
    }

}
