/*
 * Describes a Bluetooth speaker sold in several colors, with one pending color choice in
 * mColorType shared by every method. setColorType records the choice; populateDevice copies it
 * into a new device's slowBundle.colorType, sets the matching friendly name, then clears the
 * choice back to -1. Methods with no device (search title, found text, onboarding bundle,
 * model-string images) read only the pending choice. Methods given a device prefer the color
 * stored in its slowBundle. setColorType must therefore run before populateDevice for a device to
 * keep its color, and after populateDevice the no-device methods show the black variant.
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

public class SonicBoost210Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + SonicBoost210Product
            .class.getSimpleName();

    /**
     * Model names this product claims; the set holds one entry and is handed to the base
     * constructor.
     */
    private static final HashSet<String> sModelNames =
            Sets.newHashSet(new String[] {
                "SonicBoost 210",
            });
    /**
     * Pending color choice: -1 means none, codes 1 to 4 select the yellow, white, red and blue
     * resources, and 5 or any other value falls back to black.
     */
    private int mColorType = -1;

    public SonicBoost210Product() {
        super(BtProductBundle.class,  "SonicBoost 210", sModelNames);
    }

    @Override
    protected void populateDevice(Context ctx, Device<BtProductBundle> device,
            BluetoothDeviceDelegate d, Bundle bundle) {
        // Apply the pending color selection once to a device that has no color yet
        if (device.slowBundle.colorType == 0 && mColorType != -1) {
            // A device whose colorType is already non-zero is left alone and the pending choice is
            // not cleared, so it stays pending until a device with colorType 0 arrives.
            device.slowBundle.colorType = mColorType;
            if (mColorType == 1) {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_yellow_friendly_name);
            } else if (mColorType == 2) {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_white_friendly_name);
            } else if (mColorType == 3) {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_red_friendly_name);
            } else if (mColorType == 4) {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_blue_friendly_name);
            } else if (mColorType == 5) {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_black_friendly_name);
            } else {
                device.friendlyName = ctx.getString(R.string.sonic_boost_210_black_friendly_name);
            }
            // Clearing here applies one choice to one device only; for example, setColorType(3)
            // then two populateDevice calls gives the first device code 3 and the red name, while
            // the second keeps colorType 0.
            mColorType = -1;
        }
    }

    @Override
    public String getFriendlyName(Context mContext) {
        // Reads only the pending choice, so once populateDevice has cleared it this returns the
        // black name.
        if (mColorType == 1) {
            return mContext.getString(R.string.sonic_boost_210_yellow_friendly_name);
        } else if (mColorType == 2) {
            return mContext.getString(R.string.sonic_boost_210_white_friendly_name);
        } else if (mColorType == 3) {
            return mContext.getString(R.string.sonic_boost_210_red_friendly_name);
        } else if (mColorType == 4) {
            return mContext.getString(R.string.sonic_boost_210_blue_friendly_name);
        } else if (mColorType == 5) {
            return mContext.getString(R.string.sonic_boost_210_black_friendly_name);
        } else {
            return mContext.getString(R.string.sonic_boost_210_black_friendly_name);
        }
    }

    @Override
    public int getBackgroudImageId (Device<?> device) {
        // Returns 0 for every device, whatever its color.
        return 0;
    }

    /**
     * A non-null device with a slowBundle takes precedence over the pending selection. A colorType
     * of 0 (unset) on that bundle maps to the black name.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Starts from the pending choice so that a null device, or one without a slowBundle, still
        // gets a color-specific name.
        int colorType = mColorType;
        if (device != null && device.slowBundle != null) {
            colorType = device.slowBundle.colorType;
        }
        if (colorType == 1) {
            return context.getString(R.string.sonic_boost_210_yellow_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.sonic_boost_210_white_friendly_name);
        } else if (colorType == 3) {
            return context.getString(R.string.sonic_boost_210_red_friendly_name);
        } else if (colorType == 4) {
            return context.getString(R.string.sonic_boost_210_blue_friendly_name);
        } else if (colorType == 5) {
            return context.getString(R.string.sonic_boost_210_black_friendly_name);
        } else {
            return context.getString(R.string.sonic_boost_210_black_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // Each branch below puts the color name in place of every case-sensitive occurrence of
        // "product" in this template; "Product" would be left as is.
        String str_title = context.getString(R.string.device_search_string);
        if (mColorType == 1) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_yellow_friendly_name));
        } else if (mColorType == 2) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_white_friendly_name));
        } else if (mColorType == 3) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_red_friendly_name));
        } else if (mColorType == 4) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_blue_friendly_name));
        } else if (mColorType == 5) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_black_friendly_name));
        } else {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_black_friendly_name));
        }
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_sphere_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Every branch of this block returns, so the pending choice is used only when there is no
        // device or no slowBundle; a slowBundle with colorType 0 gives the black image even while
        // a choice is pending.
        if (device != null && device.slowBundle != null) {
            if (device.slowBundle.colorType == 1) {
                return R.drawable.scan_sonic_boost_yellow;
            } else if (device.slowBundle.colorType == 2) {
                return R.drawable.scan_sonic_boost_white;
            } else if (device.slowBundle.colorType == 3) {
                return R.drawable.scan_sonic_boost_red;
            } else if (device.slowBundle.colorType == 4) {
                return R.drawable.scan_sonic_boost_blue;
            } else if (device.slowBundle.colorType == 5) {
                return R.drawable.scan_sonic_boost_black;
            } else {
                return R.drawable.scan_sonic_boost_black;
            }
        }
        if (mColorType == 1) {
            return R.drawable.scan_sonic_boost_yellow;
        } else if (mColorType == 2) {
            return R.drawable.scan_sonic_boost_white;
        } else if (mColorType == 3) {
            return R.drawable.scan_sonic_boost_red;
        } else if (mColorType == 4) {
            return R.drawable.scan_sonic_boost_blue;
        } else if (mColorType == 5) {
            return R.drawable.scan_sonic_boost_black;
        } else {
            return R.drawable.scan_sonic_boost_black;
        }
    }

    @Override
    public int getImageId(Context mContext, String deviceModel) {
        // deviceModel is not read; the image follows the pending choice alone.
        if (mColorType == 1) {
            return R.drawable.scan_sonic_boost_yellow;
        } else if (mColorType == 2) {
            return R.drawable.scan_sonic_boost_white;
        } else if (mColorType == 3) {
            return R.drawable.scan_sonic_boost_red;
        } else if (mColorType == 4) {
            return R.drawable.scan_sonic_boost_blue;
        } else if (mColorType == 5) {
            return R.drawable.scan_sonic_boost_black;
        } else {
            return R.drawable.scan_sonic_boost_black;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context mContext, String deviceModel) {
        // Checks run in the order White, Yellow, Red, Blue, Black as case-sensitive substrings, so
        // "SonicBoost 210 Red" gives the red image while "SonicBoost 210 red" falls through to
        // black.
        if (deviceModel.contains("White")) {
            return R.drawable.scan_sonic_boost_white;
        } else if (deviceModel.contains("Yellow")) {
            return R.drawable.scan_sonic_boost_yellow;
        } else  if (deviceModel.contains("Red")) {
            return R.drawable.scan_sonic_boost_red;
        } else if (deviceModel.contains("Blue")) {
            return R.drawable.scan_sonic_boost_blue;
        } else if (deviceModel.contains("Black")) {
            return R.drawable.scan_sonic_boost_black;
        } else {
            return R.drawable.scan_sonic_boost_black;
        }
    }

    @Override
    public String getDeviceFoundText(Context context, String deviceName) {
        // deviceName is not read; the text is built from the pending color in the same way as
        // getSearchTitle.
        String str_title = context.getString(R.string.device_found_string);
        if (mColorType == 1) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_yellow_friendly_name));
        } else if (mColorType == 2) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_white_friendly_name));
        } else if (mColorType == 3) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_red_friendly_name));
        } else if (mColorType == 4) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_blue_friendly_name));
        } else if (mColorType == 5) {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_black_friendly_name));
        } else {
            return str_title.replace("product", context.getString(R.string.sonic_boost_210_black_friendly_name));
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is built on each call; only the icon and setup image depend on the pending
        // color, and both get the same drawable.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.sonic_boost_210_product_description);
        bundle.name = context.getString(R.string.sonic_boost_210_name);
        if (mColorType == 1) {
            bundle.iconResId = R.drawable.scan_sonic_boost_yellow;
            bundle.setupImage = R.drawable.scan_sonic_boost_yellow;
        } else if (mColorType == 2) {
            bundle.iconResId = R.drawable.scan_sonic_boost_white;
            bundle.setupImage = R.drawable.scan_sonic_boost_white;
        } else if (mColorType == 3) {
            bundle.iconResId = R.drawable.scan_sonic_boost_red;
            bundle.setupImage = R.drawable.scan_sonic_boost_red;
        } else if (mColorType == 4) {
            bundle.iconResId = R.drawable.scan_sonic_boost_blue;
            bundle.setupImage = R.drawable.scan_sonic_boost_blue;
        } else if (mColorType == 5) {
            bundle.iconResId = R.drawable.scan_sonic_boost_black;
            bundle.setupImage = R.drawable.scan_sonic_boost_black;
        } else {
            bundle.iconResId = R.drawable.scan_sonic_boost_black;
            bundle.setupImage = R.drawable.scan_sonic_boost_black;
        }
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_sonic_boost_210);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // Takes the list built by the base class, passes it to CardUtils.removeCard with a fixed
        // id and returns that same list object.
        List<BaseDeviceDetailCard> cards =  super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public String getHelpLink() {
        return "SonicBoost 210";
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Builds a new mutable set on each call, so changing the returned set does not affect
        // later calls.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    /**
     * Returns -1 after populateDevice has applied a choice to a device.
     */
    public int getColorType() {
        return mColorType;
    }

    /**
     * No range check: any value is stored, and codes outside 1 to 5 render as black.
     */
    public void setColorType(int colorType) {
        this.mColorType = colorType;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is provided for this model.
        return null;
    }

    @Override
    protected boolean deleteOnUnpair() {
        // Returns true for this model, the same as the other products in this package.
        return true;
    }
}
