/*
 * Serializable holder for four per-profile connection states, each starting out DISCONNECTED.
 */
package com.jalbebex.loop.device;

import java.io.Serializable;

public class EnablerConnectionState
        implements Serializable
{
    public ConnectionState a2dpState = ConnectionState.DISCONNECTED;
    public ConnectionState hfpState = ConnectionState.DISCONNECTED;
    public ConnectionState gaiaState = ConnectionState.DISCONNECTED;
    public ConnectionState gattState = ConnectionState.DISCONNECTED;
}
