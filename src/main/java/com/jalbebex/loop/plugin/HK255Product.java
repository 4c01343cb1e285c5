/*
 * Describes the HK255 Bluetooth product to the app with names, search and found texts, onboarding
 * data, drawable ids, detail cards and the Bluetooth profiles to proxy. Unlike the templated texts
 * of HK125, the search and found texts here are whole product-specific resources. A device's own
 * friendly name wins over the resource name when present, and detail cards are the base class list
 * minus one card id.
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

public class HK255Product extends BaseBtProduct<BtProductBundle>{
    private static final String TAG = "LoopUI." + HK255Product.class.getSimpleName();

    /**
     * Holds the single model string passed to the base constructor, together with the bundle class
     * and the id "HK255"; because it is static, it is built once and shared by every instance.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("HK255");

    public HK255Product() {
        super(BtProductBundle.class,"HK255", sModelNames);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.hk255_name);
    }

    /**
     * Only a null device or a null friendlyName falls back to the resource name, so an empty
     * stored name is returned unchanged.
     */
    @Override
    public String getFriendlyName(Context c, Device<?> device) {
        if(device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return c.getString(R.string.hk255_name);
    }

    @Override
    public String getSearchTitle(Context c) {
        return c.getString(R.string.hk255_search_string);
    }

    @Override
    public String getSearchSubTitle(Context c) {
        return c.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context c, Device<?> device) {
        return R.drawable.scan_hk255;
    }

    @Override
    public int getImageId(Context c, String modelId) {
        return R.drawable.scan_hk255;
    }

    @Override
    public int getDeviceDetailImageId(Context c, String modelId) {
        return R.drawable.scan_hk255;
    }

    /**
     * 0 is never a valid Android resource id, so no drawable is named here.
     */
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getDeviceFoundText(Context c, String modelId) {
        return c.getString(R.string.hk255_found_string);
    }

    /**
     * Returns null, so a caller must handle the lack of a ring-phone bundle.
     */
    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        // A new bundle is built per call, so a caller may change it without affecting later calls.
        Product.OnboardBundle ob = new Product.OnboardBundle();
        ob.description = c.getString(R.string.hk255_product_description);
        ob.name = c.getString(R.string.hk255_name);
        ob.iconResId = R.drawable.scan_hk255;
        ob.setupImage = R.drawable.scan_hk255;
        ob.setupDescription = c.getString(R.string.hk255_setup_description);
        ob.enabled = true;
        return ob;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context c){
        // Removal happens in place on the list from the base class, and that list itself is then
        // returned.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, c);
        // Remove the base card this product does not show, by card id
        CardUtils.removeCard(cards,-1107296254);
        return cards;
    }


    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies(){
        // A new set with the A2DP and HEADSET profile constants is allocated per call.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public String getHelpLink() {
        return "hk255";
    }

    @Override
    protected void populateDevice(Context c, Device<BtProductBundle> device, BluetoothDeviceDelegate bDevice, Bundle extra) {

    }
}
