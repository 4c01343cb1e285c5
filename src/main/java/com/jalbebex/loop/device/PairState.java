package com.jalbebex.loop.device;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * 
 *         This enumeration specifies each device paired status . Pair status is
 *         needed to check if device is paired to the device
 **/
public enum PairState
{
    // Device unpaired to the device
    UNPAIRED,
    // Device paired to the device
    PAIRED,
    // Device pairing with device
    PAIRING,
    // Device unpairing to the device
    UNPAIRING;

    /**
     * Maps BluetoothDevice bond states. No bond state maps to UNPAIRING. Any other value returns
     * null, so callers must handle null.
     */
    public static PairState fromBluetoothBond(int bondState)
    {
        switch (bondState)
        {
            case BluetoothDevice.BOND_BONDING:
                return PAIRING;
            case BluetoothDevice.BOND_BONDED:
                return PAIRED;
            case BluetoothDevice.BOND_NONE:
                return UNPAIRED;
            default:
                return null;
        }
    }

    /**
     * A null or empty string reads as UNPAIRED. Unknown names, matched case-sensitively, return
     * null rather than throwing.
     */
    public static PairState fromDbString(String pairState)
    {
        if (TextUtils.isEmpty(pairState))
        {
            return UNPAIRED;
        }
        else
        {
            try
            {
                return PairState.valueOf(pairState);
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
        }
    }
}
