/*
 * Describes one Bluetooth speaker product to the plugin framework. The base class receives the
 * bundle class, the model name and the set of model names this product matches, and this subclass
 * supplies the texts, images, onboarding values, detail cards and Bluetooth profiles that the UI
 * asks for. Text lookups read string resources through the given Context, and the search and found
 * texts replace the word "product" in a shared template with this product's display name.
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

public class DecibelProduct extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI."
			+ DecibelProduct.class.getSimpleName();
	/**
	 * The set of model names handed to the base class holds a single entry, the same string passed
	 * as the model name.
	 */
	private static final HashSet<String> sModelNames = Sets
			.newHashSet(new String[] { "iBall Decibel" });

	public DecibelProduct() {
		super(BtProductBundle.class, "iBall Decibel", sModelNames);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.iball_decibel_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> bDevice) {

		// A stored friendly name on the device is used first. When the device is null or has no
		// friendly name, the name comes from the string resource.
		if (bDevice != null && bDevice.friendlyName != null) {
			return bDevice.friendlyName;
		}

		return context.getString(R.string.iball_decibel_name);
	}

	@Override
	public String getSearchTitle(Context context) {
		// String.replace swaps every occurrence of the literal word "product" in the template for
		// the display name, so one template can serve every product.
		return context.getString(R.string.device_search_string).replace(
				"product",
				context.getString(R.string.iball_decibel_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_iball_decibel;
	}

	@Override
	public int getImageId(Context context, String address) {
		return R.drawable.scan_iball_decibel;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String address) {
		return R.drawable.scan_iball_decibel;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		// Zero is returned where a drawable id is expected, so no background image resource is
		// supplied.
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context context, String address) {
		return context.getString(R.string.device_found_string).replace(
				"product",
				context.getString(R.string.iball_decibel_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle values = new OnboardBundle();

		values.description = context
				.getString(R.string.iball_decibel_product_description);
		values.name = context.getString(R.string.iball_decibel_name);
		values.iconResId = R.drawable.scan_iball_decibel;
		values.setupImage = R.drawable.scan_iball_decibel;
		values.setupDescription = context
				.getString(R.string.bluetooth_setup_description_red_and_blue);
		values.enabled = true;

		return values;
	}
	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(
			Device<?> bluetoothDevice, Context context) {
		// Starts from the base class card list and removes the card that matches the fixed id
		// given to CardUtils.removeCard. The result is the base list minus that one card.
		List<BaseDeviceDetailCard> deviceDetailCards = super
				.getDeviceDetailCards(bluetoothDevice, context);
		CardUtils.removeCard(deviceDetailCards,
				-1107296254);
		return deviceDetailCards;

	}

	/**
	 * Left empty: no product-specific fields are filled from the delegate or the extras.
	 */
	@Override
	protected void populateDevice(Context context,
			Device<BtProductBundle> bluetoothDevice,
			BluetoothDeviceDelegate delegate, Bundle extras) {

	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context context) {
		// Returns null, so this product supplies no ring-phone bundle.
		return null;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// Asks for headset and A2DP profile proxies. A new set is built on each call.
		return Sets.newHashSet(BluetoothProfile.HEADSET,
				BluetoothProfile.A2DP);
	}

	@Override
	public String getHelpLink() {
		// The help link is a plain key string and not a URL.
		return "Decibel";
	}
}
