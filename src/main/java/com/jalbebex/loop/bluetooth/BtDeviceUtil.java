/*
 * Drives Bluetooth work for the products that PluginManager knows: bonding, discovery, and
 * per-profile connection state, connect and disconnect. init requests a profile proxy for every
 * profile id declared by BluetoothEnabled products. Each id holds a placeholder in mProfiles until
 * the listener stores the real proxy, and once no placeholder is left a connection update is
 * pushed for every known Bluetooth device. Pairing, unpairing and discovery block the caller on a
 * SettableFuture obtained from a registered receiver, bounded by the injected timeouts. cleanup
 * releases a pending wait with false and closes the real proxies.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.PairState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.A2dpEnabled;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.enablers.HandsfreeEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.Refl;

import dagger.Provides;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Helper utility class for Bluetooth bonding, discovery and profile connections.
 *
 */

public class BtDeviceUtil implements InjectingObjectDelegate.InjectableObject {

    private static final String TAG = "LoopUI." + BtDeviceUtil.class.getSimpleName();
    
    @Inject BluetoothAdapterDelegate mBluetoothAdapter;
    @Inject CheckinManager mCheckinManager;

    @Inject PluginManager mPluginManager;

    @Inject LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Seconds, per the TimeUnit.SECONDS waits. It bounds the pair and unpair waits and the first
     * discovery wait, and defaults to 15 from the nested module.
     */
    @Inject @Named("Discovery_Timeout") int mDiscoveryTimeout;
    /**
     * Seconds for the second discovery wait, after discovery has been cancelled. The default is 5,
     * so a full discovery timeout takes about 20 seconds.
     */
    @Inject @Named("Discovery_Grace_Timeout") int mDiscoveryGraceTimeout;

    /**
     * Maps a profile id to its proxy. Keys are added only by init. An id whose service is not
     * connected maps to mEmptyProfile rather than being removed, so cleanup and the all-loaded
     * check still see it.
     */
    HashMap<Integer, BluetoothProfile> mProfiles = new HashMap<Integer, BluetoothProfile>();
    // Placeholder proxy for profiles that are not (or no longer) connected
    BluetoothProfile mEmptyProfile =
    		new BluetoothProfile() {
				@Override
				public List<BluetoothDevice> getConnectedDevices() {
					return null;
				}

				@Override
				public int getConnectionState(BluetoothDevice device) {
					// 0 equals BluetoothProfile.STATE_DISCONNECTED, so a profile that is still a
					// placeholder reads as disconnected to the isConnected methods.
					return 0;
				}

				@Override
				public List<BluetoothDevice> getDevicesMatchingConnectionStates(
						int[] states) {
					return null;
				}

				// Hidden members of the platform interface; the placeholder has no service.
				public void onServiceConnected(android.os.IBinder service) {
				}

				public void onServiceDisconnected() {
				}

				public BluetoothAdapter getAdapter() {
					return BluetoothAdapter.getDefaultAdapter();
				}
			};

    private final Context mContext;

    /**
     * Shared by pairToDevice and unpairToDevice, and kept as a field so that cleanup can complete
     * it and release a blocked caller early.
     */
    SettableFuture<Boolean> mPairLock = null;
    SettableFuture<Boolean> mDiscoveryLock = null;
    
    public BtDeviceUtil(Context c) {
        mContext = c;
        // Fills the @Inject fields. Until this returns, the adapter, managers and timeouts are
        // unset.
        InjectingObjectDelegate.inject(this);
    }
    
    public void init() {
        // A set is used so that a profile declared by several products is requested once. For
        // example, products declaring {A2DP, HEADSET} and {A2DP} lead to two proxy requests.
        HashSet<Integer> proxyIds = new HashSet<Integer>();
        
        for(Product p : PluginManager.get().getSupportedProducts()) {
            if(p instanceof BluetoothEnabled) {
                Set<Integer> bids = ((BluetoothEnabled)p).getBluetoothProfileProxies();
                if(null != bids) {
                    proxyIds.addAll(bids);
                }
            }
        }
        for(Integer bid : proxyIds) {
            // The placeholder goes in before the request, so the listener's all-loaded check
            // counts this profile as pending even if its callback arrives before the loop ends.
            mProfiles.put(bid, mEmptyProfile);
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, bid);
        }
    }
    
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "profile connected: (" + profile + ") " +
                        proxy.getClass().getSimpleName());
            mProfiles.put(profile, proxy);
            // Every proxy connection rescans the whole map. With A2DP and HEADSET requested, the
            // first callback still finds a placeholder and does nothing, while the second triggers
            // notifyDevicesConnected. A profile that disconnects and later reconnects triggers the
            // notification again.
            boolean all = true;
            for(BluetoothProfile p : mProfiles.values()) {
                if(p == mEmptyProfile) all = false;
            }
            if(all) {
                Log.d(TAG, "All profiles loaded");
                notifyDevicesConnected();
            }
        }
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "profile disconnected: (" + profile + ")");
            // The placeholder is restored instead of removing the key, so cleanup skips closing
            // this profile and the next connect waits for it again.
            mProfiles.put(profile, mEmptyProfile);
        }
    };
    
    /**
     * Posts one update per stored Bluetooth device, keyed by its address. Each update carries the
     * device delegate and ACTION_CONNECTION_STATE_CHANGED as its discovery action, so
     * PluginManager can refresh connection state once all proxies exist.
     */
    private void notifyDevicesConnected() {
        for(Device d : mPluginManager.getBtDevices()) {
            BluetoothDeviceDelegate delegate =
                    mBluetoothAdapter.getRemoteDevice(d.productSpecificId);
            Bundle b = new Bundle();
            b.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", delegate);
            b.putString("discovery_action",
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            PluginManager.get().registerDeviceUpdate(delegate.getAddress(), b);
        }
    }
    
    public void cleanup() {
        // Completing the futures with false makes a blocked pair or discovery call return false
        // right away instead of waiting out its timeout. A future that is already complete ignores
        // this.
        if(mDiscoveryLock != null) {
            mDiscoveryLock.set(false);
        }
        
        if(mPairLock != null) {
            mPairLock.set(false);
        }
        
        for(Integer profile : mProfiles.keySet()) {
            BluetoothProfile p = mProfiles.get(profile);
            // Only real proxies are closed. mProfiles keeps its entries, including the closed
            // proxies, after this.
            if(p != mEmptyProfile) {
                mBluetoothAdapter.closeProfileProxy(profile, p);
            }
        }
    }

    /**
     * Returns false at once unless the bond state is BOND_NONE. Any exception from the wait,
     * including a timeout after mDiscoveryTimeout seconds, leaves the result false.
     */
    public boolean pairToDevice(BluetoothDeviceDelegate device) {
        if(BluetoothDevice.BOND_NONE != device.getBondState()) {
            Log.i(TAG, "Device is bonded or bonding, nothing to do");
            return false;
        }

        long opStart = System.currentTimeMillis();
        boolean ret = false;
        LockOnBondStateChangeReceiver lobscReceiver =
                getLockingBondReceiver(device, BluetoothDevice.BOND_BONDED);
        IntentFilter filter = lobscReceiver.getFilter();
        filter.setPriority(999);
        // The receiver is registered before createBond so that the resulting bond-state broadcast
        // has a listener.
        mContext.registerReceiver(lobscReceiver, filter);
        device.createBond();
        
        try {
            mPairLock = lobscReceiver.waitForBondStateChange();
            ret = mPairLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Create bond error");
        }
        mContext.unregisterReceiver(lobscReceiver);
        // Success is logged from the device's bond state after the wait, not from ret. A bond that
        // completes just after the timeout logs SUCCESS while the method returns false. The
        // duration is in milliseconds.
        mCheckinManager.logDeviceOp("PAIR", device.getName(), (BluetoothDevice.BOND_BONDED == device.getBondState()) ? "SUCCESS" : "FAIL", System.currentTimeMillis() - opStart);
        return ret;
    }
    
    /**
     * Mirrors pairToDevice, but requires BOND_BONDED, waits for BOND_NONE, and registers the
     * filter without a priority.
     */
    public boolean unpairToDevice(BluetoothDeviceDelegate device) {
        if(BluetoothDevice.BOND_BONDED != device.getBondState()) {
            Log.i(TAG, "Device is not bonded, nothing to do");
            return false;
        }

        long opStart = System.currentTimeMillis();
        boolean ret = false;
        LockOnBondStateChangeReceiver lobscReceiver =
                getLockingBondReceiver(device, BluetoothDevice.BOND_NONE);
        
        mContext.registerReceiver(lobscReceiver, lobscReceiver.getFilter());
        device.removeBond();
        
        try {
            mPairLock = lobscReceiver.waitForBondStateChange();
            ret = mPairLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Remove bond error");
        }
        mContext.unregisterReceiver(lobscReceiver);
        mCheckinManager.logDeviceOp("UNPAIR", device.getName(), (BluetoothDevice.BOND_NONE == device.getBondState()) ? "SUCCESS" : "FAIL", System.currentTimeMillis() - opStart);
        return ret;
    }
    
    public LockOnBondStateChangeReceiver getLockingBondReceiver(BluetoothDeviceDelegate device, int waitForBondState) {
        return new LockOnBondStateChangeReceiver(device, waitForBondState);
    }
    
    public boolean startDiscoveryBlocking(Product p) {
        // Passes true so that blockOnDiscovery waits even if the adapter does not yet report that
        // it is discovering.
        mBluetoothAdapter.startDiscovery();
        return blockOnDiscovery(true, p);
    }
    
    public void stopDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }
    
    public BlockOnDiscoveryReceiver getBlockOnDiscoveryReceiver(Product p) {
        return new BlockOnDiscoveryReceiver(p, mPluginManager, mLocalBroadcastManager);
    }
    
    /**
     * Waits in two stages on the receiver's future. The first wait lasts up to mDiscoveryTimeout
     * seconds. If it yields false or times out, discovery is cancelled and the same future gets up
     * to mDiscoveryGraceTimeout seconds more. If both fail, a local DISCOVERY_TIMEOUT broadcast is
     * sent and false is returned.
     */
    public boolean blockOnDiscovery(boolean startedDiscovery, Product p)  {
        long opStart = System.currentTimeMillis();
        BlockOnDiscoveryReceiver bodReceiver = getBlockOnDiscoveryReceiver(p);
        mContext.registerReceiver(bodReceiver, bodReceiver.getFilter());

        Log.d(TAG, "Blocking receiver registered");
        try {
        	boolean didTimeout = false;

            // If nothing is discovering and this caller did not start discovery, there is nothing
            // to wait for. The finally block still unregisters the receiver.
            if(!mBluetoothAdapter.isDiscovering() && !startedDiscovery) {
                return true;
            }

            mDiscoveryLock = bodReceiver.waitForDiscoveryFinished();

            boolean ret;
            try {
                ret = mDiscoveryLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
            } catch(TimeoutException e) {
                didTimeout = true;
                ret = false;
            } catch (Exception e) {
                Log.d(TAG, "Unexpected exception, bailing...", e);
                return false;
            }
            // A future completed with false, for example by cleanup, also falls through to the
            // cancel-and-grace path. There the second get returns false at once, which leads to
            // the timeout broadcast.
            if(ret && !didTimeout) {
            	Log.d(TAG, "Graceful discovery.");
            	return true;
            }
            
            Log.w(TAG, "Discovery timed out");
            
            // Cancelling gives the receiver a chance to see discovery finish and complete the
            // future within the grace period.
            mBluetoothAdapter.cancelDiscovery();
            
            didTimeout = false;
            boolean ret2;
            try {
            	ret2 = mDiscoveryLock.get(mDiscoveryGraceTimeout, TimeUnit.SECONDS);
            } catch(TimeoutException e) {
            	didTimeout = true;
            	ret2 = false;
            } catch (Exception e) {
            	Log.d(TAG, "Unexpected exception, bailing...", e);
            	return false;
            }
            if(ret2 && !didTimeout) {
            	Log.d(TAG, "Long discovery, graceful cancel.");
            	return true;
            }
            
            Log.d(TAG, "Timeout ended harshly... Forcing UI to continue anyway...");
            mLocalBroadcastManager.sendBroadcast(new Intent("com.jalbebex.loop.bluetoothservice.action.DISCOVERY_TIMEOUT"));
        } finally {
            try {
                mContext.unregisterReceiver(bodReceiver);
            } catch(IllegalArgumentException e) {
                // Do nothing as we may or maynot have already been unregistered
            }
        }
        return false;
    }

    public void reconcileBondedDevices() {
    	
    	// Collects the adapter's bonded addresses. Only stored devices marked PAIRED remove their
    	// address, so after the first loop the set holds bonded addresses that have no PAIRED
    	// record.
    	HashSet<String> bondedAddresses = new HashSet<String>();
    	for(BluetoothDeviceDelegate d : mBluetoothAdapter.getBondedDevices()) {
    	    bondedAddresses.add(d.getAddress());
    	}
    	
    	for(Device d : PluginManager.get().getBtDevices()) {
    	    if(d.pairState != PairState.PAIRED) {
    	        continue;
    	    }

    	    Log.d(TAG, "Checking paired device: " + d.productSpecificId);
    	    
    	    if(bondedAddresses.contains(d.productSpecificId)) {
    	        Log.v(TAG, "Device is fine, removing");
    	        // Each PAIRED device gets a bond-state update whether or not it is still bonded.
    	        // For example, with bonded {A, B} and PAIRED {A, C}, updates go out for A and C (C
    	        // with its current bond state), and B is handled by the last loop.
    	        bondedAddresses.remove(d.productSpecificId);
    	    } else {
    	        Log.v(TAG, "Device unpaired out of band: " + d.productSpecificId);
    	    }
    	    
    	    BluetoothDeviceDelegate delegate =
                    mBluetoothAdapter.getRemoteDevice(d.productSpecificId);
            Bundle b = new Bundle();
            b.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", delegate);
            b.putString("discovery_action", BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            b.putInt(BluetoothDevice.EXTRA_BOND_STATE, delegate.getBondState());
            PluginManager.get().registerDeviceUpdate(delegate.getAddress(), b);
    	
    	}
    	
    	// Anything left here is one off bonded to this device but unknown...
    	for(String rogueAddress : bondedAddresses) {
    	    // Each leftover address is reported with the same bond-state bundle, so PluginManager
    	    // learns of bonds it has no PAIRED record for.
    	    Log.v(TAG, "Checking out paired device not in our DB: " + rogueAddress);

    	    BluetoothDeviceDelegate delegate =
                    mBluetoothAdapter.getRemoteDevice(rogueAddress);
            Bundle b = new Bundle();
            b.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", delegate);
            b.putString("discovery_action", BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            b.putInt(BluetoothDevice.EXTRA_BOND_STATE, delegate.getBondState());
            PluginManager.get().registerDeviceUpdate(delegate.getAddress(), b);
    	}
    }
    
    @SuppressWarnings("unchecked")
    public ConnectionState isConnected(BluetoothDeviceDelegate d, Product p) {
    	
    	if(p instanceof BluetoothEnabled) {
            Set<Integer> profiles = ((BluetoothEnabled)p).getBluetoothProfileProxies();
            
            if(null == profiles || 0 == profiles.size()) {
            	return null;
            }

            for(Integer profile : profiles) {
            	BluetoothProfile proxy = mProfiles.get(profile);
				if( proxy != null &&
						BluetoothProfile.STATE_CONNECTED ==
						proxy.getConnectionState(d.getDevice())) {
					return ConnectionState.CONNECTED;
				}
				if(proxy != null &&
						BluetoothProfile.STATE_CONNECTING ==
						proxy.getConnectionState(d.getDevice())) {
					Log.d(TAG, "BtDeviceUTIL isconnected(dev,pro) profiles = state connecting");
					return ConnectionState.CONNECTING;
				}
			}
            return ConnectionState.DISCONNECTED;
        }
        return null;
    }

    public ConnectionState isConnected(BluetoothDeviceDelegate d, Class c) {
    	BluetoothProfile prof = null;
    	
    	// Only A2dpEnabled and HandsfreeEnabled map to a profile. Any other class, or a profile
    	// never requested in init, yields DISCONNECTED.
    	if(A2dpEnabled.class == c) {
    		prof = mProfiles.get(BluetoothProfile.A2DP);
    	} else if(HandsfreeEnabled.class == c) {
    		prof = mProfiles.get(BluetoothProfile.HEADSET);
    	}
    	
		if(null != prof) {
            return ConnectionState.fromBluetoothConnected(
            		prof.getConnectionState(d.getDevice()));
        }
        
        return ConnectionState.DISCONNECTED;
    }

    @SuppressWarnings("unchecked")
    public void connect(BluetoothDeviceDelegate d, Product p) {
    	if(p instanceof BluetoothEnabled) {
            Set<Integer> profiles =
                    ((BluetoothEnabled)p).getBluetoothProfileProxies();
            
            if(null == profiles) {
            	return;
            }
            
            // connect is not part of the public BluetoothProfile interface, so it is called by
            // name through Refl on each stored proxy, and whatever Refl returns is ignored.
            // disconnect below works the same way.
            for(Integer i : profiles) {
            	Refl.invoke(
            		Boolean.class, mProfiles.get(i), "connect", d.getDevice());
            }
    	}
    }
    
    @SuppressWarnings("unchecked")
    public void disconnect(BluetoothDeviceDelegate d, Product p) {
    	if(p instanceof BluetoothEnabled) {
            Set<Integer> profiles =
                    ((BluetoothEnabled)p).getBluetoothProfileProxies();
            
            if(null == profiles) {
            	return;
            }
            
            for(Integer i : profiles) {
            	Refl.invoke(
            		Boolean.class, mProfiles.get(i), "disconnect", d.getDevice());
            }
    	}
    }

    
    /**
     * complete is false because the adapter delegate, managers and broadcast manager are not
     * provided here; only the two timeouts are.
     */
    @dagger.Module(
            complete = false,
            injects = {
                    BtDeviceUtil.class,
            }
    )
    class BtDeviceUtilModule {
        
        @Provides @Singleton @Named("Discovery_Timeout") int provideDiscoveryTimeout() {
            return 15;
        }
        
        @Provides @Singleton @Named("Discovery_Grace_Timeout") int provideDiscoveryGraceTimeout() {
            return 5;
        }
    }
    
    @Override
    public List<Object> getModules() {
        // Supplies a fresh module holding the two timeout providers that the named int fields
        // need.
        return Arrays.asList((Object)(new BtDeviceUtilModule()));
    }

    @Override
    public android.content.Context getContext() {
        return mContext;
    }
}
