/*
 * Describes one Bluetooth headset model, matched by the model name "VerveLoop", to the app: its
 * display strings and images, its onboarding bundle, the cards on its detail screen and the GAIA
 * link used for its settings. populateDevice is the entry point for broadcasts about the device. A
 * connection-state change, with the headset connected and GAIA down, starts a GAIA connection
 * through the Bluetooth service. Later GAIA_UPDATE broadcasts carry responses that update the
 * battery level and voice-prompt state in the device's bundles. The voice-prompt card writes
 * through sendGaiaCommand, and the reply comes back to populateDevice as another GAIA_UPDATE. The
 * battery bucket table is static and shared by every instance.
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

/**
 * The settings connection is the GAIA link rather than the headset link, so the settings methods
 * below read and drive enablerConnectionState.gaiaState through BluetoothServiceHelper with
 * GaiaEnabled.class as the enabler.
 */
public class O2Product extends BaseBtProduct<O2Bundle> implements
		SettingsConnection, GaiaEnabled {
	private static final String TAG = "LoopUI." + O2Product.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet("VerveLoop");

	/**
	 * Ordered table from a raw battery reading to a fraction. populateDevice takes the first
	 * bucket whose range holds the reading, so the ranges are kept ascending and non-overlapping.
	 * For example, a reading of 3700 lies in 3636 to 3730 and is stored as 0.30.
	 */
	private static final ArrayList<BatteryBucket> sBatteryBuckets;
	static {
		sBatteryBuckets = new ArrayList<>();
		sBatteryBuckets.add(new BatteryBucket(0, 3540, 0.10f));
		sBatteryBuckets.add(new BatteryBucket(3541, 3635, 0.20f));
		sBatteryBuckets.add(new BatteryBucket(3636, 3730, 0.30f));
		sBatteryBuckets.add(new BatteryBucket(3731, 3825, 0.40f));
		sBatteryBuckets.add(new BatteryBucket(3826, 3920, 0.50f));
		sBatteryBuckets.add(new BatteryBucket(3921, 4015, 0.60f));
		sBatteryBuckets.add(new BatteryBucket(4016, 4110, 0.70f));
		sBatteryBuckets.add(new BatteryBucket(4111, 4205, 0.80f));
		sBatteryBuckets.add(new BatteryBucket(4206, 4300, 0.90f));
		sBatteryBuckets.add(new BatteryBucket(4301, 6500, 1.00f));
	}
	
	/**
	 * Registers the product under the key "o2", with O2Bundle as its product bundle type and a
	 * single accepted model name.
	 */
	public O2Product() {
		super(O2Bundle.class, "o2", sModelNames);
	}
	
	@Override
	public String getFriendlyName(final Context context) {
		return context.getString(R.string.o2_friendly_name);
	}

	@Override
	public String getFriendlyName(final Context context,
			final Device<?> device) {
		return context.getString(R.string.o2_friendly_name);
	}

	@Override
	public String getSearchTitle(Context context) {
		return context.getString(R.string.loop_search_string);
	}

	@Override
	public String getSearchSubTitle(Context context) {
		return context.getString(R.string.loop_search_string2);
	}

	@Override
	public int getImageId(final Context context, final Device<?> device) {
		return R.drawable.scan_loop;
	}

	@Override
	public int getImageId(Context context, String modelName) {
		return R.drawable.scan_loop;
	}

	@Override
	public int getDeviceDetailImageId(Context context, String modelName) {
		return R.drawable.scan_loop;
	}

	@Override
	public String getDeviceFoundText(Context context, String modelName) {
		return context.getString(R.string.text_found_verveLoop);
	}

	@Override
	public OnboardBundle getOnboardBundle(final Context context) {
		final OnboardBundle bundle = new OnboardBundle();

		bundle.description = context.getString(R.string.o2_product_description);
		bundle.name = context.getString(R.string.o2_product_name);

		bundle.iconResId = R.drawable.scan_loop;
		bundle.setupImage = R.drawable.o2_setup;
		bundle.setupDescription = context.getString(R.string.o2_setup_description);
		bundle.enabled = true;

		return bundle;
	}

	@Override
	protected void populateDevice(final Context context, final Device<O2Bundle> device,
			final BluetoothDeviceDelegate delegate, final Bundle bundle) {

		// Each call handles one broadcast, told apart by this action string. A bundle without it
		// gives null, and neither branch below runs.
		final String discoveryAction = bundle.getString("discovery_action", null);

		// Start the GAIA connection once the headset itself is connected
		if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(discoveryAction)
				&& device.connectionState == ConnectionState.CONNECTED
				&& device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
			// Reached only when the headset is CONNECTED and GAIA is still DISCONNECTED, so
			// repeated connection broadcasts while GAIA is connecting or up do not start a second
			// connection. On API 26 and later the service class is looked up by name and started
			// in the foreground; if that lookup fails, the stack trace is printed and no connect
			// is sent. Older releases address the same action through SERVICE_COMPONENT with
			// startService. Both paths pass the delegate and GaiaEnabled.class.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				Intent intent = null;
				try {
					intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
					intent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
					intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
					intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
							GaiaEnabled.class);
					context.startForegroundService(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

			}else {
				final Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
				intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
				intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
				intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
						GaiaEnabled.class);
				context.startService(intent);
			}

		}
		// A GAIA_UPDATE carries the KnownCommand its response belongs to. A missing command is
		// logged, and nothing is changed.
		if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(discoveryAction)) {
			final KnownCommand updateCommand = (KnownCommand) bundle
					.getSerializable(
							"com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");
			if (updateCommand == null) {
				Log.e(TAG,
						"Updating device info failed for GAIA update, no KnownCommand found");
			} else {
				if (KnownCommand.GetCurrentBatteryLevel == updateCommand) {
					// Absent response data reads as -1.
					final int rawBatteryLevel = bundle.getInt(
							"com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
					Log.d(TAG, "Battery update! " + rawBatteryLevel);
					BatteryBucket batteryLevel = null;
					for(BatteryBucket tempLevel : sBatteryBuckets) {
						if(tempLevel.isInBucket(rawBatteryLevel)) {
							batteryLevel = tempLevel;
							break;
						}
					}
					
					// When no bucket holds the reading, the method returns before the bundle, the
					// thresholds or the device list change.
					if(batteryLevel == null) {
						Log.d(TAG, "We got a bad battery level for MotoPulse");
						return;
					}
					
					Log.d(TAG, "MotoPulse battery - "
							+ batteryLevel.getRepresentation() * 100f + "%");
					
					// Stored as a fraction such as 0.30, not as a percentage.
					device.fastBundle.batteryLevel = batteryLevel
							.getRepresentation();
					
					// The two thresholds come from the matched bucket. For example, the 3636 to
					// 3730 bucket sends 3730 as the high threshold and 3636 as the low one.
					BluetoothServiceHelper.sendGaiaEvent(context, device,
							KnownCommand.RegisterNotification,
							EventId.BATTERY_HIGH_THRESHOLD,
							batteryLevel.getUpperLimit());
					BluetoothServiceHelper.sendGaiaEvent(context, device,
							KnownCommand.RegisterNotification,
							EventId.BATTERY_LOW_THRESHOLD,
							batteryLevel.getLowerLimit());
					
					// Copies a summary into the DeviceList singleton, with the level as a whole
					// percent (0.30 gives 30). Any connection state other than CONNECTED is
					// recorded as DISCONNECTED.
					VerveDevice vDevice = new VerveDevice();
					vDevice.setBatteryLevel((int)(batteryLevel.getRepresentation() * 100f));
					vDevice.setProductName(device.productSpecificName);
					vDevice.setProductSpecificId(device.productSpecificId);
					String connectionState = VerveDevice.DISCONNECTED;
					if(device.connectionState == ConnectionState.CONNECTED)
						connectionState = VerveDevice.CONNECTED;
					vDevice.setConnectionState(connectionState);
					DeviceList.getInstance().insertVerveDevice(vDevice);
				} else if (KnownCommand.GetVoicePromptControl == updateCommand) {
					final int rawStatus = bundle.getInt(
							"com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA",
							-1);
					// -1 is the default for absent data and is treated as an error. A value of 1
					// means enabled, and any other value means disabled.
					if (rawStatus == -1) {
						Log.d(TAG,
								"Voice prompt control error with data received from GAIA handler");
					} else {
						device.productBundle.voicePrompt = (rawStatus == 1 ? EnableState.ENABLED
								: EnableState.DISABLED);
					}
				} else if (KnownCommand.SetVoicePromptControl == updateCommand) {
					// A set response does not touch the bundle. The follow-up Get returns the
					// headset's actual setting, which the branch above then stores.
					BluetoothServiceHelper.sendGaiaCommand(context,
							device, KnownCommand.GetVoicePromptControl, null);
				}
			}
		}
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

	/**
	 * Builds the detail screen in order: battery, then location, voice prompt, equalizer and help,
	 * with two GAIA query cards added in debug builds. A new list is returned on each call.
	 */
	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(
			Device<?> device, Context appContext) {
		List<BaseDeviceDetailCard> cardList = new ArrayList<BaseDeviceDetailCard>();

		BatteryCard batteryCard = new BatteryCard(appContext,
				-1107296254, device);
		batteryCard.setProduct(this);
		cardList.add(batteryCard);

		final String tzDisplayName = TimeZone.getDefault().getDisplayName();
		// The location card is left out when the default time zone's display name is China
		// Standard Time, in English or in Chinese.
		if(!(tzDisplayName.equalsIgnoreCase("China Standard Time")
				|| tzDisplayName.equalsIgnoreCase("中国标准时间"))){
			final DeviceDetailLocationCard card = DeviceDetailLocationCard.getInstance(appContext, device._id.intValue());

			card.setDevice(device);
			card.setProduct(this);

			cardList.add(card);
		}

		// The switch reads and writes voicePrompt through a cast, so it relies on the device's
		// product bundle being an O2Bundle.
		BaseSwitchCard voicePromptCard = new BaseSwitchCard(appContext, device,
				R.string.swift_lite_setting_voiceprompt_title,
				R.string.swift_lite_setting_voiceprompt_desc) {

			@Override
			protected EnableState getState(Device<?> device) {
				return ((O2Bundle) device.productBundle).voicePrompt;
			}

			@Override
			protected EnableState setState(Device<?> device,
					EnableState newValue, boolean sendMessage) {
				((O2Bundle) device.productBundle).voicePrompt = newValue;
				// The new state is saved before any command goes out. With sendMessage set,
				// SetVoicePromptControl carries byte 1 for ENABLING and 0 otherwise, and
				// populateDevice then re-reads the headset's setting.
				device.save(appContext);

				if (sendMessage) {
					BluetoothServiceHelper.sendGaiaCommand(appContext,
							device,
							KnownCommand.SetVoicePromptControl,
							new byte[] { (byte) (newValue == EnableState.ENABLING ? 1 : 0) });
				}
				
				return newValue;
			}

			@Override
			public boolean isEnabled(Device<?> device) {
				// The switch is usable only while both the headset and its GAIA link are
				// connected.
				return (device.connectionState == ConnectionState.CONNECTED 
						&& O2Product.this.isSettingsConnected(appContext, device));
			}
		};
		
		cardList.add(voicePromptCard);

		// The equalizer card is never added on Xiaomi devices. Elsewhere it is added only if some
		// activity handles the audio effect panel intent.
		if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			if (isEqualizerAvailable(appContext)) {
				NativeEqSettingCard cardEQ = new NativeEqSettingCard(appContext,
						device);
				cardEQ.setProduct(this);
				cardList.add(cardEQ);
			}
		}

		final DeviceDetailHelpCard helpCard = DeviceDetailHelpCard
				.getInstance(appContext,
						-1107296255);
		helpCard.setDevice(device);
		helpCard.setProduct(this);
		cardList.add(helpCard);

		// for debug
		if (AppConstants.isDebug()) {
			cardList.add(new GaiaDebugCard(appContext, device,
					"Get Battery", "Get battery level",
					KnownCommand.GetCurrentBatteryLevel, null));
			cardList.add(new GaiaDebugCard(appContext, device,
					"power config", "Get",
					KnownCommand.GetPowerConfiguration, null));
		}

		return cardList;
	}

	/**
	 * Proxies are held for the headset and A2DP profiles.
	 */
	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}

	@Override
	public GaiaTransport getTransport() {
		// GAIA traffic for this product runs over SPP.
		return GaiaTransport.BT_SPP;
	}

	@Override
	public List<KnownCommand> getConnectCommands() {
		// Commands for the connect step. The voice-prompt and battery responses arrive back in the
		// GAIA_UPDATE branch of populateDevice, which also sets the first battery thresholds.
		return Lists.newArrayList(KnownCommand.GetApplicationVersion,
				KnownCommand.GetApiVersion, 
				KnownCommand.GetCurrentRssi,
				KnownCommand.GetVoicePromptControl,
				KnownCommand.GetCurrentBatteryLevel);
	}

	@Override
	public boolean isSettingsConnected(final Context context,
			final Device<?> device) {
		return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
	}

	public ConnectionState getSettingsConnectionState(final Context context,
			final Device<?> device) {
		return device.enablerConnectionState.gaiaState;
	}

	@Override
	public void connectSettings(final Context context, final Device<?> device) {
		BluetoothServiceHelper.gaiaConnect(context, device, GaiaEnabled.class);
	}

	public void disconnectSettings(final Context context,
			final Device<?> device) {
		BluetoothServiceHelper
				.disconnect(context, device, GaiaEnabled.class);
	}

	/**
	 * True when at least one installed activity answers the audio effect control panel intent. The
	 * query uses no flags.
	 */
	private boolean isEqualizerAvailable(Context context) {
		final Intent localIntent = new Intent(
				"android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
		return context.getPackageManager()
				.queryIntentActivities(localIntent, 0).size() > 0;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getHelpLink() {
		// The help key is the same string as the product key passed to the superclass.
		return "o2";
	}

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }
}
