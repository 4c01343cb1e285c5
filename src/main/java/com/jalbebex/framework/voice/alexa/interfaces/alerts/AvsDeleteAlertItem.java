/*
 * Alert-deletion item that adds a device MAC id and name to the inherited token and dialog request
 * id; it has no getters, so only code in this package can read them.
 */
package com.jalbebex.framework.voice.alexa.interfaces.alerts;

import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

public class AvsDeleteAlertItem extends AvsItem {
    String deviceName;
    String macId;

    public AvsDeleteAlertItem(String token, String dialogReqId, String macId, String deviceName) {
        super(token, dialogReqId);
        this.macId = macId;
        this.deviceName = deviceName;
    }
}
