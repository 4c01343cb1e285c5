/*
 * Keeps one PersistentBleConnectCallback per device address in gattCache and routes connect,
 * write, refresh, ping and OTA work through it, blocking the caller on each returned Future for up
 * to mConnectTimeout seconds. When an operation fails or times out, its callback is cleaned up and
 * dropped from the cache, so the next call for that address builds a new one. Outcomes go to
 * CheckinManager and back to PluginManager, local broadcasts or BluetoothService. The class also
 * runs a blocking LE scan ended through a CountDownLatch and, in experimental builds, a GATT
 * server whose incoming connections trigger a device connect.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.collect.ImmutableSet;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleScanRecordHelper;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.BleProductBundle;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.OtaBundle;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.ota.OtaService;
import com.jalbebex.loop.util.Log;

import dagger.Provides;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class BleDeviceUtil implements InjectingObjectDelegate.InjectableObject {

	private static final String TAG = "LoopUI." + BleDeviceUtil.class.getSimpleName();
	private final Context mContext;
	/**
	 * Keyed by BluetoothDeviceDelegate.getAddress(); an entry lives from the first operation on an
	 * address until a failure, disconnect or cleanup removes it.
	 */
	private final HashMap<String, PersistentBleConnectCallback> gattCache = new HashMap<String, PersistentBleConnectCallback>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, and every
	 * runnable posted below runs there.
	 */
	private final Handler mHandler = new Handler();

	@Inject
	BluetoothManagerDelegate mBluetoothManager;

	@Inject
	BluetoothAdapterDelegate mBluetoothAdapter;
	
	@Inject
	PluginManager mPluginManager;
	
	@Inject
	CheckinManager mCheckinManager;

	/**
	 * In seconds; every Future.get and the OTA waits below use it, and the shown module sets it to
	 * 45.
	 */
	@Inject
	@Named("BLE_Connect_Timeout")
	int mConnectTimeout;
	
	/**
	 * Opened only by init, in experimental builds with the adapter enabled; otherwise it stays
	 * null, which cleanup checks for.
	 */
	BluetoothGattServer mServer;

	public BleDeviceUtil(Context context) {
		mContext = context;
		// Fills the @Inject fields from the module returned by getModules, so those fields are
		// unset until this call returns.
		InjectingObjectDelegate.inject(this);
	}

	public Set<String> getConnectedDevices() {

		// Returns an immutable snapshot of the addresses, so later cache changes do not show up in
		// it.
		return ImmutableSet.copyOf(gattCache.keySet());

	}

	public void init() {
		// clear any throttle state
		for (Device device : mPluginManager.getBleDevices()) {
			// Only BleProductBundle carries the disconnect history and throttle flag; other
			// devices are neither changed nor saved.
			if (device.productBundle instanceof BleProductBundle) {
				BleProductBundle bundle = (BleProductBundle) device.productBundle;
				bundle.disconnectHistory.clear();
				bundle.throttled = false;
				bundle.lastSuccessfulConnectRssi = (short) -100;
				device.save(mContext, "bundle_product");
			}
		}

		if (AppConstants.isExperimental()) {
			if (mBluetoothAdapter.isEnabled()) {
				// The server exists only if Bluetooth is on at init time; enabling Bluetooth
				// afterwards does not open it until init runs again.
				mServer = mBluetoothManager.openGattServer(mContext, mServerCallback);
			}
			
		}

		getConnectedDevices();
	}

	public void cleanup() {

		Log.v(TAG, "Clean up, clean up, everybody, everywhere");
		// Loops over a copy of the values, so any change to gattCache during a callback's cleanup
		// cannot disturb the iteration; the map is cleared only after every callback has been
		// cleaned up.
		List<PersistentBleConnectCallback> toCleanup = new ArrayList<PersistentBleConnectCallback>(gattCache.values());
		for (PersistentBleConnectCallback element : toCleanup) {
			element.cleanup();
		}
		
		gattCache.clear();
		
		if (null != mServer) {
			mServer.close();
		}
	}

	/**
	 * Returns null rather than DISCONNECTED for products without BleEnabled, so callers can tell a
	 * non-BLE product apart from an unconnected one.
	 */
	public ConnectionState isConnected(BluetoothDeviceDelegate device, Product product) {

		if (!(product instanceof BleEnabled)) {
			return null;
		}

		return isConnected(device);

	}

	/**
	 * An address with no cached callback counts as DISCONNECTED; otherwise the callback reports
	 * its own state.
	 */
	public ConnectionState isConnected(BluetoothDeviceDelegate device) {

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {
			return ConnectionState.DISCONNECTED;
		}
		return callback.getConnectionState();
	}

	/**
	 * Builds a callback without caching it; connect puts the result into gattCache itself.
	 */
	public PersistentBleConnectCallback createCallback(BluetoothDeviceDelegate device, GattEnabled enabler) {
		return new PersistentBleConnectCallback(mContext, this, device, enabler, mHandler);
	}

	/**
	 * Blocks up to mConnectTimeout seconds for the OTA transfer and returns whether it succeeded.
	 * Both early checks apply only to a device PluginManager knows: a missing file or a GATT state
	 * other than CONNECTED marks transferState Failed, saves the bundle and returns false. An
	 * unknown address skips both checks.
	 */
	public boolean transferOta(final BluetoothDeviceDelegate device, OtaEnabled enabler, File otaFile, int valueType) {
		boolean result = false;
		long start = System.currentTimeMillis();
		Device foundDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());

		if ((otaFile == null || !otaFile.exists()) && foundDevice != null && foundDevice.productBundle instanceof OtaBundle) {
			Log.e(TAG, "Ota file not found");
			DrakeBundle bundle = (DrakeBundle) foundDevice.productBundle;
			bundle.transferState = DrakeBundle.TransferState.Failed;
			foundDevice.save(mContext, "bundle_product");
			return result;
		}

		if (foundDevice != null && foundDevice.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
			Log.e(TAG, "device is not connected");
			DrakeBundle bundle = (DrakeBundle) foundDevice.productBundle;
			bundle.transferState = DrakeBundle.TransferState.Failed;
			foundDevice.save(mContext, "bundle_product");
			return result;
		}

		if (BuildConfig.DEBUG) {
			Log.d(TAG, "transferOta: " + device);
		}
		// Reuses the cached callback for this address, or creates and caches one, the same pattern
		// that ping, write and refresh follow.
		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {

			callback = new PersistentBleConnectCallback(mContext, this, device, enabler, mHandler);
			gattCache.put(device.getAddress(), callback);

		}
		// block on transfer
		try {

			// A timeout, an interrupt or an exception from the future lands in the catch and
			// leaves result false.
			result = callback.transferOta(otaFile, valueType).get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

		} catch (Exception e) {

			Log.e(TAG, "Exception on callback");
			Log.e(TAG, "Details", e);

		}

		// On failure the callback is discarded so the next call starts a new one, and a known
		// device's bundle is marked Failed and saved.
		if (!result) {

			// callback failed
			callback.cleanup();
			gattCache.remove(device.getAddress());
			if (foundDevice != null) {
				DrakeBundle bundle = (DrakeBundle) foundDevice.productBundle;
				bundle.transferState = DrakeBundle.TransferState.Failed;
				foundDevice.save(mContext, "bundle_product");
			}

		}
		// The checkin entry is written for success and failure alike, with the elapsed
		// milliseconds since start.
		CheckinManager mCheckinManager = CheckinManager.getInstance(mContext);
		mCheckinManager.logDeviceOp("TRANSFER_OTA", device.getName(), result ? "SUCCESS" : "FAIL", System.currentTimeMillis() - start);

		return result;
	}

	/**
	 * Unlike transferOta, this never creates a callback: with nothing cached for the address it
	 * returns false without marking the bundle or broadcasting anything.
	 */
	public boolean transferOtaComponent(final BluetoothDeviceDelegate device, OtaEnabled enabler, final int objectType) {

		if (BuildConfig.DEBUG) {
			Log.d(TAG, "transferOtaComponent: " + device + " type:-" + objectType + " mConnectTimeout :-" + mConnectTimeout);
		}
		Device foundDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());

		if (foundDevice != null && foundDevice.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
			Log.e(TAG, "device is not connected");
			DrakeBundle bundle = (DrakeBundle) foundDevice.productBundle;
			bundle.transferState = DrakeBundle.TransferState.Failed;
			foundDevice.save(mContext, "bundle_product");
			return false;
		}

		boolean result = false;

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback != null) {

			try {

				result = callback.transferOtaComponent(objectType).get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

			} catch (Exception e) {

				Log.e(TAG, "Exception on callback");
				Log.d(TAG, "Details", e);

			}
			if (!result) {

				// callback failed
				callback.cleanup();
				gattCache.remove(device.getAddress());
				// register a failure
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A progress value of -1 reports the component transfer as failed;
						// objectType is narrowed to a byte, so 300, for example, is sent as 44.
						final Intent notifyIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
						notifyIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", device);
						notifyIntent.putExtra("object", (byte) objectType);
						notifyIntent.putExtra("progress", -1);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(notifyIntent);
					}

				});

			}

		}

		return result;

	}

	/**
	 * onOff true sends the alert and false cancels it; either way the call waits up to
	 * mConnectTimeout seconds, and on failure the callback is dropped. The outcome is only logged,
	 * never returned.
	 */
	public void ping(final BluetoothDeviceDelegate device, GattEnabled enabler, boolean onOff) {

		Log.v(TAG, "ping(" + device + ")");
		long start = System.currentTimeMillis();

		boolean result = false;

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {

			callback = new PersistentBleConnectCallback(mContext, this, device, enabler, mHandler);
			gattCache.put(device.getAddress(), callback);

		}

		final Future<Boolean> future = onOff ? callback.sendAlert() : callback.cancelAlert();

		// block on callback start
		try {

			result = future.get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

		} catch (Exception e) {

			Log.w(TAG, "Exception on callback");
			Log.d(TAG, "Details", e);

		}
		Log.d(TAG, "Callback start complete");

		if (!result) {

			// callback failed
			Log.i(TAG, "Callback failed(7) device:-" + device.getAddress());
			callback.cleanup();
			gattCache.remove(device.getAddress());

		}

		mCheckinManager.logDeviceOp("PING", device.getName(), result ? "SUCCESS" : "FAIL", System.currentTimeMillis() - start);

	}

	/**
	 * Waits for one characteristic write, and failure, timeout or exception discards the callback;
	 * the checkin entry name is WRITE_ followed by the service and characteristic identifier.
	 */
	public void write(final BluetoothDeviceDelegate device, GattEnabled enabler, UUID service, UUID characteristic,
			byte[] data) {

		Log.v(TAG, "write(" + device + ", " + BleServiceUuids.getUuidName(service) + ", "
				+ BleCharacteristicUuids.getUuidName(characteristic) + ", " + GattIdentifier.prettyValue(data) + ")");
		long start = System.currentTimeMillis();

		boolean result = false;

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {

			callback = new PersistentBleConnectCallback(mContext, this, device, enabler, mHandler);
			gattCache.put(device.getAddress(), callback);

		}

		final Future<Boolean> future = callback.write(service, characteristic, data);

		// block on callback start
		try {

			result = future.get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

		} catch (Exception e) {

			Log.w(TAG, "Exception on callback");
			Log.d(TAG, "Details", e);

		}

		if (!result) {

			// callback failed
			callback.cleanup();
			gattCache.remove(device.getAddress());

		}
		long end = System.currentTimeMillis();
		mCheckinManager.logDeviceOp("WRITE_" + new GattIdentifier(service, characteristic), device.getName(), result ? "SUCCESS"
				: "FAIL", end - start);

	}

	/**
	 * Follows the same flow as write, but asks the callback to refresh and records no checkin
	 * entry.
	 */
	public void refresh(final BluetoothDeviceDelegate device, GattEnabled enabler) {

		long start = System.currentTimeMillis();

		boolean result = false;

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {

			callback = new PersistentBleConnectCallback(mContext, this, device, enabler, mHandler);
			gattCache.put(device.getAddress(), callback);

		}

		final Future<Boolean> future = callback.refresh();

		// block on callback start
		try {

			result = future.get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

		} catch (Exception e) {

			Log.w(TAG, "Exception on callback");
			Log.d(TAG, "Details", e);

		}
		Log.d(TAG, "Callback start complete");

		if (!result) {

			// callback failed
			Log.i(TAG, "Callback failed(4) device:-" + device.getAddress());
			callback.cleanup();
			gattCache.remove(device.getAddress());

		}

	}

	/**
	 * Starts or reuses the device's callback and returns whether it started within mConnectTimeout
	 * seconds. On success it asks BluetoothService to reschedule its BLE heartbeat. On failure it
	 * drops the callback and posts a DISCONNECTED state update to PluginManager.
	 */
	public boolean connect(final BluetoothDeviceDelegate device, GattEnabled enabler) {

		long start = System.currentTimeMillis();
		Log.v(TAG, "connect(" + device + ")");

		boolean result = false;

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback == null) {

			callback = createCallback(device, enabler);
			gattCache.put(device.getAddress(), callback);

		}

		// block on callback start
		try {

			result = callback.startCallback().get(mConnectTimeout, TimeUnit.SECONDS).booleanValue();

		} catch (Exception e) {

			Log.w(TAG, "Exception on callback");
			Log.d(TAG, "Details", e);

		}
		Log.d(TAG, "Callback start complete");

		Bundle extras = new Bundle();
		extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
		if (result) {
			Log.i(TAG, "Connect success, heartbeat now");
			// From API 26 the service has to be started with startForegroundService; older
			// versions address it through the component from BluetoothServiceActions.
			if (Build.VERSION.SDK_INT >= 26) {
				final Intent serviceIntent = new Intent(mContext, BluetoothService.class);
				serviceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
				serviceIntent.putExtra("reschedule", true);
				mContext.startForegroundService(serviceIntent);
			} else {
				final Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
				serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
				serviceIntent.putExtra("reschedule", true);
				mContext.startService(serviceIntent);
			}
		} else {

			// callback failed
			Log.i(TAG, "Callback failed(3) device:- " + device.getAddress());

			gattCache.remove(device.getAddress());
			callback.cleanup();

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					Bundle extras = new Bundle();
					extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
					extras.putString("discovery_action",
							"android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
					// Reports the failed connect in the same shape as an adapter connection-state
					// change to STATE_DISCONNECTED, which disconnect also uses.
					extras.putInt("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothGattServer.STATE_DISCONNECTED);
					mPluginManager.registerDeviceUpdate(device.getAddress(), extras);
				}

			});

		}

		mCheckinManager.logDeviceOp("CONNECT", device.getName(), result ? "SUCCESS" : "FAIL",
				System.currentTimeMillis() - start);

		return result;
	}

	/**
	 * If a known device is not GATT-connected, marks both transfer and validation failed and
	 * returns false at once. Otherwise it returns true and schedules a check after 4 * 60 * 1000 =
	 * 240,000 ms.
	 */
	public boolean validationResponse(final BluetoothDeviceDelegate device, OtaEnabled enabler) {
		long start = System.currentTimeMillis();

		Device foundDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());
		final String deviceAddress = device.getAddress();

		if (foundDevice != null && foundDevice.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
			DrakeBundle productBundle = (DrakeBundle) foundDevice.productBundle;
			if (productBundle != null && productBundle instanceof OtaBundle) {

				productBundle.transferState = DrakeBundle.TransferState.Failed;
				productBundle.validationState = DrakeBundle.ValidationState.failed;
				foundDevice.save(mContext, "bundle_product");

			}
			return false;
		}

		// mark validation as failed if it is still in progress after four minutes
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Looks the device up again by address when the timer fires; if validation is
				// still InProgress, it becomes failed and an OTA state change is registered.
				Device scannedDevice = mPluginManager.getDeviceForProductSpecificId(deviceAddress);
				Log.d(TAG, " Validation Failed for existing Device :- " + scannedDevice);
				if (null != scannedDevice) {
					DrakeBundle productBundle = (DrakeBundle) scannedDevice.productBundle;

					if (productBundle != null && productBundle instanceof OtaBundle
							&& productBundle.validationState == DrakeBundle.ValidationState.InProgress) {

						productBundle.validationState = DrakeBundle.ValidationState.failed;
						scannedDevice.save(mContext, "bundle_product");

						Bundle extras = new Bundle();
						extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
						extras.putString("discovery_action", "com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_STATE_CHANGE");
						mPluginManager.registerDeviceUpdate(device.getAddress(), extras);

					}
				}

			}

		}, 4 * 60 * 1000);
		return true;

	}

	/**
	 * Always returns true, with no connection check, and schedules the same 240,000 ms check. If
	 * the update is still UpdateInProgress by then, it becomes UpdateParticalDone, is saved and is
	 * announced as an OTA state change.
	 */
	public boolean updateOTAResponse(final BluetoothDeviceDelegate device, OtaEnabled enabler) {
		long start = System.currentTimeMillis();

		Device foundDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());
		final String deviceAddress = device.getAddress();
		// mark the update as partially done if it is still in progress after four minutes
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Device scannedDevice = mPluginManager.getDeviceForProductSpecificId(deviceAddress);
				if (null != scannedDevice) {
					DrakeBundle productBundle = (DrakeBundle) scannedDevice.productBundle;
					Log.d(TAG, "Update partial completed :- " + scannedDevice);
					if (productBundle != null && productBundle instanceof OtaBundle
							&& productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) {

						productBundle.updateState = DrakeBundle.UpdateState.UpdateParticalDone;
						scannedDevice.save(mContext, "bundle_product");

						Bundle extras = new Bundle();
						extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
						extras.putString("discovery_action", "com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_STATE_CHANGE");
						mPluginManager.registerDeviceUpdate(device.getAddress(), extras);

					}
				}

			}

		}, 4 * 60 * 1000);
		return true;

	}

	/**
	 * Removes and cleans up the cached callback, records a disconnect time and posts a
	 * DISCONNECTED update; with nothing cached it only logs a warning. The checkin entry reports
	 * SUCCESS in both cases.
	 */
	public void disconnect(final BluetoothDeviceDelegate device) {

		Log.v(TAG, "disconnect(" + device + ")");
		long start = System.currentTimeMillis();

		PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
		if (callback != null) {
			Log.d(TAG, "Remove device :- " + device.getAddress());
			gattCache.remove(device.getAddress());
			callback.cleanup();

			recordDisconnect(device.getAddress());

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					Bundle extras = new Bundle();
					extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
					extras.putString("discovery_action",
							"android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
					extras.putInt("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothGattServer.STATE_DISCONNECTED);
					mPluginManager.registerDeviceUpdate(device.getAddress(), extras);

				}

			});

		} else {

			Log.w(TAG, "Device already disconnected");

		}
		mCheckinManager.logDeviceOp("DISCONNECT", device.getName(), "SUCCESS", System.currentTimeMillis() - start);

	}

	/**
	 * Runs on mHandler's thread and appends the current time to disconnectHistory, which init
	 * clears again; unknown addresses and non-BLE bundles are ignored.
	 */
	private void recordDisconnect(final String deviceAddress) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				Device device = mPluginManager.getDeviceForProductSpecificId(deviceAddress);
				Log.v(TAG, "Recording disconnect");
				if (null != device) {
					if (device.productBundle instanceof BleProductBundle) {
						BleProductBundle bundle = (BleProductBundle) device.productBundle;
						bundle.disconnectHistory.add(System.currentTimeMillis());
						device.save(mContext, "bundle_product");
					}
				}

			}

		});
	}

	/**
	 * Blocks for up to timeoutSeconds while an LE scan runs. The result is the negation of await:
	 * true when the whole timeout passed with no stopDiscovery call, and false when a match ended
	 * the scan early or the wait was interrupted. While an OTA is running no scan is started, so
	 * the call just waits.
	 */
	public boolean startDiscoveryBlocking(int timeoutSeconds, final Product targetProduct) {

		Log.d(TAG, "Start le scan");

		final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(final BluetoothDevice bt, final int rssi, final byte[] scanRecord) {

				// process on main thread
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						// The scan result is handled on mHandler's thread, not on the thread that
						// delivered it.
						final BluetoothDeviceDelegate device = new BluetoothDeviceDelegate(bt);

						if (AppConstants.isDebug()) {
							Log.v(TAG, BleScanRecordHelper.dumpScanRecord(device, scanRecord));
						}
						if (!BleScanRecordHelper.isMotoDevice(scanRecord)) {

							Log.d(TAG, "Not a moto device");
							// ignore for now

						}

						// skip devices that are already owned
						if (Boolean.TRUE.equals(BleScanRecordHelper.isOwned(scanRecord))) {

							Log.d(TAG, "Already owned new");
							return;
						}
						Bundle extras = new Bundle();
						extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
						extras.putShort("android.bluetooth.device.extra.RSSI", (short) rssi);
						extras.putByteArray("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

						// Addresses PluginManager already knows are skipped, just like devices
						// whose scan record reports them as owned.
						Device existingDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());

						if (existingDevice != null) {
							Log.d(TAG, "Already an added device");
							return;
						}

						// A null targetProduct accepts every device that got past the earlier
						// filters.
						boolean noMatch = targetProduct != null && !targetProduct.isDeviceProductMatch(device.getAddress(), extras);
						if (noMatch) {

							Log.d(TAG, "No match: " + device.getAddress());
							return;

						}

						Intent btIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.BLE_FOUND");
						btIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", device);
						btIntent.putExtra("android.bluetooth.device.extra.RSSI", (short) rssi);
						btIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
						Log.d(TAG, "Device match");

						LocalBroadcastManager.getInstance(mContext).sendBroadcast(btIntent);

						// The first matching device ends the scan by counting down the latch that
						// startDiscoveryBlocking waits on.
						stopDiscovery();

					}
				});
			}
		};
		boolean result = false;

		// A new latch for each scan, created before the scan starts so that a match can count it
		// down.
		mScanLock = new CountDownLatch(1);
		if(!OtaService.isOTARunning()) {
			mBluetoothAdapter.startLeScan(scanCallback);
		}

		try {

			result = !mScanLock.await(timeoutSeconds, TimeUnit.SECONDS);

		} catch (InterruptedException e) {
			// keep calm
		}
		// Cleared so that stopDiscovery calls from results still queued on the handler do nothing.
		mScanLock = null;

		mBluetoothAdapter.stopLeScan(scanCallback);
		Log.d(TAG, "le scan complete");

		return result;

	}

	/**
	 * volatile so that a stopDiscovery call on another thread sees the latch that
	 * startDiscoveryBlocking installed or cleared.
	 */
	private volatile CountDownLatch mScanLock = null;

	public void stopDiscovery() {

		// Reads the field once into a local, so a reset to null between the check and countDown
		// cannot cause a NullPointerException.
		CountDownLatch scanLock = mScanLock;
		if (null != scanLock) {
			scanLock.countDown();
		}
	}

	@Override
	public List<Object> getModules() {
		// Supplies the module that binds BLE_Connect_Timeout for the injection done in the
		// constructor.
		return Arrays.<Object> asList(new BleDeviceUtilModule());
	}

	@dagger.Module(injects = BleDeviceUtil.class, complete = false)
	class BleDeviceUtilModule {

		@Provides
		@Singleton
		@Named("BLE_Connect_Timeout")
		int provideConnectTimeout() {
			// The connect timeout in seconds, read by every blocking wait in this class.
			return 45;
		}

	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Set up as a field initializer, before the constructor body runs, so it is ready when init
	 * opens the server. When a remote device connects, it asks BluetoothService to connect to that
	 * device as GattEnabled; other state changes are only logged.
	 */
	BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {

		@Override
		public void onConnectionStateChange(BluetoothDevice device, final int status, final int newState) {

			Log.d(TAG, "Connect in response to tickle: " + (newState == BluetoothGattServer.STATE_CONNECTED));

			if (BluetoothGattServer.STATE_CONNECTED == newState) {
				// Uses the same API 26 split as connect.
				if (Build.VERSION.SDK_INT >= 26) {
					final Intent serviceIntent = new Intent(mContext, BluetoothService.class);
					serviceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
					serviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);
					mContext.startForegroundService(serviceIntent);
				} else {
					final Intent serviceIntent = new Intent();
					serviceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
					serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
					serviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);
					mContext.startService(serviceIntent);
				}
			}

		}
	};

}
