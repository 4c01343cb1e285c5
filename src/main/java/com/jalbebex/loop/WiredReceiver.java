/*
 * Keeps the stored current wired headset in step with plug events and custom actions. The id that
 * WiredHeadsetAlertActivity stores is resolved to a product through PluginManager and
 * re-registered with setupRequired; the disconnect path also sends a wired_headset_disconnected
 * update and sets DISCONNECT.
 */
package com.jalbebex.loop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;

/**
 * Handles the headset plug broadcast and two custom actions. Plugging in opens the wired-headset
 * picker; unplugging is handled as WIRED_HEADSET_ACTIONS. The custom actions act only when a wired
 * headset id is already stored in preferences.
 */
public class WiredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            // state 1 means plugged in; 0, or a missing extra (which defaults to 0), falls through
            // as a disconnect.
            if (intent.getIntExtra("state", 0) == 1) {
                Utils.showWiredHeadsetAlert(context);
                return;
            }
            action = "com.jalbebex.loop.WiredReceiver.WIRED_HEADSET_ACTIONS";
        }

        SharedPreferences sharedPreferences = Util.getPreferences(context);
        sharedPreferences.edit();

        String mAddress = sharedPreferences.getString("wired_headphones_macid", null);

        // Skipped when no headset id is stored, for example on an unplug before any choice has
        // been made.
        if ("com.jalbebex.loop.WiredReceiver.WIRED_HEADSET_ACTIONS".equals(action) && !TextUtils.isEmpty(mAddress)) {


            Bundle bundle = new Bundle();
            Device device = PluginManager.get().getDeviceForProductSpecificId(mAddress);

            Product product = PluginManager.get().getProductForDevice(device);

            if (product != null) {

                Bundle bundle1 = new Bundle();
                bundle1.putString("discovery_action", "wired_headset_disconnected");
                // The update goes out before the re-registration, matching the order used by the
                // activity's disconnect path.
                PluginManager.get().registerDeviceUpdate(product.getId(), bundle1);
                bundle.putString("DEVICENAME", product.getFriendlyName(context));
                bundle.putBoolean("DISCONNECT", true);
                Device device1 = product.registerDeviceInfo(context, product.getId(), bundle);
                device1.setupRequired = true;
                device1.save(context, "setup_required",
                        "friendly_name");
            }
        } else if ("com.jalbebex.loop.WiredReceiver.ADD_WIRED_HEADSET".equals(action) && !TextUtils.isEmpty(mAddress)) {
            // Reads the same key that mAddress already holds.
            String mAddress1 = sharedPreferences.getString("wired_headphones_macid", null);
            sharedPreferences.getString("wired_headphones_name", null);

            Bundle bundle = new Bundle();
            Device device = PluginManager.get().getDeviceForProductSpecificId(mAddress1);
            if (device != null && mAddress1 != null) {
                Product product = PluginManager.get().getProductForDevice(device);
                bundle.putString("DEVICENAME", product.getFriendlyName(context));
                Device device1 = product.registerDeviceInfo(context, mAddress1, bundle);
                device1.setupRequired = true;
                device1.save(context, "setup_required",
                        "friendly_name");
            }
        }


    }


}
