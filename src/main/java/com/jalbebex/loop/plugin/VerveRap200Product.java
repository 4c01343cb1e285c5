/*
 * Describes the VerveRap 200 Bluetooth headset to the product framework. The constructor registers
 * an id and one model name with BaseBtProduct, and every override answers a framework query with a
 * fixed value. Display text comes from string resources, and all image lookups return one drawable
 * whatever device or model is passed. Nothing is read from the connected device, and no method
 * changes a field, so each result depends only on its arguments and the app's resources.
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

public class VerveRap200Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + VerveRap200Product.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("VerveRap 200");

    /**
     * Registers with the base class under the id "ververap_200", using BtProductBundle as the
     * bundle type and the static model-name set holding only "VerveRap 200". Every instance passes
     * that same set object.
     */
    public VerveRap200Product() {
        super(BtProductBundle.class, "ververap_200", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDevice, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.verve_rap_200_name);
    }

    /**
     * A non-null friendlyName on the device is returned as it is, even when it is empty. A null
     * device or a null name falls back to the localized product name.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : context
                .getString(R.string.verve_rap_200_name);
    }

    /**
     * String.replace swaps every case-sensitive occurrence of the literal "product" in the search
     * template for the localized product name. A template without that word comes back unchanged.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.verve_rap_200_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * Neither argument is consulted; this overload and the two below return the drawable that
     * getOnboardBundle also uses for its icon and setup image.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_ververap_200;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_ververap_200;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_ververap_200;
    }

    /**
     * Built like the search title, but from the device-found template; modelName is ignored.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.verve_rap_200_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is created on each call, so a caller that edits it does not affect later
        // calls.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.verve_rap_200_product_description);
        onboardBundle.name = context.getString(R.string.verve_rap_200_name);
        onboardBundle.iconResId = R.drawable.scan_ververap_200;
        onboardBundle.setupImage = R.drawable.scan_ververap_200;
        onboardBundle.setupDescription = context
                .getString(R.string.headset_setup_description_ververap200);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Removes from the base class's card list the card that CardUtils matches to -1107296254,
        // then returns that same list object.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Builds a new set on each call holding the Android A2DP (media audio) and HEADSET (call
        // audio) profile constants.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is given; callers receive null.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Returns 0 instead of a drawable id; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        // Returns the model name as a plain key, not a URL.
        return "VerveRap 200";
    }
}
