/*
 * Bonds two headsets through PluginManager and sends a low-battery notification through
 * BatteryNotif for one of them. The posted notification must carry that device's friendly name as
 * its title and the low-battery string as its text. A cancel for the other device must leave it in
 * place; only a cancel for its own device removes it.
 */
package com.jalbebex.loop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.BatteryNotif;
import com.jalbebex.loop.util.BatteryNotif.BATTERY_LOW_NOTIF_TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job: a low battery posts a notification titled with the device's name; only that device's
 * cancel removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryNotifTest {

    @Before
    public void setUp() {
        // Each test builds its devices on a new application, so the previous test's singletons are
        // dropped first.
        ProductsTestSupport.resetSingletons();
    }

    /**
     * Registers the bond extras for the address, then fetches the Device that PluginManager made
     * for it.
     */
    private static Device<?> bond(PluginManager pm, String address, String name) {
        pm.registerDeviceUpdate(address, ProductsTestSupport.bondExtras(ProductsTestSupport.headset(address, name)));
        return pm.getDeviceForProductSpecificId(address);
    }

    @Test
    public void lowBatteryPostsNotificationForItsDevice() {
        Application app = RuntimeEnvironment.getApplication();
        PluginManager pm = PluginManager.get();
        Device<?> device = bond(pm, "00:11:22:33:44:AA", "Escape 210");
        Device<?> other = bond(pm, "00:11:22:33:44:BB", "Escape 220");
        // This one product posts the notification, cancels it and gives the expected title.
        Product product = pm.getProductForDevice(device);

        BatteryNotif.sendBatteryNotif(app, device, product, BATTERY_LOW_NOTIF_TYPE.BATTERY_LOW);

        ShadowNotificationManager nm = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is posted, so get(0) below is the one just sent.
        assertEquals(1, nm.getAllNotifications().size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(product.getFriendlyName(app, device),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(com.jalbebex.loop.plugininterface.R.string.notif_battery_low_device_title),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A cancel for the other headset must not touch this device's notification.
        BatteryNotif.sendBatteryNotif(app, other, pm.getProductForDevice(other), BATTERY_LOW_NOTIF_TYPE.CANCEL);
        assertEquals(1, nm.getAllNotifications().size());
        BatteryNotif.sendBatteryNotif(app, device, product, BATTERY_LOW_NOTIF_TYPE.CANCEL);
        assertEquals(0, nm.getAllNotifications().size());
    }
}
