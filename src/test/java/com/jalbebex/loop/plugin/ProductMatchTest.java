/*
 * Checks how PluginManager ties a Bluetooth headset to a product: a bonded headset with a known
 * name is stored as a device of the matching product, every supported product can register a
 * device and build its detail screen, and a name is matched only when it arrives with bonding
 * extras. ProductsTestSupport builds the headsets and their bond extras, and its singleton reset
 * before each test gives each test a freshly built product list.
 */
package com.jalbebex.loop.plugin;

import static com.jalbebex.loop.ProductsTestSupport.bondExtras;
import static com.jalbebex.loop.ProductsTestSupport.headset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: a found headset is matched to its product from the product list and stored as its device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductMatchTest {

    @Before
    public void setUp() {
        ProductsTestSupport.resetSingletons();
    }

    @Test
    public void bondedHeadsetIsMatchedToItsProductAndStored() {
        Context app = RuntimeEnvironment.getApplication();
        PluginManager pm = PluginManager.get();
        // Running the main looper lets work that PluginManager posted at start-up finish before
        // the product list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // every listed product class loads (all are enabled with a Bluetooth adapter present)
        assertEquals(app.getResources().getStringArray(0x7f030001).length, pm.getSupportedProducts().size());

        BluetoothDevice bt = headset("00:11:22:33:44:55", "vervebuds 500");
        // Registering with bond extras is what triggers the name match; the headset reports its
        // name in lower case, yet the stored device and its product carry the product's own
        // spelling.
        pm.registerDeviceUpdate(bt.getAddress(), bondExtras(bt));

        Device<?> device = pm.getDeviceForProductSpecificId(bt.getAddress());
        assertNotNull(device);
        assertEquals("VerveBuds 500", device.productName);
        assertEquals("VerveBuds 500", pm.getProductForDevice(device).getId());
    }

    @Test
    public void everyProductRegistersAndBuildsItsDetailScreen() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        int i = 0;
        for (Product p : PluginManager.get().getSupportedProducts()) {
            Bundle extras = new Bundle();
            String id = p.getId();
            // Wired products register under their own id with empty extras; every other product
            // gets a fresh bonded headset, so no two devices share an address.
            if (!(p instanceof BaseWiredProduct)) {
                // The index is split into two hex bytes, e.g. i = 257 gives 00:11:22:33:01:01,
                // which keeps addresses distinct for up to 65536 products.
                BluetoothDevice bt = headset(String.format("00:11:22:33:%02X:%02X", i / 256, i % 256), "x");
                extras = bondExtras(bt);
                id = bt.getAddress();
            }
            i++;
            // Calling the product directly skips name matching, which is why the headset's name
            // can be x; the product id is each assertion's message, so a failure names the
            // product.
            Device<?> device = p.registerDeviceInfo(app, id, extras);
            assertNotNull(p.getId(), device);
            assertNotNull(p.getId(), p.getDeviceDetailHeader(device, app));
            assertNotNull(p.getId(), p.getDeviceDetailCards(device, app));
            assertNotNull(p.getId(), p.getOnboardBundle(app));
        }
    }

    @Test
    public void onlyKnownNamesOnBondingAreMatched() {
        PluginManager pm = PluginManager.get();
        BluetoothDevice unknown = headset("00:11:22:33:44:66", "Some Speaker");
        assertNull(pm.tryGetProductIfMatch(unknown.getAddress(), bondExtras(unknown)));

        // a known name seen outside bonding is not claimed for an unstored device
        BluetoothDevice known = headset("00:11:22:33:44:77", "Pace 100");
        Bundle scan = bondExtras(known);
        scan.putString("discovery_action", BluetoothDevice.ACTION_FOUND);
        // The same address and name are claimed once the extras are plain bond extras again, so
        // only the discovery_action entry makes the difference.
        assertNull(pm.tryGetProductIfMatch(known.getAddress(), scan));
        assertEquals("pace_100", pm.tryGetProductIfMatch(known.getAddress(), bondExtras(known)).getId());
    }
}
