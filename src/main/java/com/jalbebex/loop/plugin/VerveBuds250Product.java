/*
 * Describes one Bluetooth earbud model to the surrounding product framework. The model-name set
 * and key go to the base class through the constructor. Every display method returns a fixed
 * localized string or the same single drawable, so this model has no colour variants and keeps no
 * per-instance state. The search and found texts are built by substituting the product name into
 * shared template strings. The fixed return values declare the Bluetooth profiles, the card
 * filtering and the unpair behaviour.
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

public class VerveBuds250Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + VerveBuds250Product.class.getSimpleName();

    /**
     * HashSet membership is exact and case-sensitive, so each capitalisation of the model name has
     * to be listed separately.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Vervebuds 250","VerveBuds 250");

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.vervebuds_250_name);
    }

    public VerveBuds250Product() {
        // Hands the base class the bundle class, the product key and the accepted model names.
        super(BtProductBundle.class, "vervebuds_250", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // A device that already has its own friendly name keeps it; without a device or a stored
        // name, the generic localized product name is used.
        if (device == null || device.friendlyName == null)
            return context.getString(R.string.vervebuds_250_name);

        return device.friendlyName;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate bluetoothDeviceDelegate, Bundle hints) {

    }

    @Override
    public String getSearchTitle(Context context) {
        // String.replace swaps every literal "product" in the template for the localized name,
        // e.g. a template "Searching for product" becomes "Searching for " plus the model name.
        return context.getString(R.string.device_search_string).replace("product",context.getString(R.string.vervebuds_250_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Both image lookups and the detail image ignore their device and colour arguments and
        // return the one drawable this model has.
        return R.drawable.scan_vervebuds_250;
    }

    @Override
    public int getImageId(Context context, String colorType) {
        return R.drawable.scan_vervebuds_250;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String colorType) {
        return R.drawable.scan_vervebuds_250;
    }

    @Override
    public String getDeviceFoundText(Context context, String colorType) {
        return context.getString(R.string.device_found_string).replace("product",context.getString(R.string.vervebuds_250_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is built on each call, so callers may modify it without affecting later
        // calls.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.vervebuds_250_product_description);
        bundle.name = context.getString(R.string.vervebuds_250_name);
        bundle.iconResId = R.drawable.scan_vervebuds_250;
        bundle.setupImage = R.drawable.scan_vervebuds_250;
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds300);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device,context);
        // Takes the card list from the base class and drops the card with this identifier from it
        // in place before returning it.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Asks for headset and A2DP profile proxies only.
        return Sets.newHashSet(BluetoothProfile.HEADSET,BluetoothProfile.A2DP);
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // Null means no ring-phone bundle is offered for this model.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Zero stands for no background image resource.
        return 0;
    }

    @Override
    protected boolean deleteOnUnpair() {
        // True requests that the stored device record be removed when it is unpaired.
        return true;
    }

    @Override
    public String getHelpLink() {
        // Returns a plain model-name string, not a URL.
        return "Vervebuds 250";
    }


}
