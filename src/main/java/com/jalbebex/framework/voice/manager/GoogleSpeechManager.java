/*
 * Keeps one manager around the platform SpeechRecognizer for one-shot recognition, with every
 * recognizer call posted to the main looper. Each start first cancels and destroys any earlier
 * recognizer, so at most one exists at a time. mIsListening turns true just before listening
 * begins and false on a result, an error or a cancel. wakeUpTheDevice uses the same cancel step
 * before it takes a short screen wake lock. onDestroy cancels and clears the singleton.
 */
package com.jalbebex.framework.voice.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.jalbebex.framework.voice.utils.BaseContext;

import java.util.ArrayList;

/**
 * Listens for one short answer through the platform speech recognizer, used to ask the user
 * whether Google or Alexa should answer.
 */
public class GoogleSpeechManager {

    private static final String TAG = GoogleSpeechManager.class.getSimpleName();
    /**
     * Timeout for the screen wake lock. Acquiring with a timeout makes the lock release itself
     * after 3000 ms, so no release call is needed here.
     */
    private static final long WAKE_LOCK_MILLIS = 3000;

    public interface GoogleSpeechDoneListener {
        void onDone(String recognizedString, ArrayList<String> mResults);

        void onError();
    }

    public interface OnWakeDevice {
        void onDeviceAwake();
    }

    private static GoogleSpeechManager sInstance;
    private final Context mContext;
    /**
     * Posting through this main-looper handler lets callers start recognition or wake the device
     * from any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * True from just before startListening until a result, an error or a cancelRecognizer call.
     */
    private boolean mIsListening;

    private GoogleSpeechManager() {
        mContext = BaseContext.getBaseContext();
    }

    public static synchronized GoogleSpeechManager getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleSpeechManager();
        }
        return sInstance;
    }

    public boolean isListening() {
        return mIsListening;
    }

    /**
     * Starts listening; the listener gets the best match with all candidates, or an error when
     * nothing was understood.
     */
    public void startGoogleVoiceRecognition(final GoogleSpeechDoneListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropping any earlier session first means only one recognizer is alive, even when
                // a start is posted while another is still listening.
                cancelRecognizer();
                if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
                    Log.e(TAG, "speech recognition not available");
                    // This path returns before mIsListening is set, so isListening stays false
                    // after an unavailable-recognizer error.
                    listener.onError();
                    return;
                }
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                    }

                    @Override
                    public void onError(int error) {
                        Log.d(TAG, "recognition error:" + error);
                        mIsListening = false;
                        listener.onError();
                    }

                    @Override
                    public void onResults(Bundle results) {
                        mIsListening = false;
                        // A missing bundle, a missing list and an empty list all go to onError, so
                        // onDone always gets at least one entry. Its first argument is element 0
                        // of the list passed as its second argument.
                        ArrayList<String> matches = results == null ? null
                                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (matches == null || matches.isEmpty()) {
                            listener.onError();
                        } else {
                            listener.onDone(matches.get(0), matches);
                        }
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {
                    }
                });
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Asks the recognizer for up to 5 candidates for the list handed to onDone.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
                // Set before startListening, so a caller that checks isListening after this
                // runnable has run already sees true.
                mIsListening = true;
                mSpeechRecognizer.startListening(intent);
            }
        });
    }

    /**
     * Stops the running recognition, wakes the screen and then reports the device awake.
     */
    public void wakeUpTheDevice(final OnWakeDevice onWakeDevice) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelRecognizer();
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than
                // only keeping an already lit screen on.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "voice:GoogleSpeechManager");
                wakeLock.acquire(WAKE_LOCK_MILLIS);
                // The listener is called on the main thread right after the lock is taken, without
                // waiting for the screen to report it is on.
                onWakeDevice.onDeviceAwake();
            }
        });
    }

    private void cancelRecognizer() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.cancel();
            // cancel ends the session and destroy frees the recognizer. The field is then nulled
            // so that a later cancel does not reach the destroyed instance.
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        mIsListening = false;
    }

    public void onDestroy() {
        cancelRecognizer();
        // Cleared under the class lock that the synchronized getInstance also uses.
        synchronized (GoogleSpeechManager.class) {
            sInstance = null;
        }
    }
}
