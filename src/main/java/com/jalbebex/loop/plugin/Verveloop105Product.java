/*
 * Describes the Verve Loop 105 Bluetooth headset to the product framework. The constructor passes
 * BaseBtProduct an id and a single model name, and each override returns a fixed answer. Text
 * comes from string resources, with search and found prompts made by putting the product name into
 * shared templates. Image queries all yield one drawable. The device is never read and no method
 * writes a field, so results depend only on arguments and resources.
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

public class Verveloop105Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Verveloop105Product.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets
            .newHashSet("Verve Loop 105");

    /**
     * Registers with the base class under the id "verveloop_105", with BtProductBundle as the
     * bundle type and the static set holding only "Verve Loop 105". That one set object is shared
     * by every instance.
     */
    public Verveloop105Product() {
        super(BtProductBundle.class, "verveloop_105", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDevice, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.Verveloop_105_name);
    }

    /**
     * Returns the device's friendlyName whenever it is non-null, an empty string included. A null
     * device or a null name yields the localized product name instead.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : context
                .getString(R.string.Verveloop_105_name);
    }

    /**
     * String.replace substitutes the localized name for each case-sensitive "product" in the
     * search template. A template lacking the word is returned unchanged.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.Verveloop_105_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device argument is unused; this and the two following image lookups all give the
     * drawable used for the onboarding icon and setup image.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_verveloop_105;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop_105;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop_105;
    }

    /**
     * Same substitution as the search title, applied to the device-found template; the model name
     * passed in is ignored.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.Verveloop_105_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is built on every call, so callers may modify it freely.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context
                .getString(R.string.Verveloop_105_product_description);
        onboardBundle.name = context.getString(R.string.Verveloop_105_name);
        onboardBundle.iconResId = R.drawable.scan_verveloop_105;
        onboardBundle.setupImage = R.drawable.scan_verveloop_105;
        // The setup text comes from a general Bluetooth setup resource, not one named for this
        // product.
        onboardBundle
                .setupDescription = context.getString(R.string
                .bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Drops the card that CardUtils matches to -1107296254 from the list the base class built,
        // and returns that same list object.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A fresh set per call, holding the Android A2DP (media audio) and HEADSET (call audio)
        // profile constants.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle exists for this product; null is returned.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 is returned instead of a drawable id; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "verveloop105";
    }
}
