/*
 * Checked exception with an optional message; it adds no fields beyond Exception.
 */
package com.jalbebex.framework.voice.alexa.interfaces;

public class WiredBTConnectedException extends Exception {
    public WiredBTConnectedException() {
    }

    public WiredBTConnectedException(String errMsg) {
        super(errMsg);
    }
}
