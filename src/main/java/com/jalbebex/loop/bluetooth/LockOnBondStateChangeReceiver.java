/*
 * Listens for bond-state broadcasts for one device and completes a future with whether the final
 * state equals the wanted one. When bonding completes, it starts a timer that polls the Bluetooth
 * service for up to 20 seconds. Once the device is connected and Constants.isVerveDevice accepts
 * its name, the timer does several things: it stores the name and address in shared preferences,
 * asks BluetoothService to disconnect a different previously stored address, shows an Alexa login
 * prompt once per device token, saves the token map as JSON, resets alerts and registers a device
 * update. Callers register the receiver with getFilter and wait on waitForBondStateChange. The
 * preferences, editor and service fields are static and shared by every instance.
 */
package com.jalbebex.loop.bluetooth;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.ILoopAppHack;
import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.ui.gallery.LoginAlexaDialogActivity;
import com.jalbebex.loop.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;

public class LockOnBondStateChangeReceiver
    extends
    BroadcastReceiver
{
    private static final String TAG = "LoopUI." + LockOnBondStateChangeReceiver.class.getSimpleName();
    /**
     * Guava ignores set calls after the first, so only the first terminal bond state counts.
     */
    private final SettableFuture<Boolean> mResult = SettableFuture.create();
    private final BluetoothDeviceDelegate mDevice;
    private final int mDesiredState;
    /**
     * Created lazily on the first connected tick and then reused by every timer.
     */
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;
    private static ILoopAppHack.IBluetoothService bluetoothService;

    public LockOnBondStateChangeReceiver(
                    final BluetoothDeviceDelegate device,
                    final int desiredState )
    {
        mDevice = device;
        mDesiredState = desiredState;

    }

    public SettableFuture<Boolean> waitForBondStateChange()
    {
        return mResult;
    }

    public IntentFilter getFilter()
    {
        final IntentFilter intentFilter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED );

        return intentFilter;
    }

    @Override
    public void onReceive(
        Context context,
        Intent intent )
    {
        if ( intent == null )
        {
            return;
        }
        final String action = intent.getAction();
        final BluetoothDeviceDelegate btd = BluetoothDeviceDelegate.get( intent );

        // The system sends bond changes for every device, so broadcasts for other addresses are
        // ignored here.
        if ( !mDevice.getAddress().equals( btd.getAddress() ) )
        {
            Log.d( TAG, "More than one device doing stuff at a time..." );
            return;
        }
        if ( "android.bluetooth.device.action.BOND_STATE_CHANGED".equals( action ) )
        {
            // A missing extra gives Integer.MIN_VALUE, which matches neither terminal state, so
            // the broadcast is ignored.
            final int bondState = intent.getIntExtra(
                "android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE );
            Log.d( TAG, "bondstate = " + bondState );
            // BOND_BONDING is skipped, and the future completes at the first terminal state. For
            // example, if the wanted state is BOND_BONDED and pairing fails with BOND_NONE, the
            // result is false.
            if ( BluetoothDevice.BOND_BONDED == bondState ||
                BluetoothDevice.BOND_NONE == bondState )
            {
                mResult.set( mDesiredState == bondState );
                // The connection poll starts on any BOND_BONDED, even when a different state was
                // wanted.
                if(bondState == BluetoothDevice.BOND_BONDED){
                    // Wait for the bonded device to report a connected state
                    transitionToConnectedState(context, intent);
                }
            }
        }
    }

    private void transitionToConnectedState(Context applicationContext, Intent intent) {
        // The application context must implement ILoopAppHack. The service it returns is kept in
        // the static field.
        bluetoothService = ((ILoopAppHack) applicationContext.getApplicationContext()).getBluetoothService();
        CustomTimer timer = new CustomTimer(mDevice, intent, bluetoothService, applicationContext);
        timer.start();
    }

    private static class CustomTimer extends CountDownTimer {

        private BluetoothDeviceDelegate device;
        private ILoopAppHack.IBluetoothService service;
        private Product product;
        private Context ctx;
        Intent intent;

        public CustomTimer(BluetoothDeviceDelegate device, Intent intent, ILoopAppHack.IBluetoothService service, Context context) {
            // 20000 ms in total with a tick every 2000 ms, so the connection state is checked
            // about ten times.
            super(20000, 2000);
            this.device = device;
            this.intent = intent;
            this.service = service;
            this.ctx = context;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(TAG, "onTick");
            // The product stays cached once found. If the lookup yields null, it is retried on the
            // next tick.
            if (product == null) {
                Device loopDevice = PluginManager.get().getDeviceForProductSpecificId(device.getAddress());
                product = PluginManager.get().getProductForDevice(loopDevice);
            }
            if (service != null &&
                    (service.getConnectionState(device, product) == ConnectionState.CONNECTED)) {
                // Cancelling first stops further ticks, so the work below runs at most once per
                // timer.
                cancel();
                if(mSharedPreferences == null ) {
                    // Init sharedPreference
                    mSharedPreferences = Util.getPreferences(LoopApplication.getContext());
                    mEditor = mSharedPreferences.edit();
                }
                // Connected devices that fail these checks just stop the timer with nothing else
                // done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        !TextUtils.isEmpty(device.getName()) &&
                        Constants.isVerveDevice(device.getName())) {
                    HubbleAlexaManager.getInstance().setCurrentBTConnectedDevice(device.getName());
                    HashMap<String, DeviceToken> hashMap = new HashMap<>();
                    String deviceTokensJson = mSharedPreferences.getString("pref_device_tokens_map", "");
                    Gson gson = new Gson();
                    String deviceName = device.getName();
                    String btDeviceID = device.getAddress();
                    // Read before the new address is written below, because the old value is
                    // needed for the changed-address check.
                    final String btDeviceName = mSharedPreferences.getString("bt_connected_device", null);
                    Log.d(TAG," LockOnBondState onTick 2 - It is verve device"+deviceName);


                    //Adding device name
                    if(!TextUtils.isEmpty(deviceName)) {
                        mEditor.putString("bt_device_name", deviceName).commit();
                    }
                    //Adding device address
                    if(!TextUtils.isEmpty(btDeviceID)) {
                        mEditor.putString("bt_connected_device", btDeviceID).commit();
                    }

                    DeviceToken deviceToken = null;

                    // A new token is made when there is no saved map or the name or address is
                    // empty. Otherwise the map is parsed, the token is looked up by address, and a
                    // named token is created if none exists.
                    if(TextUtils.isEmpty(deviceTokensJson) || TextUtils.isEmpty(deviceName) ||
                            TextUtils.isEmpty(btDeviceID)) {
                        deviceToken = new DeviceToken();
                        if(!TextUtils.isEmpty(deviceName))
                            deviceToken.setBtDeviceName(deviceName);
                    } else {
                        Type type = new TypeToken<HashMap<String, DeviceToken>>() {
                        }.getType();
                        hashMap = gson.fromJson(deviceTokensJson, type);
                        deviceToken = hashMap.get(device.getAddress());
                        if (deviceToken == null && deviceName != null) {
                            deviceToken = new DeviceToken();
                            deviceToken.setBtDeviceName(deviceName);
                        }
                    }
                    Log.d(TAG," disconnectDevice storedmac ="+btDeviceName+ " NewMacId = " + btDeviceID);

                    // When the stored address differs from the current one, BluetoothService is
                    // asked to disconnect the earlier device with priority 50.
                    if (!TextUtils.isEmpty(btDeviceName) && !btDeviceName.equals(btDeviceID)) {
                        Log.d(TAG, " LockonBondstatereceiver disconnectDevice 1");
                        // bt device id is changed.
                        if (BluetoothAdapter.checkBluetoothAddress(btDeviceName)) {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            BluetoothDevice bd = adapter.getRemoteDevice(btDeviceName);
                            // API 26+ starts the service in the foreground. Any failure there is
                            // reported to Firebase Analytics instead of being thrown. Older
                            // versions use an explicit component with startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent newintent = new Intent(ctx, BluetoothService.class);
                                    newintent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                    newintent.putExtra(BluetoothDevice.EXTRA_DEVICE, bd);
                                    newintent.putExtra("priority", 50);
                                    ctx.startForegroundService(newintent);
                                } catch (Exception e) {
                                    Bundle params = new Bundle();
                                    params.putString("caught_exception", ctx.getString(R.string.exception_in_disconntct_device));
                                    FirebaseAnalytics.getInstance(ctx).logEvent("exception_in_disconnect_device", params);
                                }
                            } else {
                                Intent newintent = new Intent();
                                newintent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                newintent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                newintent.putExtra(BluetoothDevice.EXTRA_DEVICE, bd);
                                newintent.putExtra("priority", 50);
                                ctx.startService(newintent);
                            }
                        }

                    }


                    if (btDeviceID != null) {

                        // The popup flag is set before the prompt is shown and saved with the map
                        // below, so each device token prompts once.
                        if(deviceToken.isLoginPopupShowed() == false) {
                            deviceToken.setLoginPopupShowed(true);
                            // On API 29+ with the app in the background, a high-priority
                            // full-screen notification is posted that disappears after 10 s.
                            // Otherwise the activity is started directly, which needs
                            // FLAG_ACTIVITY_NEW_TASK because ctx is not an Activity.
                            if (Build.VERSION.SDK_INT >= 29 && Constants.isAppIsInBackground(ctx)) {
                                NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Create an explicit intent for an Activity in your app
                                Intent mainIntent = new Intent(ctx, LoginAlexaDialogActivity.class);
                                PendingIntent mainPendingIntent =
                                        PendingIntent.getActivity(ctx, 0, mainIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(ctx, "com.hubbleconnected.vervelife_q")
                                                .setSmallIcon(R.drawable.hubble_notification_icon)
                                                .setContentTitle(ctx.getResources().getString(R.string.verve_btnotification_title))
                                                .setContentText(ctx.getResources().getString(R.string.verve_btnotification_text))
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setTimeoutAfter(10000)
                                                .setAutoCancel(true)
                                                .setFullScreenIntent(mainPendingIntent, true);

                                // The fixed id 20 means a later prompt replaces this notification
                                // instead of stacking.
                                mNotificationManager.notify(20, mBuilder.build());

                            } else {

                                Intent mainIntent = new Intent(ctx, LoginAlexaDialogActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(mainIntent);

                            }
                        }
                        // The token goes back under its address, and the whole map is written out
                        // as JSON.
                        hashMap.put(btDeviceID, deviceToken);
                        String jsonString = gson.toJson(hashMap);
                        mEditor.putString("pref_device_tokens_map", jsonString).apply();
                        mEditor.commit();


                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AlexaAlarmSharedPreferenceHelper.resetAlerts();
                    }
                    if (intent != null) {
                        // Forwards the original bond broadcast's extras with its action added as
                        // discovery_action.
                        Bundle extras = new Bundle(intent.getExtras());
                        extras.putString("discovery_action", intent.getAction());
                        PluginManager.get().registerDeviceUpdate(device.getAddress(), extras);
                    }
                }
            }

        }

        @Override
        public void onFinish() {
            // Nothing but logging happens here, so a device that never reports connected within 20
            // s gets no further handling.
            Log.e(TAG, "onFinish");

        }
    }

}
