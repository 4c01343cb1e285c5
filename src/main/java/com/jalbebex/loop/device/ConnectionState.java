/*
 * Names the connection state of a Bluetooth profile and converts to it from Android's Bluetooth
 * integer constants or from the enum name stored as text.
 */
package com.jalbebex.loop.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;

import com.jalbebex.loop.util.Log;

/**
 *         This enumeration specifies each device Connectivity State
 **/

public enum ConnectionState {
	// Device Disconnected State
	DISCONNECTED,
	// Device Connected State
	CONNECTED,
	// Device Connecting
	CONNECTING,
	// Device Disconnecting
	DISCONNECTING;

	private static final String TAG = "LoopUI." + ConnectionState.class.getSimpleName();

	public static ConnectionState fromBluetoothConnected(int connectionState) {
		switch (connectionState) {
		// An adapter error is reported as disconnected; any other value not listed is logged and
		// gives null, so callers must handle null.
		case BluetoothAdapter.ERROR:
		case BluetoothProfile.STATE_DISCONNECTED:
			return DISCONNECTED;
		case BluetoothProfile.STATE_CONNECTING:
			return CONNECTING;
		case BluetoothProfile.STATE_CONNECTED:
			return CONNECTED;
		case BluetoothProfile.STATE_DISCONNECTING:
			return DISCONNECTING;
		default:
			Log.e(TAG, "Unknown state: " + connectionState);
			return null;
		}
	}

	/**
	 * Null or empty text gives DISCONNECTED; text that is not exactly a constant name, for example
	 * "connected" in lower case, gives null instead of throwing.
	 */
	public static ConnectionState fromDbString(String connState) {
		if (TextUtils.isEmpty(connState)) {
			return DISCONNECTED;
		} else {
			try {
				return ConnectionState.valueOf(connState);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
