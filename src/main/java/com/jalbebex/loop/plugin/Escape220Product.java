/*
 * Describes a Bluetooth headset model to BaseBtProduct through a product key and a one-name model
 * set. The overrides return localized texts made by substituting the model name into shared
 * templates, one drawable for every image slot, and an onboarding bundle built on demand. They
 * also ask for the Android headset and A2DP profile proxies. Detail cards are the base class's
 * list with one card id removed. All results depend only on the arguments and resources, since the
 * class has no mutable fields.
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
 * Plugin for Moto BT Escape_220.
 */

public class Escape220Product extends  BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Escape220Product.class.getSimpleName();
    /**
     * Static set with the single model name, shared by every instance and given to the base
     * constructor.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Escape 220");


    public Escape220Product() {
        super(BtProductBundle.class, "escape_220", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.escape_220_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // Both null checks matter: either one failing leads to the localized default, while an
        // empty friendly name passes both and is returned.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.escape_220_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // Each case-sensitive "product" in the template is swapped for the localized model name.
        // "Searching for product" would read "Searching for " plus that name, and a template
        // without the word is unchanged.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.escape_220_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Returns the same drawable for any device, null included, matching the other two image
        // getters.
        return R.drawable.scan_escape_220;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_escape_220;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_escape_220;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Built by the same template substitution, using the found-text string.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.escape_220_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle per call, so returned bundles never share state.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.escape_220_product_description);
        onboardBundle.name = context.getString(R.string.escape_220_name);
        onboardBundle.iconResId = R.drawable.scan_escape_220;
        onboardBundle.setupImage = R.drawable.scan_escape_220;
        // The same setup text the Escape 200 and 210 plugins use.
        onboardBundle.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // The base list must be fetched first; the same list comes back with one card id dropped,
        // while the earbuds plugins drop two.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base card this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Returns a newly created set holding the Android HEADSET and A2DP profile constants.
        // Callers may change it without affecting later calls.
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
        // Returned verbatim, with its space and capital letter.
        return "Escape 220";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
