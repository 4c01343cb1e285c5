/*
 * Describes the iB EW Base Pro Bluetooth product to the app with names, search and found texts,
 * onboarding data, drawable ids, detail cards and the Bluetooth profiles to proxy. The search and
 * found texts insert the product name resource into shared templates. A device's own friendly name
 * takes precedence over the resource name. Detail cards are the base class list with one card id
 * removed.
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

public class IBallEarWearBaseProProduct extends BaseBtProduct<BtProductBundle>{
    private static final String TAG = "LoopUI." + IBallEarWearBaseProProduct.class.getSimpleName();

    /**
     * The two strings differ only by two trailing spaces, and a HashSet compares exact string
     * equality, so the set holds two distinct entries; trimming or merging them would change what
     * the set contains.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("iB EW Base Pro  ", "iB EW Base Pro");

    public IBallEarWearBaseProProduct() {
        // Passes the bundle class, the id "ib_ew_base_pro" and the two-entry model set to the base
        // constructor.
        super(BtProductBundle.class,"ib_ew_base_pro", sModelNames);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.iball_earwear_basepro_name);
    }

    @Override
    public String getFriendlyName(Context c, Device<?> device) {
        // Falls back to the resource name only when the device or its friendlyName is null, so an
        // empty stored name is returned unchanged.
        if(device != null && device.friendlyName != null) {
            return device.friendlyName;
        }
        return c.getString(R.string.iball_earwear_basepro_name);
    }

    @Override
    public String getSearchTitle(Context c) {
        // Every case-sensitive "product" in the template becomes the name, so "Find product" would
        // read "Find " plus the name.
        return c.getString(R.string.device_search_string).replace("product",c.getString(R.string.iball_earwear_basepro_name));
    }

    @Override
    public String getSearchSubTitle(Context c) {
        return c.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context c, Device<?> device) {
        return R.drawable.scan_iball_earwear_basepro;
    }

    @Override
    public int getImageId(Context c, String modelId) {
        return R.drawable.scan_iball_earwear_basepro;
    }

    @Override
    public int getDeviceDetailImageId(Context c, String modelId) {
        return R.drawable.scan_iball_earwear_basepro;
    }

    /**
     * 0 is never a valid Android resource id, so this names no drawable.
     */
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getDeviceFoundText(Context c, String modelId) {
        return c.getString(R.string.device_found_string).replace("product",c.getString(R.string.iball_earwear_basepro_name));

    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        // A fresh bundle is built per call, with the icon and the setup image sharing one
        // drawable.
        OnboardBundle ob = new OnboardBundle();
        ob.description = c.getString(R.string.iball_decibel_product_description);
        ob.name = c.getString(R.string.iball_earwear_basepro_name);
        ob.iconResId = R.drawable.scan_iball_earwear_basepro;
        ob.setupImage = R.drawable.scan_iball_earwear_basepro;
        ob.setupDescription = c.getString(R.string.headset_setup_description_ib_earwear_base_pro);
        ob.enabled = true;
        return ob;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context c){
        // The base class list is trimmed in place and returned as the same object.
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
        // A new set of the A2DP and HEADSET profile constants is created on each call.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public String getHelpLink() {
        return "IBallEarWearBasePro";
    }

    @Override
    protected void populateDevice(Context c, Device<BtProductBundle> device, BluetoothDeviceDelegate bDevice, Bundle extra) {

    }
}
