/*
 * Describes the VerveBuds 800 earbuds, which have one name and one image and no color variants.
 * The friendly name prefers the name already stored on the device. Search and found texts fill the
 * "product" placeholder with the fixed name. The detail screen is built from scratch rather than
 * from the base cards: a location card (left out in one time zone), an equalizer card and a help
 * card, in that order. populateDevice adds nothing to the device.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.plugin.cards.EQSettingFragmentCardVervebuds800;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class VerveBuds800Product extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI."
	+ VerveBuds800Product.class.getSimpleName();

	/**
	 * Both capitalisations of the model name are passed to the base constructor.
	 */
	private static final HashSet<String> sModelNames = Sets.newHashSet("Vervebuds 800", "VerveBuds 800");

	public VerveBuds800Product() {
		super(BtProductBundle.class, "vervebuds_800", sModelNames);
	}
	
	

	@Override
	public String getFriendlyName(Context ctx) {
		return ctx.getString(R.string.vervebuds_800_name);
	}

	@Override
	public String getFriendlyName(Context ctx, Device<?> device) {
		// A device that already has a friendly name keeps it; a null device or a null name falls
		// back to the generic product name.
		if (device != null && device.friendlyName != null) {
			return device.friendlyName;
		}
		
		return ctx.getString(R.string.vervebuds_800_name);
	}
	
	@Override
	public String getSearchTitle(Context ctx) {
		String baseFormat = ctx.getString(R.string.device_search_string);
        return baseFormat.replace("product", ctx.getString(R.string.vervebuds_800_name));
	}

	@Override
	public String getSearchSubTitle(Context ctx) {
		return ctx.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context ctx, Device<?> device) {
		return R.drawable.scan_vervebuds_800;
	}

	@Override
	public int getImageId(Context ctx, String name) {
		return R.drawable.scan_vervebuds_800;
	}

	@Override
	public int getDeviceDetailImageId(Context ctx, String name) {
		return R.drawable.scan_vervebuds_800;
	}
	
	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context ctx, String name) {
		String baseFormat = ctx.getString(R.string.device_found_string);
        return baseFormat.replace("product", ctx.getString(R.string.vervebuds_800_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context ctx) {
		OnboardBundle bundle = new OnboardBundle();
		bundle.description = ctx.getString(R.string.vervebuds_800_product_description);
		bundle.name = ctx.getString(R.string.vervebuds_800_name);
        bundle.iconResId = R.drawable.scan_vervebuds_800;
		bundle.setupImage = R.drawable.scan_vervebuds_800;
		bundle.setupDescription = ctx
				.getString(R.string.bluetooth_setup_description_vervebuds300);
		bundle.enabled = true;
		return bundle;
	}

	/**
	 * Nothing is copied into the device, so its bundle keeps whatever the base class set.
	 */
	@Override
	protected void populateDevice(Context ctx, Device<BtProductBundle> device,
			BluetoothDeviceDelegate delegate, Bundle extras) {
		
	}
	
	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context ctx) {
		// The list starts empty rather than from super.getDeviceDetailCards, so only the cards
		// added below appear, in the order they are added.
		List<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();
		
		// The location card is left out when the default time zone is China Standard Time
		String timezone = TimeZone.getDefault().getDisplayName();
		// getDisplayName uses the default locale, so both the English and the Chinese form of the
		// name are checked, ignoring case.
		if (!(timezone.equalsIgnoreCase("China Standard Time") ||
				timezone.equalsIgnoreCase("中国标准时间"))) {
			// device and its _id must be non-null here, since _id is unboxed to an int.
			DeviceDetailLocationCard locCard = DeviceDetailLocationCard.getInstance(ctx, device._id.intValue());
			locCard.setDevice(device);
			locCard.setProduct(this);
			cards.add(locCard);
		}
		
		// The equalizer card is added for every device, whatever the time zone.
		EQSettingFragmentCardVervebuds800 sound = new EQSettingFragmentCardVervebuds800(ctx, device);
		sound.setProduct(this);
		cards.add(sound);
		
		// The help card is always added last.
		DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(ctx, -1107296255);
		helpCard.setDevice(device);
		helpCard.setProduct(this);
		cards.add(helpCard);
		
		return cards;
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context ctx) {
		return null;
	}

	@Override
	public String getHelpLink() {
		return "Vervebuds 800";
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}
}
