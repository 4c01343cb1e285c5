/*
 * A process-wide singleton wraps one TextToSpeech engine. It holds texts requested before the
 * engine finishes initialising, then speaks them once the engine reports success or fails them
 * otherwise. Each request gets a unique utterance id, which is the key for both the pending map
 * and the listener map. Engine progress callbacks are posted to a main-thread handler, which looks
 * up the listener by id and removes it on done, error or stop. onDestroy stops and shuts down the
 * engine and drops the singleton, so the next getInstance builds a fresh one.
 */
package com.jalbebex.framework.voice.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks the voice feature's own prompts through the system text-to-speech engine. Each
 * listener is told on the main thread when its text starts, ends or fails.
 */
public class TTSManager {

    private static final String TAG = TTSManager.class.getSimpleName();

    public interface TTSProgressListener {
        void onStart();

        void onDone();

        void onError();
    }

    private static TTSManager sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by speak and emptied by the posted callbacks; an id with no entry, because no
     * listener was given, is skipped.
     */
    private final HashMap<String, TTSProgressListener> mListeners = new HashMap<>();
    /**
     * Texts asked for before the engine was ready, by utterance id.
     */
    private final LinkedHashMap<String, String> mPending = new LinkedHashMap<>();
    private TextToSpeech mTextToSpeech;
    /**
     * Set only on successful init; until then speak parks texts in mPending.
     */
    private boolean mReady;

    private TTSManager() {
        mTextToSpeech = new TextToSpeech(BaseContext.getBaseContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d(TAG, "onInit:" + status);
                if (status == TextToSpeech.SUCCESS) {
                    mTextToSpeech.setLanguage(Locale.getDefault());
                    mReady = true;
                    // Each speakNow uses QUEUE_FLUSH, so a later pending text replaces an earlier
                    // one that is still unspoken.
                    for (Map.Entry<String, String> entry : mPending.entrySet()) {
                        speakNow(entry.getValue(), entry.getKey());
                    }
                } else {
                    for (String utteranceId : mPending.keySet()) {
                        notifyError(utteranceId);
                    }
                }
                // Cleared on both paths so no pending text is spoken or failed a second time.
                mPending.clear();
            }
        });
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                // Engine callbacks may arrive off the main thread; posting runs listener code on
                // the main looper, as the class promises.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // get rather than remove keeps the listener registered for the final
                        // onDone or onError.
                        TTSProgressListener listener = mListeners.get(utteranceId);
                        if (listener != null) {
                            listener.onStart();
                        }
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TTSProgressListener listener = mListeners.remove(utteranceId);
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                notifyError(utteranceId);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                forget(utteranceId);
            }
        });
    }

    public static synchronized TTSManager getInstance() {
        if (sInstance == null) {
            sInstance = new TTSManager();
        }
        return sInstance;
    }

    /**
     * The listener may be null when the caller does not need to know the outcome.
     */
    public void speak(String text, TTSProgressListener listener) {
        String utteranceId = Utils.getUniqueUtteranceId();
        if (listener != null) {
            mListeners.put(utteranceId, listener);
        }
        if (mReady) {
            speakNow(text, utteranceId);
        } else {
            mPending.put(utteranceId, text);
        }
    }

    private void speakNow(String text, String utteranceId) {
        // QUEUE_FLUSH cuts off whatever is speaking or queued, so the interrupted utterance
        // reaches onStop and its listener is forgotten.
        int result = mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), utteranceId);
        // A non-success result means the text was never queued, so no engine callback will follow;
        // the listener is failed here instead.
        if (result != TextToSpeech.SUCCESS) {
            notifyError(utteranceId);
        }
    }

    private void notifyError(final String utteranceId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TTSProgressListener listener = mListeners.remove(utteranceId);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /** A stopped or flushed utterance neither ended nor failed, so its listener is dropped untold. */
    private void forget(final String utteranceId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListeners.remove(utteranceId);
            }
        });
    }

    public void stopSpeaking() {
        // Pending ids never reached the engine, so no onStop will come for them and they must be
        // forgotten here.
        for (String utteranceId : mPending.keySet()) {
            forget(utteranceId);
        }
        mPending.clear();
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
    }

    public void onDestroy() {
        stopSpeaking();
        // Callbacks already posted but not yet run will then find no listener and do nothing.
        mListeners.clear();
        mTextToSpeech.shutdown();
        // Locks the same monitor as the synchronized getInstance, so a reset cannot interleave
        // with creation.
        synchronized (TTSManager.class) {
            sInstance = null;
        }
    }
}
