/*
 * Describes the VerveOnes ME headset to the app: its display strings, images, onboarding bundle,
 * the HEADSET and A2DP profiles it uses, and a GAIA settings channel over SPP. populateDevice is
 * where broadcasts arrive. A connection-state change with the audio link up starts the GAIA
 * connection through the Bluetooth service. Later GAIA_UPDATE bundles carry command responses,
 * which are written into the device's fastBundle and VerveMeBundle. Battery responses go through
 * the static bucket table to a fraction, then re-arm the battery thresholds and insert a
 * VerveDevice into the shared DeviceList. getDeviceDetailCards builds the settings UI, whose voice
 * prompt switch sends SetVoicePromptControl and relies on the response path to read the state
 * back.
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

public class VerveMeProduct extends BaseBtProduct<VerveMeBundle> implements SettingsConnection, GaiaEnabled {

    private static final String TAG = "LoopUI." + VerveMeProduct.class.getSimpleName();

    /**
     * The single model name handed to the base class along with the key Verve_ME.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("VerveOnes ME");

    // Raw battery readings mapped to the fraction shown to the user
    private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<>();

    static {
        // The ranges run from 0 to 6500 with no gaps or overlaps, each 75 readings wide apart from
        // the first and last, in ascending order. The lookup loop in populateDevice takes the
        // first bucket that accepts a reading. For example, 3800 lies between 3776 and 3850, the
        // bounds given to the 0.3 bucket.
        sBatteryBuckets.add(new BatteryBucket(0, 3700, 0.1f));
        sBatteryBuckets.add(new BatteryBucket(3701, 3775, 0.2f));
        sBatteryBuckets.add(new BatteryBucket(3776, 3850, 0.3f));
        sBatteryBuckets.add(new BatteryBucket(3851, 3925, 0.4f));
        sBatteryBuckets.add(new BatteryBucket(3926, 4000, 0.5f));
        sBatteryBuckets.add(new BatteryBucket(4001, 4075, 0.6f));
        sBatteryBuckets.add(new BatteryBucket(4076, 4150, 0.7f));
        sBatteryBuckets.add(new BatteryBucket(4151, 4225, 0.8f));
        sBatteryBuckets.add(new BatteryBucket(4226, 4300, 0.9f));
        sBatteryBuckets.add(new BatteryBucket(4301, 6500, 1.0f));
    }

    /**
     * sModelNames is static, so it is already filled when this constructor passes it to the base
     * class.
     */
    public VerveMeProduct() {
        super(VerveMeBundle.class, "Verve_ME", sModelNames);
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.verve_me_product_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // A user-set friendlyName wins. A null device or a null name falls back to the product
        // name resource.
        if(device != null && device.friendlyName != null) return device.friendlyName;

        return context.getString(R.string.verve_me_product_name);
    }



    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.verveme_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.verveme_search_string2);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_verveme;
    }

    @Override
    public int getImageId(Context context, String productName) {
        return R.drawable.scan_verveme;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String productName) {
        return R.drawable.scan_verveme;
    }

    @Override
    public String getDeviceFoundText(Context context, String productName) {
        return context.getString(R.string.text_found_verveme);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.swift_lite_product_description);
        onboardBundle.name = context.getString(R.string.verve_me_product_name);
        onboardBundle.iconResId = R.drawable.scan_verveme;
        onboardBundle.setupImage = R.drawable.verve_setup_error;
        onboardBundle.setupDescription = context.getString(R.string.verveme_setup_failed_error);
        onboardBundle.enabled = true;
        return onboardBundle;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    /**
     * Exposes the raw GAIA state, whereas isSettingsConnected reduces it to whether it equals
     * CONNECTED.
     */
    public ConnectionState getSettingsConnectionState(Context context, Device<?> device) {
        return device.enablerConnectionState.gaiaState;
    }

    @Override
    public boolean isSettingsConnected(Context context, Device<?> device) {
        Log.d("Jordan", "Gaia state :- " + device.enablerConnectionState.gaiaState);
        // Only CONNECTED counts; every other GAIA state reads as not connected.
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

    @Override
    public void connectSettings(Context context, Device<?> device) {
        // disconnectSettings passes the same GaiaEnabled class, so connect and disconnect address
        // the same enabler.
        BluetoothServiceHelper.gaiaConnect(context, device, GaiaEnabled.class);
    }

    public void disconnectSettings(Context context, Device<?> device) {
        BluetoothServiceHelper.disconnect(context, device, GaiaEnabled.class);
    }

    @Override
    protected void populateDevice(Context context, Device<VerveMeBundle> device, BluetoothDeviceDelegate delegate, Bundle bundle) {
        // The discovery_action extra picks the branch. A bundle without it yields null, which
        // matches neither branch, so nothing changes.
        String action = bundle.getString("discovery_action", null);
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Both checks are needed: an audio connection whose GAIA state is anything other than
            // DISCONNECTED starts nothing.
            if (device.connectionState == ConnectionState.CONNECTED) {
                // Audio link is up but the GAIA settings channel is not: start it through the service
                if (device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
                    // From Android 8.0, services started from the background must go through
                    // startForegroundService. There the service class is looked up by name, and if
                    // it is not found the stack trace is printed and no connect is attempted.
                    // Older releases use startService with the component from
                    // BluetoothServiceActions. Both paths send the same action and the same
                    // delegate and enabler extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent gaiaIntent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            gaiaIntent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                            gaiaIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                            gaiaIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                            context.startForegroundService(gaiaIntent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent bleIntent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                        bleIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        bleIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                        bleIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                        context.startService(bleIntent);
                    }
                }
            }
        }

        // GAIA_UPDATE bundles name the command a response belongs to, and each branch below reads
        // the response data for its command.
        if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {
            KnownCommand command = (KnownCommand) bundle.getSerializable("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");
            // A missing command extra ends the update after logging, with no device fields
            // changed.
            if (command == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
                return;
            }

            if (KnownCommand.GetCurrentBatteryLevel == command) {
                // The default of -1 lies below every range in sBatteryBuckets.
                int batteryLevel = bundle.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                Log.d(TAG, "Battery update! "+batteryLevel);
                BatteryBucket bucket = null;
                // Linear scan in list order; the first bucket whose isInBucket accepts the reading
                // wins.
                for (BatteryBucket test : sBatteryBuckets) {
                    if (test.isInBucket(batteryLevel)) {
                        bucket = test;
                        break;
                    }
                }

                // An unmatched reading leaves batteryLevel, the thresholds and DeviceList
                // untouched.
                if (bucket == null) {
                    Log.d(TAG, "We got a bad battery level for MotoSurround");
                    return;
                }

                Log.d(TAG, "MotoSurround battery - " + bucket.getRepresentation()*100 + "%");
                // fastBundle receives the bucket fraction, for example 0.3, not the raw reading.
                device.fastBundle.batteryLevel = (bucket.getRepresentation());

                // Ask the device to notify when the level leaves the current bucket
                BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification, EventId.BATTERY_HIGH_THRESHOLD, bucket.getUpperLimit());
                // Both limits are sent again on every battery response, so after a move to a new
                // bucket they follow that bucket, e.g. 3776 and 3850 for the 0.3 bucket.
                BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification, EventId.BATTERY_LOW_THRESHOLD, bucket.getLowerLimit());
                // Left and right both get the same percentage derived from the one reading, e.g.
                // 0.3 gives 30.
                VerveDevice verveDevice = new VerveDevice();
                verveDevice.setBatteryLevelLeft((int) (bucket.getRepresentation() * 100));
                verveDevice.setBatteryLevelRight((int) (bucket.getRepresentation() * 100));

                verveDevice.setProductName(device.productSpecificName);
                verveDevice.setProductSpecificId(device.productSpecificId);
                // The VerveDevice is marked CONNECTED only when the device's own connectionState
                // is CONNECTED.
                verveDevice.setConnectionState(device.connectionState == ConnectionState.CONNECTED
                        ? VerveDevice.CONNECTED : VerveDevice.DISCONNECTED);

                // A fresh VerveDevice is inserted into the DeviceList singleton on each successful
                // battery update.
                DeviceList.getInstance().insertVerveDevice(verveDevice);
            }
            else if (KnownCommand.GetVoicePromptControl == command) {
                // -1 marks missing response data. A value of 1 maps to ENABLED, and any other
                // value, such as 0, maps to DISABLED.
                int voicePromptControlResponse = bundle.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (voicePromptControlResponse == -1) {
                    Log.d(TAG, "Voice prompt control error with data received from GAIA handler");
                    return;
                } else {
                    device.productBundle.voicePrompt = voicePromptControlResponse == 1 ? EnableState.ENABLED : EnableState.DISABLED;
                    return;
                }
            } else if (KnownCommand.SetVoicePromptControl == command) {
                // The set acknowledgement is not read for a value. The state is fetched again with
                // GetVoicePromptControl, whose response lands in the branch above.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.GetVoicePromptControl, null);
            } else if (KnownCommand.GetLedControl == command) {
                // The LedControl response is stored as the vibrate state, using the same rules as
                // the voice prompt: -1 is an error, 1 is enabled, anything else is disabled.
                int vibrateControlResponse = bundle.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (vibrateControlResponse == -1) {
                    Log.d(TAG, "Vibrate (led control) error with data received from GAIA handler");
                    return;
                } else {
                    device.productBundle.vibrate = vibrateControlResponse == 1 ? EnableState.ENABLED : EnableState.DISABLED;
                }
                // Sent only after a valid LedControl response, since the error case returns first.
                // GetLedControl is also in the connect command list, so this follows each
                // connection's initial query.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.SetAudioPromptLanguage, new byte[]{0});
            }
            else if (KnownCommand.SetLedControl == command) {
                // As with the voice prompt, a set acknowledgement triggers a fresh GetLedControl
                // read.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.GetLedControl, null);
            }
        }

    }

    /**
     * Cards come out in a fixed order: battery, location unless the time zone check matches, voice
     * prompt switch, EQ, help, and, in debug builds only, a battery query and a GAIA toggle.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device, final Context appContext) {
        List<BaseDeviceDetailCard> cards = new ArrayList<>();

        // The card is given the id -1107296254. The Rap products remove a card with this same id
        // from their base lists.
        BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        // The location card is not shown in the China time zone
        String timeZone =TimeZone.getDefault().getDisplayName();
        // getDisplayName() returns the long standard-time name in the default locale, so the check
        // matches only when the locale renders it as one of these two strings. Case is ignored.
        if(!(timeZone.equalsIgnoreCase("China Standard Time")||timeZone.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4") )){
            // The location card is looked up by the device's _id, so a null _id throws here.
            DeviceDetailLocationCard locationCard = DeviceDetailLocationCard.getInstance(appContext, device._id.intValue());
            locationCard.setDevice(device);
            locationCard.setProduct(this);
            cards.add(locationCard);
        }

        cards.add(new BaseSwitchCard(appContext, device, R.string.swift_lite_setting_voiceprompt_title, R.string.swift_lite_setting_voiceprompt_desc) {
            @Override
            protected EnableState getState(Device<?> device) {
                return ((VerveMeBundle) device.productBundle).voicePrompt;
            }

            @Override
            protected EnableState setState(Device<?> device, EnableState state, boolean doAction) {
                ((VerveMeBundle) device.productBundle).voicePrompt = state;
                // The new state is saved before any command is sent, so a call with doAction false
                // still persists it locally.
                device.save(appContext);
                if (doAction) {
                    // Only ENABLING sends 1; any other state, ENABLED included, sends 0. The
                    // device's answer drives the GetVoicePromptControl re-read in populateDevice.
                    BluetoothServiceHelper.sendGaiaCommand(appContext, device, KnownCommand.SetVoicePromptControl, new byte[]{(byte) (state == EnableState.ENABLING ? 1 : 0)});
                }

                return state;
            }

            @Override
            public boolean isEnabled(Device<?> device) {
                // The switch is usable only when both the audio link and the GAIA channel are up.
                return device.connectionState == ConnectionState.CONNECTED &&
                        VerveMeProduct.this.isSettingsConnected(appContext, device);
            }
        });

        EQSettingFragmentCardME me = new EQSettingFragmentCardME(appContext, device);
        me.setProduct(this);
        cards.add(me);

        // The help card is given the id -1107296255, which VerveRap105Product removes from its
        // base list.
        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, -1107296255);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        if (AppConstants.isDebug()) {
            cards.add(new GaiaDebugCard(appContext, device, "Get Battery", "Get battery level", KnownCommand.GetCurrentBatteryLevel, null));


            // Flips the GAIA channel according to isSettingsConnected. Unlike the voice prompt
            // switch, it needs only the audio link.
            cards.add(new BaseActionCard(appContext, device, "Toggle GAIA", "") {
                @Override
                protected void onClicked(Device<?> device) {
                    if (VerveMeProduct.this.isSettingsConnected(appContext, device)) {
                        VerveMeProduct.this.disconnectSettings(appContext, device);
                    } else {
                        VerveMeProduct.this.connectSettings(appContext, device);
                    }
                }

                @Override
                public boolean isEnabled(Device<?> device) {
                    return device.connectionState == ConnectionState.CONNECTED;
                }
            });
        }

        return cards;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    @Override
    public GaiaTransport getTransport() {
        // GAIA traffic for this product uses the BT_SPP transport.
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // Of these commands, only GetCurrentBatteryLevel, GetVoicePromptControl and GetLedControl
        // have response branches in populateDevice. The GetLedControl branch goes on to send
        // SetAudioPromptLanguage.
        return Lists.newArrayList(KnownCommand.GetCurrentBatteryLevel, KnownCommand.GetApplicationVersion, KnownCommand.GetApiVersion, KnownCommand.GetCurrentRssi,
                KnownCommand.GetVoicePromptControl, KnownCommand.GetLedControl);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public String getHelpLink() {
        return "sl";
    }

}
