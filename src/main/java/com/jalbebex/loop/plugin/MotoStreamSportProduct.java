/*
 * Describes the Stream Sport Bluetooth product, and its mono variant, to the base product class.
 * Its search and found texts come from dedicated resources, and a single drawable serves every
 * image lookup and the onboarding screens. The detail cards are the base list with one fixed card
 * removed, and the requested profiles are headset and A2DP. Each method returns a constant or a
 * resource lookup, and no state is shared between calls.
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

public class MotoStreamSportProduct extends BaseBtProduct<BtProductBundle> {

    private final static String TAG = "LoopUI." + MotoStreamSportProduct.class.getSimpleName();

    /**
     * Two model names map to this product, and both are passed to the base constructor with the
     * "streamSport" key.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Stream Sport", "Stream Sport Mono");

    public MotoStreamSportProduct() {
        super(BtProductBundle.class, "streamSport", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.motostreamsport_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Any non-null stored name, even an empty one, is returned unchanged. Only a null device
        // or null name falls back to the resource string.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.motostreamsport_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // A dedicated resource is used, so no "product" placeholder is replaced here.
        return context.getString(R.string.motostreamsport_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // The arguments are ignored, and every image request for either model name returns the
        // same drawable.
        return R.drawable.scan_stream_sport;
    }

    @Override
    public int getImageId(Context context, String modelNumber) {
        return R.drawable.scan_stream_sport;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String modelNumber) {
        return R.drawable.scan_stream_sport;
    }

    @Override
    public String getDeviceFoundText(Context context, String str) {
        // The str argument is not used, and the found text is fixed for the product.
        return context.getString(R.string.motostreamsport_found_string);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        final OnboardBundle pb = new OnboardBundle();
        pb.description = context.getString(R.string.motostreamsport_product_description);
        pb.name = context.getString(R.string.motostreamsport_name);
        pb.iconResId = R.drawable.scan_stream_sport;
        pb.setupImage = R.drawable.scan_stream_sport;
        pb.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        pb.enabled = true;
        return pb;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Takes the card list from the base class, drops the card with this fixed id, and returns
        // the list.
        List<BaseDeviceDetailCard> ret = super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(ret, -1107296254);
        return ret;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Guava creates a new mutable set on each call, holding the headset and A2DP profiles.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // No background is named, since 0 is never an Android resource id.
        return 0;
    }

    /**
     * The delegate and bundle are not read, so the device keeps only what the base class gives it.
     */
    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate delegate, Bundle bundle) {

    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public String getHelpLink() {
        return "motostreamsport";
    }
}
