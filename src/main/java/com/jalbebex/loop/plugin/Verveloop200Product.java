/*
 * Describes the Verveloop 200 Bluetooth headset to the product framework. The constructor hands
 * BaseBtProduct an id and one model name, and the overrides return fixed values. Unlike the
 * template-based products, the search title and found text are read whole from their own string
 * resources, with no word substitution. All image queries give one drawable. The device is never
 * read and no method writes a field.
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

public class Verveloop200Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Verveloop200Product.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets
            .newHashSet("Verveloop 200");

    /**
     * Registers with the base class under the id "Verveloop 200", which matches the only entry in
     * the static model-name set, with BtProductBundle as the bundle type.
     */
    public Verveloop200Product() {
        super(BtProductBundle.class, "Verveloop 200", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDevice, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.Verveloop_200_name);
    }

    /**
     * A non-null friendlyName on the device is used as it is, even when empty. Otherwise,
     * including for a null device, the localized product name is returned.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : context.getString(R.string.Verveloop_200_name);
    }

    /**
     * Read directly from a dedicated resource, so no substitution of "product" takes place.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.verveloop_200_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device is ignored; every image lookup in this class returns the same drawable as the
     * onboarding icon.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_verveloop200;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop200;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_verveloop200;
    }

    /**
     * A dedicated resource is returned as it is; modelName is not consulted.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.verveloop_200_found_string);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is made on each call, so a caller's edits do not carry over.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context
                .getString(R.string.Verveloop_200_product_description);
        onboardBundle.name = context.getString(R.string.Verveloop_200_name);
        onboardBundle.iconResId = R.drawable.scan_verveloop200;
        onboardBundle.setupImage = R.drawable.scan_verveloop200;
        // Setup text is taken from a general Bluetooth setup resource rather than a
        // product-specific one.
        onboardBundle
                .setupDescription = context.getString(R.string
                .bluetooth_setup_description_red_and_blue);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // The base class supplies the cards; the one CardUtils matches to -1107296254 is removed,
        // and the same list object is returned.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Returns a new set per call with the Android A2DP (media audio) and HEADSET (call audio)
        // profile constants.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is provided; callers receive null.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 replaces a drawable id; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "verveloop200";
    }
}
