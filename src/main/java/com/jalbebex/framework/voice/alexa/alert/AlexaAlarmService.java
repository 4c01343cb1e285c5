package com.jalbebex.framework.voice.alexa.alert;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.BaseContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Decides whether a fired alert is shown, based on the connected headset, its stored MAC and an
 * Alexa access token for that MAC.
 */
public class AlexaAlarmService extends IntentService{

    private static String LOG_TAG = AlexaAlarmService.class.getSimpleName();
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept static because the Bluetooth profile callback arrives later and fills them.
     */
    private static BluetoothHeadset sBTHeadSet;
    private static BluetoothAdapter sBTAdaptor;
    private static BluetoothDevice sConnectedHeadset;
    private static SharedPreferences sSharedPreferences;
    private static String sHeadsetName;

    /**
     * Default constructor for the service.
     */
    public AlexaAlarmService() {
        super("AlexaAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "onHandleIntent(intent)");
        // The extra holds one alert as JSON, turned back into an AlertItem below.
        String message = intent.getStringExtra("ALERTITEM");
        Log.d(LOG_TAG, "onHandleIntent(intent) message------>"+message);

        AlertItem alertItem = AlertItem.getAlertItemObject(message);
        // With Bluetooth this only starts an asynchronous proxy bind, so the show-or-skip decision
        // runs after onHandleIntent returns. The wake lock provided by the BroadcastReceiver is
        // released once that decision is made.
        triggerAlarm(alertItem, intent);
    }

    /**
     * Shows a full-screen notification when on Q or later with the app in the background, because
     * activity starts from the background are restricted there. Otherwise it starts the activity
     * directly.
     */
    private static void launchActivity(AlertItem alertItem)
    {
        Intent intent;
        // Any type other than "ALARM" is handled as a timer.
        if(alertItem.getType().equals("ALARM")) {
            intent = new Intent(BaseContext.getBaseContext(), AlexaAlarmActivity.class);
        }else {
            intent = new Intent(BaseContext.getBaseContext(), AlexaTimerActivity.class);
        }
        //Full-screen notification when the app is in the background on Q and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Constants.isAppIsInBackground(BaseContext.getBaseContext())) {
            NotificationManager  mNotificationManager = (NotificationManager) BaseContext.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = null;
            if(alertItem.getType().equals("ALARM")) {
                Intent alarmFullScreenIntent = new Intent(BaseContext.getBaseContext(), AlexaAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ALERTITEM", AlertItem.getJsonString(alertItem));
                alarmFullScreenIntent.putExtras(bundle);
                // With request code 0 and FLAG_UPDATE_CURRENT, a later alarm replaces the extras
                // in an earlier pending intent for the same activity.
                PendingIntent alarmfullScreenPendingIntent = PendingIntent.getActivity(BaseContext.getBaseContext(), 0,
                        alarmFullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The channel id must name an existing channel for the notification to show on O
                // and later. setTimeoutAfter(10000L) dismisses it after 10 s.
                mBuilder = new NotificationCompat.Builder(BaseContext.getBaseContext(), "com.hubbleconnected.vervelife_alarm")
                        .setSmallIcon(R.drawable.hubble_notification_icon)
                        .setContentTitle(BaseContext.getBaseContext().getResources().getString(R.string.alarm))
                        .setContentText(BaseContext.getBaseContext().getResources().getString(R.string.notif_alarm_message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setTimeoutAfter(10000L)
                        .setAutoCancel(true)
                        .setFullScreenIntent(alarmfullScreenPendingIntent, true);
            }else
            {
                Intent alarmFullScreenIntent = new Intent(BaseContext.getBaseContext(), AlexaTimerActivity.class);
                alarmFullScreenIntent.putExtra("ALERTITEM", AlertItem.getJsonString(alertItem));
                PendingIntent alarmfullScreenPendingIntent = PendingIntent.getActivity(BaseContext.getBaseContext(), 0,
                        alarmFullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder = new NotificationCompat.Builder(BaseContext.getBaseContext(), "com.hubbleconnected.vervelife_alarm")
                        .setSmallIcon(R.drawable.hubble_notification_icon)
                        .setContentTitle(BaseContext.getBaseContext().getResources().getString(R.string.timer))
                        .setContentText(BaseContext.getBaseContext().getResources().getString(R.string.notif_timer_message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setTimeoutAfter(10000L)
                        .setAutoCancel(true)
                        .setFullScreenIntent(alarmfullScreenPendingIntent, true);

            }

            // Fixed id 19, so a new alert notification replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(19, mBuilder.build());
        }else
        {
            Bundle bundle = new Bundle();
            bundle.putString("ALERTITEM", AlertItem.getJsonString(alertItem));
            intent.putExtras(bundle);
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TOP removes activities above an existing instance in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BaseContext.getBaseContext().startActivity(intent);
        }
    }

    /**
     * The two checks are independent; neither excludes the other. A wakeful intent, when given, is
     * completed once the decisions are made.
     */
    public static void triggerAlarm(AlertItem alertItem, Intent wakefulIntent)
    {
        if (HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn()) {
            setUpBluetooth(alertItem, wakefulIntent);
            // The Bluetooth listener completes the wakeful intent after its decision.
            wakefulIntent = null;
        }

        if (HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn()) {
            setUpWiredHeadset(alertItem);
        }
        if (wakefulIntent != null) {
            AlexaAlarmReceiver.completeWakefulIntent(wakefulIntent);
        }

        Log.e(LOG_TAG, "Alarm or Timer triggered - no BT device connected");
    }

    /*
     * To check the connected headset corresponds to the device that originated the alarm
     */
    private static void setUpBluetooth(final AlertItem alertItem, final Intent wakefulIntent) {

        sBTAdaptor = BluetoothAdapter.getDefaultAdapter();
        BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

            // Runs on the main thread once the headset proxy is bound. Only the first connected
            // device is considered.
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                sBTHeadSet = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = sBTHeadSet.getConnectedDevices();

                /* To check if a bthd connected to the device */
                if (devices.size() > 0) {
                    sConnectedHeadset = devices.get(0);
                    String headsetName = sConnectedHeadset.getName();
                    Log.e(LOG_TAG, "connected headset name is:" + headsetName);

                    /*
                     * To check the connected device is Verve or 3rd party
                     * -- If Verve device connected-- launch alarm
                     * -- If 3rd party device connected-- no need to fire the alarm
                     */
                    if (Constants.isVerveDevice(headsetName)) {
                        SharedPreferences preferences = Util.getPreferences(BaseContext.getBaseContext());
                        // The alert fires only if its MAC equals the value stored under
                        // "bt_connected_device". A missing stored value never matches.
                        String macId = preferences.getString("bt_connected_device", null);

                        /*
                         * to check the alarm and connected verve device corresponds
                         */
                        if (alertItem.getMacId().equals(macId)) {

                            /*
                             * To check the device is logged into Amazon to launch
                             * Alarm or timer
                             */
                            if (checkAmazonLogin(macId)) {
                                AlexaAlert.getInstance().setAlertStarted(alertItem);
                                launchActivity(alertItem);
                            } else {
                                Log.e(LOG_TAG, "Alarm or Timer triggered when device is not logged in Amazon ");
                            }
                        } else {
                            Log.e(LOG_TAG, "Alarm or Timer triggered for previous connected verve device");
                        }
                    } else {
                        Log.e(LOG_TAG,
                                "Alarm or Timer triggered when 3rd party is connected");
                    }
                }
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                if (wakefulIntent != null) {
                    AlexaAlarmReceiver.completeWakefulIntent(wakefulIntent);
                }
            }

            // Clears the static state so that a later alert binds a fresh proxy.
            public void onServiceDisconnected(int profile) {
                if (sBTAdaptor != null) {
                    sBTAdaptor.closeProfileProxy(BluetoothProfile.HEADSET,
                            sBTHeadSet);
                }
                sBTHeadSet = null;
                sBTAdaptor = null;
                sHeadsetName = null;
            }
        };
        // Returns at once; the listener is called later.
        sBTAdaptor.getProfileProxy(BaseContext.getBaseContext(), mProfileListener, BluetoothProfile.HEADSET);
    }

    /*
     * To check the connected headset corresponds to the device
     * that originated alarm
     */
    private static void setUpWiredHeadset(AlertItem alertItem) {

        SharedPreferences preferences = Util.getPreferences(BaseContext.getBaseContext());
        String whMacId = preferences.getString("wired_headphones_macid", null);
        // Written to the static field that the Bluetooth path also uses.
        sHeadsetName = preferences.getString("wired_headphones_name", null);

        if (Constants.isVerveDevice(sHeadsetName)) {

            if (alertItem.getMacId().equals(whMacId)) {

                /*
                 * To check the device is logged into Amazon to launch
                 * Alarm or timer
                 */
                if (checkAmazonLogin(whMacId)) {
                    AlexaAlert.getInstance().setAlertStarted(alertItem);
                    launchActivity(alertItem);
                } else {
                    Log.e(LOG_TAG,
                            "Alarm or Timer triggered when device is not logged in Amazon ");
                }
            } else {
                Log.e(LOG_TAG,
                        "Alarm or Timer triggered for previous connected verve device");
            }
        } else {
            Log.e(LOG_TAG,
                    "Alarm or Timer triggered when 3rd party is connected");
        }
    }

    /**
     * True only if the stored token map (JSON, MAC to DeviceToken) has a non-empty access token
     * for the given headset MAC, the one the caller matched the alert to. Example: map {"AA:BB":
     * token with access token "x"} and MAC "AA:BB" gives true; any other MAC gives false.
     */
    @SuppressWarnings("all")
    private static boolean checkAmazonLogin(String macId)
    {
        if(sSharedPreferences == null)
        {
            sSharedPreferences = Util.getPreferences(BaseContext.getBaseContext());
        }

        HashMap<String, DeviceToken> tokenHashMap = new HashMap<>();
        String tokensMapString = sSharedPreferences.getString("pref_device_tokens_map", "");
        Gson gson = new Gson();
        // An empty map string or a missing MAC returns false without parsing.
        if(!TextUtils.isEmpty(tokensMapString) && !TextUtils.isEmpty(macId)) {
            Type type = new TypeToken<HashMap<String, DeviceToken>>() {
            }.getType();
            tokenHashMap = gson.fromJson(tokensMapString, type);

            DeviceToken token = tokenHashMap.get(macId);

            if(token != null)
            {
                if(!TextUtils.isEmpty(token.getAccessToken()))
                {
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }else {
            return false;
        }
    }
}
