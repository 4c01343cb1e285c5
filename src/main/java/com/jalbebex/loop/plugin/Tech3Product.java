/*
 * Describes a Bluetooth audio product with no settings link: it supplies names, images and
 * onboarding text and adjusts the inherited detail cards. getFriendlyName prefers the name stored
 * on the device, while the search and found texts insert the product name into shared templates.
 * populateDevice ignores every update, so nothing from the Bluetooth service changes this device's
 * state here. The base card list is reused with the battery card taken out, and A2DP and HEADSET
 * proxies are requested.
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

public class Tech3Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + Tech3Product.class.getSimpleName();
    /**
     * Two spellings of the model name are passed to the base class with the "tech_3" key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Tech3", "TECH3");

    public Tech3Product() {
        super(BtProductBundle.class, "tech_3", sModelNames);
    }

    
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.tech3_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Falls back to the resource name when there is no device or the device has no stored
        // friendly name.
        if (device == null || device.friendlyName == null) {
            return context.getString(R.string.tech3_name);
        } else {
            return device.friendlyName;
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // String.replace swaps every occurrence of the literal "product" in the template for the
        // product name, so the template must spell the placeholder exactly that way.
        return context.getString(R.string.device_search_string).replace("product", context.getString(R.string.tech3_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_tech3;
    }

    @Override
    public int getImageId(Context context, String modelNum) {
        return R.drawable.scan_tech3;
    }
    
    @Override
    public int getDeviceDetailImageId(Context context, String modelNum) {
        return R.drawable.scan_tech3;
    }
    
    @Override
    public String getDeviceFoundText(Context context, String modelNum) {
        
        // Uses the same template replacement as the search title.
        return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.tech3_name));
    }


    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.tech3_product_description);
        bundle.name = context.getString(R.string.tech3_name);
        bundle.iconResId = R.drawable.scan_tech3;
        // The setup image reuses the scan image, and setupDescription comes from a string resource
        // that other products can also use.
        bundle.setupImage = R.drawable.scan_tech3;
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds500);
        bundle.enabled = true;
        return bundle;
    }

    
  
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Starts from the base class cards; -1107296254 is the id SwiftLiteProduct gives its
        // BatteryCard.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the battery card.
        CardUtils.removeCard(cards, -1107296254);
        
       return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }
    
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }
    
    private static final String HELP_URL = "Tech3";
    @Override
    public String getHelpLink() {
        return HELP_URL;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }


    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate delegate, Bundle extras) {
        //no-op
    }

}
