/*
 * Checked exception for audio failures, optionally carrying a message that describes the error.
 */
package com.jalbebex.framework.voice.alexa.interfaces;

public class AvsAudioException extends Exception {
    public AvsAudioException() {
    }

    public AvsAudioException(String errMsg) {
        super(errMsg);
    }
}
