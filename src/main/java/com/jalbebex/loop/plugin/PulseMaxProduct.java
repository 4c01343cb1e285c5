package com.jalbebex.loop.plugin;

import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;

/**
 * Gives the single model name "Pulse Max" its fixed names, images, onboarding text and detail-card
 * list, on top of BaseWiredProduct. The constructor registers the key "pulse_max" and the
 * model-name set with the base class. Text methods either return a resource outright or put the
 * product name into a shared template. Name lookups for a device fall back to the resource when
 * the device or its name is null. getDeviceDetailCards filters the base class's list in place
 * before returning it.
 */
public class PulseMaxProduct extends BaseWiredProduct<BtProductBundle> {

	private final static String TAG = "LoopUI." + PulseMaxProduct.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet("Pulse Max");

	public PulseMaxProduct() {
		super(BtProductBundle.class, "pulse_max", sModelNames);
	}

	@Override
	protected void populateDevice(Context context, Device<BtProductBundle> device, Bundle b) {
		// no extra bundles at this point.
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.pulse_max);
	}

	@Override
	public String getFriendlyName(Context context, Device<?> device) {
		String name;
		// A null device and a device with a null friendlyName get the same fallback, but an empty
		// name is returned as is.
		if ((device == null) || (device.friendlyName == null)) {
			name = context.getString(R.string.pulse_max);
		} else {
			name = device.friendlyName;
		}
		return name;
	}

	@Override
	public String getSearchTitle(Context context) {
		return context.getString(R.string.device_search_string).replace("product", context.getString(R.string.pulse_max));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context context, Device<?> device) {
		return R.drawable.scan_pulse_max;
	}

	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_pulse_max;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_pulse_max;
	}

	@Override
	public String getDeviceFoundText(Context context, String modelName) {
		// The modelName argument is not used, so every model this class matches gets the same
		// "found" text built from the pulse_max resource.
		return context.getString(R.string.device_found_string).replace("product", context.getString(R.string.pulse_max));
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public OnboardBundle getOnboardBundle(Context context) {
		OnboardBundle bundle = new OnboardBundle();
		// The description and setup text use the sh731 string resources, the same ones
		// Pulse3Product and SH731Product use, so editing those strings changes all three screens.
		bundle.description = context.getString(R.string.sh731_product_description);
		bundle.name = context.getString(R.string.pulse_max);
		bundle.iconResId = R.drawable.scan_pulse_max;
		bundle.setupImage = R.drawable.scan_pulse_max;
		bundle.setupDescription = context.getString(R.string.headset_setup_description_sh731);
		bundle.enabled = true;
		return bundle;
	}

	@Override
	public String getHelpLink() {
		// Returns a fixed lowercase phrase that differs in case from the model name "Pulse Max".
		return "pulse max";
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
		// Removes the same two card values as Pulse3Product and SonicBoost100Product, while the
		// Bluetooth-only products remove only the first.
		CardUtils.removeCard(cards, -1107296255);
		return cards;
	}
}
