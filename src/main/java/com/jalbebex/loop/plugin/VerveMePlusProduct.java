/*
 * Describes one Bluetooth headset model to the app: its names, images and onboarding text, how it
 * talks to the device over GAIA, and which detail cards it shows. A pending color code
 * (mColorType) picks between two color variants for the display strings and images before a device
 * record exists. populateDevice copies that code into the device once, then clears it.
 * populateDevice also turns GAIA responses, delivered as extras with the GAIA_UPDATE action, into
 * fields on the device's bundles. The detail cards read those fields and send GAIA commands back
 * through BluetoothServiceHelper, so a setting change is followed by a fresh read of the same
 * setting.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.VerveDevice;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.GaiaTransport;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.cards.BaseActionCard;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BaseSwitchCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.cards.EQSettingFragmentCardME;
import com.jalbebex.loop.plugin.cards.GaiaDebugCard;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class VerveMePlusProduct extends BaseBtProduct<VerveMePlusBundle>
        implements SettingsConnection, GaiaEnabled {

    private static final String TAG = "LoopUI." + VerveMePlusProduct.class.getSimpleName();
    /**
     * Model names passed to the base class; with one entry, only this exact name is matched to
     * this product.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("VerveOnes+ ME");
    /**
     * Pending color code for the next device: -1 means unset, 1 selects the lime resources, and 2
     * or any other value selects the flame resources. It is set from outside through setColorType
     * and read back as -1 once populateDevice has copied it into a device.
     */
    private int mColorType = -1;

    /**
     * Ordered, contiguous ranges of the raw battery level, each mapped to a fraction from 0.10 to
     * 1.00. populateDevice scans them in order and uses the first bucket that holds the reading,
     * so the order and the lack of gaps matter.
     */
    private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<BatteryBucket>();
    static {
        // Normalize the battery levels using just 10 buckets
        sBatteryBuckets.add(new BatteryBucket(0, 3700, 0.10f));
        sBatteryBuckets.add(new BatteryBucket(3701, 3775, 0.20f));
        sBatteryBuckets.add(new BatteryBucket(3776, 3850, 0.30f));
        sBatteryBuckets.add(new BatteryBucket(3851, 3925, 0.40f));
        sBatteryBuckets.add(new BatteryBucket(3926, 4000, 0.50f));
        sBatteryBuckets.add(new BatteryBucket(4001, 4075, 0.60f));
        sBatteryBuckets.add(new BatteryBucket(4076, 4150, 0.70f));
        sBatteryBuckets.add(new BatteryBucket(4151, 4225, 0.80f));
        sBatteryBuckets.add(new BatteryBucket(4226, 4300, 0.90f));
        sBatteryBuckets.add(new BatteryBucket(4301, 6500, 1.00f));
    }

    public VerveMePlusProduct() {
        // Registers the bundle class, an internal product key and the matching model names with
        // the base product.
        super(VerveMePlusBundle.class, "Verve_ME+", sModelNames);
    }

    @Override
    protected boolean deleteOnUnpair() {
        // Returning true lets the base product delete this device's record when it is unpaired.
        return true;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Uses only the pending color, so the result can differ from a saved device's color once
        // the pending value is reset to -1.
        if (mColorType == 1)
            return context.getString(R.string.verve_plus_me_lime_friendly_name);
        else if (mColorType == 2)
            return context.getString(R.string.verve_plus_me_flame_friendly_name);
        else
            return context.getString(R.string.verve_plus_me_flame_friendly_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // The device's stored color chooses the name; without one, the pending color does.
        int colorType = (device == null || device.slowBundle == null
                || device.slowBundle.colorType == 0) ? mColorType : device.slowBundle.colorType;
        if (colorType == 1) {
            return context.getString(R.string.verve_plus_me_lime_friendly_name);
        } else if (colorType == 2) {
            return context.getString(R.string.verve_plus_me_flame_friendly_name);
        } else {
            return context.getString(R.string.verve_plus_me_flame_friendly_name);
        }
    }

    @Override public String getSearchTitle(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.vervemeplus_lime_search_string);
        } else if (mColorType == 2) {
            return context.getString(R.string.vervemeplus_flame_search_string);
        } else {
            return context.getString(R.string.vervemeplus_flame_search_string);
        }
    }

    @Override public String getSearchSubTitle(Context context) {
        if (mColorType == 1) {
            return context.getString(R.string.vervemeplus_lime_search_string2);
        } else if (mColorType == 2) {
            return context.getString(R.string.vervemeplus_flame_search_string2);
        } else {
            return context.getString(R.string.vervemeplus_flame_search_string2);
        }
    }

    /**
     * When the device and its slow bundle exist, only the saved color counts: a saved 0 gives the
     * flame image and does not fall back to the pending color. The pending color is used only when
     * the device or its bundle is null.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        if (device != null && device.slowBundle != null) {
            if (device.slowBundle.colorType == 1) {
                return R.drawable.scan_melime;
            } else if (device.slowBundle.colorType == 2) {
                return R.drawable.scan_meflame;
            } else {
                return R.drawable.scan_meflame;
            }

        } else {
            if (mColorType == 1) {
                return R.drawable.scan_melime;

            } else if (mColorType == 2) {
                return R.drawable.scan_meflame;
            } else {
                return R.drawable.scan_meflame;
            }
        }
    }

    @Override
    public int getImageId(Context context, String name) {

        if (mColorType == 1) {
            return R.drawable.scan_melime;
        } else if (mColorType == 2) {
            return R.drawable.scan_meflame;
        } else {
            return R.drawable.scan_meflame;
        }
    }

    @Override
    public int getDeviceDetailImageId(Context context, String name) {
        // Chooses by a case-sensitive "Lime" substring in the name, not by any color code; name
        // must be non-null or contains throws.
        if (name.contains("Lime")) {
            return R.drawable.scan_melime;
        } else {
            return R.drawable.scan_meflame;
        }
    }

    @Override
    public String getDeviceFoundText(Context context, String name) {
        if (mColorType == 1) {
            return context.getString(R.string.text_found_vervemeplus_lime);
        } else if (mColorType == 2) {
            return context.getString(R.string.text_found_vervemeplus_flame);
        } else {
            return context.getString(R.string.text_found_vervemeplus_flame);
        }
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Builds a fresh bundle on each call, so changing it does not affect later calls.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.swift_lite_product_description);
        bundle.name = context.getString(R.string.verve_plus_me_product_name);

        if (mColorType == 1) {
            bundle.iconResId = R.drawable.scan_melime;
        } else if (mColorType == 2) {
            bundle.iconResId = R.drawable.scan_meflame;
        } else {
            bundle.iconResId = R.drawable.scan_meflame;
        }


        if (mColorType == 1) {
            bundle.setupImage = R.drawable.verve_setup_lime_error;
        } else if (mColorType == 2) {
            bundle.setupImage = R.drawable.verve_setup_flame_error;
        } else {
            bundle.setupImage = R.drawable.verve_setup_flame_error;
        }

        bundle.setupDescription = context.getString(R.string.verveme_setup_failed_error);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    protected void populateDevice(final Context context, Device<VerveMePlusBundle> device,
            BluetoothDeviceDelegate delegate, Bundle extras) {

        // Every branch below depends on this action; a missing key gives null, which matches none
        // of the checks, so only the color copy runs. extras and device.slowBundle must be
        // non-null.
        String action = extras.getString("discovery_action", null);

        // Copies the pending color into a device that has none (0) and names the device to match.
        // Resetting mColorType to -1 makes the copy happen once, so a later device is not given
        // the same color.
        if (device.slowBundle.colorType == 0 && mColorType != -1) {
            device.slowBundle.colorType = mColorType;
            if (mColorType == 1) {
                device.friendlyName = context.getString(R.string.verve_plus_me_lime_friendly_name);
            } else if (mColorType == 2) {
                device.friendlyName = context.getString(R.string.verve_plus_me_flame_friendly_name);
            } else {
                device.friendlyName = context.getString(R.string.verve_plus_me_flame_friendly_name);
            }
            mColorType = -1;
        }

        // Starts the GAIA link only when the headset is connected at the Bluetooth level but GAIA
        // is not, so repeated connection-state broadcasts do not start it twice.
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

            // Connect GAIA transport and handler on boot or BT re-connect
            if (device.connectionState == ConnectionState.CONNECTED &&
                    device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
                // From Oreo on, the service is started in the foreground

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // The service class is loaded by name; if it cannot be found, the stack
                        // trace is printed and no GAIA connection is requested.
                        Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                        intent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                        intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                        context.startForegroundService(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Below Android O the same request is sent as a plain service start, with the
                    // service named through a component rather than a loaded class.
                    Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                    intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                    intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                    context.startService(intent);
                }
            }
        }

        if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {
            KnownCommand command =
                    (KnownCommand) extras.getSerializable("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");

            // A GAIA update without a command cannot be matched to any field, so processing stops
            // here.
            if (command == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
                return;
            }

            if (KnownCommand.GetCurrentBatteryLevel == command) {
                // A missing response value defaults to -1, which is below the first bucket's lower
                // bound of 0, so it falls into the out-of-range return below.
                int level = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                Log.d(TAG, "Battery update! " + level);

                // Map the raw battery level to the bucket that contains it
                BatteryBucket nowBucket = null;
                // For example, a reading of 3800 lies only in the 3776–3850 range, so the battery
                // becomes 0.30, shown as 30%.
                for (BatteryBucket bucket : sBatteryBuckets) {
                    if (bucket.isInBucket(level)) {
                        nowBucket = bucket;
                        break;
                    }
                }

                // Level is out of range
                if (nowBucket == null) {
                    Log.d(TAG, "We got a bad battery level for MotoSurround");
                    return;
                }
                Log.d(TAG, "MotoSurround battery - " + (nowBucket.getRepresentation() * 100f) + "%");
                // Stores the bucket fraction, not the raw reading, so the battery level only moves
                // in steps of 0.10.
                device.fastBundle.batteryLevel = nowBucket.getRepresentation();
                // Registers a high-threshold notification at the bucket's upper limit and a
                // low-threshold one at its lower limit. For the 3800 example these are 3850 and
                // 3776, which frame the current bucket.
                BluetoothServiceHelper.sendGaiaEvent(context, device,
                        KnownCommand.RegisterNotification,
                        EventId.BATTERY_HIGH_THRESHOLD, nowBucket.getUpperLimit());
                BluetoothServiceHelper.sendGaiaEvent(context, device,
                        KnownCommand.RegisterNotification,
                        EventId.BATTERY_LOW_THRESHOLD, nowBucket.getLowerLimit());

                // This model reports one battery value, so the same percentage fills both the left
                // and the right fields of the shared VerveDevice entry. The cast drops any
                // fraction, for example 0.30 × 100 gives 30.
                VerveDevice verveDevice = new VerveDevice();
                verveDevice.setBatteryLevelLeft((int) (nowBucket.getRepresentation() * 100));
                verveDevice.setBatteryLevelRight((int) (nowBucket.getRepresentation() * 100));
                verveDevice.setProductName(device.productSpecificName);
                verveDevice.setProductSpecificId(device.productSpecificId);
                verveDevice.setConnectionState(
                        (device.connectionState == ConnectionState.CONNECTED ? VerveDevice.CONNECTED :
                                VerveDevice.DISCONNECTED));
                // Publishes the entry to the shared DeviceList singleton, where other parts of the
                // app can read it.
                DeviceList.getInstance().insertVerveDevice(verveDevice);

            } else if (KnownCommand.GetVoicePromptControl == command) {
                int voicePrompt = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                // -1 means no data came with the response, so the stored state is left as it was.
                // A 1 means enabled and any other value means disabled.
                if (voicePrompt == -1) {
                    Log.d(TAG, "Voice prompt control error with data received from GAIA handler");
                } else {
                    device.productBundle.voicePrompt = (voicePrompt == 1) ? EnableState.ENABLED :
                            EnableState.DISABLED;
                }
            } else if (KnownCommand.SetVoicePromptControl == command) {
                // After a set, the setting is read back, and the response arrives as
                // GetVoicePromptControl, so the stored state follows what the headset reports.
                BluetoothServiceHelper
                        .sendGaiaCommand(context, device, KnownCommand.GetVoicePromptControl, null);
            } else if (KnownCommand.GetLedControl == command) {
                // The LED control value is stored as the vibrate setting.
                int vibrate = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (vibrate == -1) {
                    Log.d(TAG, "Vibrate (led control) error with data received from GAIA handler");
                } else {
                    device.productBundle.vibrate = (vibrate == 1) ? EnableState.ENABLED :
                            EnableState.DISABLED;
                    // Sent only after a valid LED reading, so it follows each successful
                    // GetLedControl response, including the read-back after SetLedControl.
                    BluetoothServiceHelper.sendGaiaCommand(context, device,
                            KnownCommand.SetAudioPromptLanguage, new byte[]{0x00});
                }
            } else if (KnownCommand.SetLedControl == command) {
                // Reads back the LED setting after a change, in the same way as for the voice
                // prompt.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.GetLedControl, null);
            }
        }
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device,
            final Context appContext) {

        // Cards are shown in the order they are added: battery, location when allowed, voice
        // prompt, EQ, help, then debug cards.
        List<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();

        // Battery card
        BatteryCard batteryCard = new BatteryCard(appContext,
                com.jalbebex.loop.R.layout.detail_card_device_battery, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        // The location card is left out in the China Standard Time zone
        String timeZone = TimeZone.getDefault().getDisplayName();
        // getDisplayName follows the default locale, so the zone is checked in both its English
        // and Chinese names.
        if (!timeZone.equalsIgnoreCase("China Standard Time") && !timeZone
                .equalsIgnoreCase("中国标准时间")) {
            DeviceDetailLocationCard locationCard = DeviceDetailLocationCard
                    .getInstance(appContext, device._id.intValue());
            locationCard.setDevice(device);
            locationCard.setProduct(this);
            cards.add(locationCard);
        }

        cards.add(new BaseSwitchCard(appContext, device,
                R.string.swift_lite_setting_voiceprompt_title,
                R.string.swift_lite_setting_voiceprompt_desc) {

            @Override
            public boolean isEnabled(Device<?> device) {
                // The switch needs both the Bluetooth link and the GAIA link, since changing it
                // sends a GAIA command.
                return device.connectionState == ConnectionState.CONNECTED &&
                        isSettingsConnected(appContext, device);
            }

            @Override
            protected EnableState getState(Device<?> productBundle) {
                return ((VerveMePlusBundle) productBundle.productBundle).voicePrompt;
            }

            @Override
            protected EnableState setState(Device<?> productBundle, EnableState enableState,
                    boolean updateServer) {
                ((VerveMePlusBundle) productBundle.productBundle).voicePrompt = enableState;
                // The new state is saved locally before the command is sent, so the switch keeps
                // its new position even if the headset has not answered yet. The later
                // GetVoicePromptControl response overwrites it.
                productBundle.save(appContext);
                if (updateServer) {
                    // Sent only when updateServer is true. The payload byte is 1 when the new
                    // state is ENABLING and 0 for any other state.
                    BluetoothServiceHelper.sendGaiaCommand(appContext, productBundle,
                            KnownCommand.SetVoicePromptControl,
                            new byte[]{(byte) (enableState == EnableState.ENABLING ? 1 : 0)});
                }
                return enableState;
            }
        });

        EQSettingFragmentCardME eqCard = new EQSettingFragmentCardME(appContext, device);
        eqCard.setProduct(this);
        cards.add(eqCard);

        DeviceDetailHelpCard helpCard =
                DeviceDetailHelpCard.getInstance(appContext, R.layout.detail_card_com_help);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        // The debug cards are added only in debug builds. They let a tester request a battery
        // reading and open or close the GAIA link by hand.
        if (AppConstants.isDebug()) {

            cards.add(new GaiaDebugCard(appContext, device,
                    "Get Battery", "Get battery level",
                    KnownCommand.GetCurrentBatteryLevel, null));

            cards.add(new BaseActionCard(appContext, device, "Toggle GAIA", "") {
                @Override
                public boolean isEnabled(Device<?> device) {
                    return device.connectionState == ConnectionState.CONNECTED;
                }

                @Override
                protected void onClicked(Device<?> device) {
                    // Flips the GAIA link: it disconnects when connected, and connects in every
                    // other state.
                    if (isSettingsConnected(appContext, device)) {
                        disconnectSettings(appContext, device);
                    } else {
                        connectSettings(appContext, device);
                    }
                }
            });
        }
        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Asks for both the headset (call audio) and A2DP (media audio) profile proxies.
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        // 0 means this product has no background image.
        return 0;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // null means the product offers no ring-phone feature.
        return null;
    }

    @Override
    public GaiaTransport getTransport() {
        // GAIA traffic for this model goes over the Bluetooth serial port profile (SPP).
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // Queries sent in this order when GAIA connects. Only the battery, voice-prompt and LED
        // responses are handled in populateDevice; the version and signal-strength replies are not
        // stored there.
        return Lists.newArrayList(
                KnownCommand.GetCurrentBatteryLevel,
                KnownCommand.GetApplicationVersion,
                KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi,
                KnownCommand.GetVoicePromptControl,
                KnownCommand.GetLedControl);
    }

    public ConnectionState getSettingsConnectionState(Context context, Device<?> device) {
        // Gives the full GAIA state (not just connected or not), read from the same field that
        // isSettingsConnected compares.
        return device.enablerConnectionState.gaiaState;
    }

    @Override
    public boolean isSettingsConnected(Context context, Device<?> device) {
        Log.d(TAG, "Gaia state :- " + device.enablerConnectionState.gaiaState);
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

    @Override
    public void connectSettings(Context context, Device<?> device) {
        // Passes GaiaEnabled.class, so the service connects the GAIA enabler for this device.
        BluetoothServiceHelper.gaiaConnect(context, device, GaiaEnabled.class);
    }

    public void disconnectSettings(Context context, Device<?> device) {
        BluetoothServiceHelper.disconnect(context, device, GaiaEnabled.class);
    }

    public int getColorType() {
        return mColorType;
    }

    public void setColorType(int colorType) {
        // Sets the pending color that the display methods use and that populateDevice copies into
        // the next device with no color.
        mColorType = colorType;
    }

    @Override public String getHelpLink() {
        return "sl";
    }
}
