/*
 * Static helpers for the voice front end: they launch its screens with intents, show error toasts
 * and pick the follow-up state after an error, play short prompt sounds, and format times and
 * durations. Nearly every launcher adds FLAG_ACTIVITY_NEW_TASK, so it can be called from a service
 * or application context as well as from an activity. startAlexaErrorActivity and the completion
 * callback in playBeep read and change the state held by the HubbleAlexaManager singleton, moving
 * it to STATE_MICROPHONE_OFF or STATE_THINKING. Closing the listening screen is done by sending a
 * broadcast action rather than by finishing the activity directly.
 */
package com.jalbebex.framework.voice.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.jalbebex.framework.voice.AlexaErrorActivity;
import com.jalbebex.framework.voice.AlexaSelectLanguageActivity;
import com.jalbebex.framework.voice.AlexaSetLocationActivity;
import com.jalbebex.framework.voice.AlexaStartFinalActivity;
import com.jalbebex.framework.voice.AlexaStartFinalActivity2;
import com.jalbebex.framework.voice.AlexaStartInitialActivity;
import com.jalbebex.framework.voice.AlexaStartSuccessActivity;
import com.jalbebex.framework.voice.AppFeedbackActivity;
import com.jalbebex.framework.voice.HubbleVoiceMainActivity;
import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.ShowPermissionsActivity;
import com.jalbebex.framework.voice.VoiceProjectionActivity;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmActivity;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmUIActivity;
import com.jalbebex.framework.voice.alexa.alert.AlexaTimerActivity;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {

    private static int aspectRatio = -1;

    /**
     * Generate a random utterance id
     *
     * @return Randomly generated utterance Id
     */
    public static String getUniqueUtteranceId() {
        // The alphabet has 62 letters and digits, and each of the 128 positions is drawn uniformly
        // from it with a fresh Random, so every id is exactly 128 characters long.
        char[] UTTERANCE_ID_VALID_CHARACTER = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 128; i++) {
            builder.append(UTTERANCE_ID_VALID_CHARACTER[random.nextInt(UTTERANCE_ID_VALID_CHARACTER.length)]);
        }
        return builder.toString();
    }

    /**
     * Rewrites a speech-to-text transcript so that common misrecognitions of the wake words become
     * "Alexa" or "Google". If the transcript still holds neither word, it falls back to the
     * alternative results list.
     */
    public static String filterGoogleAlexa(String STTResponse, ArrayList<String> STTResults) {
        String responseText = STTResponse;
        // Each replace is a literal, case-sensitive substitution applied in this order. For
        // example, "Electra" becomes "Alexa" before the regex below runs, so the result is not
        // expanded a second time.
        responseText = responseText.replace("Electra", "Alexa");
        responseText = responseText.replace("rickshaw", "Alexa");
        // Regex with a negative lookahead: "Alex" not followed by "a" becomes "Alexa". So "Alex
        // play music" becomes "Alexa play music", while an existing "Alexa" is left as it is.
        responseText = responseText.replaceAll("Alex(?!a)", "Alexa");
        responseText = responseText.replace("luxor", "Alexa");
        responseText = responseText.replace("election", "Alexa");
        responseText = responseText.replace("LIC", "Alexa");
        responseText = responseText.replace("collection", "Alexa");
        responseText = responseText.replace("sex", "Alexa");
        responseText = responseText.replace("google", "Google");

        // Every substitution above inserts "Alexa" or "Google", so the else branch is reached only
        // when nothing was replaced.
        if (responseText.contains("Alexa") || responseText.contains("Google")) {
            return responseText;
        } else {
            // List.contains compares whole elements, so only an alternative that is exactly
            // "Alexa" or "alexa" matches. In that case the result is just the single word, not the
            // full alternative.
            if (STTResults.contains("Alexa") || STTResults.contains("alexa")) {
                return "Alexa";
            } else if (STTResults.contains("Google") || STTResults.contains("google")) {
                return "Google";
            } else {
                // Returns the input untouched, which equals responseText here because no
                // substitution happened.
                return STTResponse;
            }
        }
    }

    /**
     * Registers a receiver for actions this app sends itself. From Android 13 other apps can't
     * send to it; earlier versions have no such flag.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void startActivityForOtherState(Context context, String otherState) {
        Intent showHubbleVoiceIntent = new Intent(context, HubbleVoiceMainActivity.class);
        // The requested state travels as the "alexa_state" string extra. CLEAR_TOP reuses an
        // existing instance of the main screen and removes any activities stacked above it.
        showHubbleVoiceIntent.putExtra("alexa_state", otherState);
        showHubbleVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showHubbleVoiceIntent);
    }

    public static void startActivityForActiveListening(Context context, String state, boolean isActiveListening) {
        Intent showHubbleVoiceIntent = new Intent(context, HubbleVoiceMainActivity.class);
        showHubbleVoiceIntent.putExtra("alexa_state", state);
        // Same launch as startActivityForOtherState, plus a boolean extra that tells the screen
        // whether this is an active-listening interaction.
        showHubbleVoiceIntent.putExtra("alexa_interaction_mode", isActiveListening);
        showHubbleVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showHubbleVoiceIntent);
    }

    public static void stopActivityForListeningState(Context context) {
        // An implicit broadcast carrying only an action, so it reaches any receiver registered for
        // "close_hubble_voice_activity". Nothing is closed directly here.
        Intent closeHubbleAlexaActivity = new Intent("close_hubble_voice_activity");
        context.sendBroadcast(closeHubbleAlexaActivity);
    }

    public static void startAlexaStartActivity(Context context, String fromSource) {
        Intent intent = null;
        // True only when the long display name of the default time zone equals "India Standard
        // Time", ignoring case. getDisplayName() uses the default locale, so a device in that zone
        // set to another language can yield false.
        boolean indiaLaunch = TimeZone.getDefault().getDisplayName().equalsIgnoreCase("India Standard Time");
        if (fromSource.equals("launch_alexa_start_initial")) {
            intent = new Intent(context, AlexaStartInitialActivity.class);
            intent.putExtra("india_launch", indiaLaunch);
        } else if (fromSource.equals("launch_alexa_start_final")) {
            intent = new Intent(context, AlexaStartFinalActivity.class);
            intent.putExtra("india_launch", indiaLaunch);
        } else if (fromSource.equals("launch_alexa_start_things_try")) {
            intent = new Intent(context, AlexaStartFinalActivity2.class);
            intent.putExtra("india_launch", indiaLaunch);
        } else {
            // Any other source string starts nothing. Only the three values above map to a screen.
            return;
        }

        // SINGLE_TOP, unlike the CLEAR_TOP used by the other launchers, delivers the intent to an
        // instance already on top instead of creating a new one, and leaves the rest of the stack
        // alone.
        intent.addFlags(((Intent.FLAG_ACTIVITY_NEW_TASK) | (Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        context.startActivity(intent);
    }

    public static void startAlexaStartSuccessActivity(Context context) {
        Intent showSuccessIntent = new Intent(context, AlexaStartSuccessActivity.class);
        showSuccessIntent.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        context.startActivity(showSuccessIntent);
    }

    public static void showPermissionsPopupActivity(Context context) {
        Intent showHubbleVoiceIntent = new Intent(context, ShowPermissionsActivity.class);
        showHubbleVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showHubbleVoiceIntent);
    }

    public static void startAlexaSelectLanguageActivity(Context context) {
        Intent showSelectLanguageIntent = new Intent(context, AlexaSelectLanguageActivity.class);
        showSelectLanguageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showSelectLanguageIntent);
    }

    public static void startAlexaSetLocationActivity(Context context) {
        Intent showSetLocationIntent = new Intent(context, AlexaSetLocationActivity.class);
        showSetLocationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showSetLocationIntent);
    }

    public static void startVoiceProjection(Context context) {
        Intent showVoiceProjectionIntent = new Intent(context, VoiceProjectionActivity.class);
        showVoiceProjectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showVoiceProjectionIntent);
    }

    /**
     * Show the wired headset alert screen
     *
     * @param context context
     */
    public static void showWiredHeadsetAlert(Context context) {
        Intent intent = null;
        try {
            // Resolves the screen by class name at run time, so this module holds no compile-time
            // reference to that activity.
            intent = new Intent(context, Class.forName("com.jalbebex.loop.WiredHeadsetAlertActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void showAppFeedbackActivity(Context context) {
        Intent intent = new Intent(context, AppFeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Reports an error either as a toast followed by a state change, or by opening the error
     * screen. The branch taken depends on the reason and on whether the manager's content or
     * dialog channel is paused.
     */
    public static void startAlexaErrorActivity(final Context context, Constants.ERROR_REASON reason, final String errorString) {
        // Errors are dropped while the manager is initialising or the microphone is already off.
        if ((HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_INIT) ||
                (HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_MICROPHONE_OFF))
            return;

        // A pending alert overrides whatever reason the caller passed, so the alert branch of the
        // switch handles it.
        if(HubbleAlexaManager.getInstance().isAnyAlertInList()) {
            reason = Constants.ERROR_REASON.ALEXA_BACKGROUND_ALERT_IN_LIST;
        }

        String pref = null;
        // Cached once because it joins the Samsung-specific condition that sets the toast delay
        // and the follow-up delay below.
        boolean ret = HubbleAlexaManager.getInstance().isManufacturerSamsung();
        Intent intent = new Intent(context, AlexaErrorActivity.class);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isBluetoothScoOn() && !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
        }

        // Every UI action below is posted to the main looper, so callers may run on a background
        // thread.
        Handler mainHandler = new Handler(context.getMainLooper());

        switch (reason) {
            case ALEXA_WIRED_BT_CONNECTED:
            case ALEXA_RESPONSE_NO_CONTENT:
                HubbleAlexaManager.getInstance().getUserWakeWordPrefStatus();
                // On Samsung devices with the Samsung changes enabled, no wired headset and a
                // paused channel, the toast waits 3000 ms. Otherwise it is posted at once.
                if (Constants.isSamsungChangesRequired() && !audioManager.isWiredHeadsetOn() && ret &&
                        (HubbleAlexaManager.getInstance().isContentChannelPaused() || HubbleAlexaManager.getInstance().isDialogChannelPaused())) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }, 3000);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // An empty pref means the error stays a toast, and the code after the switch
                // schedules the follow-up instead of opening AlexaErrorActivity.
                pref = "";
                break;

            case ALEXA_CONNECTION_TAKING_TOO_LONG:
                HubbleAlexaManager.getInstance().getUserWakeWordPrefStatus();
                if (Constants.isSamsungChangesRequired() && !audioManager.isWiredHeadsetOn() && ret &&
                        (HubbleAlexaManager.getInstance().isContentChannelPaused() || HubbleAlexaManager.getInstance().isDialogChannelPaused())) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }, 3000);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                pref = "";
                break;

            // Music restriction never takes the delayed-toast path.
            case ALEXA_MUSIC_RESTRICTION:
                HubbleAlexaManager.getInstance().getUserWakeWordPrefStatus();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                    }
                });
                pref = "";
                break;

            case ALEXA_INVALID_REQUEST_ERROR:
                HubbleAlexaManager.getInstance().getUserWakeWordPrefStatus();
                if (Constants.isSamsungChangesRequired() && !audioManager.isWiredHeadsetOn() && ret &&
                        (HubbleAlexaManager.getInstance().isContentChannelPaused() || HubbleAlexaManager.getInstance().isDialogChannelPaused())) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }, 3000);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                pref = "";
                break;

            case ALEXA_VOICE_SERVICE_NOT_AVAILABLE:
                HubbleAlexaManager.getInstance().getUserWakeWordPrefStatus();
                if (Constants.isSamsungChangesRequired() && !audioManager.isWiredHeadsetOn() && ret &&
                        (HubbleAlexaManager.getInstance().isContentChannelPaused() || HubbleAlexaManager.getInstance().isDialogChannelPaused())) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }, 3000);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                pref = "";
                break;
            case ALEXA_UNAUTHORIZED_REQUEST_ERROR:
                // The only reason that sets a non-empty pref, which makes the code after the
                // switch open AlexaErrorActivity with this text.
                pref = context.getResources().getString(R.string.unauthorized_request);
                break;

            case ALEXA_BACKGROUND_ALERT_IN_LIST:
                // With no paused channel, the listening screen is told to close and the method
                // returns without any further follow-up.
                if (!HubbleAlexaManager.getInstance().isContentChannelPaused() && !HubbleAlexaManager.getInstance().isDialogChannelPaused()) {
                    Utils.stopActivityForListeningState(context);
                } else {
                    // A paused dialog channel takes priority. Breaking with an empty pref leads to
                    // the resume toast and checkQueue below.
                    if (HubbleAlexaManager.getInstance().isDialogChannelPaused()) {
                        pref = "";
                        break;
                    } else {
                        if (HubbleAlexaManager.getInstance().isContentChannelPaused()) {
                            HubbleAlexaManager.getInstance().invokeAnyExpiredAlertsOrResumeContentChannel();
                        }
                    }
                }
                // Ends the alert branch before the code that reads pref, so a pref left null here
                // is never dereferenced.
                return;
            default:
                Log.e("Utils", "Something is wrong with the error code reason");
                // Any reason not listed returns early, so every path that reaches the check below
                // has assigned pref.
                return;
        }

        // Example: ALEXA_UNAUTHORIZED_REQUEST_ERROR passes the text in the "error" extra and opens
        // the error screen. All other reasons arrive with an empty pref and take the else branch.
        if (!pref.equals("")) {
            intent.putExtra("error", pref);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            int delay = 500;
            // The resume delay is 500 ms, or 4000 ms on Samsung with the changes enabled and no
            // wired headset. This roughly matches the 3000 ms toast delay above, so the resume
            // toast comes after the error toast.
            if (Constants.isSamsungChangesRequired() && !audioManager.isWiredHeadsetOn() && ret) {
                delay = 4000;
            }

            if (!HubbleAlexaManager.getInstance().isContentChannelPaused() && !HubbleAlexaManager.getInstance().isDialogChannelPaused()) {
                final Constants.ALEXA_STATES state = Constants.ALEXA_STATES.STATE_MICROPHONE_OFF;
                // With nothing paused, the microphone is switched off after a fixed 500 ms,
                // whatever the value of delay.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HubbleAlexaManager.getInstance().setState(state);
                    }
                }, 500);
            } else {
                // With a paused channel, the user is told the earlier request will resume, and the
                // manager's queue is checked after the chosen delay.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.resume_previous_request), Toast.LENGTH_SHORT).show();
                        HubbleAlexaManager.getInstance().checkQueue();
                    }
                }, delay);
            }
        }
    }

    /**
     * Method to play beep sounds based on the type of operations
     */
    public static void playBeep(final Context context, final Constants.BEEP type) throws IOException {
        // The AudioManager comes from the manager singleton, so the mode changes below affect the
        // same instance the rest of the voice code uses.
        final AudioManager audioManager = HubbleAlexaManager.getInstance().getAudioManager();
        final MediaPlayer startListening = new MediaPlayer();
        Uri beepUri = null;

        // Beep files are raw resources addressed by name through an android.resource URI under
        // this package.
        String soundFilePath = "android.resource://" + context.getPackageName() + "/raw/";

        // Voice- and touch-initiated start beeps share one sound file, and so do the two stop
        // beeps. Only the completion handling below tells them apart.
        switch (type) {
            case ALEXA_VOICE_INITIATED_START_LISTENING_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_touch_start_listening");
                break;
            case ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_touch_stop_listening");
                break;
            case ALEXA_TOUCH_INITIATED_START_LISTENING_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_touch_start_listening");
                break;
            case ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_touch_stop_listening");
                break;
            case ALEXA_VOICE_INITIATED_MICROPHONE_ON_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_voice_initiated_mic_on");
                break;
            case ALEXA_VOICE_INITIATED_MICROPHONE_OFF_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_voice_initiated_mic_off");
                break;
            case SYSTEM_ERROR_BEEP:
                beepUri = Uri.parse(soundFilePath + "system_error");
                break;
            case ALEXA_NO_RESPONSE_BEEP:
                beepUri = Uri.parse(soundFilePath + "alexa_no_response");
                break;
            case ALEXA_HACK_SILENCE:
                beepUri = Uri.parse(soundFilePath + "silence");
                break;
            default:
                break;
        }

        // The type is fixed before playback, and the completion callback captures it to choose the
        // follow-up action.
        startListening.setDataSource(context, beepUri);

        //check if Bluetooth SCO output is present
        boolean isAudioOutputScoBT = audioManager.isBluetoothScoOn();
        // When Bluetooth SCO is active, the device is put in call mode and the beep is tagged as
        // voice communication, so it plays through the SCO headset rather than the media route.
        if (isAudioOutputScoBT) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                startListening.setAudioAttributes(audioAttributes);
            } else {
                startListening.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

        } else {
            // Without SCO, normal mode and music attributes route the beep like media. Below
            // Android O the legacy stream type is used instead of AudioAttributes.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                startListening.setAudioAttributes(audioAttributes);
            } else {
                startListening.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }

        // Synchronous prepare: an IOException from this or from setDataSource reaches the caller,
        // and the player is never started in that case.
        startListening.prepare();
        startListening.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("Utils", "end Beep:" + String.valueOf(type));
                // Each beep uses its own player, released here, and the audio mode goes back to
                // normal whichever mode was set above.
                mediaPlayer.release();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // The touch start beep only begins the waveform display. It skips the Bluetooth
                // and state handling below.
                if (type == Constants.BEEP.ALEXA_TOUCH_INITIATED_START_LISTENING_BEEP) {
                    HubbleAlexaManager.getInstance().startUpdatingWaveForm();
                } else {
                    final Constants.ALEXA_STATES state = HubbleAlexaManager.getInstance().getHubbleMgrState();
                    // Follow-up runs only while an interaction is in progress. It is skipped when
                    // the manager is speaking, finished, has the mic off, or is still
                    // initialising.
                    if (state != Constants.ALEXA_STATES.STATE_SPEAKING && state != Constants.ALEXA_STATES.STATE_FINISHED && state != Constants.ALEXA_STATES.STATE_MICROPHONE_OFF && state != Constants.ALEXA_STATES.STATE_INIT) {
                        boolean sco = audioManager.isBluetoothScoOn();
                        boolean a2dp = audioManager.isBluetoothA2dpOn();
                        Log.e("Utils", "playBeep - completion: sco status" + sco);
                        Log.e("Utils", "playBeep - completion: bta2dp status" + a2dp);
                        // Stop, mic-off and error beeps end the Bluetooth helper's session when
                        // SCO or A2DP is on, because listening has ended.
                        if ((sco || a2dp) && (type == Constants.BEEP.ALEXA_VOICE_INITIATED_MICROPHONE_OFF_BEEP || type == Constants.BEEP.SYSTEM_ERROR_BEEP
                                || type == Constants.BEEP.ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP || type == Constants.BEEP.ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP)) {
                            AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                        }

                        // The state is read again here rather than reused from above. A voice stop
                        // beep moves to thinking only if the manager is still actively listening,
                        // while a touch stop beep always does.
                        if (type == Constants.BEEP.ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP ||
                                (type == Constants.BEEP.ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP
                                        && HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_ACTIVELY_LISTENING)) {
                            HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_THINKING);
                        }
                    }
                }
            }
        });
        // Playback is asynchronous. The method returns at once, and all follow-up happens in the
        // completion listener.
        startListening.start();
        Log.e("Utils", "start playBeep:" + type);
    }

    public static void showToastForBTRestrictedMusic(Context context) {
        // Shown directly rather than posted to a handler, so this must be called on a thread with
        // a Looper, normally the main thread.
        Toast
                .makeText(context, R.string.music_restriction, Toast.LENGTH_LONG)
                .show();
        Utils.stopActivityForListeningState(context);
    }

    public static void startAlexaAlarmUIActivity(Context context) {
        Intent alarmUIActivityIntent = new Intent(context, AlexaAlarmUIActivity.class);
        alarmUIActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(alarmUIActivityIntent);
    }

    public static void startAlexaAlarmActivity(Context context) {
        Intent alarmUIActivityIntent = new Intent(context, AlexaAlarmActivity.class);
        alarmUIActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "backgroundToForeground" extra is set to true for both the alarm and timer screens.
        // The alarm UI launcher above does not set it.
        alarmUIActivityIntent.putExtra("backgroundToForeground", true);
        context.startActivity(alarmUIActivityIntent);
    }

    public static void startAlexaTimerActivity(Context context) {
        Intent timerUIActivityIntent = new Intent(context, AlexaTimerActivity.class);
        timerUIActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        timerUIActivityIntent.putExtra("backgroundToForeground", true);
        context.startActivity(timerUIActivityIntent);
    }

    public static String getAMPMTime(long time) {
        // "KK" is the 0–11 hour field, so half past noon formats as "00:30 PM". Both the default
        // locale and the default time zone apply.
        SimpleDateFormat format = new SimpleDateFormat("KK:mm a");
        Date date = new Date(time);
        String timeInAmPm = format.format(date);
        return timeInAmPm;
    }

    public static String getDateMonthYear(long time) {
        // Day, abbreviated month and four-digit year, with the month name in the default locale
        // and the date in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        Date date = new Date(time);
        String dateMonthYear = format.format(date);
        return dateMonthYear;
    }

    public static String getTimerString(long timeLeft) {
        // Minutes and seconds are the remainders after whole hours and whole minutes. Example:
        // 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so "01H 02M
        // 05S". Hours are not capped, so 100 hours prints as "100H".
        return String.format("%02dH %02dM %02dS", TimeUnit.MILLISECONDS.toHours(timeLeft)
                , (TimeUnit.MILLISECONDS.toMinutes(timeLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLeft)))
                , (TimeUnit.MILLISECONDS.toSeconds(timeLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft))));
    }

    /**
     * Plays a short silence and then prepares the given player
     *
     * @param context          context
     * @param isRemoteOn       true to prepare through the AlexaAudioPlayer helper
     * @param alexaAudioPlayer MediaPlayer to prepare when isRemoteOn is false
     */
    public static void playSilenceForWirelessBuds(final Context context, final boolean isRemoteOn, final Object alexaAudioPlayer) {
        // A separate throwaway player plays the raw "silence" resource. The caller's player is
        // prepared only after this silence has finished.
        final MediaPlayer mp = new MediaPlayer();
        String soundFilePath = "android.resource://" + context.getPackageName() + "/raw/";
        Uri beepUri = Uri.parse(soundFilePath + "silence");
        try {
            mp.setDataSource(context, beepUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            mp.setAudioAttributes(audioAttributes);
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When the silence completes, its player is released, and then the target is prepared. A
        // plain MediaPlayer is prepared asynchronously, while the remote path prepares through the
        // AlexaAudioPlayer singleton's helper.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
                try {
                    if (!isRemoteOn) {
                        ((MediaPlayer) alexaAudioPlayer).prepareAsync();
                    } else {
                        AlexaAudioPlayer.getInstance(context).getHelper().prepare();
                    }
                } catch (IllegalStateException e) {
                    // ignored when the player is not in a state that allows preparing
                }
            }
        });

        // Returns immediately. The target player's preparation always happens later, on
        // completion.
        mp.start();

    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // The result is date2 minus date1, so it is negative when date2 is earlier. convert
        // truncates toward zero, so 90,000 ms in MINUTES gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public static boolean isAudioOutputOnBT(int outputDevice) {
        try {
            // android.media.AudioSystem is not public API, so the class and its static
            // getDevicesForStream(int) are reached by reflection. Passing the class as the
            // receiver works because the method is static.
            Class audioSystem = Class.forName("android.media.AudioSystem");
            Method getDevicesForStream = audioSystem.getMethod("getDevicesForStream", int.class);

            // The argument is handed on as the stream index, and the result is a device bitmask.
            // Only a result exactly equal to one of the listed values counts as Bluetooth, so a
            // mask with several of these bits set goes to default.
            Integer result = (Integer) getDevicesForStream.invoke(audioSystem, outputDevice);
            Log.e("Utils", "audioOutput: " + result);

            // output device flags treated as Bluetooth
            switch (result) {
                case 0x80:
                case 0x100:
                case 0x200:
                case 0x20:
                case 0x10:
                case 0x40:
                    return true;
                default:
                    return false;
            }

        } catch (Exception e) {
            // Any reflective failure, or a null result unboxed by the switch, is caught here and
            // reported as not Bluetooth.
            Log.e("Utils", "getDevicesForStream failed: " + e);
            return false;
        }

    }
}
