package com.jalbebex.framework.voice;

import android.media.AudioFormat;

/**
 * Format of a PCM stream: sample rate, buffer size (in samples), channel count and bits per
 * sample. The default is the format the Recognize event declares: 16 kHz, mono, 16-bit.
 */
public class AudioStreamMetadata {
    private final int sampleRate;
    private int bufferSize;
    private final int channels;
    private final int bitsPerSample;

    public AudioStreamMetadata(int sampleRate, int bufferSize, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public static AudioStreamMetadata getDefault() {
        return new AudioStreamMetadata(16000, 0, 1, 16);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The channel mask for recording (input) or playback (output).
     */
    public int getChannels(boolean input) {
        if (channels == 2) {
            return input ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_OUT_STEREO;
        }
        return input ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_OUT_MONO;
    }

    public int getEncoding() {
        switch (bitsPerSample) {
            case 8:
                return AudioFormat.ENCODING_PCM_8BIT;
            case 32:
                return AudioFormat.ENCODING_PCM_FLOAT;
            default:
                return AudioFormat.ENCODING_PCM_16BIT;
        }
    }

    public int getBytesPerSample() {
        return bitsPerSample / 8;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSizeInBytes() {
        return bufferSize * getBytesPerSample() * channels;
    }

    @Override
    public String toString() {
        return "AudioStreamMetadata{sampleRate=" + sampleRate + ", bufferSize=" + bufferSize
                + ", channels=" + channels + ", bitsPerSample=" + bitsPerSample + "}";
    }
}
