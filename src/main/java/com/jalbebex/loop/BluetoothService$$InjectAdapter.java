/*
 * Builds and field-injects BluetoothService for Dagger's object graph. attach() must run first: it
 * asks the Linker for one binding per injected field plus a members-only binding for the
 * superclass. getDependencies() reports those bindings to the linker. injectMembers() then copies
 * each binding's value into the matching field and hands the instance to the superclass binding.
 * get() combines the no-argument constructor with that injection.
 */
package com.jalbebex.loop;

import com.jalbebex.loop.bluetooth.BleDeviceUtil;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BtDeviceUtil;
import com.jalbebex.loop.bluetooth.GaiaDeviceUtil;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.LoopPreference;
import com.jalbebex.loop.util.PriorityIntentServiceWithInterruption;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BluetoothService>} which constructs {@code BluetoothService},
 * injects its fields and delegates to the supertype's member injection.
 */
public final class BluetoothService$$InjectAdapter extends Binding<BluetoothService> {
	/**
	 * These bindings stay null until attach() has run, so calling get() or injectMembers() before
	 * linking fails on the first dereference.
	 */
	private Binding<BluetoothAdapterDelegate> mBluetoothAdapter;
	private Binding<BleDeviceUtil> mBleUtil;
	private Binding<BtDeviceUtil> mBtUtil;
	private Binding<GaiaDeviceUtil> mGaiaUtil;
	private Binding<BleReconnectUtil> mBleReconnectUtil;
	private Binding<LoopPreference> mLoopPrefs;
	private Binding<PluginManager> mPluginManager;
	private Binding<PriorityIntentServiceWithInterruption> supertype;

	public BluetoothService$$InjectAdapter() {
		// The provide key and the "members/" key both name BluetoothService. The false flag marks
		// the binding as not a singleton, so each get() builds a new service object.
		super("com.jalbebex.loop.BluetoothService", "members/com.jalbebex.loop.BluetoothService", false, BluetoothService.class);
	}

	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified class names and must match the keys the providers register.
		// BleReconnectUtil's key sits in com.jalbebex.loop, not the bluetooth package.
		this.mBluetoothAdapter = (Binding<BluetoothAdapterDelegate>) linker.requestBinding("com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate", BluetoothService.class, getClass().getClassLoader());
		this.mBleUtil = (Binding<BleDeviceUtil>) linker.requestBinding("com.jalbebex.loop.bluetooth.BleDeviceUtil", BluetoothService.class, getClass().getClassLoader());
		this.mBtUtil = (Binding<BtDeviceUtil>) linker.requestBinding("com.jalbebex.loop.bluetooth.BtDeviceUtil", BluetoothService.class, getClass().getClassLoader());
		this.mGaiaUtil = (Binding<GaiaDeviceUtil>) linker.requestBinding("com.jalbebex.loop.bluetooth.GaiaDeviceUtil", BluetoothService.class, getClass().getClassLoader());
		this.mBleReconnectUtil = (Binding<BleReconnectUtil>) linker.requestBinding("com.jalbebex.loop.BleReconnectUtil", BluetoothService.class, getClass().getClassLoader());
		this.mLoopPrefs = (Binding<LoopPreference>) linker.requestBinding("com.jalbebex.loop.util.LoopPreference", BluetoothService.class, getClass().getClassLoader());
		this.mPluginManager = (Binding<PluginManager>) linker.requestBinding("com.jalbebex.loop.plugin.manager.PluginManager", BluetoothService.class, getClass().getClassLoader());
		// The "members/" key asks only for the superclass's field injection, not for a way to
		// construct it. The extra flags mark that binding as not required to have injections and
		// as a library binding, so linking should not fail on those grounds.
		this.supertype = (Binding<PriorityIntentServiceWithInterruption>) linker.requestBinding("members/com.jalbebex.loop.util.PriorityIntentServiceWithInterruption", BluetoothService.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
		// The first set is left empty because construction uses the plain constructor and needs no
		// bindings. All eight bindings feed only member injection, so they all go into the second
		// set.
		set2.add(this.mBluetoothAdapter);
		set2.add(this.mBleUtil);
		set2.add(this.mBtUtil);
		set2.add(this.mGaiaUtil);
		set2.add(this.mBleReconnectUtil);
		set2.add(this.mLoopPrefs);
		set2.add(this.mPluginManager);
		set2.add(this.supertype);
	}

	@Override
	public BluetoothService get() {
		// Every call returns a fresh instance. Because injectMembers() dereferences each binding,
		// this works only after attach() has linked them.
		BluetoothService bluetoothService = new BluetoothService();
		injectMembers(bluetoothService);
		return bluetoothService;
	}

	@Override
	public void injectMembers(BluetoothService bluetoothService) {
		// Each get() resolves from whatever provider is registered under the requested key. For
		// the four utility types, that is BluetoothServiceModule's providers, which create a new
		// utility object on each call. The service's own fields are set before the superclass
		// binding runs.
		bluetoothService.mBluetoothAdapter = this.mBluetoothAdapter.get();
		bluetoothService.mBleUtil = this.mBleUtil.get();
		bluetoothService.mBtUtil = this.mBtUtil.get();
		bluetoothService.mGaiaUtil = this.mGaiaUtil.get();
		bluetoothService.mBleReconnectUtil = this.mBleReconnectUtil.get();
		bluetoothService.mLoopPrefs = this.mLoopPrefs.get();
		bluetoothService.mPluginManager = this.mPluginManager.get();
		this.supertype.injectMembers(bluetoothService);
	}
}
