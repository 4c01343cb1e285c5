package com.jalbebex.loop;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests run in one sandbox, while each test gets a new
 * application. Clears the singletons of the products area that hold the previous application, and
 * gives the host phone Bluetooth and Bluetooth LE, which every Bluetooth product requires to be enabled.
 * Also builds the bonded headsets the products are matched against.
 */
public final class ProductsTestSupport {
    private ProductsTestSupport() {
    }

    public static void resetSingletons() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        clear("com.jalbebex.loop.plugin.manager.PluginManager", "sInstance");
        clear("com.jalbebex.loop.DeviceList", "mInstance");
        clear("com.jalbebex.loop.location.LocationProviderManager", "sInstance");
        clear("com.jalbebex.loop.location.BestAvailableLocation", "sInstance");
        clear("com.jalbebex.loop.LoopApplication", "sBluetoothService");
    }

    /** A headset the adapter knows by its name. */
    public static BluetoothDevice headset(String address, String name) {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bt).setName(name);
        return bt;
    }

    /** The extras the app hands PluginManager when the system reports the headset bonded. */
    public static Bundle bondExtras(BluetoothDevice bt) {
        Bundle extras = new Bundle();
        extras.putString("discovery_action", BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, bt);
        extras.putInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        return extras;
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
