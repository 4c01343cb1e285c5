/*
 * Describes the wired Tech3 variant on top of BaseWiredProduct, so unlike the Bluetooth products
 * it declares no profile proxies and its populateDevice takes no delegate. It supplies names,
 * images and onboarding text and prefers a device's stored friendly name. Its detail cards are the
 * base list with the battery and help cards removed. It ignores every device update.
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

public class Tech3WiredProduct extends BaseWiredProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + Tech3WiredProduct.class.getSimpleName();
    /**
     * A single model name is passed to the base class with the "tech3_wired" key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Tech3 Wired");

    public Tech3WiredProduct() {
        super(BtProductBundle.class, "tech3_wired", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.tech3_wired_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Falls back to the resource name when there is no device or the device has no stored
        // friendly name.
        if (device == null || device.friendlyName == null) {
            return context.getString(R.string.tech3_wired_name);
        } else {
            return device.friendlyName;
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // String.replace swaps every occurrence of the literal "product" in the shared template
        // for the wired product name.
        return context.getString(R.string.device_search_string).replace("product", context.getString(R.string.tech3_wired_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_tech3_wired;
    }

    @Override
    public int getImageId(Context context, String modelNum) {
        return R.drawable.scan_tech3_wired;
    }
    
    @Override
    public int getDeviceDetailImageId(Context context, String modelNum) {
        return R.drawable.scan_tech3_wired;
    }
    
    @Override
    public String getDeviceFoundText(Context context, String modelNum) {
        
        return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.tech3_wired_name));
    }


    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // No setupDescription is assigned, so it keeps whatever value a new OnboardBundle starts
        // with.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.sh731_product_description);
        bundle.name = context.getString(R.string.tech3_wired_name);
        bundle.iconResId = R.drawable.scan_tech3_wired;
        bundle.setupImage = R.drawable.scan_tech3_wired;
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // -1107296254 and -1107296255 are the ids SwiftLiteProduct gives its battery and help
        // cards, so the wired product shows neither.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the battery and help cards.
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
        return cards;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }
    
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }
    
    private static final String HELP_URL = "Tech3 Wired";
    @Override
    public String getHelpLink() {
        return HELP_URL;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }


    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle extras) {
        //no-op
    }
  

}
