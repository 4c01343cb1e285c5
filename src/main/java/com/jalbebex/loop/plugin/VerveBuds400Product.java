/*
 * Describes a Bluetooth earbud model in three colours. The colour codes are 1 rose gold, 2 blue
 * and 3 black, and any other code falls back to black. setColorType stores a pending colour in
 * mColorType, which the search, found, onboarding and device-less lookups read. populateDevice
 * moves that colour onto a device whose bundle colour is still 0, sets the device's friendly name
 * from it, and resets the field to -1. The pending colour must be set before population and is
 * applied to one device only. Unlike image lookup, the per-device name lookup also falls back to
 * the pending colour when the stored code is 0.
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

public class VerveBuds400Product extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + VerveBuds400Product.class.getSimpleName();

    /**
     * Exact-match model names; both capitalisations are listed because HashSet lookup is
     * case-sensitive.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Vervebuds 400","VerveBuds 400");

    /**
     * Pending colour code for the next populated device; -1 means unset.
     */
    private int mColorType = -1;


    public VerveBuds400Product() {
        super(BtProductBundle.class, "vervebuds_400", sModelNames);
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device, BluetoothDeviceDelegate bluetoothDeviceDelegate, Bundle hints) {
        // Fills in colour and name only if the device has none yet (0) and a colour is pending.
        // slowBundle must be non-null because it is dereferenced unchecked.
        if (device.slowBundle.colorType == 0 && mColorType != -1) {
            device.slowBundle.colorType = mColorType;
            if (device.slowBundle.colorType == 1)
                device.friendlyName = context.getString(R.string.vervebuds_400_rose_gold_friendly_name);
            else if (device.slowBundle.colorType == 2)
                device.friendlyName = context.getString(R.string.vervebuds_400_blue_friendly_name);
            else if (device.slowBundle.colorType == 3)
                device.friendlyName = context.getString(R.string.vervebuds_400_black_friendly_name);
            else
                device.friendlyName = context.getString(R.string.vervebuds_400_black_friendly_name);
            // Resets the field so the pending colour is consumed by exactly this device; later
            // devices keep code 0.
            mColorType = -1;
        }
    }

    @Override
    public String getFriendlyName(Context context) {

        // Name chosen from the pending colour, with -1 and codes outside 1–3 giving the black
        // name.
        if (mColorType == 1) {
            return context.getString(R.string.vervebuds_400_rose_gold_friendly_name);
        } else if (mColorType == 2) {
            return context.getString(R.string.vervebuds_400_blue_friendly_name);
        } else if (mColorType == 3) {
            return context.getString(R.string.vervebuds_400_black_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_400_black_friendly_name);
        }


    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // The device's stored color chooses the name; without one, the pending color does.
        int colorType = (device == null || device.slowBundle == null
                || device.slowBundle.colorType == 0) ? mColorType : device.slowBundle.colorType;
        // For example, a device with stored 0 and pending 2 gets the blue name, while stored 1
        // gets rose gold whatever is pending.
        if (colorType == 1) {
            return context.getString(R.string.vervebuds_400_rose_gold_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.vervebuds_400_blue_friendly_name);
        } else if (colorType == 3) {
            return context.getString(R.string.vervebuds_400_black_friendly_name);
        } else {
            return context.getString(R.string.vervebuds_400_black_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        // Substitutes the pending colour's friendly name for "product" in the search template.
        String subTitle = context.getString(R.string.device_search_string);

        if (mColorType == 1) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_rose_gold_friendly_name));
        } else if (mColorType == 2) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_blue_friendly_name));
        } else if (mColorType == 3) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_black_friendly_name));
        } else {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_black_friendly_name));
        }

    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Device-less lookup follows the pending colour; -1 shows black.
        if (device == null || device.slowBundle == null) {
            if (mColorType == 1) {
                return R.drawable.scan_vervebuds_400_rose_gold;
            } else if (mColorType == 2) {
                return R.drawable.scan_vervebuds_400_blue;
            } else if (mColorType == 3) {
                return R.drawable.scan_vervebuds_400_black;
            } else {
                return R.drawable.scan_vervebuds_400_black;
            }
        } else {
            // A device with a bundle uses its stored code, so stored 0 shows black here even if a
            // colour is pending.
            if (device.slowBundle.colorType == 1) {
                return R.drawable.scan_vervebuds_400_rose_gold;
            } else if (device.slowBundle.colorType == 2) {
                return R.drawable.scan_vervebuds_400_blue;
            } else if (device.slowBundle.colorType == 3) {
                return R.drawable.scan_vervebuds_400_black;
            } else {
                return R.drawable.scan_vervebuds_400_black;
            }
        }
    }

    @Override
    public int getImageId(Context context, String colorType) {
        // The colorType string is ignored and the pending code decides.
        if (mColorType == 1) {
            return R.drawable.scan_vervebuds_400_rose_gold;
        } else if (mColorType == 2) {
            return R.drawable.scan_vervebuds_400_blue;
        } else if (mColorType == 3) {
            return R.drawable.scan_vervebuds_400_black;
        } else {
            return R.drawable.scan_vervebuds_400_black;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context context, String colorType) {
        // Substring tests on the argument, Rose first, then Blue; anything else, including
        // "Black", gives the black image. colorType must be non-null.
        if (colorType.contains("Rose"))
            return R.drawable.scan_vervebuds_400_rose_gold;

        else if (colorType.contains("Blue"))
            return R.drawable.scan_vervebuds_400_blue;

        else
            return R.drawable.scan_vervebuds_400_black;
    }

    @Override
    public String getDeviceFoundText(Context context, String colorType) {
        // Same pending-colour mapping as the search title, on the "device found" template.
        String subTitle = context.getString(R.string.device_found_string);
        if (mColorType == 1) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_rose_gold_friendly_name));
        } else if (mColorType == 2) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_blue_friendly_name));
        } else if (mColorType == 3) {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_black_friendly_name));
        } else {
            return subTitle.replace("product", context.getString(R.string.vervebuds_400_black_friendly_name));
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Generic name and description; only the two images vary with the pending colour.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.vervebuds_400_product_description);
        bundle.name = context.getString(R.string.vervebuds_400_name);
        if (mColorType == 1) {
            bundle.iconResId = R.drawable.scan_vervebuds_400_rose_gold;
            bundle.setupImage = R.drawable.scan_vervebuds_400_rose_gold;
        } else if (mColorType == 2) {
            bundle.iconResId = R.drawable.scan_vervebuds_400_blue;
            bundle.setupImage = R.drawable.scan_vervebuds_400_blue;
        } else if (mColorType == 3) {
            bundle.iconResId = R.drawable.scan_vervebuds_400_black;
            bundle.setupImage = R.drawable.scan_vervebuds_400_black;
        } else {
            bundle.iconResId = R.drawable.scan_vervebuds_400_black;
            bundle.setupImage = R.drawable.scan_vervebuds_400_black;
        }

        // Uses the setup text resource specific to this model.
        bundle.setupDescription = context.getString(R.string.bluetooth_setup_description_vervebuds400);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        List<BaseDeviceDetailCard> cardList = super.getDeviceDetailCards(device, context);
        // Removes the card with this identifier from the base-class list in place.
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
        return "VerveBuds 400";
    }

    public int getColorType() {
        // Returns -1 after populateDevice has applied the pending colour.
        return mColorType;
    }

    public void setColorType(int colorType) {
        // Accepts any value; codes outside 1–3 display as black.
        this.mColorType = colorType;
    }
}
