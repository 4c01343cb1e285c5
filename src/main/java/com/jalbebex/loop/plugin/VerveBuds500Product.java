/*
 * Describes the VerveBuds 500 earbuds to the app, with a name, images and setup text that depend
 * on a color code: 1 and any unknown value pick the black resources, 2 picks the white ones. The
 * color is first held as a pending value set through setColorType, and the name, search,
 * found-text and onboarding methods read it from there. populateDevice then copies the pending
 * color into a device that has no color yet (colorType 0) and clears the pending value.
 * setColorType must therefore be called before populateDevice for a new device to keep its color.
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

public class VerveBuds500Product extends BaseBtProduct<BtProductBundle> {

	private static final String TAG = "LoopUI."
	+ VerveBuds500Product.class.getSimpleName();
	
	/**
	 * Both capitalisations of the model name are passed to the base constructor.
	 */
	private static final HashSet<String> sModelNames = Sets
			.newHashSet("Vervebuds 500", "VerveBuds 500");

	/**
	 * -1 means no pending color; any other value is held until populateDevice copies it into a
	 * device or setColorType replaces it.
	 */
	private int mColorType = -1;
	
	public VerveBuds500Product() {
		super(BtProductBundle.class, "VerveBuds 500", sModelNames);
	}
	
	@Override
	protected void populateDevice(Context ctx, Device<BtProductBundle> device,
			BluetoothDeviceDelegate delegate, Bundle extras) {
		
		// Only a device with no stored color takes the pending one, so a color already stored is
		// never overwritten; with no pending color nothing changes.
		if((device.slowBundle.colorType ==0) && (mColorType!=-1)) {
			device.slowBundle.colorType = mColorType;
			if(device.slowBundle.colorType == 1) {
				device.friendlyName = ctx.getString(R.string.vervebuds_500_black_friendly_name);
			} else if (device.slowBundle.colorType == 2) {
				device.friendlyName = ctx.getString(R.string.vervebuds_500_white_friendly_name);
			} else {
				device.friendlyName = ctx.getString(R.string.vervebuds_500_black_friendly_name);
			}

			// Clearing the value makes it apply to one device only; the next device populated
			// without a new setColorType keeps colorType 0.
			mColorType = -1;
		} 
	}
	
	@Override
	public String getFriendlyName(Context ctx) {
		// Reads only the pending color, so after setColorType(2) the white name is returned until
		// populateDevice clears it, and the black name after that.
		if(mColorType == 1) {
			return ctx.getString(R.string.vervebuds_500_black_friendly_name);
		}
		if(mColorType == 2) {
			return ctx.getString(R.string.vervebuds_500_white_friendly_name);
		}
		return ctx.getString(R.string.vervebuds_500_black_friendly_name);
	}		
	
	@Override
	public String getFriendlyName(Context ctx, Device<?> device) {
		// The device's stored color chooses the name; without one, the pending color does.
		int colorType = (device == null || device.slowBundle == null
				|| device.slowBundle.colorType == 0) ? mColorType : device.slowBundle.colorType;
		// For example, a device with colorType 0 and a pending 2 gets the white name, while a
		// device with colorType 1 gets the black name whatever is pending.
		if (colorType == 1) {
			return ctx.getString(R.string.vervebuds_500_black_friendly_name);
		}
		if (colorType == 2) {
			return ctx.getString(R.string.vervebuds_500_white_friendly_name);
		}
		return ctx.getString(R.string.vervebuds_500_black_friendly_name);
	}

	@Override
	public String getSearchTitle(Context ctx) {
		String searchText = ctx.getString(R.string.device_search_string);
		// The "product" placeholder in the search string is replaced by the friendly name for the
		// pending color.
		if (mColorType == 1) {
			return searchText.replace("product", ctx.getString(R.string.vervebuds_500_black_friendly_name));
		}
		if (mColorType == 2) {
			return searchText.replace("product", ctx.getString(R.string.vervebuds_500_white_friendly_name));
		}
		return searchText.replace("product",ctx.getString(R.string.vervebuds_500_black_friendly_name));
	}

	@Override
	public String getSearchSubTitle(Context ctx) {
		return ctx.getString(R.string.moto_prod_ensure_pair_string);
	}

	@Override
	public int getImageId(Context ctx, Device<?> device) {
		// Unlike getFriendlyName, any device with a bundle uses its stored color, so colorType 0
		// gives the black image; the pending color is used only when the device or its bundle is
		// null.
		if (device != null && device.slowBundle != null) {
			if (device.slowBundle.colorType == 1) {
				return R.drawable.scan_vervebuds_500_black;
			}
			if (device.slowBundle.colorType == 2) {
				return R.drawable.scan_vervebuds_500_white;
			}
			return R.drawable.scan_vervebuds_500_black;
		}

		if (mColorType == 1) {
			return R.drawable.scan_vervebuds_500_black;
		}
		if (mColorType == 2) {
			return R.drawable.scan_vervebuds_500_white;
		}
		return R.drawable.scan_vervebuds_500_black;
	}

	@Override
	public int getImageId(Context ctx, String name) {
		if (mColorType == 1) {
			return R.drawable.scan_vervebuds_500_black;
		}
		if (mColorType == 2) {
			return R.drawable.scan_vervebuds_500_white;
		}
		return R.drawable.scan_vervebuds_500_black;
	}

	@Override
	public int getDeviceDetailImageId(Context ctx, String name) {
		// Chooses by the name text instead of the color code: any name containing "White"
		// (case-sensitive) gets the white image, all others the black one.
		if (name.contains("White")) {
			return R.drawable.scan_vervebuds_500_white;
		} else {
			return R.drawable.scan_vervebuds_500_black;
		}

	}
	
	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context ctx, String name) {
		String searchText = ctx.getString(R.string.device_found_string);
		if (mColorType == 1) {
			return searchText.replace("product", ctx.getString(R.string.vervebuds_500_black_friendly_name));
		}
		if (mColorType == 2) {
			return searchText.replace("product", ctx.getString(R.string.vervebuds_500_white_friendly_name));
		}
		return searchText.replace("product", ctx.getString(R.string.vervebuds_500_black_friendly_name));
	}

	@Override
	public OnboardBundle getOnboardBundle(Context ctx) {
		OnboardBundle bundle = new OnboardBundle();
		bundle.description = ctx
				.getString(R.string.vervebuds_500_product_description);
		bundle.name = ctx.getString(R.string.vervebuds_500_name);

		// The icon and the setup image always use the same drawable for the pending color.
		if (mColorType == 1) {
			bundle.iconResId = R.drawable.scan_vervebuds_500_black;
			bundle.setupImage = R.drawable.scan_vervebuds_500_black;
		}
		else if (mColorType == 2) {
			bundle.iconResId = R.drawable.scan_vervebuds_500_white;
			bundle.setupImage = R.drawable.scan_vervebuds_500_white;
		} else {
			bundle.iconResId = R.drawable.scan_vervebuds_500_black;
			bundle.setupImage = R.drawable.scan_vervebuds_500_black;
		}
		bundle.setupDescription = ctx
				.getString(R.string.bluetooth_setup_description_vervebuds500);
		bundle.enabled = true;
		return bundle;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context ctx) {
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, ctx);
		// Keeps the base cards except the one with this id.
		CardUtils.removeCard(cards, -1107296254);
		return cards;
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context ctx) {
		return null;
	}

	@Override
	public String getHelpLink() {
		return "VerveBuds 500";
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	/**
	 * Returns the pending color, or -1 once populateDevice has used it.
	 */
	public int getColorType() {
		return mColorType;
	}

	public void setColorType(int mColorType) {
		this.mColorType = mColorType;
	}
}
