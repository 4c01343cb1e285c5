/*
 * Describes one Bluetooth headphone product to the surrounding product framework, picking each
 * name, search text, image and onboarding detail from a color code where 1 is black and 2 is
 * white. A color chosen before pairing is held as pending in mColorType through setColorType. The
 * first time populateDevice runs for a device, it copies that color into the device's slowBundle
 * and clears it back to -1, so setColorType must come before populateDevice for the choice to
 * stick. Methods given a device read its stored color, the rest read the pending one, and any
 * color other than 1 or 2 resolves to the black resources.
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

/**
 * Sphere headphones. Multiple color choices.
 *
 */
public class SphereHeadPhonesProduct extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + SphereHeadPhonesProduct.class.getSimpleName();
    private static final HashSet<String> sModelNames = Sets.newHashSet("Sphere  Headphones");

    /**
     * Pending color for the next device to be populated: -1 means none, 1 black, 2 white;
     * setColorType fills it, populateDevice empties it, and the color-choosing methods below read
     * it when no stored device color applies.
     */
    private int mColorType = -1;

    public SphereHeadPhonesProduct() {
        super(BtProductBundle.class, "Sphere_headphones", sModelNames);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
            BluetoothDeviceDelegate delegate, Bundle hints) {
        // Runs only when the device has no stored color (0) and a color is pending, so a device
        // that already has a color keeps it and its name even if setColorType is called again
        // later.
        if (device.slowBundle.colorType == 0 && mColorType != -1) { // first time we "pair" a device.
            device.slowBundle.colorType = mColorType; // black=1, white=2
            if (mColorType == 1) {
                device.friendlyName = context
                        .getString(R.string.sphere_headphones_black_friendly_name);
            } else if (mColorType == 2) {
                device.friendlyName = context
                        .getString(R.string.sphere_headphones_white_friendly_name);
            } else {
                // Reached for a pending code other than 1 or 2, for example 3: the stored color
                // becomes 3 while the name is the black one.
                device.friendlyName = context
                        .getString(R.string.sphere_headphones_black_friendly_name);
            }
            // Clearing the pending color makes one choice apply to one device only; afterwards the
            // methods that read mColorType give black results until setColorType is called again.
            mColorType = -1;
        }
    }

    @Override
    public String getFriendlyName(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_headphones_black_friendly_name);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_headphones_white_friendly_name);
        } else {
            return context.getString(R.string.sphere_headphones_black_friendly_name);
        }
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // The device's stored color chooses the name; without one, the pending color does.
        int colorType = (device == null || device.slowBundle == null
                || device.slowBundle.colorType == 0) ? mColorType : device.slowBundle.colorType;
        // Example: a device stored as 2 gets the white name even while mColorType is 1, and a
        // device with color 0 while mColorType is -1 gets the black name.
        if (colorType == 1) {
            return context.getString(R.string.sphere_headphones_black_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.sphere_headphones_white_friendly_name);
        } else {
            return context.getString(R.string.sphere_headphones_black_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_headphones_black_search_string);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_headphones_white_search_string);
        } else {
            return context.getString(R.string.sphere_headphones_black_search_string);
        }
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // With no device or bundle, the pending color picks the image, the same way
        // getImageId(Context, String) does.
        if (device == null || device.slowBundle == null) {
            if (mColorType == 1) {
                return R.drawable.scan_escape;
            } else if (mColorType == 2) {
                return R.drawable.scan_escape_white;
            } else {
                return R.drawable.scan_escape;
            }
        } else if (device.slowBundle.colorType == 1) {
            return R.drawable.scan_escape;
        } else if (device.slowBundle.colorType == 2) {
            return R.drawable.scan_escape_white;
        } else {
            return R.drawable.scan_escape;
        }
    }

    @Override
    public int getImageId(Context context, String unregPrefix) {
        if (mColorType == 1) {
            return R.drawable.scan_escape;
        } else if (mColorType == 2) {
            return R.drawable.scan_escape_white;
        } else {
            return R.drawable.scan_escape;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context context, String friendlyName) {
        // Chooses by name text rather than by color code: a name containing "White"
        // (case-sensitive) gives the white image, and any other name gives the black one.
        if (friendlyName.contains("White")) {
            return R.drawable.scan_escape_white;
        } else {
            return R.drawable.scan_escape;
        }
    }

    @Override
    public String getDeviceFoundText(Context context, String name) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_headphones_black_found_string);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_headphones_white_found_string);
        } else {
            return context.getString(R.string.sphere_headphones_black_found_string);
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // A new bundle is built on every call; the icon and the setup image follow the same
        // pending-color rule, so both are white only while mColorType is 2.
        OnboardBundle ob = new OnboardBundle();

        ob.description = context.getString(R.string.sphere_headphones_product_description);
        ob.name = context.getString(R.string.sphere_headphones_product_name);

        if (mColorType == 1) {
            ob.iconResId = R.drawable.scan_escape;
        } else if (mColorType == 2) {
            ob.iconResId = R.drawable.scan_escape_white;
        } else {
            ob.iconResId = R.drawable.scan_escape;
        }

        if (mColorType == 1) {
            ob.setupImage = R.drawable.scan_escape;
        } else if (mColorType == 2) {
            ob.setupImage = R.drawable.scan_escape_white;
        } else {
            ob.setupImage = R.drawable.scan_escape;
        }

        ob.setupDescription = context.getString(R.string.bluetooth_setup_description_red_and_blue);
        ob.enabled = true;

        return ob;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is supplied for this product.
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> unusedDevice, Context context) {
        List<BaseDeviceDetailCard> dvdcList = super.getDeviceDetailCards(unusedDevice, context);

        // Keeps the base class's detail cards except for the one this fixed identifier selects.
        CardUtils.removeCard(dvdcList, -1107296254);

        return dvdcList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set on each call, listing the headset and A2DP profiles.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    public int getColorType() {
        return mColorType;
    }

    /**
     * No range check: whatever is stored here reaches populateDevice and each pending-color lookup
     * exactly as given.
     */
    public void setColorType(int mColorType) {
        this.mColorType = mColorType;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Android never assigns 0 as a resource id, so no background image is given.
        return 0;
    }

    @Override
    public String getHelpLink() {
        // Fixed help key that does not depend on color.
        return "sphere";
    }
}
