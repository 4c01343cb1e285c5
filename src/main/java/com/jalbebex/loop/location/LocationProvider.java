/*
 * Contract for a source that connects and then hands back the last known device location.
 */
package com.jalbebex.loop.location;

import com.jalbebex.loop.device.DeviceLocation;

public interface LocationProvider {

    void connect();

    boolean isConnected();

    DeviceLocation getLastLocation();
}
