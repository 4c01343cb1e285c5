package com.jalbebex.loop.bluetooth.gaia;

/**
 * Headset user actions reported in USER_ACTION events. The device sends 0x6000 plus the
 * ordinal; GaiaLink removes the offset before the lookup.
 */
public enum UserAction {
    POWER_ON,
    POWER_OFF,
    PAIRING,
    ANSWER_CALL,
    REJECT_CALL,
    END_CALL,
    VOLUME_UP,
    VOLUME_DOWN,
    PLAY_PAUSE,
    NEXT_TRACK,
    PREVIOUS_TRACK,
    VOICE_DIAL;

    /** Null for a code outside the known actions. */
    public static UserAction valueOf(int code) {
        UserAction[] all = values();
        return (code >= 0 && code < all.length) ? all[code] : null;
    }
}
