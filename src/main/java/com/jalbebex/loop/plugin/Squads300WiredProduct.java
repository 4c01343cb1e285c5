/*
 * Supplies fixed texts and one image for the wired Squads 300 headset, with no color handling.
 * populateDevice leaves the device unchanged, so a device's name comes only from a friendlyName it
 * already holds. The search and found texts put the wired name into shared templates, and the
 * detail card list drops two cards inherited from the base class.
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

public class Squads300WiredProduct extends BaseWiredProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + Squads300WiredProduct.class.getSimpleName();
    
	/**
	 * Single model name, passed to the superclass with the product id "squads300_wired".
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Squads 300 Wired");
	
	public Squads300WiredProduct() {
		super(BtProductBundle.class, "squads300_wired", sModelNames);	
		
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	@Override
	protected void populateDevice(Context context,
			Device<BtProductBundle> device,
			Bundle extras) {
	 }

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.squads_300_wired_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// A stored friendly name wins; only a missing device or a missing name falls back to the
		// product name.
		if (device == null || device.friendlyName == null)
			return context.getString(R.string.squads_300_wired_name);
		else
			return device.friendlyName;
	}
	
	@Override
	public String getSearchTitle(Context context) {
		String deviceSearchStr = context
				.getString(R.string.device_search_string);
		// String.replace swaps every occurrence of "product" in the template for the wired name.
		return deviceSearchStr.replace("product", context.getString(R.string.squads_300_wired_name));

	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		// Each image lookup in this class returns this same drawable; the device and token are not
		// read.
		return R.drawable.scan_squads_wired;
	}

	@Override
	public int getImageId(Context context, String token) {
		return R.drawable.scan_squads_wired;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String token) {
		return R.drawable.scan_squads_wired;		
	}

	@Override
	public String getHelpLink() {
		return "Squads 300 Wired";
	}

	@Override
	public String getDeviceFoundText(Context context, String token) {
		String foundString = context.getString(R.string.device_found_string);
		// The token is ignored; the result is the found template with "product" replaced by the
		// wired name.
		return foundString.replace("product", context.getString(R.string.squads_300_wired_name));
		
	}

	/**
	 * @return null
	 */
	@Override
	public Product.RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public Product.OnboardBundle getOnboardBundle(Context context) {
		Product.OnboardBundle bundle = new Product.OnboardBundle();
		bundle.description = context.getString(R.string.sh731_product_description);
		bundle.name = context.getString(R.string.squads_300_wired_name);
		// The icon and setup image share the single wired drawable.
		bundle.iconResId = R.drawable.scan_squads_wired;
		bundle.setupImage = R.drawable.scan_squads_wired;
		
		bundle.enabled = true;
		
		return bundle;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
		// Removes two base cards: -1107296254, which the Bluetooth products also remove, and
		// -1107296255.
		CardUtils.removeCard(cards, -1107296254);
		CardUtils.removeCard(cards, -1107296255);
		return cards;
	}

}
