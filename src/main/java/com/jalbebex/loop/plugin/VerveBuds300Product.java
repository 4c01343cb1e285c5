/*
 * Describes a Bluetooth earbud model sold in several colours, with the colour held as an integer
 * code. The codes are 1 red, 2 rose gold, 3 blue and 4 black, and any other code falls back to
 * black. setColorType stores a pending colour in mColorType, and the search, found, onboarding and
 * device-less lookups read that field. populateDevice later copies the pending colour into a
 * device whose bundle colour is still 0, names the device after it, and resets the field to -1.
 * The pending colour must therefore be set before a device is populated, and it is used for only
 * one device.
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

public class VerveBuds300Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + VerveBuds300Product.class.getSimpleName();

    /**
     * Five spellings are listed, including ones with a double space and a trailing space. Matching
     * is by exact string, so each observed variant must appear here.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("VerveBuds 300","Vervebuds 300","Vervebuds  300","VerveBuds  300","VerveBuds  300 ");

    /**
     * Pending colour code for the next device; -1 means none has been chosen.
     */
    private int mColorType = -1;


    public VerveBuds300Product() {
        super(BtProductBundle.class, "vervebuds_300", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate bluetoothDeviceDelegate, Bundle hints) {
        // Applies only when the device has no colour yet (0) and a colour is pending, so a colour
        // already stored is never overwritten. slowBundle is dereferenced without a check and must
        // be non-null.
        if (device.slowBundle.colorType == 0 && mColorType != -1) {
            device.slowBundle.colorType = mColorType;
            if (device.slowBundle.colorType == 1)
                device.friendlyName = context.getString(R.string.vervebuds_300_red_friendly_name);
            else if (device.slowBundle.colorType == 2)
                device.friendlyName = context.getString(R.string.vervebuds_300_rose_gold_friendly_name);
            else if (device.slowBundle.colorType == 3)
                device.friendlyName = context.getString(R.string.vervebuds_300_blue_friendly_name);
            else if (device.slowBundle.colorType == 4)
                device.friendlyName = context.getString(R.string.vervebuds_300_black_friendly_name);
            else
                device.friendlyName = context.getString(R.string.vervebuds_300_black_friendly_name);
            // Clearing the field means the pending colour is used once. A second device populated
            // afterwards keeps colour 0, and device-less lookups fall back to black until
            // setColorType is called again.
            mColorType = -1;
        }
    }

    @Override
    public String getFriendlyName(Context context) {

        // Name from the pending colour alone; -1 or any code outside 1–4 gives the black name.
        if (mColorType == 1) {
            return context.getString(R.string.vervebuds_300_red_friendly_name);
        } else if (mColorType == 2) {
            return context.getString(R.string.vervebuds_300_rose_gold_friendly_name);
        } else if (mColorType == 3) {
            return context.getString(R.string.vervebuds_300_blue_friendly_name);
        } else if (mColorType == 4) {
            return context.getString(R.string.vervebuds_300_black_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_300_black_friendly_name);
        }

    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // Without a device or bundle, the pending colour decides the name; otherwise the colour
        // stored on the device does.
        int colorType = (device == null || device.slowBundle == null) ? mColorType : device.slowBundle.colorType;
        // A device with a bundle always uses its stored code, even 0. For example, stored 0 with
        // pending 2 yields the black name, not rose gold.
        if (colorType == 1) {
            return context.getString(R.string.vervebuds_300_red_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.vervebuds_300_rose_gold_friendly_name);
        } else if (colorType == 3) {
            return context.getString(R.string.vervebuds_300_blue_friendly_name);
        } else if (colorType == 4) {
            return context.getString(R.string.vervebuds_300_black_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_300_black_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // The template's "product" placeholder is replaced with the friendly name of the pending
        // colour, e.g. pending 3 gives the blue name.
        String subTitle = context.getString(R.string.device_search_string);

        if (mColorType == 1) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_red_friendly_name));
        } else if (mColorType == 2) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_rose_gold_friendly_name));
        } else if (mColorType == 3) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_blue_friendly_name));
        } else if (mColorType == 3) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_black_friendly_name));
        } else {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_black_friendly_name));
        }

    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Without a device or bundle, the image follows the pending colour, and -1 shows the black
        // image.
        if (device == null || device.slowBundle == null) {
            if (mColorType == 1) {
                return R.drawable.scan_vervebuds_300_red;
            } else if (mColorType == 2) {
                return R.drawable.scan_vervebuds_300_rose_gold;
            } else if (mColorType == 3) {
                return R.drawable.scan_vervebuds_300_blue;
            } else {
                return R.drawable.scan_vervebuds_300_black;
            }
        } else {
            // With a bundle, the device's stored code decides, and 0 or unknown codes show black.
            if (device.slowBundle.colorType == 1) {
                return R.drawable.scan_vervebuds_300_red;
            } else if (device.slowBundle.colorType == 2) {
                return R.drawable.scan_vervebuds_300_rose_gold;
            } else if (device.slowBundle.colorType == 3) {
                return R.drawable.scan_vervebuds_300_blue;
            } else if (device.slowBundle.colorType == 4) {
                return R.drawable.scan_vervebuds_300_black;
            } else {
                return R.drawable.scan_vervebuds_300_black;
            }
        }
    }

    @Override
    public int getImageId(Context context, String colorType) {
        // The colorType string argument is not used; only the pending colour code selects the
        // image.
        if (mColorType == 1) {
            return R.drawable.scan_vervebuds_300_red;
        } else if (mColorType == 2) {
            return R.drawable.scan_vervebuds_300_rose_gold;
        } else if (mColorType == 3) {
            return R.drawable.scan_vervebuds_300_blue;
        } else if (mColorType == 4) {
            return R.drawable.scan_vervebuds_300_black;
        } else {
            return R.drawable.scan_vervebuds_300_black;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context context, String colorType) {
        // Here the string argument decides, by substring tests in the order Rose, Blue, Red. For
        // example, "Rose Gold" gives rose gold, while "Black" or any unmatched text gives black.
        // colorType must be non-null because contains is called on it.
        if (colorType.contains("Rose"))
            return R.drawable.scan_vervebuds_300_rose_gold;
        else if (colorType.contains("Blue"))
            return R.drawable.scan_vervebuds_300_blue;
        else if (colorType.contains("Red"))
            return R.drawable.scan_vervebuds_300_red;
        else
            return R.drawable.scan_vervebuds_300_black;
    }

    @Override
    public String getDeviceFoundText(Context context, String colorType) {
        // Same colour-to-name mapping as the search title, applied to the "device found" template.
        String subTitle = context.getString(R.string.device_found_string);

        if (mColorType == 1) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_red_friendly_name));
        } else if (mColorType == 2) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_rose_gold_friendly_name));
        } else if (mColorType == 3) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_blue_friendly_name));
        } else if (mColorType == 4) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_black_friendly_name));
        } else {
            return subTitle.replace("product", context.getString(R.string.vervebuds_300_black_friendly_name));
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // The name and description stay generic, and only the icon and setup image follow the
        // pending colour.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.vervebuds_300_product_description);
        bundle.name = context.getString(R.string.vervebuds_300_name);

        if (mColorType == 1) {
            bundle.iconResId = R.drawable.scan_vervebuds_300_red;
            bundle.setupImage = R.drawable.scan_vervebuds_300_red;
        } else if (mColorType == 2) {
            bundle.iconResId = R.drawable.scan_vervebuds_300_rose_gold;
            bundle.setupImage = R.drawable.scan_vervebuds_300_rose_gold;
        } else if (mColorType == 3) {
            bundle.iconResId = R.drawable.scan_vervebuds_300_blue;
            bundle.setupImage = R.drawable.scan_vervebuds_300_blue;
        } else if (mColorType == 4) {
            bundle.iconResId = R.drawable.scan_vervebuds_300_black;
            bundle.setupImage = R.drawable.scan_vervebuds_300_black;
        } else {
            bundle.iconResId = R.drawable.scan_vervebuds_300_black;
            bundle.setupImage = R.drawable.scan_vervebuds_300_black;
        }
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds300);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Drops the card with this identifier from the base-class list in place.
        CardUtils.removeCard(cardList, -1107296254);
        return cardList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Headset and A2DP profile proxies only.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle for this model.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Zero means no background image resource.
        return 0;
    }

    @Override
    protected boolean deleteOnUnpair() {
        // The device record is removed on unpair.
        return true;
    }

    @Override
    public String getHelpLink() {
        // Returns a model-name string, not a URL.
        return "VerveBuds 300";
    }

    /**
     * Returns -1 once populateDevice has applied the colour to a device.
     */
    public int getColorType() {
        return mColorType;
    }

    /**
     * No range check is made: codes outside 1–4 display as black, and -1 restores the unset state.
     */
    public void setColorType(int colorType) {
        this.mColorType = colorType;
    }
}
