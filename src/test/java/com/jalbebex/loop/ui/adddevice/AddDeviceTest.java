/*
 * Drives AddDeviceActivity from the brand list through a headset type and a product to the scan
 * screen. It then starts BluetoothService with the discovery request that screen sent, and feeds
 * it the phone's discovery results: `ACTION_FOUND` broadcasts for a classic headset, or a call on
 * the registered LE scan callback for earbuds. Each test ends by checking that the device is
 * stored, that the service was asked for the expected actions in order, and that
 * DeviceDetailActivity is started with the new device's id. `setUp` must build the PluginManager
 * only after permissions, the adapter address and the sign-in setting are in place, and every test
 * goes through `pickProduct` for the shared first screens.
 */
package com.jalbebex.loop.ui.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.R;
import com.jalbebex.loop.bluetooth.BtTestSupport;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Job: add a headset from the brand list through scan, pick, pair and connect to its detail screen,
 * with Robolectric's Bluetooth shadows standing in for the headset and the system's discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs whatever application start-up queued on the main looper, so it cannot land after
        // the singletons are reset.
        shadowOf(Looper.getMainLooper()).idle();
        // Resets the app's singletons so each test builds its products and devices afresh.
        ProductsTestSupport.resetSingletons();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:00:00:00:00:01");
        LoopPreference.get().setupCfg(mApp, "SignInCfg", true);
        // Grants both the older Bluetooth permissions and the Android 12 scan and connect ones, so
        // the flow's permission checks pass whatever SDK level Robolectric runs.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // Builds the plugin manager now that permissions and settings are set; the idle that
        // follows lets the work it posted to the main looper finish.
        PluginManager.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Location services read as on in high-accuracy mode for the rest of the test.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    private static void idle() {
        // `idle()` runs only tasks already due; it does not move the looper clock forward, so
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AdapterView<?> list, int position) {
        // Builds the row through the adapter with no recycled view, because the list may not have
        // laid out any rows under Robolectric; the click listener then receives that view, the
        // position and the adapter's id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static int positionOf(AdapterView<?> list, String productId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item is cast to Product, so a list holding anything else fails with
            // ClassCastException instead of a lookup miss.
            if (((Product) list.getAdapter().getItem(i)).getId().equals(productId)) return i;
        }
        throw new AssertionError(productId + " not listed");
    }

    /** Opens the add flow and picks Motorola, the headset type at typePosition and the product. */
    private AddDeviceActivity pickProduct(int typePosition, String productId) {
        ActivityController<AddDeviceActivity> c = Robolectric.buildActivity(AddDeviceActivity.class,
                new Intent(mApp, AddDeviceActivity.class)).setup();
        idle();
        // Reading the recorded service actions here clears them, so later assertions see only what
        // the add flow itself requests.
        BtTestSupport.serviceActions(); // the heartbeat the app asks for when its first screen starts
        AddDeviceActivity activity = c.get();
        ListView brands = activity.findViewById(android.R.id.list);
        // The brand list must hold exactly four entries; position 0 is the brand the tests pick.
        assertEquals(4, brands.getAdapter().getCount());
        click(brands, 0);
        AdapterView<?> types = activity.findViewById(R.id.gridview);
        // As Android 14 does, refuse a receiver that leaves open whether other apps may send to it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            click(types, typePosition);
        } finally {
            // Clearing the property in `finally` keeps the check limited to the receivers
            // registered by the type click, even when that click throws.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // The product list reuses the same view id as the brand list, so it is looked up again
        // after the type click has replaced the screen.
        ListView products = activity.findViewById(android.R.id.list);
        click(products, positionOf(products, productId));
        return activity;
    }

    @Test
    public void addsClassicHeadsetFromBrandListToItsDetail() throws Exception {
        // Bluetooth is on, so unlike the earbud test no setup dialog appears before the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AddDeviceActivity activity = pickProduct(4, "boom2");

        // the scan screen asked the Bluetooth service for a classic discovery of this product
        Intent discovery = shadowOf(mApp).getNextStartedService();
        assertEquals("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY", discovery.getAction());
        assertEquals("boom2", discovery.getStringExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_PRODUCT"));
        // Running the service on the captured intent (flags 0, start id 1) is what makes discovery
        // start, since Robolectric only records started services.
        Robolectric.buildService(BluetoothService.class, discovery).create().startCommand(0, 1);

        // the headset shows up in the system's discovery; another device does not match
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("Some Speaker");
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Boom2");
        // A 60-second wall-clock limit stops the polling loop if the found-device panel never
        // appears.
        long end = System.currentTimeMillis() + 60000;
        View foundOne = activity.findViewById(R.id.found_one_container);
        // Each pass re-sends both devices, advances the looper 200 ms and sleeps 50 ms of real
        // time, so work not driven by the shadow looper can also progress; only the device named
        // Boom2 is expected to match the product.
        while (foundOne.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            for (BluetoothDevice d : new BluetoothDevice[]{other, headset}) {
                mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Checked after the loop so a timeout fails here with the panel's visibility and not
        // inside the loop.
        assertEquals(View.VISIBLE, foundOne.getVisibility());

        // pick it: the device is stored, paired and connected, and its detail screen opens
        foundOne.findViewById(R.id.button_finish).performClick();
        idle();
        Device<?> device = PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:55");
        assertNotNull(device);
        assertEquals("boom2", device.productName);
        // A classic headset needs pairing, so pairing comes between stopping discovery and
        // connecting.
        assertEquals(Arrays.asList("STOP_DISCOVERY", "PAIR_DEVICE", "CONNECT_DEVICE"), BtTestSupport.serviceActions());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals((long) device._id, detail.getLongExtra("device_id", -1));
        // The add screen finishes once it hands over to the detail screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsBleEarbudsWithBluetoothOffToItsDetail() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so the setup dialog's enable step can be exercised.
        shadowOf(adapter).setEnabled(false);
        AddDeviceActivity activity = pickProduct(0, "Drake");

        // Bluetooth is off: the setup dialog asks for it before the search goes on
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        // With Bluetooth still off, "continue" leaves the dialog open.
        setup.findViewById(R.id.continue_text).performClick();
        assertTrue(setup.isShowing());
        setup.findViewById(R.id.bt_enable).performClick();
        assertTrue(adapter.isEnabled());
        // Once the enable control has switched the adapter on, "continue" goes on to the product's
        // onboarding.
        setup.findViewById(R.id.continue_text).performClick();
        idle();

        // the product's onboarding slides, then the scan notice
        activity.findViewById(R.id.skiptosetup).performClick();
        idle();
        // Accepts the scan notice, which leads to the discovery request read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent discovery = shadowOf(mApp).getNextStartedService();
        assertEquals("Drake", discovery.getStringExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_PRODUCT"));
        Robolectric.buildService(BluetoothService.class, discovery).create().startCommand(0, 1);

        // the earbud answers the LE scan
        BluetoothDevice earbud = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(earbud).setName("AppVerveOnes");
        shadowOf(earbud).setType(BluetoothDevice.DEVICE_TYPE_LE);
        long end = System.currentTimeMillis() + 60000;
        // Polls in real time, sharing the 60-second limit, until the service has registered an LE
        // scan callback; if none appears, `iterator().next()` below throws.
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Reports the earbud to the first registered callback with an RSSI of -45.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(earbud, -45, new byte[62]);
        View foundOne = activity.findViewById(R.id.found_one_container);
        while (foundOne.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, foundOne.getVisibility());

        foundOne.findViewById(R.id.button_finish).performClick();
        idle();
        Device<?> device = PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:66");
        assertEquals("Drake", device.productName);
        // An LE product is connected without a pairing step, unlike the classic headset above.
        assertEquals(Arrays.asList("STOP_DISCOVERY", "CONNECT_DEVICE"), BtTestSupport.serviceActions());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals((long) device._id, detail.getLongExtra("device_id", -1));
    }
}
