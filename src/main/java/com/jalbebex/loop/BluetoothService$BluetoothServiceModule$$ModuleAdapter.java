/*
 * Exposes BluetoothService.BluetoothServiceModule to Dagger. It declares that the module may
 * inject BluetoothService members, with no static injections and no included modules.
 * getBindings() contributes four providers, one each for BleDeviceUtil, BtDeviceUtil,
 * GaiaDeviceUtil and BleReconnectUtil. Each provider keeps the module instance it was given and
 * calls that module's matching method on every get(). The other types BluetoothService needs are
 * not contributed here, so they have to come from other modules in the same graph.
 */
package com.jalbebex.loop;

import com.jalbebex.loop.bluetooth.BleDeviceUtil;
import com.jalbebex.loop.bluetooth.BtDeviceUtil;
import com.jalbebex.loop.bluetooth.GaiaDeviceUtil;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/**
 * Module adapter for {@code BluetoothService.BluetoothServiceModule}: lists
 * its injects and includes and contributes a binding for each of its
 * {@code @Provides} methods.
 */
public final class BluetoothService$BluetoothServiceModule$$ModuleAdapter extends ModuleAdapter<BluetoothService.BluetoothServiceModule> {
	/**
	 * The single entry is the members key that BluetoothService$$InjectAdapter registers. This
	 * lets the module's graph inject an existing BluetoothService.
	 */
	private static final String[] INJECTS = {"members/com.jalbebex.loop.BluetoothService"};
	private static final Class<?>[] STATIC_INJECTIONS = new Class[0];
	private static final Class<?>[] INCLUDES = new Class[0];

	public BluetoothService$BluetoothServiceModule$$ModuleAdapter() {
		// The flags say the module does not override other bindings, is not complete and is not a
		// library. Not complete matches complete = false on the module annotation: the module may
		// depend on bindings it does not provide itself.
		super(BluetoothService.BluetoothServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
	}

	/**
	 * Holds the module instance passed to getBindings(). get() therefore reaches the provider
	 * method of that specific module, whose inner class is tied to one BluetoothService.
	 */
	public static final class ProvideBleDeviceUtilProvidesAdapter extends ProvidesBinding<BleDeviceUtil> {
		private final BluetoothService.BluetoothServiceModule module;

		public ProvideBleDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
			// The key must be identical to the key BluetoothService$$InjectAdapter requests. The
			// false flag makes the binding unscoped, so every get() calls provideBleDeviceUtil()
			// again. The module and method names identify the source of the binding.
			super("com.jalbebex.loop.bluetooth.BleDeviceUtil", false, "com.jalbebex.loop.BluetoothService.BluetoothServiceModule", "provideBleDeviceUtil");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public BleDeviceUtil get() {
			return this.module.provideBleDeviceUtil();
		}
	}

	/**
	 * Same pattern as the BLE provider, with the GaiaDeviceUtil key and provideGaiaDeviceUtil().
	 */
	public static final class ProvideGaiaDeviceUtilProvidesAdapter extends ProvidesBinding<GaiaDeviceUtil> {
		private final BluetoothService.BluetoothServiceModule module;

		public ProvideGaiaDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
			super("com.jalbebex.loop.bluetooth.GaiaDeviceUtil", false, "com.jalbebex.loop.BluetoothService.BluetoothServiceModule", "provideGaiaDeviceUtil");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public GaiaDeviceUtil get() {
			return this.module.provideGaiaDeviceUtil();
		}
	}

	/**
	 * Same pattern, with the BtDeviceUtil key and provideBtDeviceUtil().
	 */
	public static final class ProvideBtDeviceUtilProvidesAdapter extends ProvidesBinding<BtDeviceUtil> {
		private final BluetoothService.BluetoothServiceModule module;

		public ProvideBtDeviceUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
			super("com.jalbebex.loop.bluetooth.BtDeviceUtil", false, "com.jalbebex.loop.BluetoothService.BluetoothServiceModule", "provideBtDeviceUtil");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public BtDeviceUtil get() {
			return this.module.provideBtDeviceUtil();
		}
	}

	/**
	 * This key sits in com.jalbebex.loop, matching the package of BleReconnectUtil itself.
	 */
	public static final class ProvideBleReconnectUtilProvidesAdapter extends ProvidesBinding<BleReconnectUtil> {
		private final BluetoothService.BluetoothServiceModule module;

		public ProvideBleReconnectUtilProvidesAdapter(BluetoothService.BluetoothServiceModule module) {
			super("com.jalbebex.loop.BleReconnectUtil", false, "com.jalbebex.loop.BluetoothService.BluetoothServiceModule", "provideBleReconnectUtil");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public BleReconnectUtil get() {
			return this.module.provideBleReconnectUtil();
		}
	}

	@Override
	public void getBindings(BindingsGroup bindingsGroup, BluetoothService.BluetoothServiceModule bluetoothServiceModule) {
		// All four providers share one module instance. Contributing a key that another module
		// also provides without override would clash in the graph.
		bindingsGroup.contributeProvidesBinding("com.jalbebex.loop.bluetooth.BleDeviceUtil", new ProvideBleDeviceUtilProvidesAdapter(bluetoothServiceModule));
		bindingsGroup.contributeProvidesBinding("com.jalbebex.loop.bluetooth.BtDeviceUtil", new ProvideBtDeviceUtilProvidesAdapter(bluetoothServiceModule));
		bindingsGroup.contributeProvidesBinding("com.jalbebex.loop.bluetooth.GaiaDeviceUtil", new ProvideGaiaDeviceUtilProvidesAdapter(bluetoothServiceModule));
		bindingsGroup.contributeProvidesBinding("com.jalbebex.loop.BleReconnectUtil", new ProvideBleReconnectUtilProvidesAdapter(bluetoothServiceModule));
	}
}
