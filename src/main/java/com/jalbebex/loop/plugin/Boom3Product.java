/*
 * Describes the Boom3 Bluetooth product through its id prefix, its model name, and the strings and
 * drawables for its search, onboarding and detail screens. The search and device-found texts are
 * built from shared templates by inserting the product name. Behaviour not overridden here comes
 * from BaseBtProduct. This class removes one card from the inherited detail list, requests A2DP
 * and HEADSET profile proxies, and leaves populateDevice empty.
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

public class Boom3Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Boom3Product.class.getSimpleName();
    /**
     * Model-name set handed to the superclass together with the "boom3" id prefix.
     */
    private final static HashSet<String> sModelNames = Sets.newHashSet("Boom3");
    
    public Boom3Product() {
        super(BtProductBundle.class,
                "boom3",
                sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.boom3_name);
    }

    /**
     * Prefers the device's stored name; an empty but non-null name is still returned, and only a
     * null device or a null name falls back to the string resource.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return context.getString(R.string.boom3_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        String title = context.getString(R.string.device_search_string);
        // Replaces every occurrence of the literal word "product" in the shared template with the
        // product name; the match is case-sensitive, so "Product" is left as it is.
        title = title.replace("product", context.getString(R.string.boom3_name));

        return title;
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_boom3;
    }

    @Override
    public int getImageId(Context context, String productId) {
        return R.drawable.scan_boom3;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String productId) {
        return R.drawable.scan_boom3;
    }

    @Override
    public String getDeviceFoundText(Context context, String productId) {
        String info = context.getString(R.string.device_found_string);
        // Same substitution as the search title, applied to the device-found template.
        info = info.replace("product", context.getString(R.string.boom3_name));

        return info;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.boom3_product_description);
        bundle.name = context.getString(R.string.boom3_name);
        bundle.iconResId = R.drawable.scan_boom3;
        bundle.setupImage = R.drawable.scan_boom3;

        bundle.setupDescription = context.getString(R.string.mono_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);

        CardUtils.removeCard(cards, -1107296254);

        return cards;

    }

    @Override
    public String getHelpLink() {
        return "Boom3";
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    /**
     * Empty override: no product-specific fields are filled from gr or args.
     */
    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
            BluetoothDeviceDelegate gr, Bundle args) {
    }
}
