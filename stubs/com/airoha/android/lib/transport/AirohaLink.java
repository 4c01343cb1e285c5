// Stand-in for the Airoha headset SDK (not served by any registry). The link "reaches" a headset
// when Bluetooth is on and the address is one of the phone's bonded devices; otherwise the connect
// times out. Listeners are called on the thread that connects or disconnects.
package com.airoha.android.lib.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.airoha.android.lib.transport.connection.OnAirohaConnStateListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AirohaLink {
    private static final String TAG = "AirohaLink";

    private final Context mContext;
    private final Map<String, OnAirohaConnStateListener> mConnStateListeners = new LinkedHashMap<>();
    private volatile String mConnectedAddress;

    public AirohaLink(Context context) {
        mContext = context;
    }

    public synchronized void registerOnConnStateListener(String key, OnAirohaConnStateListener listener) {
        mConnStateListeners.put(key, listener);
    }

    /** The stand-in sends no packets and never times out, so these listeners are not kept. */
    public void registerOnRacePacketListener(String key, PacketParser.OnRacePacketListener listener) {
    }

    public void registerOnRespTimeoutListener(String key, PacketParser.OnAirohaRespTimeoutListener listener) {
    }

    /**
     * @throws IllegalArgumentException when the address is not a Bluetooth address.
     */
    public synchronized void connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException(address + " is not a valid Bluetooth address");
        }
        if (address.equals(mConnectedAddress)) {
            return;
        }
        if (mConnectedAddress != null) {
            disconnect();
        }
        for (OnAirohaConnStateListener l : connStateListeners()) l.OnConnecting();
        if (isReachable(address)) {
            mConnectedAddress = address;
            Log.d(TAG, "connected " + address);
            for (OnAirohaConnStateListener l : connStateListeners()) l.OnConnected(address);
        } else {
            Log.d(TAG, "connect timeout " + address);
            for (OnAirohaConnStateListener l : connStateListeners()) l.OnConnectionTimeout();
        }
    }

    public synchronized void disconnect() {
        if (mConnectedAddress == null) {
            return;
        }
        for (OnAirohaConnStateListener l : connStateListeners()) l.OnDisConnecting();
        mConnectedAddress = null;
        for (OnAirohaConnStateListener l : connStateListeners()) l.OnDisconnected();
    }

    public boolean isConnected() {
        return mConnectedAddress != null;
    }

    /** The address of the headset this link is connected to, or null. */
    public String getConnectedAddress() {
        return mConnectedAddress;
    }

    private boolean isReachable(String address) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    private synchronized List<OnAirohaConnStateListener> connStateListeners() {
        return new ArrayList<>(mConnStateListeners.values());
    }
}
