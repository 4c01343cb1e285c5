/*
 * Describes the Verve Rap 250 Bluetooth headset to the product framework. It mirrors the other
 * Verve products: the constructor hands an id and one model name to BaseBtProduct, and the
 * overrides return fixed values. Names and prompts are read from string resources, and every image
 * query returns one drawable no matter which device or model is asked about. The connected device
 * supplies nothing, and no method writes a field, so results depend only on arguments and
 * resources.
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

public class VerveRap250Product extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + VerveRap250Product.class.getSimpleName();

    /**
     * A list of supported device models.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Verve Rap 250");

    /**
     * Registers with the base class under the id "verve_rap_250", with BtProductBundle as the
     * bundle type and the static set holding only "Verve Rap 250". All instances share that set
     * object.
     */
    public VerveRap250Product() {
        super(BtProductBundle.class, "verve_rap_250", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate btDevice, Bundle deviceInfo) {
        // No information from the real device is needed.
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.verve_rap_250_name);
    }

    /**
     * Any non-null friendlyName stored on the device wins, including an empty string. Only a null
     * device or null name falls back to the localized product name.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        return device != null && device.friendlyName != null ? device.friendlyName : context
                .getString(R.string.verve_rap_250_name);
    }

    /**
     * Every case-sensitive "product" in the search template is replaced by the localized product
     * name. If the template has no such word, it is returned as it stands.
     */
    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.verve_rap_250_name));
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * The device is ignored; both getImageId overloads and getDeviceDetailImageId return the
     * drawable also used by the onboarding bundle.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_ververap_250;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelName) {
        return R.drawable.scan_ververap_250;
    }

    @Override
    public int getImageId(Context context, String modelName) {
        return R.drawable.scan_ververap_250;
    }

    /**
     * Uses the same substitution as the search title, applied to the device-found template;
     * modelName plays no part.
     */
    @Override
    public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.verve_rap_250_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A fresh bundle on each call means callers may change it without affecting later results.
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.verve_rap_250_product_description);
        onboardBundle.name = context.getString(R.string.verve_rap_250_name);
        onboardBundle.iconResId = R.drawable.scan_ververap_250;
        onboardBundle.setupImage = R.drawable.scan_ververap_250;
        onboardBundle.setupDescription = context
                .getString(R.string.headset_setup_description_ververap250);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {

        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // The base class builds the card list; the card CardUtils matches to -1107296254 is
        // removed, and that same list object is returned.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set on each call, naming the Android A2DP (media audio) and HEADSET (call audio)
        // profile constants.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is offered; the caller gets null.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 stands in place of a drawable id; Android never assigns 0 to a resource.
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "Verve Rap 250";
    }
}
