/*
 * Registers a wired earbuds product with the plugin framework, passing the bundle type, product
 * key and the single model name "Earbuds 3" to the base class. Names, images and texts all come
 * from fixed resources; the search and found texts put the product name in place of the word
 * "product" in shared templates. Device detail cards are the base list minus two, and onboarding
 * data is rebuilt on every call.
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

public class Earbuds3Product extends BaseWiredProduct<BtProductBundle>{

    private static final String TAG = "LoopUI." + Earbuds3Product.class.getSimpleName();

    /**
     * Single-entry set: "Earbuds 3" is the only model name passed to the base class.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Earbuds 3");

    public Earbuds3Product() {
        super(BtProductBundle.class, "earbuds_3", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.earbuds_3_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Return the device's friendly name if present, otherwise the product name.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return context.getString(R.string.earbuds_3_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        // String.replace swaps every "product" in the template, not just the first.
        return context.getString(R.string.device_search_string).
                replace("product", context.getString(R.string.earbuds_3_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * Same drawable whatever device is passed.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_earbuds_3;
    }

    @Override
    public int getImageId(Context context, String device) {
        return R.drawable.scan_earbuds_3;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String model) {
        return R.drawable.scan_earbuds_3;
    }

    @Override
    public String getDeviceFoundText(Context context, String device) {
        return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.earbuds_3_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Built anew on each call; setupDescription is never assigned here, so it keeps whatever
        // OnboardBundle starts with.
        OnboardBundle oboard = new OnboardBundle();
        oboard.description  = context.getString(R.string.sh731_product_description);
        oboard.name = context.getString(R.string.earbuds_3_name);
        oboard.iconResId = R.drawable.scan_earbuds_3;
        oboard.enabled = true;
        oboard.setupImage = R.drawable.scan_earbuds_3;
        return oboard;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle bundle) {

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
        return "earbuds3";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Takes the base class's card list and removes the two cards with these ids before
        // returning it.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
        return cards;
    }
}
