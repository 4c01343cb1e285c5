/*
 * Gives BaseWiredProduct everything specific to the Pulse 2: the product id and model-name set
 * through the constructor, and fixed strings and one drawable for the search, onboarding and
 * detail screens. Only getFriendlyName reads the device's own data. The detail card list is the
 * base class's list with two cards taken out.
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

public class Pulse2Product extends BaseWiredProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + Pulse2Product.class.getSimpleName();


    /**
     * Static one-element set of model names, passed to the base class together with the id
     * pulse_2.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Pulse 2");


	
	public Pulse2Product() {
        super(BtProductBundle.class,
                "pulse_2",
                sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.pulse_2_name);
	}
	
	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// A null device or a null friendlyName falls back to the packaged name; an empty
		// friendlyName is returned as is.
		if(device != null && device.friendlyName != null) {
			return device.friendlyName;
		}
		return context.getString(R.string.pulse_2_name);
	}
	
	@Override
	public String getSearchTitle(Context context) {
		String txt = context.getString(R.string.device_search_string);
		// replace swaps every case-sensitive occurrence of "product" for the name; a template
		// without that word comes back unchanged.
		return txt.replace("product",context.getString(R.string.pulse_2_name));
	}
	
	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}
	
	/**
	 * Both getImageId overloads and getDeviceDetailImageId ignore their arguments and return the
	 * same drawable.
	 */
	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_pulse_2;
	}
	
	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_pulse_2;
	}
	
	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_pulse_2;
	}
	
	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}
	
	@Override
	public String getDeviceFoundText(Context context, String modelName) {
        return context.getString(R.string.device_found_string)
                .replace("product", context.getString(R.string.pulse_2_name));
    }
	
	@Override
	public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onboardBundle = new OnboardBundle();
        // Name and icon are per product, but both descriptions use sh731 strings shared by all six
        // Pulse classes.
        onboardBundle.description = context.getString(R.string.sh731_product_description);
        onboardBundle.name = context.getString(R.string.pulse_2_name);
        onboardBundle.iconResId = R.drawable.scan_pulse_2;
        onboardBundle.setupImage = onboardBundle.iconResId;
        onboardBundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
        onboardBundle.enabled = true;
        return onboardBundle;
    }
	
	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device, final Context context) {
		// removeCard's result is not used, so the removal has to act on this list itself before it
		// is returned.
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        // drop the two cards the wired product doesn't show
        CardUtils.removeCard(cards, -1107296254);
        CardUtils.removeCard(cards, -1107296255);
		return cards;
	}

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
	protected void populateDevice(Context context, Device<BtProductBundle> pulseMiniDevice, Bundle b) {
	}
	
	/**
	 * Returns null, so callers must cope with a product that has no ring-phone bundle.
	 */
	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}
	
	@Override
	public String getHelpLink() {
		return "pulse 2";
	}
	
}
