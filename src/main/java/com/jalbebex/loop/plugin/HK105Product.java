/*
 * Describes one Bluetooth product to the plugin framework by extending BaseBtProduct and returning
 * fixed resources. The constructor gives the base class the bundle class, a product key and a
 * one-entry model-name set. The name-based search and found texts are filled in from shared
 * templates. The other overrides return images, a help key, a new onboarding bundle, the base card
 * list less one card and the HEADSET and A2DP profiles. No instance state is kept.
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

public class HK105Product extends BaseBtProduct<BtProductBundle>  {

	private static final String TAG = "LoopUI." + HK105Product.class.getSimpleName();
	/**
	 * One model string, shared statically and passed to the base constructor.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("HK105");

	public HK105Product() {
		super(BtProductBundle.class, "HK105", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.hk105_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// Uses the name resource when the device or its friendlyName is null; otherwise returns
		// the friendlyName unchanged.
		if(device == null || device.friendlyName == null){
			return context.getString(R.string.hk105_name);
		} 
		return device.friendlyName;
	}

	@Override
	public String getSearchTitle(Context context) {
		// Replaces each case-sensitive "product" in the template with the name; a template lacking
		// that word is returned as is.
		return context.getString(R.string.device_search_string).replace("product",
						context.getString(R.string.hk105_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_hk105;
	}

	@Override
	public int getImageId(Context context, String model) {
		return R.drawable.scan_hk105;
	}

	@Override
	public String getHelpLink() {
		return "hk105";
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String model) {
		return R.drawable.scan_hk105;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String model) {
		return context.getString(R.string.device_found_string).replace("product",
						context.getString(R.string.hk105_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle onbBundle = new OnboardBundle();
		onbBundle.description = context.getString(R.string.hk105_product_description);
		onbBundle.name = context.getString(R.string.hk105_name);
		// Unlike H725Product and H730Product, the setup image here is the same scan drawable as
		// the icon.
		onbBundle.iconResId = R.drawable.scan_hk105;
		onbBundle.setupImage = R.drawable.scan_hk105;
		// This setup description resource is used only by this product.
		onbBundle.setupDescription = context.getString(R.string.hk105_setup_description);
		onbBundle.enabled = true;

		return onbBundle;
	}


	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
		// Drops the card with this id from the base card list before returning it.
		CardUtils.removeCard(cardList, -1107296254);
		return cardList;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}

	@Override
	protected void populateDevice(Context context,
			Device<BtProductBundle> device,
			BluetoothDeviceDelegate delegate, Bundle startBundle) {
	}

	/**
	 * Fixed at true for every device of this product.
	 */
	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}
}
