/*
 * Describes a subwoofer-style model to the host app with fixed resources for its name, search and
 * found texts, images and onboarding bundle, keeping no state between calls. The constructor gives
 * the base class the model-name set and a key. populateDevice does nothing, and getFriendlyName
 * with a device prefers the device's friendlyName and falls back to the model name. Detail cards
 * are the base list minus one fixed card id.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SonicSub240Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + SonicSub240Product
            .class.getSimpleName();

    /**
     * Single-entry set of model names, passed to the base constructor.
     */
    private static final HashSet<String> sModelNames =
            Sets.newHashSet(new String[] {
                "Sonic Sub 240",
            });

    public SonicSub240Product() {
        super(BtProductBundle.class,  "sonic_sub_240", sModelNames);
    }

    /**
     * No per-device fields are set; devices are left as they are.
     */
    @Override
    protected void populateDevice(Context ctx, Device<BtProductBundle> device,
            BluetoothDeviceDelegate d, Bundle bundle) {
    }

    @Override
    public String getFriendlyName(Context mContext) {
        return mContext.getString(R.string.sonic_sub_240_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Returns the device's own name when present; a null device or name gives the resource
        // name.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return context.getString(R.string.sonic_sub_240_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        // Replaces every case-sensitive occurrence of "product" in the template with the model
        // name.
        String str_title = context.getString(R.string.device_search_string);
        return str_title.replace("product", context.getString(R.string.sonic_sub_240_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_sphere_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // One drawable regardless of device; the arguments are not read.
        return R.drawable.scan_sonicsub_240;
    }

    @Override
    public int getImageId(Context mContext, String deviceModel) {
        return R.drawable.scan_sonicsub_240;
    }

    @Override
    public int getDeviceDetailImageId(Context mContext, String deviceModel) {
        return R.drawable.scan_sonicsub_240;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Returns 0 for every device.
        return 0;
    }

    @Override
    public String getDeviceFoundText(Context context, String deviceName) {
        // deviceName is ignored; the found text is built like the search title.
        String str_title = context.getString(R.string.device_found_string);
        return str_title.replace("product", context.getString(R.string.sonic_sub_240_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // New bundle on each call; the icon and setup image are the same drawable, and enabled is
        // true.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.iball_decibel_product_description);
        bundle.name = context.getString(R.string.sonic_sub_240_name);
        bundle.iconResId = R.drawable.scan_sonicsub_240;
        bundle.setupImage = R.drawable.scan_sonicsub_240;
        bundle.setupDescription = context.getString(R.string.headset_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Calls CardUtils.removeCard with a fixed id on the base-class list and returns that list
        // object.
        List<BaseDeviceDetailCard> cards =  super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public String getHelpLink() {
        return "sonic_sub_240";
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A fresh mutable set of HEADSET and A2DP on each call.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is provided for this model.
        return null;
    }

    @Override
    protected boolean deleteOnUnpair() {
        // Returns true for this model.
        return true;
    }
}
