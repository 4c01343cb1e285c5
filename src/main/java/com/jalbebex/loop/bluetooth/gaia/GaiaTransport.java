package com.jalbebex.loop.bluetooth.gaia;

/**
 * The RFCOMM service a GAIA product is reached on; GaiaLink picks the socket UUID from it.
 */
public enum GaiaTransport {
    BT_SPP,
    BT_GAIA,
    BT_MOTP
}
