/*
 * Presents a model sold in several colours, where a pending colour code, mColorType, steers names
 * and pictures until a device carries a code of its own. setColorType stores the code;
 * populateDevice copies it into a device whose slowBundle.colorType is still 0, sets the matching
 * friendly name and resets the code to -1, so a code applies to one device and must be set before
 * that call. Codes 1, 2 and 3 select blue, red and gray, and any other code, including -1, falls
 * back to gray.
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

public class VerveBuds200Product extends BaseBtProduct<BtProductBundle> {
    private final static String TAG = "LoopUI." + VerveBuds200Product.class.getSimpleName();
    /**
     * Both spellings are needed because HashSet matching is case-sensitive.
     */
    private final static HashSet<String> sModelNames = Sets.newHashSet("Vervebuds 200",
            "VerveBuds 200");
    /**
     * Pending colour code shared by every method of this instance; -1 means none is pending.
     */
    private int mColorType = -1;

    public VerveBuds200Product() {
        super(BtProductBundle.class, "vervebuds_200", sModelNames);
    }

    /**
     * Requires d.slowBundle to be non-null, since it is read unguarded. Acts only when the device
     * has no colour yet and a code is pending, so a device that already holds a colour keeps it
     * and its name. Example: after setColorType(2), a device at 0 gets colorType 2 and the red
     * friendly name, and mColorType goes back to -1.
     */
    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> d,
                                  BluetoothDeviceDelegate delegate, Bundle b) {
        if (d.slowBundle.colorType == 0 && mColorType != -1) {
            d.slowBundle.colorType = mColorType;
            if (mColorType == 1) {
                d.friendlyName = context.getString(R.string.vervebuds_200_blue_friendly_name);
            } else if (mColorType == 2) {
                d.friendlyName = context.getString(R.string.vervebuds_200_red_friendly_name);
            } else if (mColorType == 3) {
                d.friendlyName = context.getString(R.string.vervebuds_200_gray_friendly_name);
            } else {
                // Other codes land here; after setColorType(0), colorType stays 0 but the gray
                // name is still set and the pending code cleared.
                d.friendlyName = context.getString(R.string.vervebuds_200_gray_friendly_name);
            }
            // Because the code is cleared, a second device populated afterwards stays at 0 until
            // setColorType is called again.
            mColorType = -1;
        }
    }

    /**
     * Reads only the pending code, so after populateDevice has reset it to -1 this returns the
     * gray name.
     */
    @Override
    public String getFriendlyName(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.vervebuds_200_blue_friendly_name);
        } else if (mColorType == 2) {
            return context.getString(R.string.vervebuds_200_red_friendly_name);
        } else if (mColorType == 3) {
            return context.getString(R.string.vervebuds_200_gray_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_200_gray_friendly_name);
        }
    }

    /**
     * A colour stored on the device wins; a device still at 0 (or no device) follows mColorType.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Example: with mColorType 1, a device at 0 is named blue, while a device holding 2 is
        // named red whatever mColorType is.
        int colorType = mColorType;
        if (device != null && device.slowBundle != null && device.slowBundle.colorType != 0) {
            colorType = device.slowBundle.colorType;
        }
        if (colorType == 1) {
            return context.getString(R.string.vervebuds_200_blue_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.vervebuds_200_red_friendly_name);
        } else if (colorType == 3) {
            return context.getString(R.string.vervebuds_200_gray_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_200_gray_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        String search_tile = context.getString(R.string.device_search_string);
        if (mColorType == 1) {
            return search_tile.replace("product",
                    context.getString(R.string.vervebuds_200_blue_friendly_name));
        } else if (mColorType == 2) {
            return search_tile.replace("product",
                    context.getString(R.string.vervebuds_200_red_friendly_name));
        } else if (mColorType == 3) {
            return search_tile.replace("product",
                    context.getString(R.string.vervebuds_200_gray_friendly_name));
        } else {
            return search_tile.replace("product",
                    context.getString(R.string.vervebuds_200_gray_friendly_name));
        }
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    /**
     * With a device and bundle present, only the device code decides, and a stored 0 gives gray
     * without consulting mColorType, unlike getFriendlyName(Context, Device). Example: mColorType
     * 1 and a device at 0 give the gray drawable here but the blue name there.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        if (device != null && device.slowBundle != null) {
            if (device.slowBundle.colorType == 1) {
                return R.drawable.scan_vervebuds_200_blue;
            } else if (device.slowBundle.colorType == 2) {
                return R.drawable.scan_vervebuds_200_red;
            } else if (device.slowBundle.colorType == 3) {
                return R.drawable.scan_vervebuds_200_gray;
            } else {
                return R.drawable.scan_vervebuds_200_gray;
            }
        } else if (mColorType == 1) {
            return R.drawable.scan_vervebuds_200_blue;
        } else if (mColorType == 2) {
            return R.drawable.scan_vervebuds_200_red;
        } else if (mColorType == 3) {
            return R.drawable.scan_vervebuds_200_gray;
        } else {
            return R.drawable.scan_vervebuds_200_gray;
        }
    }

    @Override
    public int getImageId(Context context, String name) {
        if (mColorType == 1) {
            return R.drawable.scan_vervebuds_200_blue;
        } else if (mColorType == 2) {
            return R.drawable.scan_vervebuds_200_red;
        } else if (mColorType == 3) {
            return R.drawable.scan_vervebuds_200_gray;
        } else {
            return R.drawable.scan_vervebuds_200_gray;
        }
    }

    /**
     * Ignores mColorType and matches case-sensitive substrings, testing "Blue" before "Red":
     * "VerveBuds 200 Red" gives red, "blue" gives gray. A null name throws from contains.
     */
    @Override
    public int getDeviceDetailImageId(Context context, String name) {
        if (name.contains("Blue")) {
            return R.drawable.scan_vervebuds_200_blue;
        } else if (name.contains("Red")) {
            return R.drawable.scan_vervebuds_200_red;
        } else {
            return R.drawable.scan_vervebuds_200_gray;
        }
    }

    @Override
    public String getDeviceFoundText(Context context, String name) {
        String found_text = context.getString(R.string.device_found_string);
        if (mColorType == 1) {
            return found_text.replace("product",
                    context.getString(R.string.vervebuds_200_blue_friendly_name));
        } else if (mColorType == 2) {
            return found_text.replace("product",
                    context.getString(R.string.vervebuds_200_red_friendly_name));
        } else if (mColorType == 3) {
            return found_text.replace("product",
                    context.getString(R.string.vervebuds_200_gray_friendly_name));
        } else {
            return found_text.replace("product",
                    context.getString(R.string.vervebuds_200_gray_friendly_name));
        }
    }

    /**
     * The bundle name is the plain product name for every code; only icon and setup image follow
     * the pending code.
     */
    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.vervebuds_200_product_description);
        bundle.name = context.getString(R.string.vervebuds_200_name);
        if (mColorType == 1) {
            bundle.iconResId = R.drawable.scan_vervebuds_200_blue;
            bundle.setupImage = R.drawable.scan_vervebuds_200_blue;
        } else if (mColorType == 2) {
            bundle.iconResId = R.drawable.scan_vervebuds_200_red;
            bundle.setupImage = R.drawable.scan_vervebuds_200_red;
        } else if (mColorType == 3) {
            bundle.iconResId = R.drawable.scan_vervebuds_200_gray;
            bundle.setupImage = R.drawable.scan_vervebuds_200_gray;
        } else {
            bundle.iconResId = R.drawable.scan_vervebuds_200_gray;
            bundle.setupImage = R.drawable.scan_vervebuds_200_gray;
        }
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds500);
        bundle.enabled = true;
        return bundle;
    }

    /**
     * CardUtils drops the card with id -1107296254 from the base class's list before it is
     * returned.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, context);
        CardUtils.removeCard(cards, -1107296254);
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    /**
     * Reads -1 once populateDevice has consumed a code.
     */
    public int getColorType() {
        return mColorType;
    }

    /**
     * Stores any int without checks: any value but -1 counts as pending for populateDevice, and
     * values other than 1, 2 or 3 display as gray.
     */
    public void setColorType(int colorType) {
        this.mColorType = colorType;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public int getBackgroudImageId(Device<?> d) {
        return 0;
    }

    @Override
    public String getHelpLink() {
        return "VerveBuds 200";
    }

    /**
     * Null for every context, so callers must cope with no ring-phone bundle.
     */
    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
