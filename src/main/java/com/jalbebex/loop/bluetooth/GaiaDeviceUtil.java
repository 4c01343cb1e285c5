/*
 * Keeps one GaiaLink per Bluetooth device address, creating it on connect and dropping it when
 * startup fails, on disconnect or on cleanup. connect waits on the link's start future for up to
 * the injected connect timeout, then reports a device update to PluginManager and logs the outcome
 * and elapsed time to CheckinManager. Command and notification calls look the link up by address
 * and quietly return when none is cached, so a successful connect must come first. The constructor
 * injects the object through InjectingObjectDelegate, and the nested module supplies both
 * timeouts.
 */
package com.jalbebex.loop.bluetooth;

import android.content.Context;
import android.os.Bundle;

import com.calterex.gaia.android.library.GaiaLink;
import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.Log;

import dagger.Provides;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class GaiaDeviceUtil implements InjectingObjectDelegate.InjectableObject {
	private static final String TAG = "LoopUI."
			+ GaiaDeviceUtil.class.getSimpleName();
	/**
	 * Keyed by device address. Entries are added in connect and removed when startup fails, in
	 * disconnect and in cleanup.
	 */
	private HashMap<String, GaiaLink> gaiaCache = new HashMap<String, GaiaLink>();
	private final Context mContext;

	@Inject
	BluetoothManagerDelegate mBluetoothManager;
	@Inject
	BluetoothAdapterDelegate mBluetoothAdapter;

	@Inject
	@Named("GAIA_Connect_Timeout")
	int mConnectTimeout;

	@Inject
	@Named("GAIA_Transfer_Timeout")
	int mTransferTimeout;

	public GaiaDeviceUtil(final Context context) {
		this.mContext = context;
		// Injection runs in the constructor, so the timeouts and delegates are set before any
		// connect call. The modules come from getModules.
		InjectingObjectDelegate.inject(this);

	}

	public void cleanup() {
		Log.v(TAG, "Let's take out the trash, make this place shine");
		// Loops over a snapshot of the values, so a link that touches this util during its own
		// cleanup cannot disturb the loop before the map is cleared.
		for (final GaiaLink link : new ArrayList<GaiaLink>(gaiaCache.values())) {
			link.cleanup();
		}
		gaiaCache.clear();
	}

	public void init() {

	}

	/**
	 * Returns DISCONNECTED if there's no cached link for this device.
	 * 
	 * @param device
	 * @return
	 */
	public ConnectionState isConnected(final BluetoothDeviceDelegate device) {
		final GaiaLink link = gaiaCache.get(device.getAddress());
		if (link == null) {
			return ConnectionState.DISCONNECTED;
		}
		return link.getConnectionState();
	}

	public boolean connect(final BluetoothDeviceDelegate device,
			final GaiaEnabled gaiaEnabled) {
		final long start = System.currentTimeMillis();
		Log.v(TAG, "connect(" + device + ")");
		// A second connect for a cached address restarts the callback on the existing link instead
		// of building a new one.
		GaiaLink link = gaiaCache.get(device.getAddress());
		if (link == null) {
			link = new GaiaLink(mContext, this, device, gaiaEnabled);
			gaiaCache.put(device.getAddress(), link);
		}
		final Future<Boolean> callback = link.startCallback();
		boolean result = false;
		try {
			// Blocks the caller for up to mConnectTimeout seconds (45 from the module). A timeout,
			// an interrupt or a failed future is caught here and leaves result false.
			result = callback.get(mConnectTimeout, TimeUnit.SECONDS);
		} catch (final Exception e) {
			Log.w(TAG, "Exception on callback");
			Log.d(TAG, "Details", e);
		}

		Log.d(TAG, "Callback start complete");
		Bundle extras = new Bundle();
		extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
		// The device update is registered whether or not the start succeeded, and before a failed
		// link is dropped.
		PluginManager.get().registerDeviceUpdate(device.getAddress(), extras);
		// After a failed start the link is removed, so isConnected reports DISCONNECTED and later
		// sends do nothing.
		if (!result) {
			Log.i(TAG, "Callback failed...");
			link.cleanup();
			gaiaCache.remove(device.getAddress());

		}

		CheckinManager.getInstance(mContext).logDeviceOp("CONNECT_GAIA",
				device.getName(), (result) ? "SUCCESS" : "FAIL",
				System.currentTimeMillis() - start);

		return result;
	}

	public void disconnect(final BluetoothDeviceDelegate device) {
		Log.v(TAG, "disconnect(" + device + ")");

		final long start = System.currentTimeMillis();
		final GaiaLink link = gaiaCache.get(device.getAddress());
		// Without a cached link, only a warning is logged, yet the checkin record below still says
		// SUCCESS.
		if (link != null) {
			link.cleanup();
			gaiaCache.remove(device.getAddress());
			Bundle extras = new Bundle();
			extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
			PluginManager.get().registerDeviceUpdate(device.getAddress(),
					extras);
		} else {
			Log.w(TAG,
					"TODO: disconnecting a device that's not owned by us or already disconnected?");
		}

		CheckinManager.getInstance(mContext).logDeviceOp("DISCONNECT_GAIA",
				device.getName(), "SUCCESS", System.currentTimeMillis() - start);

	}

	public void sendNotificationRequest(final BluetoothDeviceDelegate device,
			KnownCommand command, EventId what, int data) {
		Log.d(TAG, "sendNotificationRequest: " + device);
		final GaiaLink link = gaiaCache.get(device.getAddress());
		if (link == null) {
			Log.d(TAG, "sendNotificationRequest failed! There's no link in the cache");
			return;
		}
		// Only these three commands do anything, and data is read only for RegisterNotification.
		// IOExceptions are logged, not passed to the caller.
		switch (command) {
		case GetNotification:
			try {
				link.getNotification(what);
			} catch (IOException e) {
				Log.e(TAG, "Error getting event notification", e);
			}
			break;
		case RegisterNotification:
			link.registerNewNotification(what, data);
			break;
		case CancelNotification:
			try {
				link.cancelNotification(what);
			} catch (IOException e) {
				Log.e(TAG, "Error canceling event notification", e);
			}
			break;
		default:
			break;
		}
	}

	public void sendCommand(final BluetoothDeviceDelegate device,
			KnownCommand command, byte[] data) {

		Log.d(TAG, "sendCommand: " + device);
		final GaiaLink link = gaiaCache.get(device.getAddress());
		if (link == null) {
			Log.d(TAG, "sendCommand failed! There's no link in the cache");
			return;
		}

		// Send failures are logged only, so the caller cannot tell whether the command went out.
		try {
			link.sendCommand(command, data);
		} catch (IOException e) {
			Log.e(TAG, "Error sending GAIA command", e);
		}
	}

	@Override
	public List<Object> getModules() {
		return Arrays.<Object> asList(new GaiaDeviceUtilModule());

	}

	/**
	 * complete = false lets this module leave bindings such as the Bluetooth delegates to other
	 * modules.
	 */
	@dagger.Module(injects = { GaiaDeviceUtil.class }, complete = false)
	class GaiaDeviceUtilModule {
		@Singleton
		@Provides
		@Named("GAIA_Connect_Timeout")
		int provideConnectTimeout() {
			return 45;
		}

		@Singleton
		@Provides
		@Named("GAIA_Transfer_Timeout")
		int provideTransferTimeout() {
			return 600;
		}
	}

	@Override
	public Context getContext() {
		return mContext;
	}

}
