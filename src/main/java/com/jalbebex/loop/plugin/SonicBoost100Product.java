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

/**
 * Describes the Bluetooth model "Sonic Boost 100" through BaseBtProduct under the key
 * "sonic_boost_100". The constructor registers the key and the model-name set. The getters return
 * fixed names and drawables, or put the product name into the shared search and "found" templates.
 * Name lookups for a device fall back to the resource name when no name is set. Like the wired
 * products, it removes two card values from the base detail list, and it also asks for headset and
 * A2DP profile proxies.
 */
public class SonicBoost100Product extends BaseBtProduct<BtProductBundle> {
	private final static String TAG = "LoopUI." + SonicBoost100Product.class.getSimpleName();

	/**
	 * The model name contains spaces and capitals, while the key passed to the constructor is
	 * "sonic_boost_100".
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Sonic Boost 100");

	public SonicBoost100Product() {
		super(BtProductBundle.class, "sonic_boost_100", sModelNames);
	}

	@Override
	protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate delegate,
			Bundle b) {
		// no extra bundles at this point.
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.sonic_boost_100_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		String name;
		// A null device and a null friendlyName both give the resource name, and any non-null
		// value, even an empty string, is returned as is.
		if ((device == null) || (device.friendlyName == null)) {
			name = context.getString(R.string.sonic_boost_100_name);
		} else {
			name = device.friendlyName;
		}
		return name;
	}

	@Override
	public String getSearchTitle(Context context) {
		// Every literal, case-sensitive "product" in the template is replaced, and a template
		// without that word comes back unchanged.
		return context.getString(R.string.device_search_string).replace("product",
				context.getString(R.string.sonic_boost_100_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_sphere_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_sonic_boost_100;
	}

	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_sonic_boost_100;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_sonic_boost_100;
	}

	@Override
	public String getDeviceFoundText(Context context, String modelName) {
		return context.getString(R.string.device_found_string).replace("product",
				context.getString(R.string.sonic_boost_100_name));
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle bundle = new OnboardBundle();
		bundle.description = context.getString(R.string.sonic_boost_100_product_description);
		bundle.name = context.getString(R.string.sonic_boost_100_name);
		bundle.iconResId = R.drawable.scan_sonic_boost_100;
		bundle.setupImage = R.drawable.scan_sonic_boost_100;
		// Uses the generic headset_setup_description resource, not a product-specific setup string
		// like the sh731 or sh823b ones.
		bundle.setupDescription = context.getString(R.string.headset_setup_description);
		bundle.enabled = true;
		return bundle;
	}

	@Override
	public String getHelpLink() {
		return "Sonic Boost 100";
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		return null;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
		// Hide cards this product does not support
		CardUtils.removeCard(cards, -1107296254);
		// This second removal filters the list already changed by the first, the same pair of
		// values the Pulse products remove.
		CardUtils.removeCard(cards, -1107296255);
		return cards;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// Returns a newly built mutable set each time, holding the HEADSET and A2DP profile
		// constants.
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}
}
