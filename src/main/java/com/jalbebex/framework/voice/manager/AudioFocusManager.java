/*
 * Keeps one manager that takes and gives back media audio focus for voice playback. It also owns
 * one Bluetooth helper, whose SCO-connected callback lets HubbleAlexaManager start recording a
 * request that was waiting for the headset microphone. On API 26 and later, the focus request
 * object is stored because giving up focus needs that same object; earlier releases give up focus
 * by listener instead. Focus changes come back through onAudioFocusChange, which pauses or resumes
 * reply channels through HubbleAlexaManager. onDestroy gives up focus, stops the helper and clears
 * the singleton, so the next getInstance builds a new manager with a new helper.
 */
package com.jalbebex.framework.voice.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.BluetoothHeadsetUtils;

/**
 * Holds the media audio focus for the voice feature and the Bluetooth helper that brings up the
 * headset microphone (SCO) for a request.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = AudioFocusManager.class.getSimpleName();
    private static AudioFocusManager sInstance;
    private final AudioManager mAudioManager;
    private final BluetoothHelper mBluetoothHelper;
    /**
     * Set only on API 26 and later by requestAudioFocus, and cleared when focus is given up; null
     * means no request is held, so abandonAudioFocus then does nothing on those releases.
     */
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Tells the Alexa manager when the headset microphone is ready for a request.
     */
    private static class BluetoothHelper extends BluetoothHeadsetUtils {
        BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onScoAudioConnected() {
            Log.d(TAG, "onScoAudioConnected");
            // This is the only callback that acts; the other three only log. It moves a request
            // that waits in an ALLOW_SCO state on to active listening.
            HubbleAlexaManager.getInstance().onScoAudioConnected();
        }

        @Override
        public void onScoAudioDisconnected() {
            Log.d(TAG, "onScoAudioDisconnected");
        }

        @Override
        public void onHeadsetConnected() {
            Log.d(TAG, "onHeadsetConnected");
        }

        @Override
        public void onHeadsetDisconnected() {
            Log.d(TAG, "onHeadsetDisconnected");
        }
    }

    private AudioFocusManager() {
        Context context = BaseContext.getBaseContext();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothHelper = new BluetoothHelper(context);
    }

    /**
     * Synchronized so that two threads calling at once cannot build two managers, and with them
     * two Bluetooth helpers.
     */
    public static synchronized AudioFocusManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioFocusManager();
        }
        return sInstance;
    }

    public BluetoothHeadsetUtils getmBluetoothHelper() {
        return mBluetoothHelper;
    }

    public boolean requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each call builds a new request object that replaces the earlier one;
            // abandonAudioFocus gives up the one stored last.
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Only an immediate grant returns true; a delayed grant and a failed request both return
        // false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
                mAudioFocusRequest = null;
            }
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Another app took the focus for good: Alexa's playing channel pauses, to resume on regain.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange:" + focusChange);
        HubbleAlexaManager manager = HubbleAlexaManager.getInstance();
        // Transient losses such as AUDIOFOCUS_LOSS_TRANSIENT match neither branch and change
        // nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Pauses only when the content channel is in front and its player is actually playing,
            // so a dialog reply or an idle player is left alone.
            if (manager.getActiveAlexaForegroundChannel() == com.jalbebex.framework.voice.global.Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL
                    && manager.getAlexaAudioPlayer().isPlaying()) {
                manager.pauseContentChannel();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // checkQueue plays any queued item first; only with an empty queue does it resume the
            // paused dialog, and only after that the paused content.
            if (manager.isContentChannelPaused() || manager.isDialogChannelPaused()) {
                manager.checkQueue();
            }
        }
    }

    public void onDestroy() {
        abandonAudioFocus();
        mBluetoothHelper.stop();
        // Cleared under the class lock that the synchronized getInstance also uses, so a
        // concurrent getInstance sees either the old instance or a new one.
        synchronized (AudioFocusManager.class) {
            sInstance = null;
        }
    }
}
