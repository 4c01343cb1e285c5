package com.jalbebex.loop.ui.gallery;

import static com.jalbebex.loop.ui.signin.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.R;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;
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

/** Job 6 and 7: the gallery pages the provider's devices; its drawer opens settings. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void galleryListsProviderDevicesAndDrawerOpensSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoopPreference.get().setupCfg(app, "SignInCfg", true);
        BaseProduct<?> product = (BaseProduct<?>) PluginManager.get().getSupportedProducts().get(0);
        Device<?> device = product.getOrCreateDeviceForProductSpecificId(app.getContentResolver(), "00:11:22:33:44:55");
        device.friendlyName = "Running buds";
        device.save(app);

        AccountTestSupport.bindVoiceService();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = launcher.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        await(() -> {
            TextView name = launcher.findViewById(R.id.fragmentmianpage_product_name);
            return name != null && name.getText().toString().equals("Running buds");
        });

        ListView drawer = launcher.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 2, 2);
        shadowOf(launcher.getMainLooper()).idle();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof SettingsFragment);

        launcher.findViewById(R.id.txt_change_Pass).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
