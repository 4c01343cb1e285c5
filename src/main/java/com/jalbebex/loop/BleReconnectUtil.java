/*
 * Drives reconnection to the app's known BLE devices. init registers a half-hourly wakeup alarm
 * that starts the Bluetooth service with the heartbeat action. heartbeat2 checks that some known
 * BLE device is not connected, may start a follow-up heartbeat, then scans for up to three
 * seconds; each result is filtered by ownership, connection throttling and product type before a
 * connect request goes to the service once per address. Scan results run on mHandler's thread
 * while heartbeat2 blocks its caller, and stopHeartbeat ends that wait early.
 */
package com.jalbebex.loop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.BluetoothManagerDelegate;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.BleProductBundle;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.ota.OtaService;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.Module;

public class BleReconnectUtil implements InjectingObjectDelegate.InjectableObject
{
    private static final String TAG = "LoopUI." + BleReconnectUtil.class.getSimpleName();
    /**
     * Delay in milliseconds sent with each follow-up heartbeat, indexed by
     * mHeartbeatCurrentBackoff; every entry is 7000, so the delay is 7 s whatever the index.
     */
    private static final int[] sHeartbeatBackoff = new int[] { 7 * 1000, 7 * 1000, 7 * 1000, 7 * 1000, 7 * 1000 };
    /**
     * Default for the disconnect_window preference: disconnects older than this no longer count
     * toward throttling.
     */
    private static final long sDefaultDisconnectWindow = TimeUnit.HOURS.toMillis(1);

    private final Context mContext;

    @Inject protected BluetoothAdapterDelegate mBluetoothAdapter;
    @Inject protected BluetoothManagerDelegate mBluetoothManager;
    @Inject protected AlarmManager mAlarmManager;
    @Inject LoopPreference mLoopPrefs;
    @Inject PluginManager mPluginManager;

    private PendingIntent mHeartbeatIntent;

    /**
     * Created on the thread running the constructor, so scan results are handled on that thread's
     * looper; that thread must have a looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Non-null only while heartbeat2 waits on it.
     */
    private CountDownLatch mHeartbeatLock = null;
    /**
     * Index into sHeartbeatBackoff, kept between 0 and its last index by heartbeat2.
     */
    private int mHeartbeatCurrentBackoff = 0;

    public BleReconnectUtil(Context context)
    {
        mContext = context;
        // The injected fields stay null until this call returns.
        InjectingObjectDelegate.inject(this);
    }

    public void init()
    {

        // Only logs; the alarm below is registered whether or not the user is signed in.
        if (!mLoopPrefs.isSignedIn(mContext))
        {
            Log.d(TAG, "We're not signed in, we shouldn't probably set us up the heartbeat");
        }

        Intent hbIntent = new Intent();
        hbIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        hbIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
        hbIntent.putExtra("pacemaker", true);

        // Android O and later get a foreground-service PendingIntent; the request code is the
        // action's hash, so repeated init calls with an equal intent get the same PendingIntent.
        mHeartbeatIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(mContext,
                        "com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT".hashCode(), hbIntent, 0)
                : PendingIntent.getService(mContext,
                        "com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT".hashCode(), hbIntent, 0);

        // First fires about half an hour from now on the elapsed-realtime clock, waking the
        // device, then repeats inexactly every half hour.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                mHeartbeatIntent);
    }

    public void cleanup()
    {
        if (!mLoopPrefs.isSignedIn(mContext))
        {
            Log.d(TAG, "We're not signed in, we should probably un-set us up the heartbeat");
        }
    }

    /**
     * Returns false, doing nothing else, when no known BLE device needs reconnecting or an OTA
     * runs; otherwise it may start a follow-up heartbeat, scans, and returns true. Blocks the
     * calling thread for up to 3 s.
     */
    public boolean heartbeat2(Intent aIntent)
    {
        // The backoff resets only for an intent carrying neither extra; the alarm intent from init
        // carries pacemaker and follow-ups carry reschedule, so both keep the current index.
        boolean pacemaker = !aIntent.hasExtra("pacemaker")
                && !aIntent.hasExtra("reschedule");

        if (aIntent.hasExtra("pacemaker"))
        {
            Log.d(TAG, "PACEMAKER");
        }

        if (!eligibleForThisHeartbeat())
        {
            return false;
        }
        else if (pacemaker)
        {
            mHeartbeatCurrentBackoff = 0;
        }

        if (eligibleForNextHeartbeat())
        {
            // With the index at 0 this sends delay 7000; the delay and reschedule extras are left
            // for the service to act on.
            int backoff = sHeartbeatBackoff[mHeartbeatCurrentBackoff];
            Log.d(TAG, "Next heartbeat in " + backoff + "ms");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Intent hbIntent = new Intent(mContext, BluetoothService.class);
                hbIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
                hbIntent.putExtra("delay", backoff);
                hbIntent.putExtra("reschedule", true);

                mContext.startForegroundService(hbIntent);
            } else
            {
                Intent hbIntent = new Intent();
                hbIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
                hbIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);

                hbIntent.putExtra("delay", backoff);
                hbIntent.putExtra("reschedule", true);

                mContext.startService(hbIntent);
            }
        }

        // Advances even when no follow-up was sent; from 0 it reaches 4 after four heartbeats and
        // stays there.
        mHeartbeatCurrentBackoff = Math.min(mHeartbeatCurrentBackoff + 1, sHeartbeatBackoff.length - 1);

        // scan for any ble devices and reconnect
        final BluetoothAdapter.LeScanCallback cb = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord)
            {
                // Scan callbacks arrive on a binder thread; the handler moves the work onto the
                // thread that built this object. tempList is also cleared from heartbeat2's
                // thread, so every access to it is synchronized on the list.
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        BluetoothDeviceDelegate device = new BluetoothDeviceDelegate(btDevice);
                        Log.v(TAG, "Scan result: " + device);

                        Device dev = mPluginManager.getDeviceForProductSpecificId(device.getAddress());
                        if (dev == null)
                        {
                            /* Not one of ours */
                            Log.d(TAG, "Not a device: " + device.getAddress());
                            return;
                        }

                        // isOwned returns null when the record has no usable ownership field,
                        // which counts as not owned here.
                        boolean isOwned = Boolean.TRUE.equals(BleScanRecordHelper.isOwned(scanRecord));
                        if (isOwned && dev.slowBundle.ownerChanged)
                        {
                            /* Owned by someone else */
                            Log.d(TAG, "Owned by someone else");
                            return;
                        }

                        // Runs before the product and connection checks, so its history pruning
                        // and saved RSSI update even for devices skipped afterwards.
                        if (!allowConnectionThrottle(dev, (short) rssi, isOwned))
                        {
                            Log.d(TAG, "Connection was throttled");
                            return;
                        }

                        boolean bleProduct = mPluginManager.getProductForDevice(dev)
                                instanceof BleEnabled;
                        if (!bleProduct)
                        {
                            Log.d(TAG, "Non-BLE product snuck into the BLE flow somehow");
                            return;
                        }
                        else if (bleProduct && dev.connectionState == ConnectionState.CONNECTED)
                        {
                            Log.d(TAG, "This BLE device is already connected");
                            return;
                        }
                        else if (AppConstants.isDebug())
                        {
                            String dr = BleScanRecordHelper.dumpScanRecord(device, scanRecord);
                            Log.v(TAG, dr);
                        }

                        // Each address gets at most one connect request per scan, as one device
                        // can be reported more than once.
                        synchronized (tempList)
                        {
                            boolean alreadyFound = tempList.contains(device.getAddress()) ? true : false;
                            if(alreadyFound)
                            {
                                return;
                            }

                            tempList.add(device.getAddress());
                        }

                        Log.d(TAG, "Found device, connect!");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            Intent connectIntent = new Intent(mContext, BluetoothService.class);
                            connectIntent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
                            connectIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", device);
                            connectIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);

                            mContext.startForegroundService(connectIntent);
                        }
                        else
                        {
                            Intent connectIntent = new Intent();
                            connectIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            connectIntent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
                            connectIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", device);
                            connectIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);

                            mContext.startService(connectIntent);
                        }
                    }
                });
            }
        };

        // if there is no valid OTA running, scan for devices.
        if(!OtaService.isOTARunning())
        {
            // Cleared before starting so addresses from an earlier scan cannot suppress this
            // scan's connect requests.
            synchronized (tempList)
            {
                tempList.clear();
            }
            mBluetoothAdapter.startLeScan(cb);
        }

        // A fresh latch per heartbeat; await returns true only if stopHeartbeat counts it down
        // within 3000 ms, false on timeout, and an interrupt also leaves deviceFound false.
        mHeartbeatLock = new CountDownLatch(1);

        boolean deviceFound = false;
        try
        {
            deviceFound = mHeartbeatLock.await(3000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ie)
        {
            // Do Nothing
        }

        // Cleared so a later stopHeartbeat does nothing until the next heartbeat creates a new
        // latch.
        mHeartbeatLock = null;

        // The scan is stopped even when none was started because an OTA was running; a failure is
        // only logged.
        try
        {
            // Stop Scanning
            mBluetoothAdapter.stopLeScan(cb);
            // clear the list
            synchronized (tempList)
            {
                tempList.clear();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "failed to stop le scan:" + e.getMessage());
        }
        if (deviceFound)
        {
            Log.d(TAG, "Found device. Next heartbeat if successful connect.");
        }

        Log.d(TAG, "Heartbeat complete");

        return true;
    }

    /**
     * resets the back off for the heartbeat.
     */
    public void resetHeartbeatBackoff() {
        mHeartbeatCurrentBackoff = 0;
    }

    /**
     * Returns true when at least one BLE device that is not a logical parent lacks a GATT
     * connection in the cached state or in the Bluetooth manager's report; with no devices, an OTA
     * running, or every checked device connected in both, it returns false.
     */
    private boolean eligibleForThisHeartbeat()
    {
        // if any valid OTA is running, no need to check below cases.
        if(OtaService.isOTARunning())
        {
            return false;
        }

        List<Device> devices = mPluginManager.getDevicesForEnabler(BleEnabled.class);

        if (devices.size() == 0)
        {
            Log.d(TAG, "No devices");
            return false;
        }

        boolean allDevicesConnected = true;

        for (Device dev : devices)
        {
            if (!(mPluginManager.getProductForDevice(dev)
                    instanceof BleEnabled))
            {
                continue;
            }
            // If every device is skipped, allDevicesConnected stays true and the heartbeat is not
            // run.
            if (dev.isLogicalParent())
            {
                continue;
            }
            Log.d(TAG, "device is not logical parent");

            BluetoothDeviceDelegate btDev = mBluetoothAdapter.getRemoteDevice(dev.productSpecificId);

            int connectionState = mBluetoothManager.getConnectionState(btDev, BluetoothProfile.GATT);

            Log.d(TAG, "Connection state {" + btDev + "}: " + BTClassHelper.connectionStateToString(connectionState) + " (" + connectionState + ")");

            // A device counts as connected only when the cached and system GATT states both say
            // connected; either mismatch marks it as needing reconnection.
            if (dev.enablerConnectionState.gattState == ConnectionState.CONNECTED)
            {
                if (BluetoothProfile.STATE_CONNECTED != connectionState)
                {
                    Log.d(TAG, "Device is disconnected, but we have a cache hit");
                }
                else
                {
                    continue;
                }
            }
            else if (BluetoothProfile.STATE_CONNECTED == connectionState)
            {
                Log.d(TAG, "Someone is connected, but we aren't");
            }

            allDevicesConnected = false;
        }

        if (allDevicesConnected)
        {
            Log.d(TAG, "All devices connected");
            return false;
        }

        return true;
    }

    /**
     * Decides on a follow-up heartbeat: never during OTA, always while an activity is active,
     * otherwise only when some device with both BLE and OTA enablers has ringPhoneEnabled; an
     * empty list gives false.
     */
    private boolean eligibleForNextHeartbeat()
    {
        // if any valid OTA is running, no need to check below cases.
        if (OtaService.isOTARunning())
        {
            return false;
        }

        if (LoopApplication.hasActiveActivity())
        {
            /* Assume ring enabled */
            return true;
        }

        boolean isRingEnabled = false;
        List<Device> devices = mPluginManager.getDevicesForEnabler(BleEnabled.class, OtaEnabled.class);
        for (Device dev : devices)
        {
            isRingEnabled |= dev.slowBundle.ringPhoneEnabled;
        }

        if (!isRingEnabled)
        {
            Log.d(TAG, "ring not enabled & app is in background");
            return false;
        }

        return true;
    }

    /**
     * Returns whether a connection to dev may be attempted at currentRssi, saving the bundle
     * whenever its history or throttled flag changes; a bundle that is not a BleProductBundle is
     * always allowed.
     */
    private boolean allowConnectionThrottle(Device dev, short currentRssi, boolean isOwned)
    {
        // Both limits can be overridden in the ble_config preferences; defaults are one hour and
        // -80.
        long disconnectWindow = mContext.getSharedPreferences("ble_config",
                Context.MODE_PRIVATE).getLong("disconnect_window", sDefaultDisconnectWindow);
        short passableRssi = (short) mContext.getSharedPreferences("ble_config",
                Context.MODE_PRIVATE).getInt("passable_rssi", -80);
        boolean uiStatus = LoopApplication.hasActiveActivity();

        Log.d(TAG, "window, rssi: " + disconnectWindow + ", " + passableRssi);

        boolean persistData = false;
        boolean allowConnect = true;

        if (dev.productBundle instanceof BleProductBundle)
        {
            BleProductBundle bundle = (BleProductBundle) dev.productBundle;
            long throttleTimeLimit = System.currentTimeMillis() - disconnectWindow;

            // drop disconnects that no longer count toward throttling.
            Iterator<Long> disconnects = bundle.disconnectHistory.iterator();
            Log.d(TAG, disconnects.hasNext() + " : " + bundle.disconnectHistory.size() + " : " + isOwned + " : " + uiStatus + " : " + currentRssi);
            while (disconnects.hasNext())
            {
                // A disconnect stops counting once older than the window, and all are dropped when
                // the device is not advertised as owned, an activity is active, or the signal
                // beats passableRssi; so throttling applies only to an owned device in the
                // background at -80 or weaker by default.
                if (disconnects.next() < throttleTimeLimit || !isOwned || uiStatus || currentRssi > passableRssi)
                {
                    disconnects.remove();
                    persistData = true;
                }
            }

            // are we being throttled?
            if (bundle.disconnectHistory.size() > 1)
            {
                // With 0 or 1 remaining disconnects the connect is allowed; from 2 up the RSSI
                // must beat the last successful one by more than 4, 8, 16, 22, then 30 for six or
                // more. Example: last -100, two disconnects, current -95 gives -95 > -96, allowed;
                // -97 is throttled.
                if (bundle.disconnectHistory.size() == 2)
                {
                    allowConnect = currentRssi > bundle.lastSuccessfulConnectRssi + 4;
                }
                else if (bundle.disconnectHistory.size() == 3)
                {
                    allowConnect = currentRssi > bundle.lastSuccessfulConnectRssi + 8;
                }
                else if (bundle.disconnectHistory.size() == 4)
                {
                    allowConnect = currentRssi > bundle.lastSuccessfulConnectRssi + 16;
                }
                else if (bundle.disconnectHistory.size() == 5)
                {
                    allowConnect = currentRssi > bundle.lastSuccessfulConnectRssi + 22;
                }
                else
                {
                    allowConnect = currentRssi > bundle.lastSuccessfulConnectRssi + 30;
                }
            }

            Log.d(TAG, String.format("Allow connect with %d disconnects since %s with rssi of %d? %b",
                    bundle.disconnectHistory.size(),
                    DateFormat.getDateTimeInstance().format(new Date(throttleTimeLimit)),
                    currentRssi,
                    allowConnect));

            if (allowConnect)
            {
                // An allowed attempt becomes the new baseline, so later checks compare against the
                // latest allowed signal.
                bundle.lastSuccessfulConnectRssi = currentRssi;
                bundle.lastSuccessfulConnectTime = System.currentTimeMillis();

                bundle.throttled = false;

                persistData = true;
            }
            else if (!bundle.throttled)
            {
                // throttled is saved only when it turns true, avoiding a write on every refused
                // scan result.
                bundle.throttled = true;

                persistData = true;
            }
        }

        if (persistData)
        {
            dev.save(mContext, "bundle_product");
        }

        return allowConnect;
    }

    /** Temp variable to store compare the neearbye devices */
    private ArrayList<String> tempList = new ArrayList<String>();

    public void stopHeartbeat(){
        // Copied to a local so heartbeat2 nulling the field between the check and countDown cannot
        // cause a null dereference.
        CountDownLatch heartbeatLock = mHeartbeatLock;
        if(heartbeatLock != null){
            heartbeatLock.countDown();
        }
    }

    @Override
    public List<Object> getModules()
    {
        return Arrays.asList((Object)new BleReconnectUtilModule());
    }

    /**
     * complete=false lets this module leave its dependencies to other modules in the graph.
     */
    @Module(complete=false, injects={BleReconnectUtil.class})
    class BleReconnectUtilModule
    {
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }
}
