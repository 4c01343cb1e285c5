/*
 * Marker interface adding nothing beyond the BluetoothEnabled pairing and profile methods.
 */
package com.jalbebex.loop.plugin.enablers;

public interface A2dpEnabled extends BluetoothEnabled {
}
