/*
 * Runs a Bluetooth SCO audio link to a headset for voice capture and reports progress to a
 * subclass through four abstract callbacks. start() and stop() pick one of two paths from the same
 * three checks. The first path turns on SCO through AudioManager and watches SCO state broadcasts.
 * The second opens the HEADSET profile proxy, starts headset voice recognition and watches headset
 * connection and audio broadcasts. Each path races a CountDownTimer against the link coming up; on
 * timeout it stops everything, stops the assistant, sets it to microphone-off and shows a toast.
 */
package com.jalbebex.framework.voice.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.BluetoothManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;

import java.util.List;

public abstract class BluetoothHeadsetUtils {

    /**
     * True while either timer, mCountDown or mCountDown11, is running; every cancel checks and
     * clears it first.
     */
    private boolean mIsCountDownOn;

    private boolean mIsStarted;

    /**
     * Set once SCO has been seen up, by broadcast or by polling; start() checks it together with
     * AudioManager to decide whether an earlier start still holds.
     */
    private boolean mIsOnHeadsetSco;

    /**
     * Used only on the AudioManager path: true from startBluetooth until the first SCO-connected
     * report, and while true, SCO-disconnected reports are ignored.
     */
    private boolean mIsStarting;

    /**
     * Target of voice recognition: the first device in the proxy's connected list or the device in
     * a connection broadcast; null after a disconnect.
     */
    private BluetoothDevice mConnectedHeadset;

    private AudioManager mAudioManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Non-null only while the profile path holds a proxy; stopBluetooth11 closes and clears it.
     */
    private BluetoothHeadset mBluetoothHeadset;

    private Context mContext;

    /**
     * Profile-path timeout: about once a second for 5 s it asks the headset to start voice
     * recognition and polls AudioManager for SCO.
     */
    private CountDownTimer mCountDown11 = new CountDownTimer(5000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

            boolean
                    isStarted =
                    mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "onTick startVoiceRecognition:" +
                    isStarted);
            boolean isHeadsetonSco = mAudioManager.isBluetoothScoOn();
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "BT SCO state:" + isHeadsetonSco);
            // Once SCO is seen on, the link is reported and the timer cancelled so onFinish's
            // failure handling never runs; until then startVoiceRecognition is retried on every
            // tick.
            if(isHeadsetonSco) {
                mIsOnHeadsetSco = true;
                onScoAudioConnected();

                if (mIsCountDownOn) {
                    mIsCountDownOn = false;
                    mCountDown11.cancel();
                }
            }
        }

        @Override
        public void onFinish() {
            mIsCountDownOn = false;
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Finish fail to connect to headset " +
                    "audio");
            // stop() tears down whichever path the checks select now, then the assistant is
            // stopped and set to microphone-off before the toast.
            stop();

            HubbleAlexaManager.getInstance().stopAlexa();
            Toast.makeText(mContext, mContext.getResources().getString(R.string
                    .sco_connection_failed), Toast.LENGTH_SHORT)
                    .show();
            HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES
                    .STATE_MICROPHONE_OFF);

            boolean isHeadsetonSco = mAudioManager.isBluetoothScoOn();
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "BT SCO state:" + isHeadsetonSco);
        }
    };

    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile
            .ServiceListener() {

        @SuppressLint("NewApi")
        @Override
        public void onServiceDisconnected(int profile) {

            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Profile listener " +
                    "onServiceDisconnected");
            // Tears the profile path down directly rather than through stop(), so mIsStarted keeps
            // its value.
            stopBluetooth11();
        }

        @SuppressLint("NewApi")
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Profile listener onServiceConnected");
            // At most one proxy is kept: a proxy delivered while one is already held is closed at
            // once.
            if (mBluetoothHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                return;
            }
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            Constants.ALEXA_STATES hubbleState = HubbleAlexaManager.getInstance().getHubbleMgrState();
            // Only the restriction check below uses this.
            boolean isFirstTimeInit =  ((hubbleState == Constants.ALEXA_STATES.STATE_INIT)
                    ? true : false);
            AlexaAudioPlayer player = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
            if (devices.size() > 0) {
                mConnectedHeadset = devices.get(0);
                onHeadsetConnected();
                // While the assistant is speaking, no countdown starts, so no voice recognition is
                // requested.
                if (hubbleState != Constants.ALEXA_STATES
                        .STATE_SPEAKING) {
                    mIsCountDownOn = true;
                    mCountDown11.start();
                    Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Start count down");
                }
            }

            // One registration per action for the same receiver; the single unregisterReceiver in
            // stopBluetooth11 removes both filters.
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter
                    (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter
                    (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));

            // No headset while the assistant waits on SCO availability: the current player item
            // decides between ending the session and checking the queue.
            if(devices.size() == 0 && (hubbleState == Constants.ALEXA_STATES
                    .STATE_ALLOW_SCO_AVAILABILITY ||
            hubbleState == Constants.ALEXA_STATES.STATE_ALLOW_SCO_AVAILABILITY_TOUCH)) {
                // && binds tighter than ||, so this holds when the assistant is past its initial
                // state and the remote item is restricted, or when the speak item is restricted in
                // any state.
                if ((isFirstTimeInit == false &&
                        (player.isRemoteType() && player.getCurrentAudioPlayerItem().isRestricted()) ||
                        player.isSpeakType() && player.getCurrentSpeakPlayerItem().isRestricted())) {
                    stop();

                    HubbleAlexaManager.getInstance().stopAlexa();
                    Toast.makeText(mContext, "scenario happened", Toast.LENGTH_SHORT)
                            .show();
                    HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES
                            .STATE_MICROPHONE_OFF);
                } else {
                    HubbleAlexaManager.getInstance().checkQueue();
                }
            }

        }
    };

    /**
     * AudioManager-path timeout: for up to 10 s it re-enables SCO about once a second;
     * mBroadcastReceiver cancels it on connect, otherwise onFinish resets the mode and reports
     * failure.
     */
    private CountDownTimer mCountDown = new CountDownTimer(10000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "onTick");
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        }

        @Override
        public void onFinish() {
            mIsCountDownOn = false;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Finish fail to connect to headset " +
                    "audio");
            stop();

            HubbleAlexaManager.getInstance().stopAlexa();

            Toast.makeText(mContext, mContext.getResources().getString(R.string
                    .sco_connection_failed), Toast.LENGTH_SHORT)
                    .show();

            HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES
                    .STATE_MICROPHONE_OFF);
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Same key as AudioManager.EXTRA_SCO_AUDIO_STATE; if the extra is missing, -1 matches
            // neither branch and the intent is ignored.
            int sco = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            if (sco == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                mIsOnHeadsetSco = true;

                // Only the first connect after startBluetooth calls onHeadsetConnected, since the
                // flag is cleared here.
                if (mIsStarting) {
                    mIsStarting = false;
                    onHeadsetConnected();
                }

                if (mIsCountDownOn) {
                    mIsCountDownOn = false;
                    mCountDown.cancel();
                }
                onScoAudioConnected();
                Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Sco connected");
            } else if (sco == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Sco disconnected");
                // A disconnect during a pending start is ignored so the timer keeps retrying;
                // otherwise SCO is stopped, the mode reset and this receiver removed until
                // startBluetooth registers it again.
                if (!mIsStarting) {
                    mIsOnHeadsetSco = false;
                    mAudioManager.stopBluetoothSco();
                    onScoAudioDisconnected();
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);

                    if (mBroadcastReceiver != null) {
                        mContext.unregisterReceiver(mBroadcastReceiver);
                    }
                }
            }
        }
    };


    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any other action is treated as an audio state change, the only other action this
            // receiver is registered for.
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_DISCONNECTED);
                Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "\nAction = " +
                        action +
                        "\nState = " +
                        state);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    // A headset has connected. Update your UI.
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    onHeadsetConnected();
                    // A headset that connects later restarts the recognition attempts, again
                    // skipped while speaking.
                    if (HubbleAlexaManager.getInstance().getHubbleMgrState() != Constants
                            .ALEXA_STATES
                            .STATE_SPEAKING) {
                        mIsCountDownOn = true;
                        mCountDown11.start();
                        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Start count down");
                    }

                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // A headset has disconnected. Update your UI.
                    if (mIsCountDownOn) {
                        // The timer stops before the device reference is cleared, so later ticks
                        // never target the departed headset.
                        mIsCountDownOn = false;
                        mCountDown11.cancel();
                    }
                    mConnectedHeadset = null;
                    onHeadsetDisconnected();
                    Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Headset disconnected");
                }

            } else {
                // BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "\nAction = " +
                        action +
                        "\nState = " +
                        state);

                // Besides polling in mCountDown11, this is the second place that learns SCO is up;
                // both cancel the timer and report the link.
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "\nHeadset audio connected");
                    mIsOnHeadsetSco = true;
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown11.cancel();
                    }
                    onScoAudioConnected();
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    // Losing headset audio ends the session: recognition stops on the current
                    // device, then stop() runs the teardown for the currently selected path.
                    mIsOnHeadsetSco = false;
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "Headset audio disconnected");
                    stop();
                }
            }
        }
    };

    /**
     * The adapter is null on hardware without Bluetooth; both start paths and isBluetoothEnabled
     * then return false.
     */
    public BluetoothHeadsetUtils(Context context) {

        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * If a start is already recorded but mIsOnHeadsetSco or AudioManager says SCO is off, it
     * clears mIsStarted, tears down the selected path and calls itself through the reentrant lock.
     * A recorded start with SCO up returns true with no work.
     */
    public synchronized boolean start() {

        Log.e(BluetoothHeadsetUtils.class.getSimpleName(), "start - mIsStarted:" + mIsStarted);
        if (!mIsStarted) {
            mIsStarted = true;
            // The AudioManager path runs when isiBallFamilyConnected() is true, on SDK 28 (P) or
            // later, or when the connected device's name matches this string ignoring case; every
            // other case uses the profile path.
            if (HubbleAlexaManager.getInstance().isiBallFamilyConnected() || //iBall Devices Set
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ||
                    HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().
                            equalsIgnoreCase("Verve Rap 250")) {
                // mIsStarted takes the path's result, so a refused start (no adapter, no off-call
                // SCO, proxy request rejected) leaves it false and the next call retries.
                mIsStarted = startBluetooth();
            } else {
                mIsStarted = startBluetooth11();
            }
        } else {
            if (!mIsOnHeadsetSco || !mAudioManager.isBluetoothScoOn()) {
                mIsStarted = false;
                if (HubbleAlexaManager.getInstance().isiBallFamilyConnected() ||
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ||
                        HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().
                                equalsIgnoreCase("Verve Rap 250")) {
                    stopBluetooth();
                } else {
                    stopBluetooth11();
                }

                // mIsStarted is false here, so the recursive call takes the first branch and does
                // not loop.
                start();
            }
        }

        return mIsStarted;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean startBluetooth() {

        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "startBluetooth");
        if(mBluetoothAdapter == null) return false;
        if(!mAudioManager.isBluetoothScoAvailableOffCall()) return false;
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager
                .ACTION_SCO_AUDIO_STATE_UPDATED));
        // In-call mode stays set until the receiver's disconnect branch or mCountDown's onFinish
        // resets it; stopBluetooth does not.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mIsCountDownOn = true;
        mCountDown.start();
        // True only means the attempt began; mBroadcastReceiver confirms the link later.
        mIsStarting = true;
        return true;
    }

    /**
     * The teardown is chosen now from the same checks as start(), not remembered from the start
     * call.
     */
    public synchronized void stop() {
        mIsStarted = false;
        if (HubbleAlexaManager.getInstance().isiBallFamilyConnected() || //iBall Devices Set
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ||
                HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().
                        equalsIgnoreCase("Verve Rap 250")) {
            stopBluetooth();
        } else {
            stopBluetooth11();
        }


    }

    private void stopBluetooth() {

        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "stopBluetooth");
        
        if(mIsCountDownOn) {
            mIsCountDownOn = false;
            mCountDown.cancel();
        }
        
        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "isHeadsetonSco" +
                mAudioManager.isBluetoothScoOn());
        // Cleared before stopBluetoothSco so a following SCO-disconnected broadcast takes the
        // receiver's teardown branch, which resets the mode and unregisters mBroadcastReceiver.
        mIsStarting = false;
        mAudioManager.stopBluetoothSco();
        onScoAudioDisconnected();
        mIsOnHeadsetSco = false;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startBluetooth11() {

        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "startBluetooth11");
        if(mBluetoothAdapter == null) return false;
        if(!mAudioManager.isBluetoothScoAvailableOffCall()) return false;
        Log.e("Raga","Raga - BluetoothScoAvailableOffCall");

        // True only means the proxy request was accepted; the proxy arrives later in
        // mHeadsetProfileListener.onServiceConnected.
        boolean isHfpOn = mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener,
                BluetoothProfile.HEADSET);
        if(isHfpOn) return true;
        else return false;

    }

    protected void stopBluetooth11() {

        Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "stopBluetooth11");
        if(mIsCountDownOn) {
            mIsCountDownOn = false;
            mCountDown11.cancel();
        }

        // Clearing the proxy lets the next onServiceConnected accept a new one; with no proxy
        // held, BluetoothManager is asked to stop recognition instead.
        if(mBluetoothHeadset != null) {
            boolean isStopped = mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "stopVoiceRecognition:" +
                    isStopped);
            Log.d(BluetoothHeadsetUtils.class.getSimpleName(), "isHeadsetonSco" +
                    mAudioManager.isBluetoothScoOn());
            onScoAudioDisconnected();

            if(mHeadsetBroadcastReceiver != null) {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            }
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        } else {
            BluetoothManager.getInstance().stopBluetoothVoiceRecognition();
            mIsOnHeadsetSco = false;
            onScoAudioDisconnected();
        }

        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public boolean isBluetoothEnabled() {

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is not enable
                return false;
            } else {
                // Bluetooth is enabled
                return true;
            }
        }
    }

    /**
     * SCO up, from polling or either broadcast; one link can trigger it more than once.
     */
    public abstract void onScoAudioConnected();

    /**
     * Called on every teardown as well as on SCO loss, so it can arrive without a preceding
     * connect.
     */
    public abstract void onScoAudioDisconnected();

    /**
     * Called on proxy connect with a device present, on a connection broadcast, or on the first
     * SCO connect of the AudioManager path.
     */
    public abstract void onHeadsetConnected();

    /**
     * Called only from the profile path's connection broadcast.
     */
    public abstract void onHeadsetDisconnected();
}
