/*
 * Listens for classic discovery broadcasts and completes a future once a newly found device
 * matches the target product. The constructor builds an IntentFilter for the found-device and
 * discovery-finished actions, which getFilter hands out for registration. waitForDiscoveryFinished
 * exposes the future. On a match, the receiver rebroadcasts the device locally, cancels discovery
 * and sets the future to true. If discovery ends without a match, the future stays incomplete.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.Log;

public class BlockOnDiscoveryReceiver extends BroadcastReceiver {
    static private final String TAG = "LoopUI." + BlockOnDiscoveryReceiver.class.getSimpleName();
    private final LocalBroadcastManager mLocalBroadcastManger;
    private final PluginManager mPluginManager;
    private final Product mTargetProduct;
    /**
     * Set to true on the first match. Nothing here sets false or an exception, so a wait on it
     * ends only on a match or through the waiter's own timeout or cancel.
     */
    private final SettableFuture<Boolean> mResult;
    private final IntentFilter mFilter;

    public BlockOnDiscoveryReceiver( Product targetProduct,
                                     PluginManager pluginMgr,
                                     LocalBroadcastManager localBroadcastManger) {
        mResult = SettableFuture.create();
        mTargetProduct = targetProduct;
        mPluginManager = pluginMgr;
        mLocalBroadcastManger = localBroadcastManger;
        mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
    }

    public SettableFuture<Boolean> waitForDiscoveryFinished() {
        return mResult;
    }

    public IntentFilter getFilter() {
        return mFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which matches neither branch and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // With no target product, found devices are ignored and the future is never set.
            if (mTargetProduct != null) {
                BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
                // The RSSI defaults to -100 when the broadcast carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -100);
                Log.d(TAG, "Device (" + rssi + "): " + device);
                // The bundle carries the same device and RSSI that go on the BT_FOUND intent, so
                // the product's match check sees what listeners later receive.
                Bundle extraInfo = new Bundle();
                extraInfo.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
                extraInfo.putShort(BluetoothDevice.EXTRA_RSSI, rssi);
                // Check if already added
                if (mPluginManager.getDeviceForProductSpecificId(device.getAddress()) != null) {
                    Log.d(TAG, "Already an added device");
                    return;
                }
                // Devices the plugin manager already knows by address returned above, so only new
                // devices reach the product's match test.
                boolean isMatch = mTargetProduct.isDeviceProductMatch(device.getAddress(), extraInfo);
                if (isMatch) {
                    Intent foundIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.BT_FOUND");
                    foundIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", device);
                    foundIntent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);

                    Log.d(TAG, "Device match");
                    mLocalBroadcastManger.sendBroadcast(foundIntent);
                    // Discovery is cancelled before the future is set. A later found event that
                    // also matches would broadcast again, but SettableFuture.set then returns
                    // false and the value stays true.
                    BluetoothAdapterDelegate.getDefaultAdapter().cancelDiscovery();
                    mResult.set(true);
                } else {
                    Log.d(TAG, "No match: " + device.getAddress());
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery finishing leaves the result unset
        }
    }
}
