/*
 * Supplies the framework with one earbud model's fixed identity: display names, search and found
 * texts, drawables, onboarding data, card list and Bluetooth profiles. Only the constructor passes
 * data to the base class (bundle type, key, model names); the overrides read resources through the
 * given Context and keep no state, so they can be called in any order.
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

public class VerveBuds120Product extends BaseBtProduct<BtProductBundle> {
    private final static String TAG = "LoopUI." + VerveBuds120Product.class.getSimpleName();
    /**
     * Two spellings are kept since the HashSet matches strings exactly, including case.
     */
    private final static HashSet<String> sModelNames = Sets.newHashSet("Vervebuds 120",
            "VerveBuds 120");

    public VerveBuds120Product() {
        super(BtProductBundle.class, "vervebuds_120", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.vervebuds_120_name);
    }

    /**
     * Falls back to the resource name when the device is null or has no friendlyName; otherwise
     * the device's name is returned untouched.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return (device == null || device.friendlyName == null) ? context.getString(R.string.vervebuds_120_name)
                : device.friendlyName;
    }

    /**
     * Replaces each case-sensitive occurrence of "product" in the search template with this
     * model's name, leaving a template without it unchanged.
     */
    @Override
    public String getSearchTitle(Context context) {
        String search_tile = context.getString(R.string.device_search_string);
        return search_tile.replace("product",
                context.getString(R.string.vervebuds_120_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device argument is unused; all image lookups in this class give the same drawable.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_vervebuds_120;
    }

    @Override
    public int getImageId(Context context, String name) {
        return R.drawable.scan_vervebuds_120;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String name) {
        return R.drawable.scan_vervebuds_120;
    }

    @Override
    public String getDeviceFoundText(Context context, String name) {
        String found_text = context.getString(R.string.device_found_string);
        return found_text.replace("product",
                context.getString(R.string.vervebuds_120_name));
    }

    /**
     * A newly created bundle per call; icon and setup image point to one drawable.
     */
    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.vervebuds_120_product_description);
        bundle.name = context.getString(R.string.vervebuds_120_name);
        bundle.iconResId = R.drawable.scan_vervebuds_120;
        bundle.setupImage = R.drawable.scan_vervebuds_120;
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds300);
        bundle.enabled = true;
        return bundle;
    }

    /**
     * The list from the base class is edited in place by CardUtils, dropping the card with id
     * -1107296254.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    /**
     * New set per call with A2DP and HEADSET, so modifying it affects no other caller.
     */
    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public int getBackgroudImageId(Device<?> d) {
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "Vervebuds 120";
    }

    /**
     * Returns null for every call, so callers must not assume a ring-phone bundle exists.
     */
    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> d,
                                  BluetoothDeviceDelegate delegate, Bundle b) {
        // do nothing
    }
}
