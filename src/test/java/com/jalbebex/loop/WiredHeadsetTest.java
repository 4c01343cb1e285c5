/*
 * Plugs in a wired headset by broadcast, builds the picker activity the app starts, and clicks the
 * product with id pace_100 in its list. The pick must then be stored as the wired headset's id in
 * the voice preferences. It must also be registered with PluginManager as a connected device under
 * that id.
 */
package com.jalbebex.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.ui.signin.AccountTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: plugging in a wired headset opens the picker; the pick is stored and registered as a
 * connected device.
 */
@RunWith(RobolectricTestRunner.class)
public class WiredHeadsetTest {

    @Before
    public void setUp() {
        // Drops the previous test's PluginManager, so the only device found later is the one the
        // pick registers.
        ProductsTestSupport.resetSingletons();
    }

    @Test
    public void plugInOpensPickerAndRegistersThePick() {
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // the system binds the picker to the running voice service
        AccountTestSupport.bindVoiceService();
        // the phone is locked: the picker shows over the lock screen and asks to dismiss it
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // A state extra of 1 means plugged in.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Delivers the broadcast and runs what it posts before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(WiredHeadsetAlertActivity.class.getName(), picker.getComponent().getClassName());

        WiredHeadsetAlertActivity activity = Robolectric.buildActivity(WiredHeadsetAlertActivity.class, picker)
                .setup().get();
        ListView list = activity.findViewById(com.jalbebex.loop.plugininterface.R.id.wired_headset_listview);
        // Stays -1 until the product is found; when several rows match, the loop keeps the last
        // one.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("pace_100".equals(((Product) list.getAdapter().getItem(i)).getId())) {
                position = i;
            }
        }
        // The item id passed is the position itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        // A wired headset has no Bluetooth address, so the product id is stored under the macid
        // key.
        assertEquals("pace_100", Util.getPreferences(app).getString("wired_headphones_macid", null));
        Device<?> device = PluginManager.get().getDeviceForProductSpecificId("pace_100");
        assertNotNull(device);
        // The product id also serves as the device's product name.
        assertEquals("pace_100", device.productName);
        assertEquals(com.jalbebex.loop.device.ConnectionState.CONNECTED, device.connectionState);
    }
}
