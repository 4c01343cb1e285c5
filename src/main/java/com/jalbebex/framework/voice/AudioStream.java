/*
 * Captures microphone audio with AudioRecord and plays it through an AudioTrack. start builds both
 * objects, then a background thread reads buffers until stop sets hasStopped. When the loop ends,
 * the thread releases both objects under the instance lock. Recording parameters come from
 * metadata, and playback parameters come from a separately built metaData. On API 23 and later,
 * the track prefers the built-in speaker. In 16-bit mode each chunk goes through
 * handleIncomingData, which writes it, calls play, and stops the stream when a write fails.
 */
package com.jalbebex.framework.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.jalbebex.framework.voice.speechutils.SpeechRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import okio.ByteString;

public class AudioStream {
    private Context context;

    /**
     * Holds the recording format; initRecorder overwrites its buffer size on each start.
     */
    private AudioStreamMetadata metadata;
    /**
     * Holds the playback format, rebuilt with fixed values on each start and used only to create
     * the track.
     */
    private AudioStreamMetadata metaData;
    /**
     * volatile because the reading thread polls it while stop sets it from another thread.
     */
    private volatile boolean hasStopped;

    private AudioRecord recorder;
    private AudioTrack audioTrack;
    private AudioManager am;


    public AudioStream(Context context) {
        this.context = context;
        this.metadata = AudioStreamMetadata.getDefault();
    }

    /**
     * Each call creates a new recorder and track; a later stop ends the loop so the thread
     * releases them.
     */
    public void start() {
        initRecorder();
        configureReceivingMetaData();

        hasStopped = false;
        // These local copies let the thread release exactly the objects it started with, even if a
        // later start replaces the fields.
        final AudioRecord rec = recorder;
        final AudioTrack track = audioTrack;
        recorder.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!hasStopped) {
                    if (metadata.getEncoding() == AudioFormat.ENCODING_PCM_8BIT) {
                        byte[] audioData = new byte[metadata.getBufferSize()];
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // READ_BLOCKING waits until the array is full; before API 23 the
                            // default read is used.
                            recorder.read(audioData, 0, audioData.length, AudioRecord.READ_BLOCKING);
                        } else {
                            recorder.read(audioData, 0, audioData.length);
                        }
                    } else if (metadata.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
                        // A new array is allocated for each read, and its length is the stored
                        // buffer size counted in samples, not bytes.
                        short[] audioData = new short[metadata.getBufferSize()];
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            recorder.read(audioData, 0, audioData.length, AudioRecord.READ_BLOCKING);
                        } else {
                            recorder.read(audioData, 0, audioData.length);
                        }
                        // Samples are packed little-endian, the byte order PCM data uses. For
                        // example, 5120 shorts at 2 bytes per sample give 10240 bytes.
                        byte b[] = new byte[audioData.length * metadata.getBytesPerSample()];
                        ByteBuffer buffer = ByteBuffer.wrap(b);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.asShortBuffer().put(audioData);
                        handleIncomingData(ByteString.of(b));
                    } else if (metadata.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT) {
                        float[] audioData = new float[metadata.getBufferSize()];
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            recorder.read(audioData, 0, audioData.length, AudioRecord.READ_BLOCKING);
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(new byte[audioData.length * metadata.getBytesPerSample()]);
                        FloatBuffer floatBuffer = buffer.asFloatBuffer();
                        floatBuffer.put(audioData);
                    } else {
                        // Any other encoding ends the stream and leaves the loop, which then
                        // releases both objects.
                        stop();
                        break;
                    }
                }
                // Release takes the same lock as stop, so the two never run at the same moment on
                // this instance.
                synchronized (AudioStream.this) {
                    rec.release();
                    track.release();
                }
            }
        }).start();
    }

    public synchronized void stop() {
        // Only the first call after a start sets the flag and stops recording; later calls do
        // nothing.
        if (recorder != null && !hasStopped) {
            hasStopped = true;
            recorder.stop();
        }
    }

    private void initRecorder() {
        int minBufferSize = SpeechRecord.getMinBufferSize(metadata.getSampleRate(),
                metadata.getChannels(true), metadata.getEncoding());
        // ERROR_BAD_VALUE means the format is unsupported and aborts start. A plain ERROR is only
        // logged, and the minimum is treated as 0, which makes bufferSize 0 as well.
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalArgumentException("SpeechRecord.getMinBufferSize: " +
                    "parameters not supported by hardware");
        } else if (minBufferSize == AudioRecord.ERROR) {
            Log.e("AudioStream", "SpeechRecord.getMinBufferSize: unable to query hardware for" +
                    " output properties");
            minBufferSize = 0;
        }


        // For example, a minimum of 1280 gives 5120. The same value becomes metadata's buffer
        // size, which the read loop uses as a sample count.
        int bufferSize = 4 * minBufferSize;

        Log.e("AudioStream", "SpeechRecord buffer size: " + bufferSize + ", min size = " + minBufferSize);

        metadata.setBufferSize(bufferSize);
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                metadata.getSampleRate(),
                metadata.getChannels(true),
                metadata.getEncoding(),
                bufferSize
        );
    }

    private void configureReceivingMetaData() {
        // Playback uses these fixed arguments regardless of the recording format held in metadata.
        metaData = new AudioStreamMetadata(16000, 5*1024, 1, 16);
        System.out.println(metaData.toString());

        initAudioTrack(metaData);

    }

    private void initAudioTrack(AudioStreamMetadata m) {
        am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // API 21 and later build the track from attributes and a format with a freshly generated
        // session id. Older versions use the stream-type constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder().setSampleRate(m.getSampleRate())
                    .setEncoding(m.getEncoding())
                    .setChannelMask(m.getChannels(false))
                    .build();
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int sessionId = audioManager.generateAudioSessionId();
            audioTrack = new AudioTrack(attributes, audioFormat, m.getBufferSizeInBytes(),
                    AudioTrack.MODE_STREAM, sessionId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (int i = 0; i < devices.length; i++) {
                    // Each built-in speaker found in the output list gets the preferred-device
                    // call and its own delayed volume change.
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audioTrack.setPreferredDevice(devices[i]);
                        // set the music volume to 11 after a 500 ms delay
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        11, 0);
                            }
                        }, 500);
                    }
                }
            }

        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m.getSampleRate(),
                    m.getChannels(false), m.getEncoding(),
                    m.getBufferSizeInBytes(), AudioTrack.MODE_STREAM);
        }
    }

    public void handleIncomingData(ByteString bytes) {
        int bytesWritten = 0;
        byte[] bytesToWrite = bytes.toByteArray();

        // The branch follows the recording encoding in metadata, not the playback format.
        if (metadata.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT) {
            FloatBuffer buffer = ByteBuffer.wrap(bytesToWrite).asFloatBuffer();
            float[] audioData = new float[buffer.capacity()];
            buffer.get(audioData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bytesWritten = audioTrack.write(audioData, 0, audioData.length, AudioTrack.WRITE_BLOCKING);
            } else {
                bytesWritten = audioTrack.write(bytesToWrite, 0, audioData.length);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bytesWritten = audioTrack.write(bytesToWrite, 0, bytesToWrite.length, AudioTrack.WRITE_BLOCKING);
            } else {
                bytesWritten = audioTrack.write(bytesToWrite, 0, bytesToWrite.length);
            }
        }

        // Negative results are printed and end the stream before play() is reached.
        if (bytesWritten == AudioTrack.ERROR_BAD_VALUE) {
            System.out.println("ERROR: bad value");
        } else if (bytesWritten == AudioTrack.ERROR_DEAD_OBJECT) {
            System.out.println("ERROR: dead object");
        } else if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION) {
            System.out.println("ERROR: invalid operation");
        } else if (bytesWritten == AudioTrack.ERROR) {
            System.out.println("ERROR: ??");
        }
        if (bytesWritten < 0) {
            stop();
            return;
        }

        // play is called after each successful write, so playback begins with the first chunk that
        // writes without error.
        audioTrack.play();
    }
}
