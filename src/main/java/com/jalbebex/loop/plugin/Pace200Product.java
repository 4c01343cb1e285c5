/*
 * Describes the Pace 200 wired product to the plugin framework: it passes the key "pace_200" and
 * its model-name set to BaseWiredProduct, then answers UI queries with fixed resources. Every name
 * and text comes from the pace_200_name string, either directly or spliced into a shared template.
 * Every image query except the background one returns the scan_pace_200 drawable.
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

public class Pace200Product extends BaseWiredProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Pace200Product.class.getSimpleName();

    /**
     * Single-entry set handed to the superclass constructor; being static, the same set object is
     * passed by every instance.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Pace 200");

    public Pace200Product() {
        super(BtProductBundle.class, "pace_200", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.pace_200_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Falls back to the resource name when either the device or its stored name is null; an
        // empty friendlyName is not null and is returned unchanged.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.pace_200_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // String.replace swaps every exact, case-sensitive "product" in the template, so
        // "Searching for product" becomes "Searching for " plus the name; "Product" or a template
        // without the word comes back unchanged.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.pace_200_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_pace_200;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_pace_200;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle bundle) {
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_pace_200;
    }

    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.pace_200_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onboardBundle = new OnboardBundle();
        // A new bundle is built on each call; both description fields use the shared sh731 strings
        // rather than Pace 200 ones.
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = context.getString(R.string.pace_200_name);
        onboardBundle.iconResId = R.drawable.scan_pace_200;
        onboardBundle.setupImage = R.drawable.scan_pace_200;
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device,
                context);
        // Starts from the cards the base class built and drops the two with these ids;
        // removeCard's result is ignored, so the list object from super is what gets returned.
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
        return cards;
    }

    @Override
    public String getHelpLink() {
        return "pace 200";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
