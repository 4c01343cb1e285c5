/*
 * Describes the wired "Pace 105" product to the app: its name, search and found strings, images
 * and onboarding bundle, with a plain BtProductBundle as its product bundle. populateDevice reads
 * nothing from incoming bundles, so device state comes only from BaseWiredProduct. The detail
 * screen is the superclass's card list with two cards taken out.
 */
package com.jalbebex.loop.plugin;

import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.HashSet;
import java.util.List;

public class Pace105Product extends BaseWiredProduct<BtProductBundle> {
	private static final String TAG = "LoopUI."
			+ Pace105Product.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet("Pace 105");

	/**
	 * Registered under the key "pace_105" and matched only by the model name "Pace 105".
	 */
	public Pace105Product() {
		super(BtProductBundle.class, "pace_105", sModelNames);
	}

	@Override
	public String getFriendlyName(final Context context) {
		return context.getString(R.string.pace_105_name);
	}

	@Override
	public String getFriendlyName(final Context context,
			final Device<?> device) {
        // A user-set friendly name wins. A null device or a null name falls back to the product
        // name string.
        if (device == null || device.friendlyName == null) {
            return context.getString(R.string.pace_105_name);
        } else {
            return device.friendlyName;
        }
	}

	@Override
	public String getSearchTitle(Context context) {
		// String.replace swaps every occurrence of "product" in the template for the product name,
		// including occurrences inside longer words.
		return context.getString(R.string.device_search_string)
				.replace("product",
						context.getString(R.string.pace_105_name));
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(final Context context, final Device<?> device) {
		return R.drawable.scan_pace_105;
	}

	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_pace_105;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_pace_105;
	}

	@Override
	public String getDeviceFoundText(Context context, String modelName) {
		// Same substitution as the search title, applied to the found-device template.
		return context.getString(R.string.device_found_string).replace("product",
				context.getString(R.string.pace_105_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(final Context context) {
		final OnboardBundle bundle = new OnboardBundle();

		// The description and setup text reuse the sh731 strings, and the setup image is the scan
		// image.
		bundle.description = context
				.getString(R.string.sh731_product_description);
		bundle.name = context.getString(R.string.pace_105_name);

		bundle.iconResId = R.drawable.scan_pace_105;
		bundle.setupImage = R.drawable.scan_pace_105;
		bundle.setupDescription = context
				.getString(R.string.headset_setup_description_sh731);
		bundle.enabled = true;

		return bundle;
	}

	/**
	 * Nothing in the broadcast bundle is read for this wired product, so the device keeps whatever
	 * the superclass set.
	 */
	@Override
	protected void populateDevice(final Context context, final Device<BtProductBundle> device,
			final Bundle bundle) {
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(
			Device<?> device, Context appContext) {
        // The removed ids are the same ones O2Product gives its BatteryCard and
        // DeviceDetailHelpCard.
        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, appContext);

        //Remove battery, help Cards
        CardUtils.removeCard(cardList, -1107296254);
        CardUtils.removeCard(cardList, -1107296255);

        return cardList;
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getHelpLink() {
		return "pace 105";
	}

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
