/*
 * Keeps one manager that asks the default adapter for a HEADSET profile proxy when it is first
 * created, and holds that proxy while the profile service stays connected. The proxy arrives later
 * through mProfileListener. Until then stopBluetoothVoiceRecognition returns at once, and it also
 * does so on hardware without Bluetooth, where no proxy is ever requested. onDestroy closes the
 * proxy and clears the singleton.
 */
package com.jalbebex.framework.voice.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.jalbebex.framework.voice.utils.BaseContext;

/**
 * Keeps a headset-profile connection open for the voice feature, so headset voice recognition
 * can be ended even when the Bluetooth helper lost its own connection.
 */
public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();
    private static BluetoothManager sInstance;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Written by the profile callbacks and read by stopBluetoothVoiceRecognition; null before the
     * proxy connects and after it disconnects or is closed.
     */
    private BluetoothHeadset mBluetoothHeadset;

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    private BluetoothManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Context context = BaseContext.getBaseContext();
        // getDefaultAdapter returns null on hardware without Bluetooth; then no proxy is requested
        // and mBluetoothHeadset stays null.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    public static synchronized BluetoothManager getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothManager();
        }
        return sInstance;
    }

    /**
     * Ends headset voice recognition on every connected headset.
     */
    public void stopBluetoothVoiceRecognition() {
        if (mBluetoothHeadset == null) {
            return;
        }
        // With no connected device the loop runs zero times. Each stop result is only logged, so
        // the caller cannot tell whether a stop was refused.
        for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
            boolean stopped = mBluetoothHeadset.stopVoiceRecognition(device);
            Log.d(TAG, "stopVoiceRecognition:" + stopped);
        }
    }

    public void onDestroy() {
        if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
            // Closing the proxy and nulling the field means a later stopBluetoothVoiceRecognition
            // on this instance returns at once.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
        synchronized (BluetoothManager.class) {
            sInstance = null;
        }
    }
}
