package com.jalbebex.loop.bluetooth.gaia;

/**
 * Status byte of a GAIA acknowledgement; the ordinal is the value on the wire.
 */
public enum Status {
    SUCCESS,
    NOT_SUPPORTED,
    NOT_AUTHENTICATED,
    INSUFFICIENT_RESOURCES,
    AUTHENTICATING,
    INVALID_PARAMETER,
    INCORRECT_STATE,
    IN_PROGRESS;

    /** Null for a value outside the known statuses. */
    public static Status valueOf(int value) {
        Status[] all = values();
        return (value >= 0 && value < all.length) ? all[value] : null;
    }
}
