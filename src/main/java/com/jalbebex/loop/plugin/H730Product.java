/*
 * Describes one Bluetooth product to the plugin framework by overriding BaseBtProduct with fixed
 * resources. Its search and found texts come from shared templates with the product name put in.
 * Its onboarding setup image and description are the ones H725Product also uses. Each remaining
 * override returns a constant resource, a new onboarding bundle, the base card list less one card,
 * or a new HEADSET and A2DP profile set. The only state is the static model-name set.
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

public class H730Product extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI." + H730Product.class.getSimpleName();
	/**
	 * Two model strings go to the base constructor; the set is static and shared by all instances.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("H730", "Motorola H730");

	public H730Product() {
		super(BtProductBundle.class, "H730", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.h730_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// Falls back to the name resource for a null device or a null friendlyName; any other
		// friendlyName is returned as stored.
		if(device == null || device.friendlyName == null){
			return context.getString(R.string.h730_name);
		} 
		return device.friendlyName;
	}

	@Override
	public String getSearchTitle(Context context) {
		// Every "product" in the template is replaced, including inside longer words, so "Find
		// products" becomes "Find " plus the name plus "s".
		return context.getString(R.string.device_search_string).replace("product",
						context.getString(R.string.h730_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_h730;
	}

	@Override
	public int getImageId(Context context, String model) {
		return R.drawable.scan_h730;
	}

	@Override
	public String getHelpLink() {
		return "h730";
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String model) {
		return R.drawable.scan_h730;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String model) {
		return context.getString(R.string.device_found_string).replace("product",
						context.getString(R.string.h730_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle onbBundle = new OnboardBundle();
		onbBundle.description = context.getString(R.string.h730_product_description);
		onbBundle.name = context.getString(R.string.h730_name);
		onbBundle.iconResId = R.drawable.scan_h730;
		// The setup image and the setup description are the same resources that H725Product uses.
		onbBundle.setupImage = R.drawable.h730_h725_setup_image;
		onbBundle
				.setupDescription = context.getString(R.string
				.headset_setup_description_h725);
		onbBundle.enabled = true;

		return onbBundle;
	}


	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
		// Removes the card with this id from the base list, then returns that list.
		CardUtils.removeCard(cardList, -1107296254);
		return cardList;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// A new set is built on every call, so callers may change it freely.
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
