/*
 * Describes one Bluetooth product to the plugin framework by extending BaseBtProduct and answering
 * its queries from fixed string and drawable resources. The constructor passes the bundle class, a
 * product key and the model-name set up to the base class. The overrides supply names, texts,
 * images and a help key, build a new onboarding bundle on each call, trim the base detail-card
 * list, and request the HEADSET and A2DP proxies. Only the static model-name set is kept as state,
 * so the calls can come in any order.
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

public class Escape800ANCProduct extends BaseBtProduct<BtProductBundle>  {

    private static final String TAG = "LoopUI." + Escape800ANCProduct.class.getSimpleName();
    /**
     * Single-entry model-name set, shared by all instances and handed to the base constructor.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Escape 800 ANC");
    public Escape800ANCProduct(){
        super(BtProductBundle.class, "Escape 800 ANC", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.Escape_800_ANC_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // A null device, or a device whose friendlyName is null, gets the name resource; a
        // non-null friendlyName is returned as stored, even one with no characters.
        if(device == null || device.friendlyName == null){
            return context.getString(R.string.Escape_800_ANC_name);
        }
        return device.friendlyName;
    }

    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.escape_800_anc_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * Ignores its arguments; this overload and the String one return the same drawable.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_escape_anc_800;
    }

    @Override
    public int getImageId(Context context, String model) {
        return R.drawable.scan_escape_anc_800;
    }

    @Override
    public String getHelpLink() {
        return "motoescape";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String model) {
        return R.drawable.scan_escape_anc_800;
    }

    /**
     * Returns 0, which is never a valid Android resource id.
     */
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getDeviceFoundText(Context context, String model) {
        return context.getString(R.string.escape_800_anc_found_string);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onbBundle = new OnboardBundle();
        onbBundle.description = context.getString(R.string.Escape_800_ANC_product_description);
        onbBundle.name = context.getString(R.string.Escape_800_ANC_name);
        onbBundle.iconResId = R.drawable.scan_escape_anc_800;
        onbBundle.setupImage = R.drawable.scan_escape_anc_800;
        onbBundle.setupDescription = context.getString(R.string.headset_setup_description);
        onbBundle.enabled = true;

        return onbBundle;
    }


    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);

        // Asks CardUtils to drop the card with this id from the list the base class built; that
        // same list is then returned.
        CardUtils.removeCard(cardList, -1107296254);

        return cardList;
    }

    /**
     * Guava builds a new mutable set on each call, so a caller that changes it affects no other
     * caller.
     */
    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
                                  BluetoothDeviceDelegate delegate, Bundle startBundle) {
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }
}
