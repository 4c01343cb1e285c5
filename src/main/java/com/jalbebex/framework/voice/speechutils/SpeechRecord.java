/*
 * Opens a recording stream and, for each of noise suppression, gain control and echo cancelling
 * that the caller asks for and the device offers, attaches the matching platform effect to the
 * stream's audio session and turns it on. The effects live as long as the recorder: release frees
 * each attached effect before the recorder itself is released.
 */
package com.jalbebex.framework.voice.speechutils;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * An AudioRecord that can switch on the platform's noise suppressor, automatic gain control and
 * echo canceller for its session, where the device has them.
 */
public class SpeechRecord extends AudioRecord {

    private NoiseSuppressor suppressor;
    private AutomaticGainControl control;
    private AcousticEchoCanceler canceler;

    public SpeechRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes,
                        boolean noise, boolean gain, boolean echo) {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        // The session id exists only once the super constructor has built the recorder, so every
        // effect is created after it and bound to that id.
        int sessionId = getAudioSessionId();
        if (noise && NoiseSuppressor.isAvailable()) {
            suppressor = NoiseSuppressor.create(sessionId);
            // create can return null even when the effect reports itself available; the field then
            // stays null and release skips it.
            if (suppressor != null) {
                suppressor.setEnabled(true);
            }
        }
        if (gain && AutomaticGainControl.isAvailable()) {
            control = AutomaticGainControl.create(sessionId);
            if (control != null) {
                control.setEnabled(true);
            }
        }
        if (echo && AcousticEchoCanceler.isAvailable()) {
            canceler = AcousticEchoCanceler.create(sessionId);
            if (canceler != null) {
                canceler.setEnabled(true);
            }
        }
    }

    @Override
    public void release() {
        // Each effect is released and its field set to null before super.release, so a second call
        // to release does not release an effect again.
        if (suppressor != null) {
            suppressor.release();
            suppressor = null;
        }
        if (control != null) {
            control.release();
            control = null;
        }
        if (canceler != null) {
            canceler.release();
            canceler = null;
        }
        super.release();
    }
}
