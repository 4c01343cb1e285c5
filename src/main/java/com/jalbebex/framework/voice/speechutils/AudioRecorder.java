/*
 * Declares only the State enum, which AbstractAudioRecorder uses through getState and setState.
 */
package com.jalbebex.framework.voice.speechutils;

public interface AudioRecorder {

    enum State {
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }
}
