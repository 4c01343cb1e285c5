/*
 * Registers a wired earbuds model with BaseWiredProduct under a product key and a single model
 * name. It answers the framework's questions with fixed resources: a localized name, search and
 * found texts built from shared templates, one drawable for every image slot, and an onboarding
 * bundle. It also answers with a trimmed list of detail cards. There is no per-instance state, so
 * results depend only on the Context passed in and, for the friendly name, the device.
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

public class EarbudsMetalProduct extends BaseWiredProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + EarbudsMetalProduct.class.getSimpleName();
    /**
     * Static one-element set shared by all instances and passed to the base constructor.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Earbuds Metal");


    public EarbudsMetalProduct() {
        super(BtProductBundle.class, "earbuds_metal", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.earbuds_metal_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // Prefers the name stored on the device; the localized default is used when the device or
        // its friendly name is null, but not when the name is empty.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.earbuds_metal_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // Every case-sensitive "product" in the template is replaced with the localized model
        // name. A template reading "Looking for product" yields "Looking for " plus that name.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.earbuds_metal_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // The device argument is not consulted, so every device of this model, including a null
        // one, shows the same drawable.
        return R.drawable.scan_earbuds_metal;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_earbuds_metal;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_earbuds_metal;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Builds the found text the same way the search title is built, from its own template.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.earbuds_metal_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Each call creates and fills a new bundle, so returned bundles never share state.
        OnboardBundle onboardBundle = new OnboardBundle();
        // These description and setup strings are shared with the other earbuds plugins.
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = context.getString(R.string.earbuds_metal_name);
        onboardBundle.iconResId = R.drawable.scan_earbuds_metal;
        onboardBundle.setupImage = R.drawable.scan_earbuds_metal;
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Calls the base class first; CardUtils then works on that same list, which is returned.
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
        // Passed back exactly as written, with spaces and capitals.
        return "Earbuds Metal";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
