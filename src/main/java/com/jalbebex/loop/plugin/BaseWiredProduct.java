/*
 * Supplies the shared behaviour of a product whose devices are tracked through a wired-headset
 * check plus Bluetooth data passed in Bundle arguments. registerDeviceInfo loads or creates the
 * stored Device and sets its connection state from whether a wired headset is plugged in. It then
 * stamps the name, seen flag and location, and hands the arguments to populateDevice, which
 * derives the alerting state before the device is saved. A scanned device matches the product when
 * its Bluetooth name equals one of the model names given to the constructor. getDeviceDetailCards
 * builds the detail-screen list and clears the setup-required flag on first view.
 */
package com.jalbebex.loop.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BTDeviceHeaderCard;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailAdditionalInfoCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.cards.DeviceEditFragmentCard;
import com.jalbebex.loop.cards.NativeEqSettingCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.menu.BTOptionsMenu;
import com.jalbebex.loop.plugin.bluetooth.BluetoothSummaryView;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.setup.BaseSummaryView;
import com.jalbebex.loop.setup.BtEnableFragment;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public abstract class BaseWiredProduct<T> extends BaseProduct<T> {

    /**
     * Shared by every instance and subclass; it is filled lazily on the first registerDeviceInfo
     * call and reused afterwards.
     */
    static private SharedPreferences mSharedPreferences;
    static private SharedPreferences.Editor mEditor;

    /**
     * GATT identifiers whose toString() forms are the keys populateDevice looks up in the
     * arguments Bundle, checked in the order notification, then mDrakeNotifId, then alert level.
     */
    protected final static GattIdentifier mNotifId = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Motorola_Notification_Characteristic);
    protected final static GattIdentifier mAlertId = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Alert_Level);
    protected final static GattIdentifier mDrakeNotifId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Motorola_Powercycles_Characteristic);
    private static final String TAG = "LoopUI." + BaseWiredProduct.class.getSimpleName();
    /**
     * Model names matched case-insensitively against a device's Bluetooth name; if the set is
     * null, no device matches.
     */
    protected final HashSet<String> mModelNames;

    public BaseWiredProduct(Class<T> bundleClass, String idPrefix,
            HashSet<String> modelNames) {
        super(bundleClass, idPrefix);
        mModelNames = modelNames;
    }

    /**
     * Decodes the byte array stored under key as little-endian; a missing key makes getByteArray
     * return null, and littleByteToInt then fails on value.length.
     */
    public static int extraLittleByteToInt(Bundle extras, String key) {
        byte[] value = extras.getByteArray(key);
        return littleByteToInt(value);
    }

    /**
     * Walks from the last, most significant byte down to index 0, shifting left 8 bits before each
     * OR. For example, {0x01, 0x02} gives 0x02 and then 0x0201 = 513. An empty array gives 0, and
     * with more than four bytes the highest-index bytes are shifted out of the int.
     */
    public static int littleByteToInt(byte[] value) {
        int retval = 0;
        for (int i = value.length - 1; i >= 0; i--) {
            retval <<= 8;
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // collected.
            retval |= value[i] & 0xFF;
        }
        return retval;
    }

    @Override
    public boolean isEnabled(Context context) {
        // note: this doesn't have to check that bluetooth is enabled, that's a separate issue
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public EnumSet<PrivacyPermission> getPermissions() {
        return EnumSet.of(PrivacyPermission.ACCOUNTS, PrivacyPermission.BLUETOOTH, PrivacyPermission.LOCATION);
    }

    /**
     * Resolves the Bluetooth device from args and delegates to the name-matching overload; args
     * with no device never match.
     */
    @Override
    public boolean isDeviceProductMatch(String personId, Bundle args) {
        BluetoothDeviceDelegate gr = BluetoothDeviceDelegate.get(args);
        if (gr == null) {
            Log.d(TAG, "null device");
            return false;
        }

        return isDeviceProductMatch(gr, args);
    }

    @Override
    public Device<?> registerDeviceInfo(Context context, String productSpecificId, Bundle args) {
        // One-time init: later calls, even with another Context, reuse the first preferences and
        // editor.
        if (mSharedPreferences == null) {
            mSharedPreferences = Util.getPreferences(context);
            mEditor = mSharedPreferences.edit();
        }

        Device<T> device;
        /* Check whether wired headset is connected or not */
        boolean isWiredHeadsetConnnected = HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn();
        device = getOrCreateDeviceForProductSpecificId(context.getContentResolver(), productSpecificId);
        DeviceLocation DeviceLocation = null;

        // Location is optional; without a phone_location entry, the stored lastSeenLocation is
        // left as it was.
        if (args.containsKey("phone_location")) {
            DeviceLocation = (DeviceLocation) args.getSerializable("phone_location");
        }
        if (args.containsKey("DISCONNECT")) {
            isWiredHeadsetConnnected = false;
            Log.d(TAG, " check BaseWiredProduct isWiredHeadsetConnnected =" + isWiredHeadsetConnnected);
        }

        if (isWiredHeadsetConnnected) {
            device.connectionState = ConnectionState.CONNECTED;
        } else {
            device.connectionState = ConnectionState.DISCONNECTED;
        }

        // When DEVICENAME is absent, getString returns null, and that null overwrites any stored
        // product-specific name.
        device.productSpecificName = args.getString("DEVICENAME");
        device.lastSeenDate = (new Date());
        device.fastBundle.seen = true;
        if (DeviceLocation != null) {
            Log.d(TAG, "updating the location");
            device.slowBundle.lastSeenLocation = DeviceLocation;
            device.lastSeenDate = (new Date());
        }
        // Runs after connectionState is set, because populateDevice decides alerting from it.
        populateDevice(context, device, args);

        device.save(context);
        return device;
    }

    @Override
    public BaseSummaryView getDeviceSummary(Context context, Device<?> device) {
        return new BluetoothSummaryView(context, device, this);
    }

    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> device, Context context) {
        BaseDeviceDetailCard card = new BTDeviceHeaderCard(context);
        card.setId(device._id.intValue());
        card.setDevice(device);
        card.setProduct(this);

        return card;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context context) {
        // clear out setup-required if we're here
        if (device.setupRequired) {
            // Runs once per device: the flag is cleared, a default name is filled in, and only the
            // setup_required and friendly_name columns are saved.
            device.setupRequired = false;
            setNewName(context, device);

            device.save(context, "setup_required", "friendly_name");
        }

        ArrayList<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();

        BatteryCard batteryCard = new BatteryCard(context, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        /*
         * The location card is not shown in the China time zone
         */
        String timeZoneName = TimeZone.getDefault().getDisplayName();
        // Compares the default time zone's display name, in the current locale, with two fixed
        // strings, ignoring case; a match skips the location card.
        if (!timeZoneName.equalsIgnoreCase("China Standard Time")
                && !timeZoneName.equalsIgnoreCase("中国标准时间")) {
            DeviceDetailLocationCard card = DeviceDetailLocationCard.getInstance(context, device._id.intValue());
            card.setDevice(device);
            card.setProduct(this);
            cards.add(card);
        }

        // do we have Equalizer support?
        if (isEqualizerAvailable(context)) {
            NativeEqSettingCard audioEffectCard = new NativeEqSettingCard(context, device);
            audioEffectCard.setDevice(device);
            audioEffectCard.setProduct(this);
            cards.add(audioEffectCard);
        }

        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(context, -1107296255);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        if (AppConstants.isDebug()) {
            cards.add(new DeviceDetailAdditionalInfoCard(context, device));
            DeviceEditFragmentCard deviceEditFragmentCard = new DeviceEditFragmentCard(
                    context,
                    device,
                    mBundleClass,
                    "Device data debug",
                    "Edit device data directly");
            cards.add(deviceEditFragmentCard);
        }

        return cards;
    }

    @Override
    public BaseAddDeviceFragment getAddDeviceRootFragment() {
        // Device setup for this product starts from the Bluetooth-enable fragment, keyed by this
        // product's id.
        return BtEnableFragment.newInstance(getId());
    }

    @Override
    public void onSigninCompleted(Context context) {

    }

    /**
     * Default answer false; subclasses may override it.
     */
    protected boolean deleteOnUnpair() {

        return false;
    }

    @Override
    public Device<?> getUniqueDevice(Context context) {
        return null;
    }

    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device, Activity activity) {
        return new BTOptionsMenu(device, this, activity);
    }

    /**
     * Returns true on the first model name equal to the device name ignoring case; for example,
     * the name "boom2" matches the model "Boom2". A null device, name or model set gives false,
     * and null entries are skipped.
     */
    protected boolean isDeviceProductMatch(BluetoothDeviceDelegate gr, Bundle args) {
        if (gr != null && gr.getName() != null && mModelNames != null) {
            for (String modelName : mModelNames) {
                String btName = gr.getName();
                if (modelName == null || btName == null) {
                    continue;
                }
                if (btName.toLowerCase().equals(modelName.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets slowBundle.alerting from the first case that applies. A disconnected device is always
     * DISABLED. Otherwise the notification value, then mDrakeNotifId's value, chooses ENABLED or
     * DISABLED from bit 2 (value & 4). Failing both, the alert level gives ENABLING when nonzero
     * and DISABLING when zero. With none of these keys, alerting is left unchanged.
     */
    protected void populateDevice(Context context, Device<T> device, Bundle args) {
        if (device.connectionState != ConnectionState.CONNECTED) {
            Log.d(TAG, "Alert off, disconnected");
            device.slowBundle.alerting = EnableState.DISABLED;
        } else if (args.containsKey(mNotifId.toString())) {
            // For example, a value of {0x05} decodes to 5, and 5 & 4 = 4, so alerting becomes
            // ENABLED; {0x03} gives 3 & 4 = 0, so DISABLED.
            if ((extraLittleByteToInt(args, mNotifId.toString()) & 4) != 0) {

                device.slowBundle.alerting = EnableState.ENABLED;
            } else {
                device.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (args.containsKey(mDrakeNotifId.toString())) {
            if ((extraLittleByteToInt(args, mDrakeNotifId.toString()) & 4) != 0) {

                device.slowBundle.alerting = EnableState.ENABLED;
            } else {
                device.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (args.containsKey(mAlertId.toString())) {
            if (extraLittleByteToInt(args, mAlertId.toString()) != 0) {
                // there are no intermediate states if we can't tell what's
                // on the other side
                device.slowBundle.alerting = EnableState.ENABLING;
            } else {
                device.slowBundle.alerting = EnableState.DISABLING;
            }
        }
    }

    /**
     * Keeps a non-empty friendlyName; a null or empty one is replaced with the product default
     * from getFriendlyName.
     */
    protected void setNewName(Context context, Device<?> device) {

        String friendlyName = device.friendlyName;
        if (TextUtils.isEmpty(device.friendlyName)) {
            friendlyName = getFriendlyName(context, device);
        }
        device.friendlyName = friendlyName;
    }

    /**
     * Returns true for the first activity handling the audio-effect control panel intent whose
     * package is a system app. Non-system handlers alone give false, as does having no handler. A
     * package that cannot be found by getApplicationInfo is logged and skipped.
     */
    private boolean isEqualizerAvailable(Context context) {
        Intent testIntent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        boolean available = false;
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(testIntent, 0);
        for (int i = 0; i < infos.size(); i++) {
            try {
                available = isSystemPackage(context.getPackageManager().getApplicationInfo(
                        infos.get(i).activityInfo.packageName, 0));
                if (available) {
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application's flags.
     */
    private boolean isSystemPackage(ApplicationInfo ai) {
        return ((ApplicationInfo.FLAG_SYSTEM & ai.flags) != 0);
    }

}
