/*
 * Turns Bluetooth adapter state broadcasts into one callback: after setListener, each
 * ACTION_STATE_CHANGED broadcast whose new state is STATE_ON calls onBluetoothOn.
 */
package com.braneno.kupoo.tool.page.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens to BluetoothAdapter.ACTION_STATE_CHANGED and calls onBluetoothOn when Bluetooth has
 * been turned on.
 */
public class BluetoothListenerReceiver extends BroadcastReceiver {

    public interface OnBluetoothListener {
        void onBluetoothOn();
    }

    private OnBluetoothListener listener;

    public void setListener(OnBluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, in-between states such as turning on, and an unset listener are ignored;
        // a missing EXTRA_STATE defaults to ERROR, which never equals STATE_ON.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
                && listener != null) {
            listener.onBluetoothOn();
        }
    }
}
