package com.jalbebex.loop;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests run in one sandbox, while each test gets a new
 * application. Clears the singletons of the products area that hold the previous application, and
 * gives the host phone Bluetooth and Bluetooth LE, which every Bluetooth product requires to be enabled.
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
