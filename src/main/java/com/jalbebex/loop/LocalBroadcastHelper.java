/*
 * Sends an in-process broadcast for a GAIA command response. The extras carry the device delegate,
 * the command and the integer response. Receivers registered with the local broadcast manager for
 * the update action read them back using the same keys.
 */
package com.jalbebex.loop;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;

public final class LocalBroadcastHelper {

    public static void updateLocalGaiaDevice(Context context, BluetoothDeviceDelegate deviceDelegate, KnownCommand command, int gaiaResponse) {
        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE");
        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", deviceDelegate);
        intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", command);
        // The response is stored as an int extra, so readers must fetch it with getIntExtra.
        intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", gaiaResponse);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
