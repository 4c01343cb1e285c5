/*
 * Describes one wired earbuds model to the plugin framework. The constructor passes a product key
 * and a one-entry set of model names to BaseWiredProduct. The overrides then supply localized
 * names, search and found texts, drawables and onboarding data from this plugin's resources.
 * Detail cards come from the base class and are trimmed here. The class adds no instance fields,
 * so its methods can be called in any order.
 */
package com.jalbebex.loop.plugin;

import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;

public class EarbudsMetal2Product extends BaseWiredProduct<BtProductBundle>{
    private static final String TAG = "LoopUI." + EarbudsMetal2Product.class.getSimpleName();
    /**
     * Static, so a single set serves every instance; the constructor hands it to the base class
     * together with the product key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Earbuds Metal 2");


    public EarbudsMetal2Product() {
        super(BtProductBundle.class, "earbuds_metal_2", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.earbuds_metal_2_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // A null device, or a device whose stored friendly name is null, falls back to the
        // localized default. An empty string is not null, so it is returned as is.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.earbuds_metal_2_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // String.replace swaps every literal, case-sensitive occurrence of "product" in the
        // template. For example, "Searching for product" becomes "Searching for " followed by this
        // model's localized name. A template without that word comes back unchanged.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.earbuds_metal_2_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Both arguments are ignored, so a null device still gets this drawable; the String
        // overload and the detail image return the same one.
        return R.drawable.scan_earbuds_metal_2;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_earbuds_metal_2;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_earbuds_metal_2;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Same substitution as the search title, applied to the found-text template instead.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.earbuds_metal_2_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A fresh bundle is built on each call, so changing one returned bundle does not alter
        // what later calls return.
        OnboardBundle onboardBundle = new OnboardBundle();
        // The description and setup texts are the same resources used by the other two earbuds
        // plugins; only the name and images differ.
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = context.getString(R.string.earbuds_metal_2_name);
        onboardBundle.iconResId = R.drawable.scan_earbuds_metal_2;
        onboardBundle.setupImage = R.drawable.scan_earbuds_metal_2;
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // The base list must be fetched before anything can be removed; the list object it
        // returned is handed back, not a copy.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base cards this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
        return cards;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle config) {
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
        // Returned verbatim; the spelling and case of this key differ from plugin to plugin.
        return "earbuds metal 2";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
