/*
 * Runs as a started and bound Android service that turns a "voice_initiation" start request into a
 * voice session with Alexa or with a system app that handles the voice-command intent, routed by
 * which audio output is connected. The chosen assistant, the Alexa locale and the login flag are
 * kept in the "host_pref" preferences and cached in fields that onCreate loads before any start
 * command is handled. onStartCommand checks login, dismisses an active Alexa alarm or timer first,
 * and otherwise calls invokeUserVoiceAssistant, which picks Alexa, Google or a spoken picker that
 * re-prompts on unmatched answers. Manager singletons are created in onCreate and torn down in
 * onDestroy, and receivers registered there handle shutdown, reboot and Bluetooth bond changes.
 */
package com.jalbebex.framework.voice.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.TokenManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.callbacks.AuthorizationCallback;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.BluetoothManager;
import com.jalbebex.framework.voice.manager.GoogleSpeechManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.manager.TTSManager;
import com.jalbebex.framework.voice.manager.VoiceManager;
import com.jalbebex.framework.voice.manager.VoiceTextManager;
import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.NetworkUtil;
import com.jalbebex.framework.voice.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Bound clients reach this instance through MyBinder and call the public setters and getters
 * directly, while start requests go through onStartCommand.
 */
public class VoiceService extends Service {

    /**
     * getClass().getName() gives the fully qualified class name, and it is evaluated per instance
     * rather than once per class.
     */
    public final String LOG_TAG = getClass().getName();
    /**
     * Static, so every instance shares one value; it is refreshed from "host_pref" by
     * getHubbleUserLoginStatus and onCreate, and onStartCommand reads it without going back to the
     * preferences.
     */
    public static boolean loginStatus;

    /**
     * The same binder object is handed to every client in onBind.
     */
    private IBinder mBinder = new MyBinder();
    /**
     * Created during field initialisation, so it posts to the Looper of the thread that constructs
     * the service; it runs the offline prompts and the delayed wake lock release.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned in onCreate; every headset check reads it, so none of those paths can run before
     * onCreate.
     */
    private AudioManager am;
    /**
     * Taken from BaseContext in onCreate and used for toasts, broadcasts and package queries.
     */
    private Context mContext;
    /**
     * "alexa" and "google" pick an assistant directly; any other value sends the user to the
     * spoken picker.
     */
    private String voiceAssistant;
    private String alexaLocale;
    private BroadcastReceiver shutDownReceiver;
    private Constants.ALEXA_STATES interruptedAlexaState;
    /**
     * Replaced by each turnonScreen call; the release is done through a copy captured at acquire
     * time, not through this field.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;

    /**
     * commit() writes synchronously, so the stored flag is on disk before the static field
     * changes; only a false value triggers the Alexa logout, and passing true does not log in to
     * anything.
     */
    public void setHubbleUserLoginStatus(boolean isLoggedIn) {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = hostPref.edit();
        editor.putBoolean("hubble_login", isLoggedIn);
        editor.commit();
        loginStatus = isLoggedIn;
        Log.d(LOG_TAG, "setHubbleUserLoginStatus:" + loginStatus);
        if (!loginStatus) {
            logoutFromAmazonAccount();
        }
    }

    /**
     * Both callbacks are empty, so the logout result, success or failure, is dropped.
     */
    private void logoutFromAmazonAccount() {
        HubbleAlexaManager.getInstance().logout(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(String newToken) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * Reads the stored flag with false as the default, so a fresh install counts as logged out,
     * and refreshes the static field as a side effect.
     */
    public boolean getHubbleUserLoginStatus() {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        loginStatus = hostPref.getBoolean("hubble_login", false);
        Log.d(LOG_TAG, "getHubbleUserLoginStatus:" + loginStatus);
        return loginStatus;
    }

    /**
     * Falls back to "alexa" when nothing is stored and caches the result in voiceAssistant.
     */
    public String getDefaultVoiceAssistant() {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        String defaultAssistant = hostPref.getString("voice_assistant", "alexa");
        voiceAssistant = defaultAssistant;
        Log.d(LOG_TAG, "getDefaultVoiceAssistant:" + voiceAssistant);
        return defaultAssistant;
    }

    /**
     * The stored value wins whenever present; only the fallback depends on the time zone. Example:
     * a device whose zone display name is "India Standard Time" and has no stored locale gets
     * "en-IN", while a stored "en-GB" is returned as is; getDisplayName() is localised to the
     * default locale, so on a device in another display language the match fails and the fallback
     * is "en-US".
     */
    public String getDefaultAlexaLocale() {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        String defaultAlexaLocale = "en-US";
        TimeZone tz = TimeZone.getDefault();
        if (tz.getDisplayName().equalsIgnoreCase("India Standard Time")) {
            defaultAlexaLocale = "en-IN";
            alexaLocale = hostPref.getString("alexa_locale", defaultAlexaLocale);
        } else {
            alexaLocale = hostPref.getString("alexa_locale", defaultAlexaLocale);
        }
        Log.d(LOG_TAG, "getDefaultAlexaLocale:" + alexaLocale);
        return alexaLocale;
    }

    /**
     * Returns the cached field without reading preferences; it is null until onCreate or one of
     * the setters has run.
     */
    public String getVoiceAssistant() {
        return voiceAssistant;
    }

    /**
     * The value is stored without checking it, so any string other than "alexa" or "google" makes
     * the next voice request open the picker.
     */
    public void setPreferredVoiceAssistant(String assistant) {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = hostPref.edit();
        editor.putString("voice_assistant", assistant);
        editor.commit();
        voiceAssistant = assistant;
        Log.d(LOG_TAG, "setDefaultVoiceAssistant:" + voiceAssistant);
    }

    /**
     * Persists the locale, pushes it to the Alexa manager, then broadcasts it with the same key as
     * an extra so other components can follow the change.
     */
    public void setPreferredAlexaLocale(String alexaLocale) {
        SharedPreferences hostPref = this.getSharedPreferences("host_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = hostPref.edit();
        editor.putString("alexa_locale", alexaLocale);
        editor.commit();
        this.alexaLocale = alexaLocale;
        Log.d(LOG_TAG, "setPreferredAlexaLocale:" + alexaLocale);
        HubbleAlexaManager.getInstance().setAlexaLocale(alexaLocale);
        Intent alexaLocaleIntent= new Intent("hubble.intent.action.alexa.LOCALE_CHANGED");
        alexaLocaleIntent.putExtra("alexa_locale", alexaLocale);
        sendBroadcast(alexaLocaleIntent);
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate();
        // Must be set before any toast or broadcast below, since those paths use mContext rather
        // than this.
        mContext = BaseContext.getBaseContext();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        voiceAssistant = getDefaultVoiceAssistant();
        Log.d(LOG_TAG,"voiceAssistant:" + voiceAssistant);
        loginStatus = getHubbleUserLoginStatus();
        Log.d(LOG_TAG, "hubble server - loginStatus:" + loginStatus);

        // The foreground flag lives in Util's preferences, not in "host_pref". Together with
        // onStartCommand this means that on Android O and later the service goes foreground once
        // per start: if the flag is already set it happens here, otherwise onStartCommand does it
        // and startForegroundService stores the flag.
        SharedPreferences preferences = Util.getPreferences(getApplicationContext());
        boolean startForegroundService = preferences.getBoolean("is_start_foreground_voice_service", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && startForegroundService) {
            startForegroundService();
            Log.d(LOG_TAG, "Voice service startForegroundService()");
        }

        // These getInstance calls only create the singletons early, before the receivers below can
        // call into them.
        HubbleAlexaManager.getInstance();
        AudioFocusManager.getInstance();
        BluetoothManager.getInstance();
        VoiceManager.getInstance();
        VoiceTextManager.getInstance();

        // One receiver instance handles both shutdown and reboot.
        IntentFilter shutDownfilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        shutDownfilter.addAction("android.intent.action.REBOOT");
        shutDownReceiver = new ShutDownReceiver();
        registerReceiver(shutDownReceiver, shutDownfilter);

        // Registered only on API 26 and later; onDestroy unregisters it under the same check.
        if (Build.VERSION.SDK_INT >= 26) {
            IntentFilter bondStateChangeFilter = new IntentFilter(
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            registerReceiver(bondStateChangeReceiver, bondStateChangeFilter);
        }
        AlexaAlarmSharedPreferenceHelper.resetAlerts();

        // Uses getDefaultAlexaLocale, so a stored locale is applied on every creation and the time
        // zone fallback only when none is stored.
        HubbleAlexaManager.getInstance().setAlexaLocale(getDefaultAlexaLocale());
    }

    /**
     * Bluetooth A2DP is tested before a wired headset, so when both report connected the Bluetooth
     * branch is taken. With neither connected the user only gets a toast asking to connect a
     * headset.
     */
    private boolean invokeUserVoiceAssistant(String voiceAssistant) {
        if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {

            if (am.isBluetoothA2dpOn()) {
                switch (voiceAssistant) {
                    case "alexa":
                        HubbleAlexaManager.getInstance().interruptAlexa(false);
                        break;
                    case "google":
                        startGoogle();
                        break;
                    // Any value other than "alexa" or "google" asks the user to choose by voice.
                    default:
                        startGoogleAlexaVoiceRecognition();
                        break;
                }
            }

            else if (am.isWiredHeadsetOn()) {
                switch (voiceAssistant) {
                    case "alexa":
                        // The wired headset name comes from Util's preferences. Null, empty or
                        // "Wired HeadSet" (case ignored) shows the headset alert, "Others" shows a
                        // refusal toast, and any other name starts Alexa; for example "Others"
                        // only shows the toast.
                        String headsetName = Util.getPreferences(this).getString("wired_headphones_name", null);
                        if (TextUtils.isEmpty(headsetName) || headsetName.equalsIgnoreCase("Wired HeadSet")) {
                            Utils.showWiredHeadsetAlert(this);
                        } else if (headsetName.equalsIgnoreCase("Others")) {
                            Toast t = Toast.makeText(this, "This wired headset is not authorized to access Alexa", Toast.LENGTH_SHORT);
                            t.show();
                        } else {
                            HubbleAlexaManager.getInstance().interruptAlexa(false);
                        }
                        break;
                    case "google":
                        startGoogle();
                        break;
                    default:
                        startGoogleAlexaVoiceRecognition();
                        break;
                }

            }

            else if (!am.isBluetoothA2dpOn()) {
                String enableBTMedia;

                enableBTMedia = getResources().getString(R.string.enable_bluetooth_media);
                Toast.makeText(mContext, enableBTMedia, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(mContext, getResources().getString(R.string.please_connect_verve_btheadset), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public Constants.ALEXA_STATES getInterruptedAlexaState()
    {
        return interruptedAlexaState;
    }

    /**
     * Closes the transparent overlay first, then opens the app's launcher activity so the user can
     * sign in.
     */
    private void launchHubbleAppLoginActivity() {
        closeTransparentActivity();
        startLauncherActivity(BaseContext.getBaseContext());
    }

    /**
     * Returns true only when an Alexa alarm or timer holds the foreground channel; the matching
     * close broadcast is sent and, if content playback is paused, the Alexa queue is checked. A
     * true result makes the voice button only dismiss the alert.
     */
    private boolean closeAlertActivity() {
        boolean closeActivity = false;
        Constants.ALEXA_FOREGROUND_CHANNEL_TYPE activeAlertType = HubbleAlexaManager.getInstance().getActiveAlexaForegroundChannel();
        if (activeAlertType == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL) {
            Intent broadcastAlertIntent = new Intent("close_alexa_alarm");
            mContext.sendBroadcast(broadcastAlertIntent);
            if(HubbleAlexaManager.getInstance().isContentChannelPaused())
            {
                HubbleAlexaManager.getInstance().checkQueue();
            }
            closeActivity = true;
        } else if (activeAlertType == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL) {
            Intent broadcastAlertIntent = new Intent("close_alexa_timer");
            mContext.sendBroadcast(broadcastAlertIntent);
            if (HubbleAlexaManager.getInstance().isContentChannelPaused()) {
                HubbleAlexaManager.getInstance().checkQueue();
            }
            closeActivity = true;
        }
        return closeActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand()- loginStatus:" + loginStatus);

        SharedPreferences preferences = Util.getPreferences(this);

        if (intent != null) {
            // Covers the first start on Android O and later, when onCreate found no stored
            // foreground flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!preferences.getBoolean("is_start_foreground_voice_service", false))
                    startForegroundService();
            }
            String view = intent.getStringExtra("voice_initiation");
            // Only the extra value "voice_initiation" starts a voice session; other start intents
            // only ensure the foreground state.
            if ("voice_initiation".equals(view)) {
                if (loginStatus) {
                    if(!closeAlertActivity()) {
                        // With both a wired and a Bluetooth output connected, the request is
                        // dropped after closing the overlay.
                        if (HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {
                            closeTransparentActivity();

                            return START_STICKY;
                        }
                        // While recognition is running the device is woken first, and the
                        // assistant is invoked from the wake callback instead of directly.
                        if (!GoogleSpeechManager.getInstance().isListening()) {
                            invokeUserVoiceAssistant(voiceAssistant);
                        } else {
                            GoogleSpeechManager.getInstance().wakeUpTheDevice(new GoogleSpeechManager.OnWakeDevice() {
                                // Field of the anonymous listener, set inside onDeviceAwake.
                                boolean invokeStatus;

                                @Override
                                public void onDeviceAwake() {
                                    invokeStatus = invokeUserVoiceAssistant(voiceAssistant);
                                    if (invokeStatus) {
                                        AudioFocusManager.getInstance().requestAudioFocus();
                                    }
                                }
                            });
                        }
                        // The overlay is closed right after dispatch; on the wake path the
                        // assistant may start later, from the callback.
                        closeTransparentActivity();
                    }
                    else
                    {
                        closeTransparentActivity();
                    }
                } else {
                    // A user who is not logged in gets the login screen instead of any assistant.
                    launchHubbleAppLoginActivity();
                }

            }
        }

        // Asks the system to recreate the service after it is killed, which calls onStartCommand
        // again with a null intent.
        return START_STICKY;
    }

    /**
     * After 200 ms the question is spoken, then recognition starts; a TTS error still leads to
     * recognition. The filtered result is checked for "Google" before "Alexa", so text containing
     * both picks Google, and an unmatched answer or a recognition error moves to the repeat
     * prompt.
     */
    public void startGoogleAlexaVoiceRecognition() {
        Log.d(LOG_TAG, "startGoogleAlexaVoiceRecognition");
        // This local Handler hides the field and binds to the calling thread's Looper, so the
        // caller must be on a Looper thread.
        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TTSManager.getInstance().speak("Hi there, need help from Google or Alexa ?, " +
                        "Please speak after the beep", new TTSManager.TTSProgressListener() {
                    @Override
                    public void onStart() {
                        Log.d(LOG_TAG, "tts speech start");
                    }

                    @Override
                    public void onDone() {
                        Log.d(LOG_TAG, "tts speech end");

                        GoogleSpeechManager.getInstance().startGoogleVoiceRecognition(new GoogleSpeechManager.GoogleSpeechDoneListener() {
                            @Override
                            public void onDone(String recognizedString, ArrayList<String> mResults) {
                                // Utils.filterGoogleAlexa reduces the best match and the
                                // alternatives to one string, which is then searched for the
                                // assistant names.
                                String assistantFilter = Utils.filterGoogleAlexa(recognizedString, mResults);
                                if (assistantFilter.contains("Google")) {
                                    startGoogle();
                                } else if (assistantFilter.contains("Alexa")) {
                                    startAlexa();
                                } else {
                                    startErrorGoogleAlexa();
                                }
                            }

                            @Override
                            public void onError() {
                                startErrorGoogleAlexa();
                            }
                        });

                    }

                    @Override
                    public void onError() {
                        GoogleSpeechManager.getInstance().startGoogleVoiceRecognition(new GoogleSpeechManager.GoogleSpeechDoneListener() {
                            @Override
                            public void onDone(String recognizedString, ArrayList<String> mResults) {
                                String assistantFilter = Utils.filterGoogleAlexa(recognizedString, mResults);
                                if (assistantFilter.contains("Google")) {
                                    startGoogle();
                                } else if (assistantFilter.contains("Alexa")) {
                                    startAlexa();
                                } else {
                                    startErrorGoogleAlexa();
                                }
                            }

                            @Override
                            public void onError() {
                                startErrorGoogleAlexa();
                            }
                        });
                    }
                });
            }
        }, 200);
    }

    /**
     * When offline, a toast is shown and, 200 ms later, the error is spoken only if SCO, A2DP or a
     * wired headset is on; after the speech ends or fails, the Bluetooth helper is stopped and the
     * Alexa state is reset to STATE_INIT. When online, the Alexa login check runs and its callback
     * decides the next step.
     */
    public void startAlexa() {
        Log.d(LOG_TAG, "startAlexa");

        if (!NetworkUtil.getInstance().isOnline()) {
            Log.d(LOG_TAG, "No Internet Connection");
            String networkError = mContext.getResources().getString(R.string.internet_error);
            Toast.makeText(mContext, networkError, Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Without a headset route the user only sees the toast and nothing is spoken.
                    if (am.isBluetoothScoOn() || am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {
                        TTSManager.getInstance().speak(networkError, new TTSManager.TTSProgressListener() {
                            @Override
                            public void onStart() {


                            }

                            @Override
                            public void onDone() {
                                AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                                HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_INIT);
                            }

                            @Override
                            public void onError() {
                                AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                                HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_INIT);
                            }
                        });
                    }
                }
            }, 200);
            // Stops here so no login attempt is made while offline.
            return;
        }

        AuthorizationCallback callback = new VoiceAuthorizationCallback();
        HubbleAlexaManager.getInstance().login(callback);
    }

    /**
     * A failed login check or an error leads to a spoken login prompt. Errors are also printed,
     * and a cancel does nothing.
     */
    public class VoiceAuthorizationCallback implements AuthorizationCallback {
        /**
         * A successful check that reports logged in goes on to announce and start Alexa listening.
         */
        @Override
        public void onSuccess(boolean isLoggedIn) {
            if (isLoggedIn) {
                invokeAlexa();
            } else {
                promptForAmazonLogin();
            }
        }

        @Override
        public void onError(final Exception ex) {
            ex.printStackTrace();
            promptForAmazonLogin();
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Speaks the login notice after 200 ms; all three listener methods are empty, so nothing
     * follows the speech.
     */
    private void promptForAmazonLogin() {
        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String loginSpeechText = "Alexa need to login, Please wait for a while";
                TTSManager.getInstance().speak(loginSpeechText, new TTSManager.TTSProgressListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onDone() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }, 200);

    }

    /**
     * After 200 ms "Starting Alexa" is spoken, and onDone and onError run the same steps, so
     * listening starts even if speech fails. The order is: reset state synchronously to
     * STATE_INIT, clear the foreground channel, start the Bluetooth helper unless SCO is already
     * on, then start listening.
     */
    private void invokeAlexa() {
        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String loginSpeechText = "Starting Alexa";
                TTSManager.getInstance().speak(loginSpeechText, new TTSManager.TTSProgressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onDone() {
                        // SCO is read after the announcement, so a route opened during the speech
                        // is reused rather than restarted.
                        boolean sco = am.isBluetoothScoOn();
                        Log.d(LOG_TAG, "Entering Alexa with SCO:" + sco);
                        HubbleAlexaManager.getInstance().setStateSynchronous(Constants.ALEXA_STATES.STATE_INIT);
                        HubbleAlexaManager.getInstance().setAlexaForegroundChannel(Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL);
                        if (!sco) AudioFocusManager.getInstance().getmBluetoothHelper().start();
                        HubbleAlexaManager.getInstance().startListening(false);
                    }

                    @Override
                    public void onError() {
                        boolean sco = am.isBluetoothScoOn();
                        Log.d(LOG_TAG, "Entering Alexa with SCO:" + sco);
                        HubbleAlexaManager.getInstance().setStateSynchronous(Constants.ALEXA_STATES.STATE_INIT);
                        HubbleAlexaManager.getInstance().setAlexaForegroundChannel(Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL);
                        if (!sco) AudioFocusManager.getInstance().getmBluetoothHelper().start();
                        HubbleAlexaManager.getInstance().startListening(false);
                    }
                });
            }
        }, 200);
    }

    /**
     * The screen is woken before the network check, so it turns on even when the request then
     * fails as offline.
     */
    public void startGoogle() {

        turnonScreen();

        Log.d(LOG_TAG, "startGoogle");

        if (!NetworkUtil.getInstance().isOnline()) {
            Log.d(LOG_TAG, "No Internet Connection");
            String networkError = mContext.getResources().getString(R.string.internet_error);
            Toast.makeText(mContext, networkError, Toast.LENGTH_SHORT).show();
            // Same offline handling as startAlexa, including the Alexa state reset after the
            // spoken error.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (am.isBluetoothScoOn() || am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {
                        TTSManager.getInstance().speak(networkError, new TTSManager.TTSProgressListener() {
                            @Override
                            public void onStart() {


                            }

                            @Override
                            public void onDone() {
                                AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                                HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_INIT);
                            }

                            @Override
                            public void onError() {
                                AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                                HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_INIT);
                            }
                        });
                    }
                }
            }, 200);
            return;
        }

        // Audio focus is given up before the other app is launched.
        AudioFocusManager.getInstance().abandonAudioFocus();

        String defaultGoogleAssistant = getVoiceCommand();

        // A null or empty result, meaning no system app answers the voice-command intent, launches
        // nothing.
        if(!TextUtils.isEmpty(defaultGoogleAssistant))
        {
            openDefaultGoogleAssistant(defaultGoogleAssistant);
        }
    }

    /**
     * Each call builds a new wake lock whose flags turn the screen on bright and wake the device,
     * acquires it without a timeout, and disables the keyguard. A runnable posted on mHandler
     * releases the lock 3000 ms later if it is still held.
     */
    private void turnonScreen() {

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP), "voiceService:wakelock");
        mWakeLock.acquire();
        // The runnable releases this captured lock, so a second call that replaces mWakeLock
        // within the 3 s still has the first lock released by its own runnable.
        final PowerManager.WakeLock wakeLock = mWakeLock;
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wakeLock.isHeld()) {
                    Log.d(LOG_TAG, "Wake lock released after calling");
                    wakeLock.release();
                }
            }
        }, 3000);
    }

    /**
     * Re-prompts after 2000 ms. Each unmatched answer schedules another round. A recognition
     * error here ends the prompt, so the loop ends when Google or Alexa is recognized or
     * recognition fails.
     */
    private void startErrorGoogleAlexa() {
        Log.d(LOG_TAG, "startErrorGoogleAlexa");
        // Local Handler on the calling thread; the 2000 ms delay leaves a pause before the repeat
        // question.
        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TTSManager.getInstance().speak("Sorry,, Google or Alexa ?, " +
                        "Please speak after the beep", new TTSManager.TTSProgressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onDone() {
                        // Unlike the first prompt, a recognition error here only logs, which ends
                        // the loop.
                        GoogleSpeechManager.getInstance().startGoogleVoiceRecognition(new GoogleSpeechManager.GoogleSpeechDoneListener() {
                            @Override
                            public void onDone(String recognizedString, ArrayList<String> mResults) {
                                String assistantFilter = Utils.filterGoogleAlexa(recognizedString, mResults);
                                if (assistantFilter.contains("Google")) {
                                    startGoogle();
                                } else if (assistantFilter.contains("Alexa")) {
                                    startAlexa();
                                } else {
                                    startErrorGoogleAlexa();
                                }
                            }

                            @Override
                            public void onError() {
                                Log.d(LOG_TAG, "voice recognition failed, prompt ended");
                            }
                        });

                    }

                    // A TTS failure still goes on to recognition, as in
                    // startGoogleAlexaVoiceRecognition.
                    @Override
                    public void onError() {
                        GoogleSpeechManager.getInstance().startGoogleVoiceRecognition(new GoogleSpeechManager.GoogleSpeechDoneListener() {
                            @Override
                            public void onDone(String recognizedString, ArrayList<String> mResults) {
                                String assistantFilter = Utils.filterGoogleAlexa(recognizedString, mResults);
                                if (assistantFilter.contains("Google")) {
                                    startGoogle();
                                } else if (assistantFilter.contains("Alexa")) {
                                    startAlexa();
                                } else {
                                    startErrorGoogleAlexa();
                                }
                            }

                            @Override
                            public void onError() {
                                Log.d(LOG_TAG, "voice recognition failed, prompt ended");
                            }
                        });
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");

        super.onDestroy();

        // The shutdown receiver is unregistered only if onCreate created it.
        if (shutDownReceiver != null)
            unregisterReceiver(shutDownReceiver);

        if (Build.VERSION.SDK_INT >= 26) {
            if (bondStateChangeReceiver != null) {
                try {
                    unregisterReceiver(bondStateChangeReceiver);
                    // Cleared after unregistering so a second pass skips it; the try block keeps
                    // an unregister failure from stopping the teardown below.
                    bondStateChangeReceiver = null;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "exception in onDestroy of VoiceService");
                }
            }
        }

        // The audio player context is saved before the Alexa manager's onDestroy runs.
        HubbleAlexaManager.getInstance().saveAudioPlayerContext();

        HubbleAlexaManager.getInstance().onDestroy();
        AudioFocusManager.getInstance().onDestroy();
        BluetoothManager.getInstance().onDestroy();
        GoogleSpeechManager.getInstance().onDestroy();
        TTSManager.getInstance().onDestroy();
        VoiceManager.getInstance().onDestroy();
        VoiceTextManager.getInstance().onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind()");
        return mBinder;
    }

    /**
     * Saves the audio player context. Below Android O it also schedules a one-shot restart of this
     * service 1000 ms later on the ELAPSED_REALTIME clock, which does not wake a sleeping device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "onTaskRemoved()");
        HubbleAlexaManager.getInstance().saveAudioPlayerContext();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent restartService = new Intent(this, VoiceService.class);
            restartService.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1, restartService,
                    PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000, restartServicePI);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns the outer service instance, so clients call its methods directly on this object.
     */
    public class MyBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    /**
     * On shutdown or reboot, saves the audio player context and then closes the Alexa downchannel,
     * in that order.
     */
    public class ShutDownReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(

                    Intent.ACTION_SHUTDOWN) || intent.getAction().equals("android.intent.action.REBOOT")) {

                HubbleAlexaManager.getInstance().saveAudioPlayerContext();
                HubbleAlexaManager.getInstance().getAlexaManager().closeOpenDownchannel();
            }
        }
    }

    /**
     * Sends a broadcast with the "close_transparent_activity" action; whatever receiver listens
     * for it does the closing.
     */
    private void closeTransparentActivity() {
        Intent transparentActivityClose = new Intent("close_transparent_activity");
        sendBroadcast(transparentActivityClose);
    }

    /**
     * Looks up this package's launch intent and starts it from the given context.
     */
    private void startLauncherActivity(Context context) {
        Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        Intent.makeRestartActivityTask(mIntent.getComponent());
        context.startActivity(mIntent);
    }

    /**
     * Builds a notification from the custom layout whose tap opens the splash activity, found by
     * class name, in a new cleared task, then goes foreground with id 18. The stored flag is set
     * only after startForeground succeeds; if the class is missing, the exception is printed and
     * the service stays in the background with the flag unchanged.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent notificationIntent = new Intent(this, Class.forName("com.jalbebex.loop.ui.signin.SplashActivity"));
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 and flags 0, so the PendingIntent is created or reused for this
                // intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                RemoteViews notifView = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
                notifView.setOnClickPendingIntent(R.id.notification_layout, pendingIntent);
                Notification notification = new NotificationCompat.Builder(this, "com.hubbleconnected.vervelife")
                        .setSmallIcon(R.drawable.hubble_notification_icon)
                        .setCustomContentView(notifView)
                        .build();
                startForeground(18, notification);
                SharedPreferences preferences = Util.getPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_start_foreground_voice_service", true);
                editor.commit();
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
        }
    }

    /**
     * Forwards each bond state change as a new broadcast whose target class is set by name, so it
     * reaches that receiver as an explicit broadcast. The bond state is copied, then all original
     * extras, such as the device, are added on top.
     */
    private BroadcastReceiver bondStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // A missing extra yields BluetoothDevice.ERROR.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                Log.e(LOG_TAG, "ACTION_BOND_STATE_CHANGE  - state is:" + state);

                Intent broadcastIntent = new Intent("com.hubbleconnected.vervelife.action.BOND_STATE_CHANGED");

                try {
                    Class bluetoothReceiver = Class.forName("com.jalbebex.loop.bluetooth.BluetoothReceiver");
                    broadcastIntent.setClass(context, bluetoothReceiver);
                    broadcastIntent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
                    broadcastIntent.putExtras(intent.getExtras());
                    context.sendBroadcast(broadcastIntent);

                    Log.d(LOG_TAG, "- bondStateChangeReceiver  send Broadcast =");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns the package of the first voice-command handler whose app has FLAG_SYSTEM set, or
     * null if there is none. Packages that cannot be resolved are logged and skipped. Example:
     * handlers [user app, system app] give the system app's package.
     */
    public String getVoiceCommand() {
        String targetPackageName = null;
        Intent defaultGoogleAssistant = new Intent("android.intent.action.VOICE_COMMAND");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> availableHOMEApps = pm.queryIntentActivities(defaultGoogleAssistant,0);

        ApplicationInfo applicationInfo = null;
        for(int i = 0; i < availableHOMEApps.size();i++) {

            try {
                applicationInfo = mContext.getPackageManager().getApplicationInfo
                        (availableHOMEApps.get(i).activityInfo.packageName, 0);
                if (isSystemPackage(applicationInfo)) {
                    targetPackageName = applicationInfo.packageName;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG,e.getMessage() + "name not found");
            }

        }


        return targetPackageName;
    }

    /**
     * The intent is pinned to the given package and needs FLAG_ACTIVITY_NEW_TASK because it is
     * started from a service context; if no such activity exists, the failure is only logged.
     */
    public void openDefaultGoogleAssistant(String packageName)
    {

        try
        {

            Intent googleAssistantIntent = new Intent("android.intent.action.VOICE_COMMAND");
            googleAssistantIntent.setPackage(packageName);
            googleAssistantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(googleAssistantIntent);
        } catch (ActivityNotFoundException e)
        {
            Log.e(LOG_TAG,"Default Google Assistant not found in the device");
        }
    }

    /**
     * True when the FLAG_SYSTEM bit is set, meaning the app is part of the system image.
     */
    private boolean isSystemPackage(ApplicationInfo applicationInfo)
    {
        return (((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false);
    }
}
