/*
 * Describes the HK125 Bluetooth product to the app through resource strings, drawable ids,
 * onboarding data and the Bluetooth profiles to proxy. The search and found texts insert the
 * product name into shared templates. A device's own friendly name overrides the resource name
 * when it has one. Detail cards are the base class list minus some card ids, and one of those
 * removals depends on a remote config flag that is read on every call.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HK125Product extends BaseBtProduct<BtProductBundle>{
    private static final String TAG = "LoopUI." + HK125Product.class.getSimpleName();

    private static final HashSet<String> sModelNames = Sets.newHashSet("HK125");

    public HK125Product() {
        super(BtProductBundle.class,"HK125", sModelNames);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.hk125_name);
    }

    /**
     * Only a null device or a null friendlyName falls back to the resource name, so an empty
     * stored name is still returned as it is.
     */
    @Override
    public String getFriendlyName(Context c, Device<?> device) {
        if(device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return c.getString(R.string.hk125_name);
    }

    /**
     * String.replace swaps every case-sensitive occurrence of "product" in the template for the
     * name, so a template "Find product" would become "Find " plus the name, while "Product" would
     * stay unchanged.
     */
    @Override
    public String getSearchTitle(Context c) {
        return c.getString(R.string.device_search_string).replace("product",c.getString(R.string.hk125_name));
    }

    @Override
    public String getSearchSubTitle(Context c) {
        return c.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context c, Device<?> device) {
        return R.drawable.scan_hk125;
    }

    @Override
    public int getImageId(Context c, String modelId) {
        return R.drawable.scan_hk125;
    }

    @Override
    public int getDeviceDetailImageId(Context c, String modelId) {
        return R.drawable.scan_hk125;
    }

    /**
     * Returns 0, which is never a valid Android resource id, instead of naming a drawable.
     */
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getDeviceFoundText(Context c,String modelId){
        return c.getString(R.string.device_found_string).replace("product",c.getString(R.string.hk125_name));

    }

    @Override
    public Product.RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        OnboardBundle ob = new OnboardBundle();
        ob.description = c.getString(R.string.hk125_product_description);
        ob.name = c.getString(R.string.hk125_name);
        ob.iconResId = R.drawable.scan_hk125;
        ob.setupImage = R.drawable.scan_hk125;
        ob.setupDescription = c.getString(R.string.headset_setup_description_h725);
        ob.enabled = true;
        return ob;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context c){
        // Cards are removed in place from the list the base class returned, and that same list
        // object is returned.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, c);
        // Remove the base cards this product does not show, by card id
        CardUtils.removeCard(cards,-1107296254);
        // This card is only kept when remote config enables it
        if (FirebaseRemoteConfig.getInstance().getLong("sonic_sub_help_enable") == 0) {
            // This line runs when the flag reads 0, which is also what
            // FirebaseRemoteConfig.getLong gives for a key with no value, so an unset key drops
            // this card and any nonzero value keeps it.
            CardUtils.removeCard(cards,-1107296255);
        }
        return cards;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    /**
     * A new set holding the A2DP and HEADSET profile constants is allocated on every call.
     */
    @Override
    public Set<Integer> getBluetoothProfileProxies(){
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public String getHelpLink() {
        return "hK125";
    }

    @Override
    protected void populateDevice(Context c, Device<BtProductBundle> device, BluetoothDeviceDelegate bDevice, Bundle extra) {

    }
}
