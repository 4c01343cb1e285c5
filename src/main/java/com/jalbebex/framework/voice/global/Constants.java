package com.jalbebex.framework.voice.global;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * States, channels, beeps and device lists shared by the voice feature.
 */
public class Constants {

    /**
     * Phases of one Alexa interaction, in the order they usually follow each other.
     */
    public enum ALEXA_STATES {
        STATE_INIT,
        STATE_ALLOW_SCO_AVAILABILITY,
        STATE_ALLOW_SCO_AVAILABILITY_TOUCH,
        STATE_LISTENING,
        STATE_ACTIVELY_LISTENING,
        STATE_THINKING,
        STATE_SPEAKING,
        STATE_FINISHED,
        STATE_MICROPHONE_OFF,
        STATE_SYSTEM_ERROR,
        STATE_MEDIA_PAUSED
    }

    /**
     * The channel that currently owns Alexa's audio output.
     */
    public enum ALEXA_FOREGROUND_CHANNEL_TYPE {
        ALEXA_NONE_CHANNEL,
        ALEXA_DIALOG_CHANNEL,
        ALEXA_ALERT_ALARM_CHANNEL,
        ALEXA_ALERT_TIMER_CHANNEL,
        ALEXA_CONTENT_CHANNEL
    }

    /**
     * An alert that fired while another channel was busy and waits in the background.
     */
    public enum ALEXA_BACKGROUND_ALERT_TYPE {
        ALEXA_ALERT_ALARM,
        ALEXA_ALERT_TIMER
    }

    public enum BEEP {
        ALEXA_VOICE_INITIATED_START_LISTENING_BEEP,
        ALEXA_VOICE_INITIATED_STOP_LISTENING_BEEP,
        ALEXA_TOUCH_INITIATED_START_LISTENING_BEEP,
        ALEXA_TOUCH_INITIATED_STOP_LISTENING_BEEP,
        ALEXA_VOICE_INITIATED_MICROPHONE_ON_BEEP,
        ALEXA_VOICE_INITIATED_MICROPHONE_OFF_BEEP,
        SYSTEM_ERROR_BEEP,
        ALEXA_NO_RESPONSE_BEEP,
        ALEXA_HACK_SILENCE
    }

    public enum ERROR_REASON {
        ALEXA_WIRED_BT_CONNECTED,
        ALEXA_RESPONSE_NO_CONTENT,
        ALEXA_CONNECTION_TAKING_TOO_LONG,
        ALEXA_MUSIC_RESTRICTION,
        ALEXA_INVALID_REQUEST_ERROR,
        ALEXA_VOICE_SERVICE_NOT_AVAILABLE,
        ALEXA_UNAUTHORIZED_REQUEST_ERROR,
        ALEXA_BACKGROUND_ALERT_IN_LIST
    }

    /**
     * Player activities as the voice cloud names them in PlaybackState and SpeechState.
     */
    public enum MEDIA_PLAYER_STATES {
        IDLE,
        PLAYING,
        PAUSED,
        BUFFER_UNDERRUN,
        FINISHED,
        STOPPED
    }

    public enum RENDER_TYPE {
        BODY_TEMPLATE1,
        BODY_TEMPLATE2,
        LIST_TEMPLATE1,
        WEATHER_TEMPLATE,
        PLAYER_INFO
    }

    /**
     * Product ids of the wired headsets.
     */
    public static final String[] wiredDeviceSerialID = {
            "earbuds_2", "earbuds_3", "earbuds_metal", "earbuds_metal_2", "earbuds_sport", "others",
            "pace_100", "pace_105", "pace_106", "pace_110", "pace_115", "pace_120", "pace_125",
            "pace_130", "pace_145", "pace_200", "pulse_2", "pulse_3", "pulse_3_max", "pulse_100",
            "pulse_110", "pulse_120", "pulse_200_bass", "pulse_max", "squads300_wired", "tech3_wired"
    };

    /**
     * Bluetooth names of the own headsets that may use Alexa, matched ignoring case.
     */
    private static final List<String> VERVE_DEVICE_NAMES = Arrays.asList(
            "AppVerveOnes", "Escape 200", "Escape 210", "Escape 220", "Escape 500 ANC", "Escape 800 ANC",
            "HK105", "iB Decibel BE", "iB EW Base Pro", "iB Earwear Base", "iBall Breathe-M", "iBall Musi Boom",
            "Maskfone", "OBTE2003", "OBTH3003", "Pulse Escape", "Pulse Escape+", "SP422B", "Sphere", "Sphere+",
            "Sphere  Headphones", "Sphere+ Headphones", "Verve Rap 250", "VerveBuds 200", "VerveBuds 250",
            "VerveBuds 300", "VerveBuds 400", "VerveBuds 500", "VerveBuds 800", "VerveOnes", "VerveOnes ME",
            "VerveOnes+ ME", "VerveRap 100", "VerveRap 105", "VerveRap 200", "VerveRider", "VerveRider+");

    /**
     * Names of the headsets that start Alexa with their play/pause button instead of a voice key.
     */
    private static final HashSet<String> PLAY_PAUSE_DEVICE_NAMES = new HashSet<>(Arrays.asList(
            "maskfone", "sphere", "sphere+", "vervebuds 200", "vervebuds 400", "verveones",
            "escape 210", "hk105"));

    private static final boolean DISPLAY_CARDS_ENABLED = true;
    private static final boolean SAMSUNG_CHANGES_REQUIRED = true;

    public static boolean isDisplayCardsEnable() {
        return DISPLAY_CARDS_ENABLED;
    }

    public static boolean isSamsungChangesRequired() {
        return SAMSUNG_CHANGES_REQUIRED;
    }

    public static boolean isVerveDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }
        String name = deviceName.trim();
        for (String verveName : VERVE_DEVICE_NAMES) {
            if (verveName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean invokeAlexaWithPlayPause(String deviceName) {
        return deviceName != null && PLAY_PAUSE_DEVICE_NAMES.contains(deviceName.trim().toLowerCase());
    }

    /**
     * Product name reported in analytics for a headset name: "App" followed by the name without
     * spaces, e.g. "Escape 210" gives "AppEscape210"; a name already starting with "App" is kept.
     * An empty name gives null.
     */
    public static String getProductName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return null;
        }
        if (deviceName.startsWith("App")) {
            return deviceName;
        }
        return "App" + deviceName.trim().replace(" ", "");
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }
}
