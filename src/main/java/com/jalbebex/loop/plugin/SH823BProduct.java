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
 * Describes the Bluetooth model "OBTE2003" through BaseBtProduct, under the key "obte2003", with
 * its own sh823b names, images and onboarding text. The constructor registers the key and
 * model-name set. The getters return fixed resources, or put the product name into the shared
 * search and "found" templates. getDeviceDetailCards removes one card from the base list, and
 * getBluetoothProfileProxies asks for the headset and A2DP profiles. populateDevice takes the
 * device delegate but leaves the device unchanged.
 */
public class SH823BProduct extends BaseBtProduct<BtProductBundle> {

	private final static String TAG = "LoopUI." + SH823BProduct.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet("OBTE2003");

	public SH823BProduct() {
		super(BtProductBundle.class, "obte2003", sModelNames);
	}

	@Override
	protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate delegate,
			Bundle b) {
		// no extra bundles at this point.
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.sh823b_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		String name;
		// The resource name is used only when the device or its friendlyName is null, so a device
		// named "" keeps that empty name.
		if ((device == null) || (device.friendlyName == null)) {
			name = context.getString(R.string.sh823b_name);
		} else {
			name = device.friendlyName;
		}
		return name;
	}

	@Override
	public String getSearchTitle(Context context) {
		return context.getString(R.string.device_search_string).replace("product", context.getString(R.string.sh823b_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_sh823b;
	}

	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_sh823b;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_sh823b;
	}

	@Override
	public String getDeviceFoundText(Context context, String modelName) {
		// modelName is not read, and every literal, case-sensitive "product" in the template
		// becomes the sh823b_name string.
		return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.sh823b_name));
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle bundle = new OnboardBundle();
		// Unlike SH731Product, both the description and the setup text come from sh823b-specific
		// resources.
		bundle.description = context.getString(R.string.sh823b_product_description);
		bundle.name = context.getString(R.string.sh823b_name);
		bundle.iconResId = R.drawable.scan_sh823b;
		bundle.setupImage = R.drawable.scan_sh823b;
		bundle.setupDescription = context.getString(R.string.headset_setup_description_sh823b);
		bundle.enabled = true;
		return bundle;
	}

	@Override
	public String getHelpLink() {
		return "SH823B";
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
		// Hide a card this product does not support
		CardUtils.removeCard(cards, -1107296254);
		return cards;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// Each call returns a fresh mutable set of the two profile constants, HEADSET and A2DP.
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}
}
