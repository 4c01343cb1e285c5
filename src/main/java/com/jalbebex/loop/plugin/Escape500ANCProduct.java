/*
 * Describes a Bluetooth headset model with active noise cancelling to BaseBtProduct. The overrides
 * return a localized name, one drawable for every image slot, an onboarding bundle, and a request
 * for the Android headset and A2DP profile proxies. Unlike the other Escape plugins, the search
 * and found texts come from dedicated string resources rather than a shared template. Detail cards
 * are the base class's list with one card id removed. The class holds no mutable instance state.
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

/**
 * Plugin for Moto BT Escape_500_ANC.
 */

public class Escape500ANCProduct extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Escape500ANCProduct.class.getSimpleName();
    /**
     * Static one-name set shared by every instance and passed to the base constructor with the
     * product key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Escape 500 ANC");


    public Escape500ANCProduct() {
        super(BtProductBundle.class, "Escape 500 ANC", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.Escape_500_ANC_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // The device's own name wins only when the device and that name are both non-null; an
        // empty name is still returned, and anything else gets the localized default.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.Escape_500_ANC_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // Reads a dedicated resource instead of substituting into the shared template, so the
        // whole title, wording included, comes from that resource.
        return context.getString(R.string.escape_500_anc_search_string);
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // The device argument is ignored, so a null device works and every image getter returns
        // this same drawable.
        return R.drawable.scan_escape_anc_500;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_escape_anc_500;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_escape_anc_500;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Also a dedicated resource, rather than the template substitution the other plugins use.
        return context.getString(R.string.escape_500_anc_found_string);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is filled on each call, so callers never share one.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.Escape_500_ANC_product_description);
        onboardBundle.name = context.getString(R.string.Escape_500_ANC_name);
        onboardBundle.iconResId = R.drawable.scan_escape_anc_500;
        onboardBundle.setupImage = R.drawable.scan_escape_anc_500;
        // The setup text here is a different resource from the one the other Escape plugins use.
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // The base list is fetched first and the same list returned, with the one card id dropped.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base card this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);

        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set is built on every call holding the Android HEADSET and A2DP profile constants,
        // so changing one result does not affect the next.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDeviceDelegate,
                                  Bundle configBundle) {

    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getHelpLink() {
        // Returned verbatim; unlike the other Escape plugins it does not repeat the model name.
        return "motoescape";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
