/*
 * Lets a product state whether to pair, its pairing PIN and its Bluetooth profile proxy ids.
 */
package com.jalbebex.loop.plugin.enablers;

import java.util.Set;

public interface BluetoothEnabled {
    public boolean shouldPair();
    public String getPairingPin();
    public Set<Integer> getBluetoothProfileProxies();
}
