/*
 * Alert-scheduling item that stores the alert type, the scheduled time, and the target device's
 * MAC id and name next to the inherited token and dialog request id. Each value is set once in the
 * constructor and returned unchanged by its getter. The time is kept as a raw string, so any
 * parsing falls to the code that reads it.
 */
package com.jalbebex.framework.voice.alexa.interfaces.alerts;

import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;

public class AvsSetAlertItem extends AvsItem {
    private String deviceName;
    private String macId;
    private String scheduledTime;
    private String type;

    public AvsSetAlertItem(String token, String dialogReqId, String type, String scheduledTime, String macId, String deviceName) {
        super(token, dialogReqId);
        this.type = type;
        this.scheduledTime = scheduledTime;
        this.macId = macId;
        this.deviceName = deviceName;
    }

    public String getScheduledTime() {
        return this.scheduledTime;
    }

    public String getType() {
        return this.type;
    }

    public String getMacId() {
        return this.macId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }
}
