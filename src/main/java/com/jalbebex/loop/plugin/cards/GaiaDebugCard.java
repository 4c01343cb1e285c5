/*
 * Defines an info-type action card that, on each click, asks the Bluetooth service to send one
 * GAIA command with one payload to the card's device. The command and payload are fixed when the
 * card is built. On API 26 and later the service class is resolved by name and started with
 * startForegroundService; earlier versions use startService with SERVICE_COMPONENT. Both branches
 * send the same action and the same device, command and payload extras.
 */
package com.jalbebex.loop.plugin.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.cards.BaseActionCard;
import com.jalbebex.loop.cards.BaseCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;

public class GaiaDebugCard extends BaseActionCard {

    /**
     * Stored by reference, so changes the caller makes to the array later appear in later sends.
     */
    byte[] mPayload;
    KnownCommand mCommand;

    public GaiaDebugCard(Context context, Device<?> device, String title, String desc, KnownCommand command, byte[] payload) {
        super(context, device, title, desc);
        setDevice(device);
        setType(BaseCard.CardType.INFO);
        setTitle(title);
        setDesc(desc);

        mCommand = command;
        mPayload = payload;
    }

    @Override
    protected void onClicked(Device<?> device) {
        // From API 26 background apps may not start services with startService, so the foreground
        // variant is used; the service must then call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Class<?> clazz = Class.forName("com.jalbebex.loop.BluetoothService");
                Intent intent = new Intent(getContext(), clazz);
                intent.setAction("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
                // The target comes from getDevice(), not the device argument, and is turned into a
                // delegate from its productSpecificId.
                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(getDevice().productSpecificId));
                intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", mCommand);
                intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_PAYLOAD", mPayload);
                getContext().startForegroundService(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(getDevice().productSpecificId));
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", mCommand);
            intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_PAYLOAD", mPayload);
            getContext().startService(intent);
        }
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

}
