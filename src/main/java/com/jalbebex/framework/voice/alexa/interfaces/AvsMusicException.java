/*
 * Checked exception for music playback errors, with an optional message.
 */
package com.jalbebex.framework.voice.alexa.interfaces;

public class AvsMusicException extends Exception {
    public AvsMusicException() {
    }

    public AvsMusicException(String errMsg) {
        super(errMsg);
    }
}
