/*
 * Describes the VerveRap 105 headset in the same way as the 100 model: fixed strings from shared
 * templates, a single image, onboarding text, and the HEADSET and A2DP profiles. populateDevice
 * does nothing, so discovery bundles leave the device unchanged. The detail card list is the base
 * class list with two cards removed, by ids -1107296254 and -1107296255.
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

public class VerveRap105Product extends BaseBtProduct<BtProductBundle> {
    public VerveRap105Product() {
        // sModelNames is declared below, but static initialization finishes before any instance is
        // built, so the set is ready when passed to the base class.
        super(BtProductBundle.class, "ververap_105", sModelNames);
    }

    private static final String TAG = "LoopUI." + VerveRap105Product.class.getSimpleName();

    private static final HashSet<String> sModelNames = Sets.newHashSet("VerveRap 105");

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.verve_rap_105_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        if(device != null && device.friendlyName != null) return device.friendlyName;

        return context.getString(R.string.verve_rap_105_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        // Every case-sensitive occurrence of "product" in the template becomes the product name.
        return context.getString(R.string.device_search_string).replace("product", context.getString(R.string.verve_rap_105_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_ververap_105;
    }

    @Override
    public int getImageId(Context context, String productName) {
        return R.drawable.scan_ververap_105;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String productName) {
        return R.drawable.scan_ververap_105;
    }

    @Override
    public String getDeviceFoundText(Context context, String productName) {
        // The same "product" substitution as getSearchTitle, on the found-text template.
        return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.verve_rap_105_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.verve_rap_100_product_description);
        onboardBundle.name = context.getString(R.string.verve_rap_105_name);
        onboardBundle.iconResId = R.drawable.scan_ververap_105;
        onboardBundle.setupImage = R.drawable.scan_ververap_105;
        onboardBundle.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate delegate, Bundle bundle) {
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
        // Removes two cards from the base class list: -1107296254, the id VerveMeProduct gives its
        // battery card, and -1107296255, the id it gives its help card. An id that is absent from
        // the list is handed to removeCard all the same.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, appContext);

        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);

        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public String getHelpLink() {
        return "Verve Rap 105";
    }

}
