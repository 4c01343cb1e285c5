/*
 * Describes wired headsets to the product framework as a catch-all product named "Others". It
 * extends BaseWiredProduct instead of the Bluetooth base, so populateDevice receives no Bluetooth
 * device and this class declares no profile proxies. Names are hard-coded literals rather than
 * string resources, so they stay the same in every locale, while descriptions and templates still
 * come from resources. Every image query returns the wired_headset drawable.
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

public class WiredHeadsetProduct extends BaseWiredProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + WiredHeadsetProduct.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Others");

    /**
     * Registers with the wired base class under the id "others", with BtProductBundle as the
     * bundle type and the static set holding only "Others".
     */
    public WiredHeadsetProduct() {
        super(BtProductBundle.class, "others", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return "Others";
    }

    /**
     * A non-null friendlyName on the device is returned, even if empty. Otherwise the literal
     * "Others" is returned, not a localized string.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : "Others";
    }

    /**
     * Every case-sensitive "product" in the template becomes the fixed literal "wiredHeadset",
     * which is not localized.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.device_search_string).replace("product", "wiredHeadset");
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device is ignored; all image lookups here and the onboarding bundle use the
     * wired_headset drawable.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.wired_headset;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.wired_headset;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.wired_headset;
    }

    /**
     * The device-found template gets the same "wiredHeadset" substitution; modelName is unused.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string).replace("product", "wiredHeadset");
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is built per call. Its name is a hard-coded literal, while the description
        // and setup text are read from resources.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = "wiredHeadset";
        onboardBundle.iconResId = R.drawable.wired_headset;
        onboardBundle.setupImage = R.drawable.wired_headset;
        onboardBundle.setupDescription = context
                .getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Takes the base class's card list, removes the card CardUtils matches to -1107296254, and
        // returns the same list object.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle; callers receive null.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 stands where a drawable id would go; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "wiredHeadset";
    }
}
