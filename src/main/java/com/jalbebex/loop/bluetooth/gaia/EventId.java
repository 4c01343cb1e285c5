package com.jalbebex.loop.bluetooth.gaia;

/**
 * GAIA notification events. The ordinal is the event id on the wire (GaiaLink sends and reads
 * event.ordinal()), so the order here must not change: RSSI thresholds are 1 and 2 (8-bit level),
 * battery thresholds 3 and 4 (16-bit level), PIO changes 6 (32-bit mask).
 */
public enum EventId {
    START,
    RSSI_LOW_THRESHOLD,
    RSSI_HIGH_THRESHOLD,
    BATTERY_LOW_THRESHOLD,
    BATTERY_HIGH_THRESHOLD,
    DEVICE_STATE_CHANGED,
    PIO_CHANGED,
    DEBUG_MESSAGE,
    BATTERY_CHARGED,
    CHARGER_CONNECTION,
    CAPSENSE_UPDATE,
    USER_ACTION,
    SPEECH_RECOGNITION,
    AV_COMMAND,
    REMOTE_BATTERY_LEVEL,
    KEY,
    MOTO_OBJ_STATE;

    /** Null for an id outside the known events. */
    public static EventId valueOf(int id) {
        EventId[] all = values();
        return (id >= 0 && id < all.length) ? all[id] : null;
    }
}
