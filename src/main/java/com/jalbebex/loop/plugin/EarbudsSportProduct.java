/*
 * Describes a wired earbuds model to BaseWiredProduct. The product key and a one-name model set go
 * to the base constructor. Every other override returns values drawn from this plugin's resources:
 * a localized friendly name, search and found texts formed by substituting that name into shared
 * templates, a single drawable, and a newly built onboarding bundle. The list of detail cards
 * comes from the base class and is trimmed before it is returned. The class keeps no mutable
 * instance state.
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

/**
 * Plugin for Moto BT Earbuds Sport.
 *
 */
public class EarbudsSportProduct extends BaseWiredProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + EarbudsSportProduct.class.getSimpleName();
    /**
     * One static set shared across instances; it holds the single model name given to the base
     * class.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Earbuds Sport");


    public EarbudsSportProduct() {
        super(BtProductBundle.class, "earbuds_sport", sModelNames);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.earbuds_sport_name);
    }

    @Override
    public String getFriendlyName(final Context context, final Device<?> device) {
        // Falls back to the localized name only when the device or its friendly name is null; an
        // empty stored name is still returned.
        if (device != null && device.friendlyName != null) {
            return device.friendlyName;
        } else {
            return context.getString(R.string.earbuds_sport_name);
        }
    }

    @Override
    public String getSearchTitle(final Context context) {
        // All case-sensitive matches of "product" are replaced. For instance, the template "Pair
        // your product" becomes "Pair your " plus the localized model name, and a template lacking
        // the word is returned unchanged.
        return context.getString(R.string.device_search_string).replace("product",
                context.getString(R.string.earbuds_sport_name));
    }

    @Override
    public String getSearchSubTitle(final Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Returns this drawable whatever device is passed, including null; the other two image
        // getters return it too.
        return R.drawable.scan_earbuds_sport;
    }

    @Override
    public int getImageId(Context context, String type) {
        return R.drawable.scan_earbuds_sport;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String type) {
        return R.drawable.scan_earbuds_sport;
    }

    @Override
    public String getDeviceFoundText(Context context, String type) {
        // Same template substitution as the search title, using the found-text template.
        return context.getString(R.string.device_found_string).replace("product",
                context.getString(R.string.earbuds_sport_name));
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle on every call, so a caller's edits never leak into later results.
        OnboardBundle onboardBundle = new OnboardBundle();
        // Description and setup text are shared with the other earbuds plugins; only the name and
        // images change.
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = context.getString(R.string.earbuds_sport_name);
        onboardBundle.iconResId = R.drawable.scan_earbuds_sport;
        onboardBundle.setupImage = R.drawable.scan_earbuds_sport;
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // The base list must exist before cards can be dropped; the same list is then returned.
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // Drop the base cards this product does not support, by card id
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
        return cards;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle config) {
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public String getHelpLink() {
        // Returned verbatim; unlike some plugins it has no space between the words.
        return "EarbudsSport";
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
