/*
 * Describes one Bluetooth speaker product to the surrounding product framework, choosing names,
 * search texts, images and onboarding content from a color code (1 black, 2 white). setColorType
 * stores a pending color in mColorType. On the first populateDevice for an uncolored device, that
 * color is moved into the device's slowBundle and the pending value goes back to -1, so the order
 * setColorType then populateDevice matters. Device-aware methods use the stored color. Wherever a
 * color code decides, any code other than 1 selects the white resources.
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
 * Sphere+ speaker. Multiple color choices.
 *
 */
public class SpherePlusProduct extends BaseBtProduct<BtProductBundle> {
    private static final String TAG = "LoopUI." + SpherePlusProduct.class.getSimpleName();
    private static final HashSet<String> sModelNames = Sets.newHashSet("Sphere+");

    /**
     * Pending color for the next device to populate: -1 none, 1 black, 2 white; set by
     * setColorType, cleared by populateDevice, and the source of every color choice that has no
     * stored device color.
     */
    private int mColorType = -1;

    public SpherePlusProduct() {
        super(BtProductBundle.class, "Sphere+", sModelNames);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    protected void populateDevice(Context context, Device<BtProductBundle> device,
            BluetoothDeviceDelegate delegate, Bundle hints) {
        // Runs only for a device with stored color 0 while a color is pending, so a device that
        // already has a color keeps its color and name.
        if (device.slowBundle.colorType == 0 && mColorType != -1) { // first time we "pair" a device.
            device.slowBundle.colorType = mColorType; // black=1, white=2
            if (mColorType == 1) {
                device.friendlyName = context
                        .getString(R.string.sphere_plus_speaker_black_friendly_name);
            } else if (mColorType == 2) {
                device.friendlyName = context
                        .getString(R.string.sphere_plus_speaker_white_friendly_name);
            } else {                
                // Handles a pending code outside 1 and 2, for example 4: the device stores 4 but
                // is named with the white name.
                device.friendlyName = context
                        .getString(R.string.sphere_plus_speaker_white_friendly_name);
            }
            // Resetting to -1 ties the chosen color to this one device; later pending-color
            // lookups return white until setColorType runs again.
            mColorType = -1;
        }
    }

    @Override
    public String getFriendlyName(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_plus_speaker_black_friendly_name);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_plus_speaker_white_friendly_name);
        } else {
            return context.getString(R.string.sphere_plus_speaker_white_friendly_name);
        }
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // The device's stored color chooses the name; without one, the pending color does.
        int colorType = (device == null || device.slowBundle == null
                || device.slowBundle.colorType == 0) ? mColorType : device.slowBundle.colorType;
        // Example: a device stored as 1 gets the black name even if mColorType is 2; a device with
        // color 0 while mColorType is -1 gets the white name.
        if (colorType == 1) {
            return context.getString(R.string.sphere_plus_speaker_black_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.sphere_plus_speaker_white_friendly_name);
        } else {
            return context.getString(R.string.sphere_plus_speaker_white_friendly_name);
        }
    }

    @Override
    public String getSearchTitle(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_plus_black_search_string);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_plus_white_search_string);
        } else {
            return context.getString(R.string.sphere_plus_white_search_string);
        }
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.moto_sphere_prod_ensure_pair_string);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // No device or bundle: the pending color chooses between the two images.
        if (device == null || device.slowBundle == null) {
            if (mColorType == 1) {
                return R.drawable.scan_sphere;
            } else if (mColorType == 2) {
                return R.drawable.scan_sphere_white;
            } else {
                return R.drawable.scan_sphere_white;
            }
        } else if (device.slowBundle.colorType == 1) {
            return R.drawable.scan_sphere;
        } else if (device.slowBundle.colorType == 2) {
            return R.drawable.scan_sphere_white;
        } else {
            return R.drawable.scan_sphere_white;
        }
    }

    @Override
    public int getImageId(Context context, String unregPrefix) {
        if (mColorType == 1) {
            return R.drawable.scan_sphere;
        } else if (mColorType == 2) {
            return R.drawable.scan_sphere_white;
        } else {
            return R.drawable.scan_sphere_white;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context context, String friendlyName) {
        // Name-based choice: a name containing "White" (case-sensitive) gives the white image, and
        // any other name gives the black one, the reverse of the white default used by the
        // color-based methods.
        if (friendlyName.contains("White")) {
            return R.drawable.scan_sphere_white;
        } else {
            return R.drawable.scan_sphere;
        }
    }

    @Override
    public String getDeviceFoundText(Context context, String name) {
        if (mColorType == 1) {
            return context.getString(R.string.sphere_plus_black_found_string);
        } else if (mColorType == 2) {
            return context.getString(R.string.sphere_plus_white_found_string);
        } else {
            return context.getString(R.string.sphere_plus_white_found_string);
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Created anew per call; the icon and setup image share one rule and are black only while
        // mColorType is 1.
        OnboardBundle ob = new OnboardBundle();

        ob.description = context.getString(R.string.sphere_plus_product_description);
        ob.name = context.getString(R.string.sphere_plus_product_name);

        if (mColorType == 1) {
            ob.iconResId = R.drawable.scan_sphere;
        } else if (mColorType == 2) {
            ob.iconResId = R.drawable.scan_sphere_white;
        } else {
            ob.iconResId = R.drawable.scan_sphere_white;
        }

        if (mColorType == 1) {
            ob.setupImage = R.drawable.scan_sphere;
        } else if (mColorType == 2) {
            ob.setupImage = R.drawable.scan_sphere_white;
        } else {
            ob.setupImage = R.drawable.scan_sphere_white;
        }

        // This product uses a setup description of its own, distinct from the one the headphone
        // products use.
        ob.setupDescription = context
                .getString(R.string.bluetooth_setup_description_red_and_blue_sphere);
        ob.enabled = true;

        return ob;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // No ring-phone bundle is offered for this product.
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> unusedDevice, Context context) {
        List<BaseDeviceDetailCard> dvdcList = super.getDeviceDetailCards(unusedDevice, context);

        // Takes the base class's detail cards and removes the one this fixed identifier selects.
        CardUtils.removeCard(dvdcList, -1107296254);

        return dvdcList;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // A new set per call, holding the headset and A2DP profiles.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    public int getColorType() {
        return mColorType;
    }

    public void setColorType(int mColorType) {
        // Stored unchecked, so any value other than -1 is treated as a pending color by
        // populateDevice.
        this.mColorType = mColorType;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // Android never uses 0 as a resource id, so this means no background image.
        return 0;
    }

    @Override
    public String getHelpLink() {
        // Fixed help key, independent of color.
        return "sphere";
    }    
}
