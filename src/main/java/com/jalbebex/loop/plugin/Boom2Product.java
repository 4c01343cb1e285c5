/*
 * Describes the Boom2 Bluetooth product through its id prefix, its model name, and the strings and
 * drawables for its search, onboarding and detail screens, logging some calls under TAG. Behaviour
 * not overridden here comes from BaseBtProduct. This class removes one card from the inherited
 * detail list and requests A2DP and HEADSET profile proxies. It also leaves populateDevice empty,
 * so nothing extra is taken from the scan arguments.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.common.collect.Sets;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Boom2Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Boom2Product.class.getSimpleName();
    /**
     * Model-name set handed to the superclass together with the "boom2" id prefix.
     */
    private final static HashSet<String> sModelNames = Sets.newHashSet("Boom2");

    public Boom2Product() {
        super(BtProductBundle.class,
            "boom2",
            sModelNames
        );
    }

    @Override
    public String getFriendlyName(Context context) {
        Log.d(TAG, "Boom2Product getFriendlyName");
        return context.getString(R.string.mono_boom2_name);
    }
    
    /**
     * Prefers the device's stored name; an empty but non-null name is still returned, and only a
     * null device or a null name falls back to the string resource.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        Log.d(TAG, "Boom2Product getFriendlyName1");
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return context.getString(R.string.mono_boom2_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.boom2_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }
    
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_boom2;
    }

    @Override
    public int getImageId(Context context, String productId) {
        return R.drawable.scan_boom2;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String productId) {
        return R.drawable.scan_boom2;
    }
    
    @Override
    public String getDeviceFoundText(Context context, String productId) {
        return context.getString(R.string.boom2_found_string);
    }
    
    /**
     * Onboarding reuses the shared mono description strings, uses the same drawable for the icon
     * and the setup image, and marks the product as enabled.
     */
    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        Log.d(TAG, "Boom2Product OnboardBundle");
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.mono_product_description);
        bundle.name = context.getString(R.string.mono_boom2_name);
        bundle.iconResId = R.drawable.scan_boom2;
        bundle.setupImage = R.drawable.scan_boom2;
        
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
        return "boomtwo";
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
