package com.jalbebex.loop.plugin.enablers;

import com.jalbebex.loop.bluetooth.gaia.GaiaTransport;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;

import java.util.List;

public interface GaiaEnabled {
    /**
     * Transport used to exchange Gaia commands with this device.
     */
    public GaiaTransport getTransport();
    /**
     * A list of KnownCommands to run when the Gaia layer connects.
     */
    public List<KnownCommand> getConnectCommands();
}
