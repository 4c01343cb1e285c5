/*
 * Signs in, stores one device of the first supported product, then starts LauncherActivity under
 * Robolectric. One test sends the setup-device action with that device's id and follows the
 * launcher's started activities to AddDeviceActivity, expecting the id under "device_id". The
 * other waits until the gallery pager holds just that device and shows its name, then uses the
 * drawer's settings entry and the change-password control.
 */
package com.jalbebex.loop.ui.gallery;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.R;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.ui.adddevice.AddDeviceActivity;
import com.jalbebex.loop.ui.settings.SettingsFragment;
import com.jalbebex.loop.ui.signin.AccountTestSupport;
import com.jalbebex.loop.ui.signin.ChangePasswordActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.util.LoopPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gallery pages the provider's devices and its drawer opens settings; the battery
 * notice's setup intent reaches the device's setup flow.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Stores one device of the first Bluetooth product, as the add-device flow would. */
    private static Device<?> addDevice(Context app) throws Exception {
        // A phone with Bluetooth, so the Bluetooth products are enabled; PluginManager is built
        // afresh for it.
        ProductsTestSupport.resetSingletons();
        // Takes the first supported product, so at least one product must be enabled on the test
        // phone.
        BaseProduct<?> product = (BaseProduct<?>) PluginManager.get().getSupportedProducts().get(0);
        // Lets the start-up clean-up of unknown devices run before the device is stored.
        shadowOf(Looper.getMainLooper()).idle();
        Device<?> device = product.getOrCreateDeviceForProductSpecificId(app.getContentResolver(), "00:11:22:33:44:55");
        device.friendlyName = "Running buds";
        device.save(app);
        return device;
    }

    @Test
    public void batteryNoticeSetupIntentOpensDeviceSetup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sign-in setting is written before the singletons are reset and the device is stored.
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        Device<?> device = addDevice(app);
        AccountTestSupport.bindVoiceService();
        Intent setup = new Intent("com.jalbebex.loop.action.SETUP_DEVICE");
        setup.setComponent(new ComponentName(app, LauncherActivity.class));
        // The device id travels in the launcher's extra and must come out as the long "device_id"
        // extra on the add screen.
        setup.putExtra("com.jalbebex.loop.extra.DEVICE_ID", device._id);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, setup).setup().get();
        Intent started;
        // Skips started activities without a component or of another class until AddDeviceActivity
        // turns up or the queue is empty, in which case `started` is null and the next assertion
        // fails.
        do {
            started = shadowOf(launcher).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !AddDeviceActivity.class.getName().equals(started.getComponent().getClassName())));
        assertNotNull(started);
        assertEquals((long) device._id, started.getLongExtra("device_id", -1));
    }

    @Test
    public void galleryListsProviderDevicesAndDrawerOpensSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        addDevice(app);

        AccountTestSupport.bindVoiceService();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = launcher.findViewById(R.id.pager);
        // Waits until the pager holds exactly one page, the stored device, and then until that
        // page shows its friendly name.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        await(() -> {
            TextView name = launcher.findViewById(R.id.fragmentmianpage_product_name);
            return name != null && name.getText().toString().equals("Running buds");
        });

        ListView drawer = launcher.findViewById(R.id.left_drawer);
        // Clicks drawer position 2 with no row view; this test expects position 2 to be the
        // settings entry.
        drawer.performItemClick(null, 2, 2);
        // Lets the fragment change run so the settings fragment is in the container when checked.
        shadowOf(launcher.getMainLooper()).idle();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof SettingsFragment);

        launcher.findViewById(R.id.txt_change_Pass).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
