/*
 * Describes the Verveloop 500 ANC Bluetooth headset to the product framework. It covers two model
 * names at once, and every method answers identically for both, since none looks at which model
 * was found. Search and found prompts come whole from dedicated string resources, and all image
 * queries return one drawable. Nothing is read from the connected device, and no method writes a
 * field.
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

public class Verveloop500ANCProduct extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Verveloop500ANCProduct.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets
            .newHashSet("Verveloop 500 ANC-EP", "Verveloop 500 ANC");

    /**
     * Registers with the base class under the id "verveloop500_anc", with BtProductBundle as the
     * bundle type. The static set holds both "Verveloop 500 ANC-EP" and "Verveloop 500 ANC", so
     * both share this product's answers.
     */
    public Verveloop500ANCProduct() {
        super(BtProductBundle.class, "verveloop500_anc", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDevice, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.verveloop_500_anc_name);
    }

    /**
     * The device's friendlyName is returned when non-null, empty included. A null device or null
     * name gives the localized product name.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : context.getString(R.string.verveloop_500_anc_name);
    }

    /**
     * Read from a dedicated resource, with no "product" substitution.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.verveloop_500_anc_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device is unused; both model variants get the same drawable here and in the two lookups
     * below.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_verveloop500_anc;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop500_anc;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop500_anc;
    }

    /**
     * The modelName argument is ignored, so "ANC-EP" and "ANC" both get the same text.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.verveloop_500_anc_found_string);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle on every call, so callers may change it safely for later calls.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context
                .getString(R.string.verveloop_500_anc_product_description);
        onboardBundle.name = context.getString(R.string.verveloop_500_anc_name);
        onboardBundle.iconResId = R.drawable.scan_verveloop500_anc;
        onboardBundle.setupImage = R.drawable.scan_verveloop500_anc;
        // Setup text comes from the general headset setup resource rather than one named for this
        // product.
        onboardBundle
                .setupDescription = context.getString(R.string
                .headset_setup_description);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Removes the card that CardUtils matches to -1107296254 from the base class's list, and
        // returns that same list object.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set per call holding the Android A2DP (media audio) and HEADSET (call audio)
        // profile constants.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle; null is returned.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 is returned instead of a drawable id; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "verveloo500ANC";
    }
}
