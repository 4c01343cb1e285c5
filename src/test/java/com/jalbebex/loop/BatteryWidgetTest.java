/*
 * Places the battery widget, adds a connected headset at level 80 to DeviceList, and runs
 * UpdateWidgetService's work for its address directly. The widget's view must then show the device
 * area with the level and the product name, and hide the no-devices view.
 */
package com.jalbebex.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.plugininterface.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job: the home-screen battery widget shows the battery of the connected headset.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryWidgetTest {

    @Before
    public void setUp() {
        // Drops the previous test's DeviceList and other singletons, so only the headset added
        // below is listed.
        ProductsTestSupport.resetSingletons();
    }

    @Test
    public void widgetShowsConnectedDeviceBattery() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores a registration result before the widget is placed.
        app.getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE).edit()
                .putString("register_success", "success").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // placing the widget runs the provider's onUpdate, which marks the widget as added
        int widgetId = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.widget_vervelife);
        // Proves onUpdate ran before any device exists.
        assertTrue(app.getSharedPreferences("product_pref", Context.MODE_PRIVATE)
                .getBoolean("is_widget_added", false));

        VerveDevice headset = new VerveDevice();
        headset.setProductSpecificId("00:11:22:33:44:99");
        headset.setProductName("VerveLoop");
        headset.setBatteryLevel(80);
        headset.setConnectionState(VerveDevice.CONNECTED);
        // Inserted before the work runs, since the work gets only the address and the device is
        // added to DeviceList beforehand.
        DeviceList.getInstance().insertVerveDevice(headset);

        // the refresh DeviceList enqueued, as JobIntentService would run it
        UpdateWidgetService service = Robolectric.setupService(UpdateWidgetService.class);
        // Called directly, so the update has run by the time it returns and no looper turn is
        // needed.
        service.onHandleWork(new Intent().putExtra("MAC_ADDRESS", "00:11:22:33:44:99"));

        View view = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.appdata).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.noDevicesAdded).getVisibility());
        // The level shows as a bare number, 80, with no percent sign.
        assertEquals("80", ((TextView) view.findViewById(R.id.update)).getText().toString());
        assertEquals("VerveLoop", ((TextView) view.findViewById(R.id.singleBatteryDeviceName)).getText().toString());
    }
}
