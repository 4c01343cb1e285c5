/*
 * Describes one Bluetooth product to the plugin framework by extending BaseBtProduct with fixed
 * resources. The search and found texts are built by putting the product name into shared
 * templates. The setup image and setup description resources are also used by H730Product. The
 * other overrides return the name, images and help key, build a fresh onboarding bundle per call,
 * trim the base detail-card list and request the HEADSET and A2DP proxies, with no state beyond
 * the static model-name set.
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

public class H725Product extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI." + H725Product.class.getSimpleName();
	/**
	 * Two model strings, a bare one and a longer one, both handed to the base constructor.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("H725", "Motorola H725");

	public H725Product() {
		super(BtProductBundle.class, "H725", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.h725_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		if(device == null || device.friendlyName == null){
			return context.getString(R.string.h725_name);
		} 
		return device.friendlyName;
	}

	@Override
	public String getSearchTitle(Context context) {
		// String.replace swaps every case-sensitive occurrence of "product" in the template for
		// the name; a template "Searching for product" becomes "Searching for " plus the name, and
		// a template without that word comes back unchanged.
		return context.getString(R.string.device_search_string).replace("product",
						context.getString(R.string.h725_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_h725;
	}

	@Override
	public int getImageId(Context context, String model) {
		return R.drawable.scan_h725;
	}

	@Override
	public String getHelpLink() {
		return "h725";
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String model) {
		return R.drawable.scan_h725;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String model) {
		// Applies the same substitution as getSearchTitle, this time to the shared found-text
		// template.
		return context.getString(R.string.device_found_string).replace("product",
						context.getString(R.string.h725_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle onbBundle = new OnboardBundle();
		onbBundle.description = context.getString(R.string.h725_product_description);
		onbBundle.name = context.getString(R.string.h725_name);
		onbBundle.iconResId = R.drawable.scan_h725;
		// The setup image and description resources here are shared with H730Product.
		onbBundle.setupImage = R.drawable.h730_h725_setup_image;
		onbBundle
				.setupDescription = context.getString(R.string
				.headset_setup_description_h725);
		onbBundle.enabled = true;

		return onbBundle;
	}


	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device,
		context);
		// Removes the card with this id from the list the base class returns.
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

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}
}
