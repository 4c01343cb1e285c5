/*
 * Describes one Bluetooth product to the plugin framework by extending BaseBtProduct and filling
 * each query from fixed resources. The base class receives the bundle class, a product key and the
 * model-name set at construction. The overrides return names and texts, one drawable for the icon,
 * scan and detail images, and a help key. They also build a new onboarding bundle on each call,
 * remove one card from the base detail list, and request the HEADSET and A2DP proxies. No state
 * beyond the static model-name set is kept.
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

public class EscapePlusProduct extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI." + EscapePlusProduct.class.getSimpleName();
	private static final HashSet<String> sModelNames = Sets.newHashSet("Pulse Escape+");

	public EscapePlusProduct() {
		// The product key and the model-name entry are separate strings with different spellings;
		// each is passed exactly as written.
		super(BtProductBundle.class, "pulseEscape+", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.pulseEscapePlus_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// Returns the name resource unless a device with a non-null friendlyName is given, in
		// which case that stored name wins.
		if(device == null || device.friendlyName == null){
			return context.getString(R.string.pulseEscapePlus_name);
		} 
		return device.friendlyName;
	}

	@Override
	public String getSearchTitle(Context context) {
		return context.getString(R.string.pulseEscapePlus_search_string);
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_escapeplus;
	}

	@Override
	public int getImageId(Context context, String model) {
		return R.drawable.scan_escapeplus;
	}

	@Override
	public String getHelpLink() {
		return "pulseEscapePlus";
	}

	/**
	 * Always null here, so any caller of this override has to cope with a missing ring-phone
	 * bundle.
	 */
	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String model) {
		return R.drawable.scan_escapeplus;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String model) {
		return context.getString(R.string.pulseEscapePlus_found_string);
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle onbBundle = new OnboardBundle();
		onbBundle.description = context.getString(R.string.pulseEscapePlus_product_description);
		onbBundle.name = context.getString(R.string.pulseEscapePlus_name);
		onbBundle.iconResId = R.drawable.scan_escapeplus;
		onbBundle.setupImage = R.drawable.scan_escapeplus;
		// The same setup description resource is used by EscapeProduct.
		onbBundle
		.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
		onbBundle.enabled = true;

		return onbBundle;
	}


	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device,
		context);
		// Removes the card with this id from the base list before that list is returned.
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
	 * Fixed at true for this product; neither the device nor the context plays any part.
	 */
	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}
}
