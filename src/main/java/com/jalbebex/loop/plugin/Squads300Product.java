/*
 * Supplies the Squads 300 headset's names, search and found texts, images, onboarding bundle and
 * detail cards, each chosen by a color code. mColorType holds a pending choice from setColorType:
 * -1 means none, 1 picks blue, 2 picks pink, and any other value falls back to blue.
 * populateDevice writes a pending code into a device whose stored code is 0, sets its friendly
 * name, then resets the pending code to -1. The search and found texts fill the color's name into
 * shared templates.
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

public class Squads300Product extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI." + Squads300Product.class.getSimpleName();
    /**
     * Pending color code: -1 until setColorType runs, and set back to -1 after populateDevice uses
     * it.
     */
    private int mColorType = -1;
    
	/**
	 * Single model name, passed to the superclass with the product id "squads_300".
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Squads 300");
	
	public Squads300Product() {
		super(BtProductBundle.class, "squads_300", sModelNames);	
		
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	@Override
	protected void populateDevice(Context context,
			Device<BtProductBundle> device, BluetoothDeviceDelegate delegate,
			Bundle extras) {
		// Apply the pending color choice once to a device that has none yet
		if (device.slowBundle.colorType == 0  && mColorType != -1) {
			// Store the code first, so the name chosen below follows the device's own code.
			device.slowBundle.colorType = mColorType;
			
			// Codes other than 1 and 2 get the blue name.
			if (device.slowBundle.colorType == 1) 
				device.friendlyName = context.getString(R.string.squads_300_blue_friendly_name);
			else if (device.slowBundle.colorType == 2)
				device.friendlyName = context.getString(R.string.squads_300_pink_friendly_name);
			else
				device.friendlyName = context.getString(R.string.squads_300_blue_friendly_name);
			
			// The choice is used up here: a second device populated with code 0 keeps code 0,
			// because the pending code is now -1.
			mColorType = -1;
		}
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		// A new set on each call, holding the A2DP and HEADSET profile ids.
		return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
	}

	@Override
	public String getFriendlyName(Context context) {
		// Reads only the pending code, so after populateDevice has consumed it this returns the
		// blue name.
		if (mColorType == 1) 
			return context.getString(R.string.squads_300_blue_friendly_name);
		else if (mColorType == 2)
			return context.getString(R.string.squads_300_pink_friendly_name);
		else
			return context.getString(R.string.squads_300_blue_friendly_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// Without a device bundle the pending choice picks the name. Otherwise the device's
		// stored color does.
		int colorType = (device == null || device.slowBundle == null)
				? mColorType : device.slowBundle.colorType;
		// Example: a device bundle with colorType 2 gets the pink name whatever the pending code
		// is.
		if (colorType == 1) 
			return context.getString(R.string.squads_300_blue_friendly_name);
		else if (colorType == 2)
			return context.getString(R.string.squads_300_pink_friendly_name);
		else
			return context.getString(R.string.squads_300_blue_friendly_name);
	}
	
	@Override
	public String getSearchTitle(Context context) {
		String deviceSearchStr = context
				.getString(R.string.device_search_string);
		// String.replace swaps every occurrence of "product" in the template for the chosen
		// color's friendly name.
		if (mColorType == 1) 
			return deviceSearchStr.replace("product", context.getString(R.string.squads_300_blue_friendly_name));
		else if (mColorType == 2)
			return deviceSearchStr.replace("product", context.getString(R.string.squads_300_pink_friendly_name));
		else
			return deviceSearchStr.replace("product", context.getString(R.string.squads_300_blue_friendly_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		// Fixed subtitle that does not depend on the color.
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		if (device == null || device.slowBundle == null) {
			// No device bundle, so the pending code decides, matching getImageId(Context, String).
			if (mColorType == 1) 
				return R.drawable.scan_squads_300_blue;
			else if (mColorType == 2)
				return R.drawable.scan_squads_300_pink;
			else
				return R.drawable.scan_squads_300_blue;
				
		} else {
			// The stored code decides; 0, meaning not yet colored, falls to the blue image.
			if (device.slowBundle.colorType == 1) 
				return R.drawable.scan_squads_300_blue;
			else if (device.slowBundle.colorType == 2)
				return R.drawable.scan_squads_300_pink;
			else
				return R.drawable.scan_squads_300_blue;
		}
		
	}

	@Override
	public int getImageId(Context context, String token) {
		// The token is not read; only the pending code picks the image.
		if (mColorType == 1) 
			return R.drawable.scan_squads_300_blue;
		else if (mColorType == 2)
			return R.drawable.scan_squads_300_pink;
		else
			return R.drawable.scan_squads_300_blue;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String token) {
		// Case-sensitive: a token containing "pink" gets the pink image, while "Pink" falls
		// through to blue.
		if (token.contains("pink")) {
			return R.drawable.scan_squads_300_pink;
		} else {
			return R.drawable.scan_squads_300_blue;
		}
			
	}

	@Override
	public String getHelpLink() {
		return "Squads 300";
	}

	@Override
	public String getDeviceFoundText(Context context, String token) {
		String foundString = context.getString(R.string.device_found_string);
		// Same substitution as getSearchTitle, applied to the found template; the token is
		// ignored.
		if (mColorType == 1) 
			return foundString.replace("product", context.getString(R.string.squads_300_blue_friendly_name));
		else if (mColorType == 2)
			return foundString.replace("product", context.getString(R.string.squads_300_pink_friendly_name));
		else
			return foundString.replace("product", context.getString(R.string.squads_300_blue_friendly_name));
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
		bundle.description = context.getString(R.string.squads_300_product_description);
		bundle.name = context.getString(R.string.squads_300_name);
		// The icon and setup image always use the same drawable, picked by the pending code.
		if (mColorType == 1) {
			bundle.iconResId = R.drawable.scan_squads_300_blue;
			bundle.setupImage = R.drawable.scan_squads_300_blue;
		} else if (mColorType == 2) {
			bundle.iconResId = R.drawable.scan_squads_300_pink;
			bundle.setupImage = R.drawable.scan_squads_300_pink;
		} else {
			bundle.iconResId = R.drawable.scan_squads_300_blue;
			bundle.setupImage = R.drawable.scan_squads_300_blue;
		}
		bundle.setupDescription = context.getString(R.string.headset_setup_description);
		bundle.enabled = true;
		
		return bundle;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
		// Takes the base class's card list and removes the card identified by -1107296254 before
		// returning it.
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
		CardUtils.removeCard(cards, -1107296254);
		return cards;
	}
	/**
	 * Returns the pending code, which is -1 once populateDevice has applied it.
	 */
	public int getColorType() {
		return mColorType;
	}

	/**
	 * Must be called before populateDevice for the color to reach a device; a later call replaces
	 * any earlier pending code.
	 */
	public void setColorType(int mColorType) {
		this.mColorType = mColorType;
	}
}
