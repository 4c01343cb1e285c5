/*
 * Describes a Bluetooth headset model to BaseBtProduct. The constructor gives a product key and a
 * one-entry model-name set. The overrides supply localized texts, one drawable for every image
 * slot, and an onboarding bundle. They also ask for the Android headset and A2DP profile proxies.
 * Detail cards come from the base class with one card removed. The populateDevice override takes a
 * BluetoothDeviceDelegate alongside the config bundle, a signature that differs from the wired
 * plugins.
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
 * Plugin for Moto BT Escape_200.
 */

public class Escape200Product extends  BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Escape200Product.class.getSimpleName();
    /**
     * Static single-name set, shared by every instance and passed to the base constructor.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Escape 200");


    public Escape200Product() {
        super(BtProductBundle.class, "escape_200", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.escape_200_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // A null device or a null stored friendly name falls back to the localized default; an
        // empty string is returned unchanged.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.escape_200_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // Every case-sensitive "product" in the template becomes the localized model name. For
        // example, "Searching for product" turns into "Searching for " plus that name; a template
        // without the word is left as is.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.escape_200_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // The device argument is not read, so a null device still gets this drawable; both other
        // image getters return the same one.
        return R.drawable.scan_escape_200;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_escape_200;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_escape_200;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Found text is built by the same substitution, from its own template.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.escape_200_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Built afresh on each call, so returned bundles share no state.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.escape_200_product_description);
        onboardBundle.name = context.getString(R.string.escape_200_name);
        onboardBundle.iconResId = R.drawable.scan_escape_200;
        onboardBundle.setupImage = R.drawable.scan_escape_200;
        // This setup text resource is shared with the other two Escape plugins that use the
        // template substitution.
        onboardBundle.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Only one card id is dropped, whereas the earbuds plugins also drop a second one; that
        // second card is kept here.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base card this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Builds a new set on every call holding the Android HEADSET and A2DP profile constants.
        // Adding to or removing from the returned set does not change what the next call returns.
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
        // Returned verbatim, spacing and capitals included.
        return "Escape 200";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
