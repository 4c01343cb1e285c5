/*
 * Keeps one manager on the application context that drives each voice request. interruptAlexa or
 * startListening raises mRequestId, clears the reply queue and moves the state to listening.
 * setStateSynchronous then starts the recorder with its endpoint and waveform polls, and
 * stopListeningAndSend sends the recorded PCM and passes the reply to handleAvsResponse. Reply
 * audio flows through mAvsQueue into checkQueue, which the audio player calls back into as items
 * start, finish or fail; AudioFocusManager pauses and resumes the content and dialog channels
 * here. Posted polls and reply callbacks carry the id they started with and stop acting once
 * mRequestId moves on.
 */
package com.jalbebex.framework.voice.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bullhead.equalizer.EqualizerModel;
import com.bullhead.equalizer.Settings;
import com.google.gson.Gson;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.EqualizerSettings;
import com.jalbebex.framework.voice.HubbleVoiceMainActivity;
import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.TokenManager;
import com.jalbebex.framework.voice.alexa.alert.AlertItem;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.callbacks.AsyncCallback;
import com.jalbebex.framework.voice.alexa.callbacks.AuthorizationCallback;
import com.jalbebex.framework.voice.alexa.data.Event;
import com.jalbebex.framework.voice.alexa.interfaces.AvsItem;
import com.jalbebex.framework.voice.alexa.interfaces.AvsResponse;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayAudioItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayContentItem;
import com.jalbebex.framework.voice.alexa.interfaces.audioplayer.AvsPlayRemoteItem;
import com.jalbebex.framework.voice.alexa.interfaces.speechsynthesizer.AvsSpeakItem;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.global.Constants.ALEXA_BACKGROUND_ALERT_TYPE;
import com.jalbebex.framework.voice.global.Constants.ALEXA_FOREGROUND_CHANNEL_TYPE;
import com.jalbebex.framework.voice.global.Constants.ALEXA_STATES;
import com.jalbebex.framework.voice.speechutils.AbstractAudioRecorder;
import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.standin.signin.AmazonSignIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sits between the voice screens and the voice cloud link: it owns the interaction state, the
 * recording of a request, the queue of audio replies, the foreground channel, the alert lists and
 * the audio effects. Every state change is shown through HubbleVoiceMainActivity.
 */
public class HubbleAlexaManager {

    private static final String TAG = HubbleAlexaManager.class.getSimpleName();
    /**
     * Recording rate of a request. It matches the format the Recognize event declares.
     */
    public static final int RECORDING_SAMPLE_RATE = 16000;
    /**
     * Lower bound before a pause in speech may end the recording; MAX_SPEECH_MILLIS ends it
     * whatever is heard.
     */
    private static final long MIN_SPEECH_MILLIS = 1500;
    private static final long MAX_SPEECH_MILLIS = 8000;
    /**
     * Endpoint check period. The first check runs 100 ms after recording starts, so a request ends
     * up to about 100 ms after the pause or the limit is reached.
     */
    private static final long ENDPOINT_POLL_MILLIS = 100;
    /**
     * Waveform refresh period, which gives about 20 updates a second.
     */
    private static final long WAVEFORM_POLL_MILLIS = 50;
    /**
     * Preferences key under which saveAudioPlayerContext stores the Gson JSON of an
     * AudioPlayerContext, and which the constructor reads back.
     */
    private static final String PREF_AUDIO_PLAYER_CONTEXT = "audio_player_saved_context";

    /**
     * Sample requests shown while Alexa listens.
     */
    public static final String[] alexaUserHint = {
            "Try \"What's the weather like?\"",
            "Try \"Play some music\"",
            "Try \"Set an alarm for 7 AM\"",
            "Try \"Set a timer for 5 minutes\"",
            "Try \"Tell me a joke\"",
            "Try \"What's on my calendar?\"",
            "Try \"What's the latest news?\""
    };

    /**
     * Implemented by the screen that shows the display cards of a reply.
     */
    public interface DisplayCardInterface {
        void showRenderTemplate(Bundle bundle, Constants.RENDER_TYPE renderType);

        void showRenderPlayerInfoTemplate(Bundle bundle, Constants.RENDER_TYPE renderType);

        void closeEqDialog();
    }

    /**
     * The audio player position kept across a service restart, so the next PlaybackState context
     * can still report it.
     */
    public static class AudioPlayerContext {
        /**
         * Filled only by saveAudioPlayerContext, which skips empty tokens, or by Gson when a saved
         * entry is read back.
         */
        private String token;
        private long offset;
        /**
         * Holds String.valueOf of the player's state, as text rather than the state value itself.
         */
        private String state;

        public boolean isAudioPlayerContextSaved() {
            return token != null;
        }

        public String getToken() {
            return token;
        }

        public long getOffset() {
            return offset;
        }

        public String getState() {
            return state;
        }
    }

    private static HubbleAlexaManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager mAudioManager;
    /**
     * volatile so that reads from any thread, such as mIsAlexaBusy, see the latest value written
     * by setStateSynchronous, the only method that assigns it.
     */
    private volatile ALEXA_STATES mState = ALEXA_STATES.STATE_INIT;
    private ALEXA_FOREGROUND_CHANNEL_TYPE mForegroundChannel = ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL;
    /**
     * Pending reply items in play order; every access locks the list itself.
     */
    private final LinkedList<AvsItem> mAvsQueue = new LinkedList<>();
    /**
     * Entries are kept unique by token through addAlertToActiveAlertList, not by object identity.
     */
    private final ArrayList<AlertItem> mActiveAlertList = new ArrayList<>();
    private final ArrayList<ALEXA_BACKGROUND_ALERT_TYPE> mBackgroundAlertList = new ArrayList<>();
    /**
     * Set by pauseContentChannel. Cleared when checkQueue resumes content or starts a non-speech
     * item, and by releaseAudioPlayerResources.
     */
    private boolean mContentChannelPaused;
    private boolean mDialogChannelPaused;
    /**
     * Records whether the current request began from touch. It selects the stop beep and decides
     * whether setStateSynchronous starts recording itself.
     */
    private boolean mTouchMode;
    private Activity mActivityContext;
    private DisplayCardInterface mDisplayCardInterface;
    private String mAlexaLocale;
    private String mCurrentBTConnectedDevice;
    private AudioPlayerContext mAudioPlayerContext;
    private SpeechRecorder mRecorder;
    /**
     * Wall-clock start of the current recording; the endpoint poll measures elapsed time from it.
     */
    private long mRecordingStartTime;
    /**
     * Raised for every new request or stop, so a reply that arrives for an older request is
     * dropped.
     */
    private int mRequestId;
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private LoudnessEnhancer mLoudnessEnhancer;

    private boolean mMaskFamilyConnected;
    private boolean mEscapeFamilyA2DPConnected;
    private boolean mEscape210FamilyA2DPConnected;
    private boolean mEscape210FamilyBTConnectionConnected;
    private boolean mHk105FamilyA2DPConnected;
    private boolean mHk105FamilyBTConnectionConnected;
    private boolean mOzwiA2dpAudioCutConnected;
    private boolean mOzwiFamilyA2DPConnected;
    private boolean mOzwiFamilyBTConnectionConnected;
    private boolean mSphereFamilyA2DPConnected;
    private boolean mSphereFamilyBTConnectionConnected;
    private boolean mVerveBuds400200FamilyA2DPConnected;
    private boolean mVerveBuds400200FamilyBTConnectionConnected;
    private boolean mVerveOnesFamilyA2DPConnected;
    private boolean mVerveOnesFamilyBTConnectionConnected;
    private boolean miBallFamilyA2DPConnected;
    private boolean miBallFamilyBTConnectionConnected;
    private boolean miBallSpeakerFamilyA2DPConnected;
    private boolean miBallSpeakerFamilyBTConnectionConnected;

    /**
     * Records one request: 16-bit mono PCM from the voice recognition source.
     */
    private static class SpeechRecorder extends AbstractAudioRecorder {
        /**
         * getBufferSize, createRecorder, createBuffer and setState come from
         * AbstractAudioRecorder. One buffer size backs both the platform recorder and the local
         * buffer, and READY is set only after both exist. A throw here is caught by
         * startRecording.
         */
        SpeechRecorder() {
            super(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDING_SAMPLE_RATE);
            int bufferSize = getBufferSize();
            createRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDING_SAMPLE_RATE, bufferSize);
            createBuffer(bufferSize);
            setState(State.READY);
        }
    }

    private HubbleAlexaManager(Context context) {
        // The application context is stored, so this long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Restores an audio player position saved before a restart. With no saved entry the
        // context is empty and isAudioPlayerContextSaved returns false.
        mAudioPlayerContext = loadAudioPlayerContext();
    }

    public static synchronized HubbleAlexaManager getInstance() {
        if (sInstance == null) {
            sInstance = new HubbleAlexaManager(BaseContext.getBaseContext());
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public AlexaManager getAlexaManager() {
        // Not cached; each call asks AlexaManager.getInstance again.
        return AlexaManager.getInstance(mContext);
    }

    public AlexaAudioPlayer getAlexaAudioPlayer() {
        return AlexaAudioPlayer.getInstance(mContext);
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public void setActivityContext(Activity activity) {
        mActivityContext = activity;
    }

    public void setDisplayCardInterface(DisplayCardInterface displayCardInterface) {
        mDisplayCardInterface = displayCardInterface;
    }

    public DisplayCardInterface getDisplayCardInterface() {
        return mDisplayCardInterface;
    }

    // ---- sign-in -------------------------------------------------------------------------

    /**
     * Reports true at once when the current headset already has a valid token. Otherwise the
     * Amazon sign-in runs; its tokens are kept for the current headset and true is reported, a
     * refused sign-in reports an error and a dismissed one a cancel.
     */
    public void login(final AuthorizationCallback callback) {
        TokenManager.getAccessToken(mContext, new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(true);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // The token endpoint comes from preferences, falling back to
                // TokenManager.DEFAULT_TOKEN_URL.
                String tokenUrl = Util.getPreferences(mContext).getString(TokenManager.PREF_TOKEN_URL, TokenManager.DEFAULT_TOKEN_URL);
                AmazonSignIn.authorize(tokenUrl, new AmazonSignIn.Listener() {
                    @Override
                    public void onSuccess(String accessToken, String refreshToken, long expiresInSeconds) {
                        // Saved on the sign-in callback's thread before posting, so the tokens are
                        // committed before the caller hears anything. When no headset key is
                        // known, the caller still gets onSuccess, but with false.
                        final boolean stored = saveTokens(accessToken, refreshToken, expiresInSeconds);
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(stored);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception exception) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(exception);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCancel();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Key of the current headset in pref_device_tokens_map: the wired headset's id while one is
     * plugged in, else the Bluetooth headset's address.
     */
    public String getCurrentDeviceKey() {
        SharedPreferences preferences = Util.getPreferences(mContext);
        // A plugged-in wired headset wins, so with both wired and Bluetooth connected the wired id
        // is used.
        if (mAudioManager.isWiredHeadsetOn()) {
            return preferences.getString("wired_headphones_macid", null);
        }
        return preferences.getString("bt_connected_device", null);
    }

    /**
     * Keeps the signed-in tokens for the current headset. False when no headset is known to
     * keep them for.
     */
    private boolean saveTokens(String accessToken, String refreshToken, long expiresInSeconds) {
        String key = getCurrentDeviceKey();
        // With a null or empty key nothing is written and the caller sees false.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        HashMap<String, DeviceToken> map = TokenManager.getTokenMap(mContext);
        DeviceToken token = map.get(key);
        // A new entry takes the current Bluetooth device name. An existing entry keeps its name;
        // only its tokens and flags are replaced.
        if (token == null) {
            token = new DeviceToken();
            token.setBtDeviceName(mCurrentBTConnectedDevice);
        }
        token.setAccessToken(accessToken);
        token.setRefreshToken(refreshToken);
        // Absolute expiry in epoch milliseconds; for example, expiresInSeconds of 3600 at time T
        // gives T + 3,600,000.
        token.setTokenExpires(System.currentTimeMillis() + expiresInSeconds * 1000);
        token.setLoggedInState(true);
        token.setAmazonReg("registered");
        map.put(key, token);
        // The whole map is rewritten as one JSON string, and commit writes it synchronously, so it
        // is on disk before saveTokens returns true.
        Util.getPreferences(mContext).edit().putString("pref_device_tokens_map", new Gson().toJson(map)).commit();
        return true;
    }

    /**
     * Clears the tokens of the current headset and closes the downchannel that used them.
     */
    public void logout(final TokenManager.TokenCallback callback) {
        // stopAlexa runs first, so recording and queued replies end before the downchannel closes.
        stopAlexa();
        getAlexaManager().closeOpenDownchannel();
        TokenManager.clearTokens(mContext, callback);
    }

    public void checkLoggedIn(final AsyncCallback<Boolean, Throwable> callback) {
        // start is called before the lookup, and complete after the result on whatever thread
        // TokenManager calls back on. A lookup failure is reported as success(false); failure is
        // never called.
        callback.start();
        TokenManager.getAccessToken(mContext, new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                callback.success(true);
                callback.complete();
            }

            @Override
            public void onFailure(Throwable e) {
                callback.success(false);
                callback.complete();
            }
        });
    }

    // ---- state -----------------------------------------------------------------------------

    public ALEXA_STATES getHubbleMgrState() {
        return mState;
    }

    /**
     * Applies the state on the main thread, so callers on any thread can use it.
     */
    public void setState(final ALEXA_STATES state) {
        // Off the main thread this is posted, so a setState followed by a direct
        // setStateSynchronous applies the synchronous state first and the posted one last.
        postToMain(new Runnable() {
            @Override
            public void run() {
                setStateSynchronous(state);
            }
        });
    }

    /**
     * Applies the state at once and shows it on the voice screen.
     */
    public synchronized void setStateSynchronous(ALEXA_STATES state) {
        // Synchronized on this instance, like startRecording and stopRecorder, because several
        // states start or stop the recorder.
        Log.d(TAG, "setState: " + mState + " -> " + state);
        mState = state;
        switch (state) {
            case STATE_ALLOW_SCO_AVAILABILITY:
            case STATE_ALLOW_SCO_AVAILABILITY_TOUCH:
            case STATE_LISTENING:
                Utils.startActivityForOtherState(mContext, "listening");
                break;
            case STATE_ACTIVELY_LISTENING:
                Utils.startActivityForActiveListening(mContext, "activelistening", mTouchMode);
                // A touch start without A2DP is recorded by the screen after its start beep;
                // every other start records here.
                if (!mTouchMode || mAudioManager.isBluetoothA2dpOn()) {
                    // If startRecording fails, mRecorder stays null and the waveform poll ends on
                    // its first run.
                    startRecording();
                    startUpdatingWaveForm();
                }
                break;
            case STATE_THINKING:
                Utils.startActivityForOtherState(mContext, "thinking");
                break;
            case STATE_SPEAKING:
                Utils.startActivityForOtherState(mContext, "responding");
                break;
            case STATE_MICROPHONE_OFF:
                // Entering these states discards any recording in progress without sending it.
                stopRecorder();
                Utils.startActivityForOtherState(mContext, "microphoneoff");
                break;
            case STATE_SYSTEM_ERROR:
                stopRecorder();
                Utils.startActivityForOtherState(mContext, "systemerror");
                break;
            case STATE_MEDIA_PAUSED:
                Utils.startActivityForOtherState(mContext, "media_paused");
                break;
            case STATE_FINISHED:
            case STATE_INIT:
            default:
                break;
        }
    }

    /**
     * True while a request is being recorded, sent or answered.
     */
    public boolean mIsAlexaBusy() {
        // The ALLOW_SCO states, which wait for the headset microphone, do not count as busy.
        return mState == ALEXA_STATES.STATE_ACTIVELY_LISTENING || mState == ALEXA_STATES.STATE_THINKING
                || mState == ALEXA_STATES.STATE_SPEAKING || mState == ALEXA_STATES.STATE_LISTENING;
    }

    /**
     * The voice key or the mic button: starts a request when idle, barges in while Alexa speaks,
     * ends the request while listening and cancels while waiting. A headset not signed in to
     * Alexa opens the Alexa onboarding instead.
     */
    public void interruptAlexa(boolean touchMode) {
        Log.d(TAG, "interruptAlexa(" + touchMode + ") in " + mState);
        DeviceToken deviceToken = TokenManager.getDeviceToken(mContext);
        // This check comes before the state switch, so it applies in every state.
        if (deviceToken == null || !deviceToken.isLoggedInState()) {
            Utils.startAlexaStartActivity(mContext, "launch_alexa_start_initial");
            return;
        }
        switch (mState) {
            case STATE_ACTIVELY_LISTENING:
                // A second press while recording ends the request early and sends it, with the
                // beep that matches how it was pressed.
                stopListeningAndSend(touchMode ? Constants.BEEP.ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP
                        : Constants.BEEP.ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP);
                break;
            case STATE_LISTENING:
            case STATE_ALLOW_SCO_AVAILABILITY:
            case STATE_ALLOW_SCO_AVAILABILITY_TOUCH:
            case STATE_THINKING:
                // Waiting and thinking states cancel without sending. MICROPHONE_OFF is applied
                // directly, and it also stops any recorder still running.
                stopAlexa();
                setStateSynchronous(ALEXA_STATES.STATE_MICROPHONE_OFF);
                break;
            case STATE_SPEAKING:
                // For barge-in, playing content is only paused, so checkQueue can resume it once
                // the new turn's queue is empty; speech is stopped outright.
                if (mForegroundChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL) {
                    pauseContentChannel();
                } else {
                    stopDialog();
                }
                startBluetoothIfNeeded();
                startListening(touchMode);
                break;
            default:
                startBluetoothIfNeeded();
                startListening(touchMode);
                break;
        }
    }

    private void startBluetoothIfNeeded() {
        if (needsHeadsetMicrophone()) {
            // Started under the same test startListening uses to choose an ALLOW_SCO state, so the
            // helper runs only when the request will wait for it.
            AudioFocusManager.getInstance().getmBluetoothHelper().start();
        }
    }

    private boolean needsHeadsetMicrophone() {
        // True for Bluetooth media output with no wired headset and no SCO link yet, which is the
        // case where the headset microphone must be brought up first.
        return mAudioManager.isBluetoothA2dpOn() && !mAudioManager.isWiredHeadsetOn()
                && !mAudioManager.isBluetoothScoOn();
    }

    /**
     * Starts a request. Over Bluetooth without SCO the request waits for the headset microphone
     * (the helper reports it through onScoAudioConnected); otherwise listening starts at once.
     */
    public void startListening(boolean touchMode) {
        mTouchMode = touchMode;
        // A new id makes the previous request's endpoint poll, waveform poll and reply callbacks
        // stop acting.
        mRequestId++;
        synchronized (mAvsQueue) {
            mAvsQueue.clear();
        }
        // The dialog channel is claimed before recording, so a focus loss while listening does not
        // pause content, because onAudioFocusChange pauses only when content is in front.
        setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL);
        if (needsHeadsetMicrophone()) {
            setStateSynchronous(touchMode ? ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY_TOUCH
                    : ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY);
        } else {
            setStateSynchronous(ALEXA_STATES.STATE_ACTIVELY_LISTENING);
        }
    }

    /**
     * Called by the Bluetooth helper once the headset microphone is connected.
     */
    void onScoAudioConnected() {
        // Ignored unless a request is waiting for SCO, so a late or repeated SCO connect does not
        // restart listening.
        if (mState == ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY
                || mState == ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY_TOUCH) {
            // Posted, so recording starts on the main thread whichever thread the helper calls
            // from.
            setState(ALEXA_STATES.STATE_ACTIVELY_LISTENING);
        }
    }

    public synchronized void startRecording() {
        // Any earlier recorder is stopped and released first, and its audio is discarded.
        stopRecorder();
        try {
            mRecorder = new SpeechRecorder();
        } catch (RuntimeException e) {
            Log.e(TAG, "recorder failed: " + e.getMessage());
            mRecorder = null;
            setState(ALEXA_STATES.STATE_SYSTEM_ERROR);
            return;
        }
        mRecorder.start();
        mRecordingStartTime = System.currentTimeMillis();
        // Endpoint poll: it reschedules itself every 100 ms and ends once this request is
        // replaced, the recorder is gone or the state has left active listening.
        final int requestId = mRequestId;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestId != mRequestId || mRecorder == null
                        || mState != ALEXA_STATES.STATE_ACTIVELY_LISTENING) {
                    return;
                }
                long elapsed = System.currentTimeMillis() - mRecordingStartTime;
                // Sends when a pause is seen after at least 1500 ms, or at 8000 ms regardless. For
                // example, with checks at 100, 200, … ms, a pause first seen at 900 ms keeps
                // recording, while the same pause at 1600 ms sends the request.
                if ((elapsed >= MIN_SPEECH_MILLIS && mRecorder.isPausing()) || elapsed >= MAX_SPEECH_MILLIS) {
                    stopListeningAndSend(mTouchMode ? Constants.BEEP.ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP
                            : Constants.BEEP.ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP);
                } else {
                    mMainHandler.postDelayed(this, ENDPOINT_POLL_MILLIS);
                }
            }
        }, ENDPOINT_POLL_MILLIS);
    }

    /**
     * Feeds the recorded audio to the waveform of the voice screen while listening.
     */
    public void startUpdatingWaveForm() {
        final int requestId = mRequestId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Copied to a local, so stopRecorder nulling the field during this run cannot
                // cause a null dereference below.
                SpeechRecorder recorder = mRecorder;
                if (requestId != mRequestId || recorder == null
                        || mState != ALEXA_STATES.STATE_ACTIVELY_LISTENING) {
                    return;
                }
                // Only a HubbleVoiceMainActivity shows the waveform; with any other activity, or
                // none, the poll keeps running but draws nothing.
                if (mActivityContext instanceof HubbleVoiceMainActivity) {
                    ((HubbleVoiceMainActivity) mActivityContext).updateWaveFormView(recorder.consumeRecordingForWaveform());
                }
                mMainHandler.postDelayed(this, WAVEFORM_POLL_MILLIS);
            }
        });
    }

    private synchronized byte[] stopRecorder() {
        byte[] recording = null;
        if (mRecorder != null) {
            // stop is called only from RECORDING, but a recorder that never started is still
            // drained and released.
            if (mRecorder.getState() == AbstractAudioRecorder.State.RECORDING) {
                mRecorder.stop();
            }
            recording = mRecorder.consumeRecording();
            mRecorder.release();
            mRecorder = null;
        }
        // Null when there was no recorder; stopListeningAndSend turns that into an empty request.
        return recording;
    }

    /**
     * Ends the recording, plays the stop beep (whose end moves to thinking) and sends the
     * request.
     */
    private void stopListeningAndSend(Constants.BEEP stopBeep) {
        byte[] recording = stopRecorder();
        try {
            Utils.playBeep(mContext, stopBeep);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "stop beep failed: " + e.getMessage());
            // A failed beep would leave nothing to move the state on, so THINKING is applied here
            // directly.
            setStateSynchronous(ALEXA_STATES.STATE_THINKING);
        }
        if (recording == null) {
            // When no recorder existed, for instance because it failed to start, a request is
            // still sent with zero bytes of audio.
            recording = new byte[0];
        }
        // Pre-incremented, so this send gets its own id. That ends the endpoint poll of the
        // recording just stopped, and only the latest send's callbacks act.
        final int requestId = ++mRequestId;
        getAlexaManager().sendAudioRequest(recording, new AsyncCallback<AvsResponse, Exception>() {
            @Override
            public void start() {
            }

            @Override
            public void complete() {
            }

            @Override
            public void success(final AvsResponse result) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread, so a stop or a new request between the send
                        // and the reply drops this result.
                        if (requestId == mRequestId) {
                            handleAvsResponse(result);
                        }
                    }
                });
            }

            @Override
            public void failure(final Exception error) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId == mRequestId) {
                            onRequestFailed(error);
                        }
                    }
                });
            }
        });
    }

    private void onRequestFailed(Exception error) {
        Log.e(TAG, "request failed: " + error);
        // The reason is picked from the message text: first 401 or "unauthorized", then 400, then
        // a socket timeout by type. Anything else, including a null error, is service not
        // available. For example, a message containing both 400 and 401 counts as unauthorized.
        String message = error == null ? null : error.getMessage();
        Constants.ERROR_REASON reason = Constants.ERROR_REASON.ALEXA_VOICE_SERVICE_NOT_AVAILABLE;
        if (message != null && (message.contains("401") || message.toLowerCase().contains("unauthorized"))) {
            reason = Constants.ERROR_REASON.ALEXA_UNAUTHORIZED_REQUEST_ERROR;
        } else if (message != null && message.contains("400")) {
            reason = Constants.ERROR_REASON.ALEXA_INVALID_REQUEST_ERROR;
        } else if (error instanceof java.net.SocketTimeoutException) {
            reason = Constants.ERROR_REASON.ALEXA_CONNECTION_TAKING_TOO_LONG;
        }
        Utils.startAlexaErrorActivity(mContext, reason, mContext.getString(R.string.alexa_state_system_error));
    }

    /**
     * Takes the directives of a reply: the audio ones are queued and played in order. A reply
     * with nothing to play ends the turn with the no-content message.
     */
    public void handleAvsResponse(AvsResponse response) {
        boolean queued = false;
        if (response != null) {
            synchronized (mAvsQueue) {
                // Non-audio directives are skipped here but still count as content in the empty
                // check below.
                for (AvsItem item : response) {
                    if (isAudioItem(item)) {
                        mAvsQueue.add(item);
                        queued = true;
                    }
                }
            }
        }
        // The error screen shows only for a null reply or one with no items at all. A reply with
        // only non-audio items goes on to checkQueue with nothing new queued.
        if (!queued && (response == null || response.isEmpty())) {
            Utils.startAlexaErrorActivity(mContext, Constants.ERROR_REASON.ALEXA_RESPONSE_NO_CONTENT,
                    mContext.getString(R.string.alexa_no_response));
            return;
        }
        checkQueue();
    }

    private static boolean isAudioItem(AvsItem item) {
        return item instanceof AvsSpeakItem || item instanceof AvsPlayRemoteItem
                || item instanceof AvsPlayAudioItem || item instanceof AvsPlayContentItem;
    }

    /**
     * Plays the next queued reply item. With nothing queued, a paused channel is resumed, or the
     * turn ends and the voice screen closes.
     */
    public void checkQueue() {
        AvsItem next;
        synchronized (mAvsQueue) {
            next = mAvsQueue.poll();
        }
        AlexaAudioPlayer player = getAlexaAudioPlayer();
        if (next != null) {
            // Speech items take the dialog channel; every other audio item takes the content
            // channel.
            setAlexaForegroundChannel(next instanceof AvsSpeakItem ? ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL
                    : ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL);
            if (!(next instanceof AvsSpeakItem)) {
                // New content replaces whatever content was paused, so the paused content is not
                // resumed later.
                mContentChannelPaused = false;
            }
            player.playItem(next);
        } else if (mDialogChannelPaused) {
            mDialogChannelPaused = false;
            setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL);
            player.resume();
            setState(ALEXA_STATES.STATE_SPEAKING);
        } else if (mContentChannelPaused) {
            mContentChannelPaused = false;
            setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL);
            player.resume();
            setState(ALEXA_STATES.STATE_SPEAKING);
        } else {
            setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL);
            // From STATE_INIT the end of turn is skipped, so an empty queue before any request
            // changes nothing on screen. FINISHED and MICROPHONE_OFF are both posted, so they
            // apply in this order.
            if (mState != ALEXA_STATES.STATE_INIT) {
                setState(ALEXA_STATES.STATE_FINISHED);
                setState(ALEXA_STATES.STATE_MICROPHONE_OFF);
            }
        }
    }

    /**
     * Called by the audio player when a reply item starts playing.
     */
    public void onAudioItemStarted(AvsItem item) {
        // Posted, so the player can report a start from any thread.
        setState(ALEXA_STATES.STATE_SPEAKING);
    }

    /**
     * Called by the audio player when a reply item has played to its end.
     */
    public void onAudioItemFinished(AvsItem item) {
        // Each finished item pulls the next one, so a reply with several items plays them back to
        // back, and the last one ends the turn.
        postToMain(new Runnable() {
            @Override
            public void run() {
                checkQueue();
            }
        });
    }

    public void onAudioItemError(AvsItem item, final Exception e) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // A failed item is skipped rather than ending the turn, and the remaining items
                // still play.
                Log.e(TAG, "audio item failed: " + e);
                checkQueue();
            }
        });
    }

    /**
     * Drops the current request: recording stops, queued replies are cleared and a reply still
     * on its way is ignored. Speech in progress stops; paused content stays paused.
     */
    public void stopAlexa() {
        mRequestId++;
        stopRecorder();
        synchronized (mAvsQueue) {
            mAvsQueue.clear();
        }
        if (mForegroundChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL) {
            stopDialog();
        }
    }

    private void stopDialog() {
        AlexaAudioPlayer player = getAlexaAudioPlayer();
        // Stops only speech that is playing. The paused-dialog flag is cleared either way, so
        // checkQueue will not resume that speech.
        if (player.isSpeakType() && player.isPlaying()) {
            player.stop();
        }
        mDialogChannelPaused = false;
    }

    // ---- channels ----------------------------------------------------------------------------

    public ALEXA_FOREGROUND_CHANNEL_TYPE getActiveAlexaForegroundChannel() {
        return mForegroundChannel;
    }

    public void setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE channel) {
        mForegroundChannel = channel;
    }

    public boolean isContentChannelPaused() {
        return mContentChannelPaused;
    }

    public boolean isDialogChannelPaused() {
        return mDialogChannelPaused;
    }

    public void pauseContentChannel() {
        AlexaAudioPlayer player = getAlexaAudioPlayer();
        // The player is paused unless it holds a non-remote speech item; mContentChannelPaused is
        // set either way.
        if (player.isRemoteType() || !player.isSpeakType()) {
            player.pause();
        }
        mContentChannelPaused = true;
    }

    public void pauseDialogChannel() {
        getAlexaAudioPlayer().pause();
        // Pauses whatever the player holds, with no check on the item type.
        mDialogChannelPaused = true;
    }

    // ---- alerts ------------------------------------------------------------------------------

    public ArrayList<AlertItem> getActiveAlertList() {
        return mActiveAlertList;
    }

    /**
     * Duplicate tokens are ignored, so adding the same alert twice keeps one entry.
     */
    public void addAlertToActiveAlertList(AlertItem item) {
        if (!isAlertIteminActiveAlertList(item)) {
            mActiveAlertList.add(item);
        }
    }

    public void removeAlertFromActiveAlertList(AlertItem item) {
        // Walks backwards so that removing by index does not skip the next entry; every entry with
        // the token is removed.
        for (int i = mActiveAlertList.size() - 1; i >= 0; i--) {
            // TextUtils.equals treats two null tokens as equal.
            if (TextUtils.equals(mActiveAlertList.get(i).getToken(), item.getToken())) {
                mActiveAlertList.remove(i);
            }
        }
    }

    public boolean isAlertIteminActiveAlertList(AlertItem item) {
        for (AlertItem alert : mActiveAlertList) {
            if (TextUtils.equals(alert.getToken(), item.getToken())) {
                return true;
            }
        }
        return false;
    }

    public void setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE type) {
        // Each type is kept at most once, so a single remove clears that type.
        if (!mBackgroundAlertList.contains(type)) {
            mBackgroundAlertList.add(type);
        }
    }

    public boolean isAlertTypeInList(ALEXA_BACKGROUND_ALERT_TYPE type) {
        return mBackgroundAlertList.contains(type);
    }

    public void removeAlertTypeFromBackgroundList(ALEXA_BACKGROUND_ALERT_TYPE type) {
        mBackgroundAlertList.remove(type);
    }

    public boolean isAnyAlertInList() {
        return !mBackgroundAlertList.isEmpty();
    }

    /**
     * After an alert screen closes: an alert still waiting in the background comes to the front,
     * else paused content resumes.
     */
    public void invokeAnyExpiredAlertsOrResumeContentChannel() {
        // An alarm takes priority over a timer; content resumes only when neither is waiting.
        if (isAlertTypeInList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM)) {
            Utils.startAlexaAlarmActivity(mContext);
        } else if (isAlertTypeInList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER)) {
            Utils.startAlexaTimerActivity(mContext);
        } else if (mContentChannelPaused) {
            // checkQueue plays any item still queued before it resumes content.
            checkQueue();
        }
    }

    public void launchAlexaAlarmScreen() {
        Utils.startAlexaAlarmUIActivity(mContext);
    }

    // ---- voice cloud events ------------------------------------------------------------------

    private static final AsyncCallback<AvsResponse, Exception> sEventCallback = new AsyncCallback<AvsResponse, Exception>() {
        @Override
        public void start() {
        }

        @Override
        public void complete() {
        }

        @Override
        public void success(AvsResponse result) {
        }

        @Override
        public void failure(Exception result) {
            Log.e(TAG, "event failed: " + result);
        }
    };

    public void sendSyncState() {
        getAlexaManager().sendEvent(Event.getSynchronizeStateEvent(), sEventCallback);
    }

    /**
     * Opens the directive downchannel when it is closed and then reports the device state. An
     * open downchannel is kept whether or not force is set.
     */
    public void startDownChannelAndSynchronizedSyncState(boolean force) {
        getAlexaManager().startDownChannel();
        sendSyncState();
    }

    public void sendPlaybackStoppedMessage(AvsItem item, long offset) {
        if (item == null) {
            return;
        }
        // A null item sends nothing; the offset is passed through unchanged.
        getAlexaManager().sendEvent(Event.getPlaybackStoppedEvent(item.getToken(), offset), sEventCallback);
    }

    // ---- audio player ------------------------------------------------------------------------

    public void saveAudioPlayerContext() {
        AlexaAudioPlayer player = getAlexaAudioPlayer();
        String token = player.getAudioPlayerItemToken();
        // With no current token nothing is saved, and the previous context is kept both in memory
        // and in preferences.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        AudioPlayerContext context = new AudioPlayerContext();
        context.token = token;
        context.offset = player.getAudioPlayerItemOffset();
        context.state = String.valueOf(player.getAudioPlayerState());
        mAudioPlayerContext = context;
        // The in-memory copy is set before apply writes to disk in the background, so
        // getAudioPlayerSavedContext sees it at once.
        Util.getPreferences(mContext).edit()
                .putString(PREF_AUDIO_PLAYER_CONTEXT, new Gson().toJson(context)).apply();
    }

    public AudioPlayerContext getAudioPlayerSavedContext() {
        return mAudioPlayerContext;
    }

    private AudioPlayerContext loadAudioPlayerContext() {
        String json = Util.getPreferences(mContext).getString(PREF_AUDIO_PLAYER_CONTEXT, null);
        // A stored JSON null parses to null and is replaced by an empty context, so
        // getAudioPlayerSavedContext never returns null.
        AudioPlayerContext context = json == null ? null : new Gson().fromJson(json, AudioPlayerContext.class);
        return context == null ? new AudioPlayerContext() : context;
    }

    public void releaseAudioPlayerResources() {
        // Both paused flags are reset before release, so a later checkQueue does not try to resume
        // the released player.
        mContentChannelPaused = false;
        mDialogChannelPaused = false;
        synchronized (mAvsQueue) {
            mAvsQueue.clear();
        }
        getAlexaAudioPlayer().release();
    }

    /**
     * Music volume as the 0-100 value the Speaker context reports.
     */
    public long getCurrentVolumeForContext() {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return 0;
        }
        // For example, volume 7 of a maximum of 15 gives round(46.67) = 47; a maximum of 0 or less
        // returns 0 instead of dividing by zero.
        return Math.round(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0 / max);
    }

    /**
     * Takes media focus for the headset families that do not get it from the voice screen.
     */
    public void gainFocus() {
        AudioFocusManager.getInstance().requestAudioFocus();
    }

    // ---- audio effects -----------------------------------------------------------------------

    private int getAudioSessionId() {
        // All three effects are bound to this player session id.
        return getAlexaAudioPlayer().getExoplayerAudiosessionId();
    }

    public Equalizer getEqualizer() {
        if (mEqualizer == null) {
            try {
                // Priority 0. Built once and cached; if creation throws, the field stays null and
                // the next call tries again.
                mEqualizer = new Equalizer(0, getAudioSessionId());
                EqualizerModel model = getEqualizerModel();
                if (model != null) {
                    // Saved positions count up from the lowest band level, so level = position +
                    // min. For example, a min of -1500 mB and a position of 1500 give 0 mB.
                    short minLevel = mEqualizer.getBandLevelRange()[0];
                    for (short band = 0; band < model.getSeekbarpos().length; band++) {
                        mEqualizer.setBandLevel(band, (short) (model.getSeekbarpos()[band] + minLevel));
                    }
                    // Saved levels are applied and the effect enabled only when a saved model
                    // exists.
                    mEqualizer.setEnabled(true);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Equalizer not available: " + e.getMessage());
            }
        }
        return mEqualizer;
    }

    public BassBoost getBassBoost() {
        if (mBassBoost == null) {
            try {
                mBassBoost = new BassBoost(0, getAudioSessionId());
                EqualizerModel model = getEqualizerModel();
                if (model != null) {
                    mBassBoost.setStrength(model.getBassStrength());
                    mBassBoost.setEnabled(true);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "BassBoost not available: " + e.getMessage());
            }
        }
        return mBassBoost;
    }

    /**
     * The equaliser dialog's model. After a restart it is restored from the values the voice screen
     * saved under "save_eq"; null while nothing was saved.
     */
    private EqualizerModel getEqualizerModel() {
        String saved = Util.getPreferences(mContext).getString("save_eq", null);
        // Restored only while the shared Settings.equalizerModel is null; after that the shared
        // model is reused.
        if (Settings.equalizerModel == null && saved != null) {
            EqualizerSettings settings = new Gson().fromJson(saved, EqualizerSettings.class);
            Settings.equalizerModel = new EqualizerModel();
            Settings.equalizerModel.setSeekbarpos(settings.seekbarpos);
            Settings.equalizerModel.setPresetPos(settings.presetPos);
            Settings.equalizerModel.setBassStrength(settings.bassStrength);
            Settings.equalizerModel.setBassPosition(settings.bassPosition);
            Settings.equalizerModel.setLoudEnhance(settings.loudness);
            Settings.equalizerModel.setLoudPosition(settings.loudPosition);
        }
        return Settings.equalizerModel;
    }

    public LoudnessEnhancer getLoudnessEnhancer() {
        // Built only where the preference marks the effect as supported; otherwise this returns
        // null on every call.
        if (mLoudnessEnhancer == null && Util.getPreferences(mContext).getBoolean("loudness_enhancer_supported", false)) {
            try {
                mLoudnessEnhancer = new LoudnessEnhancer(getAudioSessionId());
                EqualizerModel model = getEqualizerModel();
                if (model != null) {
                    mLoudnessEnhancer.setTargetGain(model.getLoudEnhance());
                    mLoudnessEnhancer.setEnabled(true);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "LoudnessEnhancer not available: " + e.getMessage());
            }
        }
        return mLoudnessEnhancer;
    }

    /**
     * Each effect is released and nulled, so the getters build new ones on their next call.
     */
    public void releaseEqualizer() {
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
        if (mBassBoost != null) {
            mBassBoost.release();
            mBassBoost = null;
        }
        if (mLoudnessEnhancer != null) {
            mLoudnessEnhancer.release();
            mLoudnessEnhancer = null;
        }
    }

    // ---- locale and device ---------------------------------------------------------------------

    public String getAlexaLocale() {
        return mAlexaLocale;
    }

    public void setAlexaLocale(String alexaLocale) {
        mAlexaLocale = alexaLocale;
    }

    public String getCurrentBTConnectedDevice() {
        return mCurrentBTConnectedDevice;
    }

    public void setCurrentBTConnectedDevice(String deviceName) {
        mCurrentBTConnectedDevice = deviceName;
    }

    public boolean isBothWiredAndBTConnected() {
        // True only while a wired headset and Bluetooth media output are on at the same time.
        return mAudioManager.isWiredHeadsetOn() && mAudioManager.isBluetoothA2dpOn();
    }

    public boolean isManufacturerSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the user turned on the wake word in the app settings.
     */
    public boolean getUserWakeWordPrefStatus() {
        SharedPreferences preferences = Util.getPreferences(mContext);
        return preferences.getBoolean("wake_word_enabled", false);
    }

    /**
     * Any of the four flags counts: A2DP or plain connection, for both the headset and speaker
     * variants.
     */
    public boolean isiBallFamilyConnected() {
        return miBallFamilyA2DPConnected || miBallFamilyBTConnectionConnected
                || miBallSpeakerFamilyA2DPConnected || miBallSpeakerFamilyBTConnectionConnected;
    }

    public boolean isOzwiFamilyConnected() {
        return mOzwiFamilyA2DPConnected || mOzwiFamilyBTConnectionConnected || mOzwiA2dpAudioCutConnected;
    }

    public void setMaskFamilyConnected(boolean connected) {
        mMaskFamilyConnected = connected;
    }

    public void setEscapeFamilyA2DPConnected(boolean connected) {
        mEscapeFamilyA2DPConnected = connected;
    }

    public void setEscape210FamilyA2DPConnected(boolean connected) {
        mEscape210FamilyA2DPConnected = connected;
    }

    public void setEscape210FamilyBTConnectionConnected(boolean connected) {
        mEscape210FamilyBTConnectionConnected = connected;
    }

    public void setHk105FamilyA2DPConnected(boolean connected) {
        mHk105FamilyA2DPConnected = connected;
    }

    public void setHk105FamilyBTConnectionConnected(boolean connected) {
        mHk105FamilyBTConnectionConnected = connected;
    }

    public void setOzwiA2dpAudioCutConnected(boolean connected) {
        mOzwiA2dpAudioCutConnected = connected;
    }

    public void setOzwiFamilyA2DPConnected(boolean connected) {
        mOzwiFamilyA2DPConnected = connected;
    }

    public void setOzwiFamilyBTConnectionConnected(boolean connected) {
        mOzwiFamilyBTConnectionConnected = connected;
    }

    public void setSphereFamilyA2DPConnected(boolean connected) {
        mSphereFamilyA2DPConnected = connected;
    }

    public void setSphereFamilyBTConnectionConnected(boolean connected) {
        mSphereFamilyBTConnectionConnected = connected;
    }

    public void setVerveBuds400200FamilyA2DPConnected(boolean connected) {
        mVerveBuds400200FamilyA2DPConnected = connected;
    }

    public void setVerveBuds400200FamilyBTConnectionConnected(boolean connected) {
        mVerveBuds400200FamilyBTConnectionConnected = connected;
    }

    public void setVerveOnesFamilyA2DPConnected(boolean connected) {
        mVerveOnesFamilyA2DPConnected = connected;
    }

    public void setVerveOnesFamilyBTConnectionConnected(boolean connected) {
        mVerveOnesFamilyBTConnectionConnected = connected;
    }

    public void setiBallFamilyA2DPConnected(boolean connected) {
        miBallFamilyA2DPConnected = connected;
    }

    public void setiBallFamilyBTConnectionConnected(boolean connected) {
        miBallFamilyBTConnectionConnected = connected;
    }

    public void setiBallSpeakerFamilyA2DPConnected(boolean connected) {
        miBallSpeakerFamilyA2DPConnected = connected;
    }

    public void setiBallSpeakerFamilyBTConnectionConnected(boolean connected) {
        miBallSpeakerFamilyBTConnectionConnected = connected;
    }

    /**
     * The voice service is going away: the request stops and the downchannel closes.
     */
    public void onDestroy() {
        // sInstance stays set, so getInstance keeps returning this instance after teardown.
        stopAlexa();
        releaseEqualizer();
        getAlexaManager().closeOpenDownchannel();
    }

    private void postToMain(Runnable runnable) {
        // On the main thread the runnable runs inline, so callbacks already there apply in call
        // order; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
