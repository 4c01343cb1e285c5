/*
 * Checked exception that can carry a message, a wrapped cause, or both, so a lower-level failure
 * keeps its original stack trace when rethrown.
 */
package com.jalbebex.framework.voice.alexa.interfaces;

public class AvsException extends Exception {
    public AvsException() {
    }

    public AvsException(String errMsg) {
        super(errMsg);
    }

    public AvsException(Throwable e) {
        super(e);
    }

    public AvsException(String errMsg, Throwable e) {
        super(errMsg, e);
    }
}
