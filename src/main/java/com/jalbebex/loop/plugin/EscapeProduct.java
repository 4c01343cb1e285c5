/*
 * Describes one Bluetooth product to the plugin framework by overriding BaseBtProduct with
 * constant resources and no per-device logic. The constructor registers the bundle class, a
 * product key and a one-entry model-name set with the base class. Every override after it either
 * looks up a string, returns a drawable id, or builds a small result such as the onboarding bundle
 * or the profile set. The trimmed detail-card list starts from whatever the base class builds.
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

public class EscapeProduct extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI." + EscapeProduct.class.getSimpleName();
	/**
	 * Single model-name entry, shared by all instances and passed to the base constructor.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Pulse Escape");

	public EscapeProduct() {
		super(BtProductBundle.class, "pulseEscape", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.pulseEscape_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// A null device or a null friendlyName falls back to the name resource; otherwise the
		// stored name is returned unchanged.
		if(device == null || device.friendlyName == null){
			return context.getString(R.string.pulseEscape_name);
		} 
		return device.friendlyName;
	}

	@Override
	public String getSearchTitle(Context context) {
		return context.getString(R.string.pulseEscape_search_string);
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_escape;
	}

	/**
	 * Returns the same drawable as the Device overload for any model string, null included, since
	 * the argument is never read.
	 */
	@Override
	public int getImageId(Context context, String model) {
		return R.drawable.scan_escape;
	}

	@Override
	public String getHelpLink() {
		// This help key is shared with Escape800ANCProduct.
		return "motoescape";
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String model) {
		return R.drawable.scan_escape;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String model) {
		return context.getString(R.string.pulseEscape_found_string);
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle onbBundle = new OnboardBundle();
		onbBundle.description = context.getString(R.string.pulseEscape_product_description);
		onbBundle.name = context.getString(R.string.pulseEscape_name);
		onbBundle.iconResId = R.drawable.scan_escape;
		// The icon and the setup image use the same drawable.
		onbBundle.setupImage = R.drawable.scan_escape;
		onbBundle
		.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
		onbBundle.enabled = true;

		return onbBundle;
	}


	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device,
		context);
		// Takes the base card list and removes the entry with this id before returning it.
		CardUtils.removeCard(cardList, -1107296254);
		
		return cardList;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// A new Guava HashSet on each call, holding the HEADSET and A2DP profile constants.
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}

	@Override
	protected void populateDevice(Context context,
			Device<BtProductBundle> device,
			BluetoothDeviceDelegate delegate, Bundle startBundle) {
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}
}
