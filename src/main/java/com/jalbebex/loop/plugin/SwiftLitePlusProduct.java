/*
 * Describes one Bluetooth headset product to the app: its display strings and images, its
 * onboarding bundle, the cards on its detail screen and how it talks to the headset over GAIA.
 * populateDevice is the inbound path: a Bluetooth connection event while GAIA is down starts the
 * Bluetooth service to open GAIA, and GAIA update broadcasts are decoded into the device's
 * fastBundle and productBundle. The switch cards are the outbound path: each stores the new state,
 * saves the device and sends a GAIA Set command, and the reply to that Set triggers a matching Get
 * that refreshes the stored value. Most settings cards are usable only while both the audio link
 * and GAIA are connected.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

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
import com.jalbebex.loop.cards.NativeEqSettingCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.cards.GaiaDebugCard;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class SwiftLitePlusProduct extends BaseBtProduct<SwiftLiteBundle> implements SettingsConnection, GaiaEnabled {

    private final static String TAG = "LoopUI." + SwiftLitePlusProduct.class
            .getSimpleName();

    /**
     * Passed to the base class in the constructor; this product claims one model name.
     */
    private final static HashSet<String> sModelNames = Sets.newHashSet("VerveRider+");

    /**
     * Maps a raw battery reading to a fraction from 0 to 1; each bucket also supplies the lower
     * and upper limits that are registered as GAIA threshold notifications.
     */
    private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<>();

    static {

        // Buckets are listed in ascending order and populateDevice takes the first one that
        // accepts the reading, so the order decides which bucket wins where two ranges share an
        // endpoint.
        sBatteryBuckets.add(new BatteryBucket(0, 3560, 0.05f));
        sBatteryBuckets.add(new BatteryBucket(3560, 3670, 0.10f));
        sBatteryBuckets.add(new BatteryBucket(3670, 3820, 0.30f));
        sBatteryBuckets.add(new BatteryBucket(3820, 4040, 0.60f));
        sBatteryBuckets.add(new BatteryBucket(4040, 6500, 1.00f));
    }

    public SwiftLitePlusProduct() {
        // The bundle class tells the base class which product-specific state type to create for
        // each device, and the key string identifies this product.
        super(SwiftLiteBundle.class, "swift_lite_plus", sModelNames);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.swift_lite_plus_friendly_name);
    }

    @Override
    public String getFriendlyName(Context c, Device<?> device) {
        return c.getString(R.string.swift_lite_plus_friendly_name);
    }

    @Override
    public String getSearchTitle(Context c) {
        return c.getString(R.string.rider_plus_search_string);
    }

    @Override
    public String getSearchSubTitle(Context c) {
        return c.getString(R.string.rider_plus_search_string2);
    }

    @Override
    public int getImageId(Context c, Device<?> device) {
        return R.drawable.scan_riderplus;
    }

    @Override
    public int getImageId(Context c, String modelName) {
        return R.drawable.scan_riderplus;
    }

    @Override
    public int getDeviceDetailImageId(Context c, String modelName) {
        return R.drawable.scan_riderplus;
    }

    @Override
    public String getDeviceFoundText(Context c, String modelName) {
        return c.getString(R.string.text_found_verveRiderPlus);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        // Onboarding always lists this product as enabled and reuses the scan image as its icon.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = c.getString(R.string.swift_lite_product_description);
        bundle.name = c.getString(R.string.swift_lite_plus_product_name);
        bundle.iconResId = R.drawable.scan_riderplus;
        bundle.setupImage = R.drawable.swift_lite_setup;
        bundle.setupDescription = c.getString(R.string.swift_lite_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    protected boolean deleteOnUnpair() {
        // Returning true makes the base class remove the stored device when it is unpaired rather
        // than keep it.
        return true;
    }

    /**
     * Handles two independent kinds of event, both picked by the discovery_action extra; when that
     * extra is missing it is null, so neither branch runs and the device is left unchanged.
     */
    @Override
    protected void populateDevice(final Context context, final Device<SwiftLiteBundle> device, BluetoothDeviceDelegate delegate, Bundle extras) {
        // GAIA Commands
        String discoveryAction = extras.getString("discovery_action", null);
        if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(discoveryAction)
                && device.connectionState == ConnectionState.CONNECTED) { //this is a bluetooth connection event
            // The audio link is up but GAIA is not, so a GAIA connection is requested; if GAIA is
            // already connecting or connected, nothing is sent.
            if (device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) { //we are headset bt connected but non-gaia
                // From Android O onward a background app must start the service with
                // startForegroundService, so the request is sent that way there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // The service class is looked up by name, so if the lookup fails the
                        // exception is only printed and no GAIA connection is attempted for this
                        // event.
                        Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                        intent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                        intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                                com.jalbebex.loop.plugin.enablers.GaiaEnabled.class);
                        context.startForegroundService(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Before O the action is passed to the Intent constructor and the service is
                    // targeted through its component, with the same delegate and enabler extras.
                    Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                    intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    intent
                            .putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                    intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                            com.jalbebex.loop.plugin.enablers.GaiaEnabled.class);
                    context.startService(intent);

                }
            }
        }
        if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(discoveryAction)) {
            // Without a command the response data cannot be read, so the update is logged and
            // dropped.
            KnownCommand command = (KnownCommand) extras.getSerializable(
                    "com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");
            if (command == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
                return;
            }
            // Only four commands change anything here: battery and LED replies update state, and
            // replies to SetVoicePromptControl and SetLedControl send the matching Get command so
            // the stored value is read back from the headset. Any other command has no effect.
            if (KnownCommand.GetCurrentBatteryLevel == command) {
                // A missing response value falls back to -1 and is run through the bucket search
                // like any other reading.
                int mVolt = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                Log.d(TAG, "Battery update! " + mVolt);
                BatteryBucket batteryBucket = null;
                // Linear scan over the five buckets; the break keeps the first match.
                for (BatteryBucket b : sBatteryBuckets) {
                    if (b.isInBucket(mVolt)) {
                        batteryBucket = b;
                        break;
                    }
                }
                // A reading that no bucket accepts leaves the stored battery level unchanged and
                // registers no new thresholds.
                if (null == batteryBucket) {
                    Log.d(TAG, "We got a bad battery level for MotoSurround");
                    return;
                }
                Log.d(TAG,
                        "MotoSurround battery - " + (batteryBucket.getRepresentation() * 100) +
                                "%");

                // After storing the level, the bucket's upper and lower limits are registered as
                // high and low threshold events, so the headset reports back when the reading
                // leaves the current bucket.
                device.fastBundle.batteryLevel = batteryBucket.getRepresentation();

                // register for other battery threshold events!
                BluetoothServiceHelper.sendGaiaEvent(context, device,
                        KnownCommand.RegisterNotification,
                        EventId.BATTERY_HIGH_THRESHOLD,
                        batteryBucket.getUpperLimit());
                BluetoothServiceHelper.sendGaiaEvent(context, device,
                        KnownCommand.RegisterNotification,
                        EventId.BATTERY_LOW_THRESHOLD,
                        batteryBucket.getLowerLimit());

                // The battery level is also copied into the shared DeviceList singleton as a
                // VerveDevice, with its connection state narrowed to connected or disconnected.
                VerveDevice vervedevice = new VerveDevice();
                // The fraction becomes a whole percentage by multiplying by 100 and truncating;
                // for example 0.30f becomes 30.
                vervedevice.setBatteryLevel((int) (batteryBucket.getRepresentation() * 100));
                vervedevice.setProductName(device.productSpecificName);
                vervedevice.setProductSpecificId(device.productSpecificId);
                if (device.connectionState == ConnectionState.CONNECTED)
                    vervedevice.setConnectionState(VerveDevice.CONNECTED);
                else
                    vervedevice.setConnectionState(VerveDevice.DISCONNECTED);

                DeviceList dList = DeviceList.getInstance();
                dList.insertVerveDevice(vervedevice);

            } else if (KnownCommand.GetVoicePromptControl == command) {
                int data = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                // -1 is the "no data" sentinel; 1 means enabled and any other value is treated as
                // disabled.
                if (data == -1) {
                    Log.d(TAG, "Voice prompt control error with data received from GAIA handler");
                } else
                    device.productBundle.voicePrompt = (data == 1) ? EnableState.ENABLED :
                            EnableState.DISABLED;
            } else if (KnownCommand.SetVoicePromptControl == command) {
                // refresh this value
                BluetoothServiceHelper
                        .sendGaiaCommand(context, device, KnownCommand.GetVoicePromptControl,
                                null);
            } else if (KnownCommand.GetLedControl == command) {
                int data = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (data == -1) {
                    Log.d(TAG, "Vibrate (led control) error with data received from GAIA handler");
                } else {
                    // Same 1-means-enabled rule as the voice prompt reply; this LED control value
                    // is what the vibrate switch card displays.
                    device.productBundle.vibrate = (data == 1) ? EnableState.ENABLED :
                            EnableState.DISABLED;

                    // A successful LED read is followed by a SetAudioPromptLanguage command
                    // carrying a single zero byte.
                    BluetoothServiceHelper.sendGaiaCommand(context, device,
                            KnownCommand.SetAudioPromptLanguage, new byte[]{0x0});
                }
            } else if (KnownCommand.SetLedControl == command) {
                // the led was set, refresh
                BluetoothServiceHelper
                        .sendGaiaCommand(context, device, KnownCommand.GetLedControl,
                                null);

            }
        }
    }

    @Override
    public String getHelpLink() {
        return "sl";
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, final Context
            appContext) {
        List<BaseDeviceDetailCard> cards = new ArrayList<>();

        // The battery card is always the first card in the returned list.
        BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        TimeZone tz = TimeZone.getDefault();
        String tzname = tz.getDisplayName();
        // The location card is left out when the default time zone's display name matches either
        // of these two names, compared without regard to case.
        if (!tzname.equalsIgnoreCase("China Standard Time")
                && !tzname.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4")) {
            DeviceDetailLocationCard locationcard =
                    DeviceDetailLocationCard.getInstance(appContext, device._id.intValue());
            locationcard.setDevice(device);
            locationcard.setProduct(this);
            cards.add(locationcard);
        }

        // Voice prompt switch: reads and writes productBundle.voicePrompt, which populateDevice
        // fills from GetVoicePromptControl replies.
        cards.add(new BaseSwitchCard(appContext, device, R.string
                .swift_lite_setting_voiceprompt_title, R.string
                .swift_lite_setting_voiceprompt_desc) {

            @Override
            protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).voicePrompt;
            }

            @Override
            protected EnableState setState(Device<?> device, EnableState state, boolean set) {
                ((SwiftLiteBundle) device.productBundle).voicePrompt = state;
                device.save(appContext);

                // The set flag decides whether the headset is told at all; the payload byte is 1
                // only when the new state is ENABLING and 0 for every other state.
                if (set) {
                    BluetoothServiceHelper.sendGaiaCommand(appContext, device,
                            KnownCommand.SetVoicePromptControl,
                            new byte[]{(byte) ((state == EnableState.ENABLING) ? 1 : 0)});

                }
                return state;
            }

            @Override
            public boolean isEnabled(Device<?> device) {
                // The switch can be used only while the audio link is connected and GAIA is
                // connected, since a change is sent as a GAIA command.
                return device.connectionState == ConnectionState.CONNECTED
                        && SwiftLitePlusProduct.this.isSettingsConnected(appContext, device);
            }
        });

        // Vibrate switch: its state is stored as productBundle.vibrate but is sent to the headset
        // as an LED control command.
        cards.add(new BaseSwitchCard(appContext, device, R.string
                .swift_lite_setting_vibrate_title) {

            @Override
            protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).vibrate;
            }

            @Override
            protected EnableState setState(Device<?> device, EnableState state, boolean set) {
                ((SwiftLiteBundle) device.productBundle).vibrate = state;
                device.save(appContext);

                if (set) {
                    BluetoothServiceHelper.sendGaiaCommand(appContext, device,
                            KnownCommand.SetLedControl,
                            new byte[]{(byte) ((state == EnableState.ENABLING) ? 1 : 0)});

                }
                return state;
            }

            @Override
            public boolean isEnabled(Device<?> device) {
                return device.connectionState == ConnectionState.CONNECTED
                        && SwiftLitePlusProduct.this.isSettingsConnected(appContext, device);
            }
        });

        // The native equalizer card is offered only if some activity handles the audio effect
        // control panel intent and the device maker is not the one excluded here.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && isEqualizerAvailable(appContext)) {
            NativeEqSettingCard equalizerCard = new NativeEqSettingCard(appContext, device);
            equalizerCard.setProduct(this);
            cards.add(equalizerCard);
        }

        // The help card comes from getInstance and is then re-pointed at this device and product
        // before being added.
        DeviceDetailHelpCard helpCard =
                DeviceDetailHelpCard.getInstance(appContext, -1107296255);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        // Debug builds add a card that sends a battery request and a card that opens or closes the
        // GAIA connection.
        if (AppConstants.isDebug()) {
            cards.add(new GaiaDebugCard(appContext, device, "Get Battery", "Get battery level",
                    KnownCommand.GetCurrentBatteryLevel, null));
            cards.add(new BaseActionCard(appContext, device, "Toggle GAIA", "") {
                @Override
                protected void onClicked(Device<?> device) {
                    // Toggles on the current GAIA state: disconnects when connected, otherwise
                    // requests a connection.
                    if (SwiftLitePlusProduct.this.isSettingsConnected(appContext, device)) {
                        SwiftLitePlusProduct.this.disconnectSettings(appContext, device);
                    } else {
                        SwiftLitePlusProduct.this.connectSettings(appContext, device);
                    }
                }

                @Override
                public boolean isEnabled(Device<?> device) {
                    // Unlike the settings switches, this only needs the audio link, because its
                    // job is to bring GAIA up or down.
                    return device.connectionState == ConnectionState.CONNECTED;
                }
            });
        }

        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // The two profiles used by this product are A2DP for media audio and HEADSET for calls.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    public ConnectionState getSettingsConnectionState(Context appContext, Device<?> device) {
        // The settings connection of this product is its GAIA connection, so the enabler's GAIA
        // state is returned as is.
        return device.enablerConnectionState.gaiaState;
    }

    @Override
    public boolean isSettingsConnected(Context appContext, Device<?> device) {
        Log.d("Tomas", "Gaia state :-" + " " + device.enablerConnectionState.gaiaState);
        // True only for CONNECTED; connecting and disconnected states both count as not connected.
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

    @Override
    public void connectSettings(Context appContext, Device<?> device) {
        // Opens GAIA through the Bluetooth service, naming GaiaEnabled as the enabler to connect.
        BluetoothServiceHelper.gaiaConnect(appContext, device, GaiaEnabled.class);
    }

    public void disconnectSettings(Context appContext, Device<?> device) {
        // Closes only the GaiaEnabled enabler, the counterpart of connectSettings.
        BluetoothServiceHelper.disconnect(appContext, device, GaiaEnabled.class);
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // This product has no ring-phone feature, so callers get null.
        return null;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public GaiaTransport getTransport() {
        // GAIA runs over the Bluetooth serial port profile for this product.
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // Of these commands, populateDevice acts only on the battery, voice prompt and LED control
        // replies; the version and RSSI replies change no stored state there.
        return Lists.newArrayList(KnownCommand.GetCurrentBatteryLevel,
                KnownCommand.GetApplicationVersion, KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi, KnownCommand.GetVoicePromptControl,
                KnownCommand.GetLedControl);
    }

    private boolean isEqualizerAvailable(Context context) {
        // Asks the package manager whether any activity can handle the audio effect control panel
        // intent; an empty result means no equalizer screen is available.
        Intent test = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        return (context.getPackageManager().queryIntentActivities(test, 0).size() > 0);
    }


}
