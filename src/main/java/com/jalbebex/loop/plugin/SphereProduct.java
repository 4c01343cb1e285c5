/*
 * Supplies the Sphere speaker's names, search and found texts, images, onboarding bundle and
 * detail cards, each chosen by a color code. mColorType holds a pending choice set through
 * setColorType: -1 means none, 1 picks black, 2 picks white, and any other value falls back to
 * black. populateDevice copies a pending code into a device whose stored code is 0, names the
 * device, then resets the pending code to -1. Methods given a device with a bundle use that
 * device's stored code, and the other methods read the pending code.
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

public class SphereProduct extends BaseBtProduct<BtProductBundle> {

    private static final String TAG = "LoopUI." + SphereProduct.class.getSimpleName();
    /**
     * Pending color code: -1 until setColorType is called, and set back to -1 once populateDevice
     * has applied it to a device.
     */
    private int mColorType = -1;
    
	/**
	 * Single model name, passed to the superclass together with the product id.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Sphere");
	
	public SphereProduct() {
		super(BtProductBundle.class, "Sphere", sModelNames);	
		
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
			// Store the code before naming, so the name below follows the device's own code.
			device.slowBundle.colorType = mColorType;
			
			// Codes other than 1 and 2 fall back to the black name.
			if (device.slowBundle.colorType == 1) 
				device.friendlyName = context.getString(R.string.sphere_speaker_black_friendly_name);
			else if (device.slowBundle.colorType == 2)
				device.friendlyName = context.getString(R.string.sphere_speaker_white_friendly_name);
			else
				device.friendlyName = context.getString(R.string.sphere_speaker_black_friendly_name);
			
			// Clearing the choice keeps it from spreading: after setColorType(2), only the first
			// device populated with code 0 becomes white.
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
		// Reads only the pending code, so once populateDevice has reset it to -1 this returns the
		// black name.
		if (mColorType == 1) 
			return context.getString(R.string.sphere_speaker_black_friendly_name);
		else if (mColorType == 2)
			return context.getString(R.string.sphere_speaker_white_friendly_name);
		else
			return context.getString(R.string.sphere_speaker_black_friendly_name);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		// Without a device bundle the pending choice picks the name. Otherwise the device's
		// stored color does.
		int colorType = (device == null || device.slowBundle == null)
				? mColorType : device.slowBundle.colorType;
		// Example: a device bundle with colorType 2 yields the white name even when the pending
		// code is 1.
		if (colorType == 1) 
			return context.getString(R.string.sphere_speaker_black_friendly_name);
		else if (colorType == 2)
			return context.getString(R.string.sphere_speaker_white_friendly_name);
		else
			return context.getString(R.string.sphere_speaker_black_friendly_name);
	}
	
	@Override
	public String getSearchTitle(Context context) {
		// Same mapping as getFriendlyName(Context): 2 gives the white search string, and any other
		// value gives the black one.
		if (mColorType == 1) 
			return context.getString(R.string.sphere_black_search_string);
		else if (mColorType == 2)
			return context.getString(R.string.sphere_white_search_string);
		else
			return context.getString(R.string.sphere_black_search_string);
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_sphere_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		if (device == null || device.slowBundle == null) {
			// No device bundle, so the pending code decides, as in getImageId(Context, String).
			if (mColorType == 1) 
				return R.drawable.scan_sphere;
			else if (mColorType == 2)
				return R.drawable.scan_sphere_white;
			else
				return R.drawable.scan_sphere;
				
		} else {
			// A bundle is present, so its stored code decides; 0, meaning no color yet, falls to
			// the black image.
			if (device.slowBundle.colorType == 1) 
				return R.drawable.scan_sphere;
			else if (device.slowBundle.colorType == 2)
				return R.drawable.scan_sphere_white;
			else
				return R.drawable.scan_sphere;
		}
		
	}

	@Override
	public int getImageId(Context context, String token) {
		// The token is not read; only the pending code picks the image.
		if (mColorType == 1) 
			return R.drawable.scan_sphere;
		else if (mColorType == 2)
			return R.drawable.scan_sphere_white;
		else
			return R.drawable.scan_sphere;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String token) {
		// Case-sensitive match on the token: a token containing "White" gets the white image,
		// while one containing only "white" gets the black one.
		if (token.contains("White")) {
			return R.drawable.scan_sphere_white;
		} else {
			return R.drawable.scan_sphere;
		}
			
	}

	@Override
	public String getHelpLink() {
		return "sphere";
	}

	@Override
	public String getDeviceFoundText(Context context, String token) {
		// The token is ignored; the pending code picks between the two found strings.
		if (mColorType == 1) 
			return context.getString(R.string.sphere_black_found_string);
		else if (mColorType == 2)
			return context.getString(R.string.sphere_white_found_string);
		else
			return context.getString(R.string.sphere_black_found_string);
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
		// The description, name and setup text are fixed; only the icon and setup image depend on
		// the pending code, through the same 1/2/other mapping.
		Product.OnboardBundle bundle = new Product.OnboardBundle();
		bundle.description = context.getString(R.string.sphere_product_description);
		bundle.name = context.getString(R.string.sphere_speaker_product_name);
		if (mColorType == 1) 
			bundle.iconResId = R.drawable.scan_sphere;
		else if (mColorType == 2)
			bundle.iconResId = R.drawable.scan_sphere_white;
		else
			bundle.iconResId = R.drawable.scan_sphere;
		
		if (mColorType == 1) 
			bundle.setupImage = R.drawable.scan_sphere;
		else if (mColorType == 2)
			bundle.setupImage = R.drawable.scan_sphere_white;
		else
			bundle.setupImage = R.drawable.scan_sphere;
		bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue_sphere);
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
	 * Returns the pending code, which is -1 after populateDevice has applied it.
	 */
	public int getColorType() {
		return mColorType;
	}

	/**
	 * For the choice to reach a device this must run before populateDevice; each call overwrites
	 * any earlier pending code.
	 */
	public void setColorType(int mColorType) {
		this.mColorType = mColorType;
	}
}
