/*
 * Describes one Bluetooth speaker model to the BaseBtProduct framework. The constructor registers
 * a plugin key and a model name, and the overrides supply the strings, drawables, onboarding data,
 * detail cards and Bluetooth profiles for the model. Text methods read localized resources from
 * the given Context and put the model's display name into shared templates. The detail card list
 * is the base class's list with one card always removed and a second removed depending on a remote
 * config value.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SonicSub500Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + SonicSub500Product.class.getSimpleName();

    /**
     * A single mutable set, shared by every instance and handed to the base constructor, so any
     * change to it is seen by all of them.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Sonic Sub 500");

    public SonicSub500Product() {
        // The key passed here matches the string that getHelpLink returns.
        super(BtProductBundle.class, "sonic_sub_500", sModelNames);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    protected void populateDevice(Context ctx, Device<BtProductBundle> dvc, BluetoothDeviceDelegate dlgt, Bundle data) {

    }

    @Override
    public String getFriendlyName(Context ctx) {
        return ctx.getString(R.string.sonic_sub_500_name);
    }

    @Override
    public String getFriendlyName(Context ctx, Device<?> dvc) {
        // An empty friendlyName is not null, so it is returned as it is. Only a null device or a
        // null name falls back to the resource name.
        if (dvc != null && dvc.friendlyName != null) {
            return dvc.friendlyName;
        }
        return ctx.getString(R.string.sonic_sub_500_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        String resultString = context.getString(R.string.device_search_string);
        // Every case-sensitive occurrence of "product" is replaced, so "Searching for product"
        // would become "Searching for " plus the model name. A template without the word is
        // returned unchanged.
        resultString = resultString.replace("product",
                context.getString(R.string.sonic_sub_500_name));
        return resultString;
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context
                .getString(R.string.moto_sphere_prod_ensure_pair_string);
    }

    @Override
    public int getBackgroudImageId(Device<?> dvc) {
        // 0 is not a valid Android resource id, so no background drawable is named.
        return 0;
    }

    @Override
    public int getImageId(Context con, Device<?> device) {
        return R.drawable.scan_sonicsub_500;
    }

    @Override
    public int getImageId(Context con, String address) {
        return R.drawable.scan_sonicsub_500;
    }

    @Override
    public int getDeviceDetailImageId(Context con, String address) {
        return R.drawable.scan_sonicsub_500;
    }

    @Override
    public String getDeviceFoundText(Context con, String address) {
        String resultString = con
                .getString(R.string.device_found_string);
        resultString = resultString.replace(
                "product",
                con.getString(R.string.sonic_sub_500_name));
        return resultString;
    }

    @Override
    public String getHelpLink() {
        return "sonic_sub_500";
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.iball_decibel_product_description);
        bundle.name = context.getString(R.string.sonic_sub_500_name);
        bundle.iconResId = R.drawable.scan_sonicsub_500;
        bundle.setupImage = R.drawable.scan_sonicsub_500;
        bundle.setupDescription = context
                .getString(R.string.headset_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle exists for this model, and callers receive null.
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context){
        List<BaseDeviceDetailCard>cards = super.getDeviceDetailCards(device, context);
        // The list comes from the base class and removeCard's result is ignored, so the cards are
        // dropped from that same list before it is returned.
        CardUtils.removeCard(cards,-1107296254 );
        // The help card is shown only when enabled in remote config
        if (FirebaseRemoteConfig.getInstance().getLong("sonic_sub_help_enable") == 0) {
            // FirebaseRemoteConfig.getLong yields 0 when the key has no value, so this card is
            // removed unless a nonzero number has been fetched and activated. Any nonzero value
            // keeps it, including a negative one.
            CardUtils.removeCard(cards,-1107296255 );}
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.HEADSET,
                BluetoothProfile.A2DP);
    }
}
