/*
 * Records mono 16-bit PCM into a fixed buffer that holds 35 seconds, and hands out the new bytes
 * as they arrive. Subclasses call getBufferSize, createBuffer and createRecorder before start.
 * start launches a thread running recorderLoop, which reads chunks into mBuffer and appends them
 * to mRecording through read. The loop ends when recording stops or a read returns a negative
 * status. Callers pull new bytes with consumeRecording or consumeRecordingForWaveform, each with
 * its own offset, and isPausing compares the loudness of the last second with a running average.
 */
package com.jalbebex.framework.voice.speechutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.jalbebex.framework.voice.utils.BaseContext;

public abstract class AbstractAudioRecorder implements AudioRecorder {
    private static final int NUMBER_CHANNELS = 1;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int INTERVALS_PER_SECOND = 0;
    private final int mSampleRate;
    private final int mOneSec;
    private final byte[] mRecording;

    private AudioManager am;
    public SpeechRecord mRecorder = null;
    private State mState;
    private byte[] mBuffer;
    private double mAvgEnergy = 0;
    private int mRecordedLength = 0;
    private int mConsumedLength = 0;

    protected AbstractAudioRecorder(final int audioSource, final int sampleRate) {
        mSampleRate = sampleRate;
        // Bytes per second of audio; at 16000 Hz this is 1 * 2 * 16000 = 32000.
        mOneSec = NUMBER_CHANNELS * BYTES_PER_SAMPLE * mSampleRate;
        // At 16000 Hz this allocates 35 * 32000 = 1,120,000 bytes up front.
        mRecording = new byte[35 * mOneSec]; // maximum 35 seconds
        // BaseContext must be set before any recorder is constructed.
        am = (AudioManager) BaseContext.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    }

    protected void createRecorder(int audioSource, int sampleRate, int bufferSize) {
        mRecorder = new SpeechRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, false, false, false);

        // Fails fast when the underlying recorder did not initialize, so start is never reached
        // with an unusable recorder.
        if (getSpeechRecordState() != SpeechRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("SpeechRecord initialization failed");
        }
    }

    protected void createBuffer(int bufferSize) {
        // The size is scaled by bytes per sample and channel count, so 4096 becomes 8192 bytes.
        mBuffer = new byte[bufferSize * BYTES_PER_SAMPLE * NUMBER_CHANNELS];
    }

    protected int getBufferSize() {
        final int minSize = SpeechRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize == SpeechRecord.ERROR_BAD_VALUE) {
            throw new IllegalArgumentException(
                    "SpeechRecord.getMinBufferSize: parameters not supported by hardware");
        } else if (minSize == SpeechRecord.ERROR) {
            Log.e("SpeechRecord.getMinBufferSize: unable to query hardware for output properties");
            return mSampleRate * INTERVALS_PER_SECOND * BYTES_PER_SAMPLE * NUMBER_CHANNELS;
        }

        // Uses four times the hardware minimum, so a minimum of 1280 gives 5120.
        final int bufferSize = minSize * 4;
        Log.i("SpeechRecord buffer size: " + bufferSize + ", min size = " + minSize);

        return bufferSize;
    }

    /**
     * Returns 0 when the chunk can be appended. Otherwise it returns a negative code: the read's
     * own error, -100 for an oversized read, -200 for an empty read, or -300 when the chunk would
     * overflow the 35-second buffer. Any of these stops recorderLoop.
     */
    protected int getStatus(int bytesRead, int bufferLength) {
        if (bytesRead < 0) {
            Log.e("AudioRecord error: " + bytesRead);
            return bytesRead;
        }

        if (bytesRead > bufferLength) {
            Log.e("Read more bytes than is buffer length:" + bytesRead + ": " + bufferLength);
            return -100;
        }

        if (bytesRead == 0) {
            Log.e("Read zero bytes");
            return -200;
        }

        if (mRecording.length < mRecordedLength + bytesRead) {
            Log.e("Recorder buffer overflow: " + mRecordedLength);
            return -300;
        }

        return 0;
    }

    protected int read(SpeechRecord record, byte[] buffer) {
        final int bufferLength = buffer.length;
        final int bytesRead = record.read(buffer, 0, bufferLength);
        final int status = getStatus(bytesRead, bufferLength);
        // Bytes are copied before the recorded length grows, so the length never covers bytes that
        // have not been written yet.
        if (status == 0 && bytesRead >= 0) {
            System.arraycopy(buffer, 0, mRecording, mRecordedLength, bytesRead);
            mRecordedLength += bytesRead;
        }
        return status;
    }

    public State getState() {
        return mState;
    }

    protected void setState(State state) {
        mState = state;
    }

    /**
     * Returns everything recorded since the previous call and moves the consumed offset past it;
     * an empty array means nothing new.
     */
    public synchronized byte[] consumeRecording() {
        final byte[] recording = getCurrentRecording(mConsumedLength);
        mConsumedLength += recording.length;
        return recording;
    }
    /**
     * This offset is kept apart from mConsumedLength, so the waveform and the main consumer each
     * receive every byte.
     */
    int offsetTillNow = 0;
    public synchronized byte[] consumeRecordingForWaveform() {
        // With 6400 bytes recorded and 3200 already taken, the next 3200 are returned.
        int available = getLength() - offsetTillNow;
        byte[] recordingNew = new byte[available];
        System.arraycopy(mRecording, offsetTillNow, recordingNew, 0, available);
        offsetTillNow += available;
        return recordingNew;
    }

    protected byte[] getCurrentRecording(int offset) {
        // the recording thread keeps appending: the length is read once
        final int length = getLength();
        final byte[] tmp = new byte[length - offset];
        System.arraycopy(mRecording, offset, tmp, 0, length - offset);
        return tmp;
    }

    public int getLength() {
        return mRecordedLength;
    }

    public boolean isPausing() {
        double pauseScore = getPauseScore();
        // With Bluetooth A2DP or a wired headset, a pause needs a score above 5 rather than above
        // 2.1.
        if( am != null && am.isBluetoothA2dpOn() || am.isWiredHeadsetOn() ){
            return pauseScore > 5;
        }
        return pauseScore > 2.1;
    }

    /**
     * Example: with an average of 300 and a current value of 100, the score is 3 and the average
     * becomes (600 + 100) / 3 = 233.3. A zero value returns 0 and leaves the average unchanged.
     */
    private double getPauseScore() {
        // getRms returns a sum of squared samples over the last second, not a root mean.
        final long rms = getRms(mRecordedLength, mOneSec);
        if (rms == 0) {
            return 0;
        }

        // the score uses the average energy from before this update
        final double prevAvgEnergy = mAvgEnergy;
        mAvgEnergy = (mAvgEnergy * 2 + rms) / 3;
        return prevAvgEnergy / rms;
    }

    /**
     * If the recorder is still recording it is stopped before release. After it is set to null,
     * getSpeechRecordState reports uninitialized, so later start or stop calls go to handleError.
     */
    public synchronized void release() {
        if (mRecorder != null) {
            if (mRecorder.getRecordingState() == SpeechRecord.RECORDSTATE_RECORDING) {
                stop();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void start() {
        if (getSpeechRecordState() == SpeechRecord.STATE_INITIALIZED) {
            mRecorder.startRecording();
            if (mRecorder.getRecordingState() == SpeechRecord.RECORDSTATE_RECORDING) {
                setState(State.RECORDING);
                // Reading runs on its own thread; stop ends the loop because the recording state
                // no longer matches.
                new Thread() {
                    public void run() {
                        recorderLoop(mRecorder);
                    }
                }.start();
            } else {
                handleError("startRecording() failed");
            }
        } else {
            handleError("start() called on illegal state");
        }
    }

    public void stop() {
        if (getSpeechRecordState() == SpeechRecord.STATE_INITIALIZED
                && mRecorder.getRecordingState() == SpeechRecord.RECORDSTATE_RECORDING) {
            try {
                mRecorder.stop();
                setState(State.STOPPED);
            } catch (IllegalStateException e) {
                handleError("native stop() called in illegal state: " + e.getMessage());
            }
        } else {
            handleError("stop() called in illegal state");
        }
    }

    protected void recorderLoop(SpeechRecord recorder) {
        while (recorder.getRecordingState() == SpeechRecord.RECORDSTATE_RECORDING) {
            final int status = read(recorder, mBuffer);
            if (status < 0) {
                handleError("status = " + status);
                break;
            }
        }
    }

    /**
     * Covers at most the last intervalLength bytes. With position 10000 and interval 32000 the
     * start clamps to 0, and an odd start is moved up by one to stay on a sample boundary.
     */
    private long getRms(int currentPosition, int intervalLength) {
        int offset = currentPosition - intervalLength;

        if (offset < 0) {
            offset = 0;
        }

        // Align to a sample boundary (even byte index)
        if (offset % 2 != 0) {
            ++offset;
        }

        long rms = 0;
        for (int i = offset; i < currentPosition; i += BYTES_PER_SAMPLE) {
            final short val = getShort(mRecording[i], mRecording[i + 1]);
            // The square of a 16-bit sample is at most 1,073,741,824, which fits in an int before
            // it is widened into the long sum.
            rms += val * val;
        }

        return rms;
    }

    /**
     * Release comes first, so ERROR is the state left behind, and the message goes to the no-op
     * Log.
     */
    protected void handleError(String error) {
        release();
        setState(State.ERROR);
        Log.e(error);
    }

    private int getSpeechRecordState() {
        return mRecorder == null ? SpeechRecord.STATE_UNINITIALIZED : mRecorder.getState();
    }

    private static short getShort(byte argB1, byte argB2) {
        // Little-endian: the low byte is masked so its sign is not spread, and the high byte
        // carries the sign, so 0x34, 0x12 gives 0x1234.
        return (short) ((argB1 & 0xFF) | (argB2 << 8));
    }
}
