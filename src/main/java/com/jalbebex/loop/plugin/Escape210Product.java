/*
 * Describes a Bluetooth headset model to BaseBtProduct. A product key and a single model name go
 * to the base constructor. The overrides supply a localized name, search and found texts built
 * from shared templates, one drawable for every image slot, and a newly built onboarding bundle.
 * They also request headset and A2DP profile proxies. The base detail cards are reused minus one
 * card id, and the class keeps no mutable instance state.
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
 * Plugin for Moto BT Escape_210.
 */

public class Escape210Product extends  BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Escape210Product.class.getSimpleName();
    /**
     * One static set for all instances, handed to the base class with the product key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Escape 210");


    public Escape210Product() {
        super(BtProductBundle.class, "escape_210", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.escape_210_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // Uses the device's stored name when both the device and that name are non-null; otherwise
        // it uses the localized default. An empty stored name is kept.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.escape_210_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // String.replace substitutes every case-sensitive "product". The template "Find product"
        // would become "Find " followed by the localized model name; other wording passes through
        // untouched.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.escape_210_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // The device is ignored, so null is accepted and every device of this model shows the same
        // drawable as the other two image getters.
        return R.drawable.scan_escape_210;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_escape_210;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_escape_210;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Same substitution as the search title, on the found-text template.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.escape_210_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Every call fills a new bundle, so one caller's edits cannot reach another.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.escape_210_product_description);
        onboardBundle.name = context.getString(R.string.escape_210_name);
        onboardBundle.iconResId = R.drawable.scan_escape_210;
        onboardBundle.setupImage = R.drawable.scan_escape_210;
        // Setup text shared with the Escape 200 and 220 plugins.
        onboardBundle.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Calls the base class first and returns that same list after one card id is dropped; the
        // earbuds plugins drop a second id as well.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base card this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set is made on each call containing the Android HEADSET and A2DP profile
        // constants, so changes made to one result never reach the next.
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
        // Passed back exactly as written.
        return "Escape 210";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
