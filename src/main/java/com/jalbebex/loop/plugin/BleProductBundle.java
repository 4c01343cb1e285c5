/*
 * Serializable per-device Bluetooth state; disconnectHistory starts empty, linkLoss starts
 * DISABLED, and the boxed fields start null.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.util.ArrayList;
import java.util.List;

public class BleProductBundle extends BtProductBundle {
    
    public Boolean supportsOwner;
    public List<Long> disconnectHistory = new ArrayList<Long>();
    public boolean throttled;
    public Short lastSuccessfulConnectRssi;
    public Long lastSuccessfulConnectTime;
    public EnableState linkLoss = EnableState.DISABLED;
}
