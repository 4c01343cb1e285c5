/*
 * Describes one Bluetooth headset product to the app: the text and images for search and
 * onboarding, the detail cards built for a paired device, and how GAIA settings traffic updates
 * that device. Audio uses the A2DP and HEADSET proxies, while settings go over a GAIA link on SPP,
 * which populateDevice opens when the headset connects without one. GAIA responses come back
 * through populateDevice, which maps battery readings onto fixed buckets and copies voice prompt
 * and LED control values into the product bundle. The switch cards send Set commands, and each
 * acknowledgement triggers a Get so the bundle is refreshed from the headset.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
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
import com.jalbebex.loop.cards.NativeEqSettingCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.cards.GaiaDebugCard;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class SwiftLiteProduct extends BaseBtProduct<SwiftLiteBundle> implements SettingsConnection, GaiaEnabled {
    private static final String TAG = "LoopUI." + SwiftLiteProduct.class.getSimpleName();
    private static final HashSet<String> sModelNames = Sets.newHashSet("SWIFT LITE", "VerveRider");

    /**
     * Ascending ranges for the raw battery value reported over GAIA; each bucket pairs a lower and
     * upper limit with the fraction shown to the user. Neighbouring buckets share an edge (3560,
     * 3670, 3820, 4040), so the side a boundary value lands on depends on
     * BatteryBucket.isInBucket. populateDevice takes the first match, stores its fraction and
     * registers notifications at its two limits.
     */
    private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<BatteryBucket>();
    static {
        sBatteryBuckets.add(new BatteryBucket(0, 3560, 0.05f));
        sBatteryBuckets.add(new BatteryBucket(3560, 3670, 0.1f));
        sBatteryBuckets.add(new BatteryBucket(3670, 3820, 0.3f));
        sBatteryBuckets.add(new BatteryBucket(3820, 4040, 0.6f));
        // The top bucket runs up to 6500, so readings from 4040 upward within that range report a
        // full battery.
        sBatteryBuckets.add(new BatteryBucket(4040,  6500, 1.0f));
    }

    public SwiftLiteProduct() {
        // Registers the bundle class, product key and model names with BaseBtProduct;
        // SwiftLiteBundle carries the voicePrompt and vibrate states used by the cards below.
        super(SwiftLiteBundle.class, "swift_lite", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.swift_lite_product_name);
    }

      @Override
      public String getFriendlyName(Context context, Device<?> device) {
          return context.getString(R.string.swift_lite_product_name);
      }

    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.rider_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.rider_search_string2);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        return R.drawable.scan_rider;
    }

    @Override
    public int getImageId(Context context, String modelNum) {
        return R.drawable.scan_rider;
    }
    
    @Override
    public int getDeviceDetailImageId(Context context, String modelNum) {
        return R.drawable.scan_rider;
    }
    
    @Override
    public String getDeviceFoundText(Context context, String modelNum) {
        return context.getString(R.string.text_found_verveRider);
    }


    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        // Onboarding entry is enabled and uses a setup image and description separate from the
        // scan icon.
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.swift_lite_product_description);
        bundle.name = context.getString(R.string.swift_lite_product_name);
        bundle.iconResId = R.drawable.scan_rider;
        bundle.setupImage = R.drawable.swift_lite_setup;
        bundle.setupDescription = context.getString(R.string.swift_lite_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    private static final String HELP_URL = "sl";
    @Override
    public String getHelpLink() {
        return HELP_URL;
    }

    @Override
    public boolean isSettingsConnected(Context context, Device<?> device) {

          Log.d("Alden", "Gaia state :- " + device.enablerConnectionState.gaiaState);
        // Settings count as connected only when the GAIA enabler reports CONNECTED; the headset's
        // audio connection is not checked here, so the card isEnabled methods test both.
        return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED && true;
    }

    public ConnectionState getSettingsConnectionState(Context context, Device<?> device) {
        // Returns the raw GAIA state, so callers also see the states that isSettingsConnected
        // treats as not connected.
        return device.enablerConnectionState.gaiaState;
    }

    @Override
    public void connectSettings(Context context, Device<?> device) {
        // Asks the service to open the GAIA link for this device, tagged with the GaiaEnabled
        // enabler class, the same class disconnectSettings passes.
        BluetoothServiceHelper.gaiaConnect(context, device, GaiaEnabled.class);
    }

    public void disconnectSettings(Context context, Device<?> device) {
        BluetoothServiceHelper.disconnect(context, device, GaiaEnabled.class);
    }

    @Override
    protected void populateDevice(Context context, Device<SwiftLiteBundle> device, BluetoothDeviceDelegate delegate, Bundle extras) {
        // Dispatches on the discovery_action string; a missing key gives null, which matches
        // neither branch and leaves the device untouched.
        String action = extras.getString("discovery_action", null);
        if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
            // Headset came up without a GAIA link: ask the service to open one.
            if (device.connectionState == ConnectionState.CONNECTED && device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
                // From API 26 a background app may not start a plain service, so the service class
                // is loaded by name and started as a foreground service; if that class cannot be
                // loaded, only the stack trace is printed and no connect is requested.
                if (Build.VERSION.SDK_INT >= 26) {
                          try {
                              Intent serviceIntent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                              serviceIntent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                              serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                              serviceIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                              context.startForegroundService(serviceIntent);
                          } catch (ClassNotFoundException e) {
                              e.printStackTrace();
                          }
                      } else {
                          // Older releases start the service with an action intent pinned to
                          // SERVICE_COMPONENT; both paths pass the same delegate and enabler
                          // extras.
                          Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
                          intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                          intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
                          intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
                          context.startService(intent);
                      }
            }
        }
        // A separate if rather than else-if, but the action can equal only one of the two strings,
        // so at most one branch runs.
        if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {
            KnownCommand command = (KnownCommand) extras.getSerializable("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");
            if (command == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
                return;
            }
            if (KnownCommand.GetCurrentBatteryLevel == command) {
                // A missing response value reads as -1, below every bucket's range, so it finds no
                // bucket and the method returns early. Example: a reading of 3700 lies between
                // 3670 and 3820, selects the 0.3 bucket, and is stored as 0.3 and logged as 30%.
                int batteryLevel = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                BatteryBucket batteryBucket = null;
                Log.d(TAG, "Battery update! " +batteryLevel);

                for (BatteryBucket bucket : sBatteryBuckets) {
                    if (bucket.isInBucket(batteryLevel)) {
                        batteryBucket = bucket;
                        break;
                    }
                }

                if (batteryBucket == null) {
                    Log.d(TAG, "We got a bad battery level for MotoSurround");
                    return;
                }

                Log.d(TAG, "MotoSurround battery - " + 100 * batteryBucket.getRepresentation() + "%");
                // batteryLevel holds the fraction from 0.05 to 1.0, not a percentage.
                device.fastBundle.batteryLevel = batteryBucket.getRepresentation();

                // Get notified when the level leaves the current bucket.
                BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification, EventId.BATTERY_HIGH_THRESHOLD, batteryBucket.getUpperLimit());
                // Both thresholds are registered again on every battery response, so they follow
                // the bucket after each crossing.
                BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification, EventId.BATTERY_LOW_THRESHOLD, batteryBucket.getLowerLimit()); 
                
                // Mirrors the reading into the shared DeviceList with an integer percentage; (int)
                // (100 * 0.3f) gives 30 because the float product lands just above 30.
                VerveDevice verveDevice = new VerveDevice();
                verveDevice.setBatteryLevel((int) (100 * batteryBucket.getRepresentation()));
                verveDevice.setProductName(device.productSpecificName);
                verveDevice.setProductSpecificId(device.productSpecificId);
                verveDevice.setConnectionState(device.connectionState == ConnectionState.CONNECTED ? VerveDevice.CONNECTED : VerveDevice.DISCONNECTED);
                DeviceList.getInstance().insertVerveDevice(verveDevice);
                
            } else if (KnownCommand.GetVoicePromptControl == command) {
                int voicePrompt = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (voicePrompt == -1) {
                    Log.d(TAG, "Voice prompt control error with data received from GAIA handler");
                } else {
                    // Only 1 means enabled; any other value except the -1 error marker becomes
                    // DISABLED.
                    device.productBundle.voicePrompt = (voicePrompt == 1) ? EnableState.ENABLED : EnableState.DISABLED;
                }
            } else if (KnownCommand.SetVoicePromptControl == command) {
                // The Set acknowledgement carries no state, so the value is read back with a Get
                // whose response updates voicePrompt above.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.GetVoicePromptControl, null);
            } else if (KnownCommand.GetLedControl == command) {
                int vibrate = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                if (vibrate == -1) {
                    Log.d(TAG, "Vibrate (led control) error with data received from GAIA handler");
                } else {
                    // Uses the same 1-or-other mapping as voice prompts, and after each successful
                    // read it also sends SetAudioPromptLanguage with a single byte 0.
                    device.productBundle.vibrate = (vibrate == 1) ? EnableState.ENABLED : EnableState.DISABLED;
                    BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.SetAudioPromptLanguage, new byte[]{0});
                }
            } else if (KnownCommand.SetLedControl == command) {
                // As with voice prompts, a Set acknowledgement triggers a GetLedControl read-back.
                BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.GetLedControl, null);
            }
        }
    }

    /**
     * Builds a new list on each call, in display order: battery, location when the time zone
     * allows, the two settings switches, the equalizer when available, help, then the debug-only
     * cards.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, final Context context) {
        List<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();
        // -1107296254 is the battery card's id; Tech3Product and Tech3WiredProduct remove a card
        // with this same number through CardUtils.removeCard.
        BatteryCard batteryCard = new BatteryCard(context, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);
        
        // Location card is hidden in the China time zone.
        String timeZoneId = TimeZone.getDefault().getDisplayName();
        // Compares the default zone's display name in the current locale against an English name
        // and a second escaped string; any other display name gets the location card.
        if (!timeZoneId.equalsIgnoreCase("China Standard Time") && !timeZoneId.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4")) {
            // The location card comes from getInstance keyed by the device's _id, so it must be
            // given the current device and product before use.
            DeviceDetailLocationCard deviceDetailLocationCard = DeviceDetailLocationCard.getInstance(context, device._id.intValue());
            deviceDetailLocationCard.setDevice(device);
            deviceDetailLocationCard.setProduct(this);
            cards.add(deviceDetailLocationCard);

        }
        
        cards.add(new BaseSwitchCard(context, device, R.string.swift_lite_setting_voiceprompt_title, R.string.swift_lite_setting_voiceprompt_desc) {
            @Override
            protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).voicePrompt;
            }
            
            @Override
            public boolean isEnabled(Device<?> device) {
                // The switch is usable only when both the headset and its GAIA settings link are
                // connected.
                return device.connectionState == ConnectionState.CONNECTED && isSettingsConnected(context, device);
            }
            
            @Override
            protected EnableState setState(Device<?> device, EnableState state, boolean updated) {
                ((SwiftLiteBundle) device.productBundle).voicePrompt = state;
                // Saves the requested state before the headset confirms it; the later Get response
                // overwrites it with ENABLED or DISABLED.
                device.save(context);
                if (updated) {
                    // Sends 1 only for ENABLING; every other state, including DISABLING, sends 0.
                    // When updated is false nothing is sent and only the local bundle changes.
                    BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.SetVoicePromptControl, new byte[] {(byte) ((state == EnableState.ENABLING) ? 1 : 0)});
                }
                return state;
            }
        });


        
        cards.add(new BaseSwitchCard(context, device, R.string.swift_lite_setting_vibrate_title) {
            @Override
            protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).vibrate;
            }
          
            @Override
            public boolean isEnabled(Device<?> device) {
                return device.connectionState == ConnectionState.CONNECTED && isSettingsConnected(context, device);
            }
            
            @Override
            protected EnableState setState(Device<?> device, EnableState state, boolean updated) {
                ((SwiftLiteBundle) device.productBundle).vibrate = state;
                device.save(context);
                if (updated) {
                    // Vibrate is driven by the headset's LED control command, with the same 1/0
                    // encoding and read-back as the voice prompt switch.
                    BluetoothServiceHelper.sendGaiaCommand(context, device, KnownCommand.SetLedControl, new byte[] {(byte) ((state == EnableState.ENABLING) ? 1 : 0)});
                }
                return state;
            }
        });

      
      
        // The equalizer card needs a manufacturer other than the one excluded here and at least
        // one activity that handles the audio effect control panel intent.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && isEqualizerAvailable(context)) {
            NativeEqSettingCard eqSettingCard = new NativeEqSettingCard(context, device);
            eqSettingCard.setProduct(this);
            cards.add(eqSettingCard);
        }
      
        // -1107296255 is the help card's id, the number Tech3WiredProduct removes.
        DeviceDetailHelpCard deviceDetailHelperCard = DeviceDetailHelpCard.getInstance(context, -1107296255);
        deviceDetailHelperCard.setDevice(device);
        deviceDetailHelperCard.setProduct(this);
      
        cards.add(deviceDetailHelperCard);


        // Debug builds add a one-shot battery query and a button that closes or opens the GAIA
        // link depending on isSettingsConnected.
        if (AppConstants.isDebug()) {
            cards.add(new GaiaDebugCard(context, device, "Get Battery", "Get battery level", KnownCommand.GetCurrentBatteryLevel, null));

            cards.add(new BaseActionCard(context, device, "Toggle GAIA", "") {
                @Override
                protected void onClicked(Device<?> device) {
                    if (isSettingsConnected(context, device)) {
                          disconnectSettings(context, device);
                      } else {
                          connectSettings(context, device);
                      }
                }

                @Override
                public boolean isEnabled(Device<?> device) {
                    // Needs only the headset connected, since the button's job can be to bring the
                    // GAIA link up.
                    return device.connectionState == ConnectionState.CONNECTED;
                }
            });
        }


        return cards;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    private boolean isEqualizerAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
        // An empty result means no installed app can show an audio effect panel, so the equalizer
        // card is left out.
        return list.size() > 0;
    }
    
    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Audio uses the A2DP and HEADSET profile proxies; settings traffic goes separately over
        // GAIA.
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public GaiaTransport getTransport() {
        // GAIA traffic for this headset runs over SPP.
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // populateDevice has branches for the battery, voice prompt and LED control responses; the
        // version and RSSI replies match none of its branches.
        return Lists.newArrayList(
                KnownCommand.GetCurrentBatteryLevel,
                KnownCommand.GetApplicationVersion,
                KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi,
                KnownCommand.GetVoicePromptControl,
                KnownCommand.GetLedControl
        );
    }
}
