/*
 * Describes one Bluetooth audio product to the plugin framework by overriding BaseBtProduct hooks.
 * Names, search and found texts, images and the onboarding bundle all come from string and
 * drawable resources, with the product name substituted into shared templates. The detail card
 * list is the base class's list with one card removed. Device population does nothing, and the
 * product asks for headset and A2DP profile proxies and for deletion on unpair.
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

public class MotobudsChargeProduct extends BaseBtProduct<BtProductBundle> {
	private static final String TAG = "LoopUI." + MotobudsChargeProduct.class.getSimpleName();
	/**
	 * Single-entry set handed to the base constructor together with the key "motobuds_charge";
	 * adding names here widens the set the base class receives.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Motobuds Charge");

	public MotobudsChargeProduct() {
		
		super(BtProductBundle.class, "motobuds_charge", sModelNames);
	}

	@Override
	public String getFriendlyName(Context appContext) {
		return appContext.getString(R.string.motobuds_charge_name);
	}

	@Override
	public String getFriendlyName(Context appContext, Device<?> device) {
		// A non-null device name wins over the resource name; a null device, or a device whose
		// friendlyName is null, falls back to the resource string.
		if(device != null && device.friendlyName != null) {
			return device.friendlyName;
		}
		
		return appContext.getString(R.string.motobuds_charge_name);
	}
	
	@Override
	public String getSearchTitle(Context appContext) {
		
		// String.replace swaps every occurrence of the literal word "product" in the template, so
		// a template containing it twice gets the name twice, and one without it comes back
		// unchanged.
		return appContext.getString(R.string.device_search_string).replace("product", 
				appContext.getString(R.string.motobuds_charge_name));
	}
	
	@Override
	public String getSearchSubTitle(Context appContext) {
		
		return appContext.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context appContext, Device<?> device) {
		
		return R.drawable.scan_motobuds_charge;
	}

	@Override
	public int getImageId(Context appContext, String modelName) {
		
		return R.drawable.scan_motobuds_charge;
	}

	@Override
	public int getDeviceDetailImageId(Context appContext, String modelName) {
		
		return R.drawable.scan_motobuds_charge ;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}
	
	@Override
	public String getDeviceFoundText(Context appContext, String modelName) {
		return appContext.getString(R.string.device_found_string).replace("product",
				appContext.getString(R.string.motobuds_charge_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context appContext) {
		
		OnboardBundle bundle = new OnboardBundle();
		
		bundle.description = appContext.getString(R.string.motobuds_charge_product_description);
		bundle.name = appContext.getString(R.string.motobuds_charge_name);
		bundle.iconResId = R.drawable.scan_motobuds_charge;
		bundle.setupImage = R.drawable.scan_motobuds_charge;
		bundle.setupDescription = appContext.getString(R.string.bluetooth_setup_description_vervebuds300);
		bundle.enabled = true;
		
		return bundle;
	}

	@Override
	public String getHelpLink() {
		return "Motobuds Charge";
	}
	
	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
		
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, appContext);
		// Drops from the base list the card tagged -1107296254, the same constant O2PlusProduct
		// passes when building its BatteryCard; the list from super is then returned.
		CardUtils.removeCard(cards, -1107296254);

		return cards;
	}
		
	@Override
	protected void populateDevice(Context appContext, Device<BtProductBundle> device, BluetoothDeviceDelegate deviceDelegate, Bundle extras) {
		
	}
	
	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		
		// Guava builds a new mutable HashSet of the two profile constants on each call.
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}

	@Override
	protected boolean deleteOnUnpair() {
		
		return true;
	}
		
	@Override
	public RingPhoneBundle getRingPhoneBundle(Context appContext) {
		return null;
	}
}
