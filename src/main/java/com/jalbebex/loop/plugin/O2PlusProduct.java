/*
 * Defines a Bluetooth headset product whose settings travel over a GAIA link on an SPP transport.
 * In populateDevice, a classic connection change starts the Bluetooth service to open GAIA, while
 * GAIA updates turn a battery reading into a bucketed level or refresh the voice prompt state in
 * O2PlusBundle. getDeviceDetailCards builds the detail screen. Its voice prompt switch writes the
 * bundle, saves the device and sends a GAIA command, and the reply loops back into populateDevice.
 * The SettingsConnection methods map settings connectivity onto the device's GAIA connection
 * state.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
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

public class O2PlusProduct extends BaseBtProduct<O2PlusBundle> implements SettingsConnection, GaiaEnabled {
	private static final String TAG = "LoopUI." + O2PlusProduct.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet("VerveLoop+");

	/**
	 * Ranges of raw battery readings mapped to fractional levels. The constructor ranges run
	 * without gaps from 0 to 6500, each middle range spanning 95 values, and populateDevice takes
	 * the first bucket that accepts a reading.
	 */
	private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<BatteryBucket>();

	static {
		sBatteryBuckets.add(new BatteryBucket(0, 3540, 0.1f));
		sBatteryBuckets.add(new BatteryBucket(3541, 3635, 0.2f));
		sBatteryBuckets.add(new BatteryBucket(3636, 3730, 0.3f));
		sBatteryBuckets.add(new BatteryBucket(3731, 3825, 0.4f));
		sBatteryBuckets.add(new BatteryBucket(3826, 3920, 0.5f));
		sBatteryBuckets.add(new BatteryBucket(3921, 4015, 0.6f));
		sBatteryBuckets.add(new BatteryBucket(4016, 4110, 0.7f));
		sBatteryBuckets.add(new BatteryBucket(4111, 4205, 0.8f));
		sBatteryBuckets.add(new BatteryBucket(4206, 4300, 0.9f));
		sBatteryBuckets.add(new BatteryBucket(4301, 6500, 1f));
	}

	public O2PlusProduct() {

		super(O2PlusBundle.class, "o2+", sModelNames);
	}

	@Override
	public String getFriendlyName(Context appContext) {

		return appContext.getString(R.string.o2_plus_friendly_name);
	}

	@Override
	public String getFriendlyName(Context appContext, Device<?> device) {

		return appContext.getString(R.string.o2_plus_friendly_name);
	}

	@Override
	public String getSearchTitle(Context appContext) {

		return appContext.getString(R.string.loop_plus_search_string);
	}

	@Override
	public String getSearchSubTitle(Context appContext) {

		return appContext.getString(R.string.loop_plus_search_string2);
	}

	@Override
	public int getImageId(Context appContext, Device<?> device) {

		return R.drawable.scan_loop_plus;
	}

	@Override
	public int getImageId(Context appContext, String modelName) {

		return R.drawable.scan_loop_plus;
	}

	@Override
	public int getDeviceDetailImageId(Context appContext, String modelName) {

		return R.drawable.scan_loop_plus;
	}

	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context appContext, String modelName) {

		return appContext.getString(R.string.text_found_verveLoop_plus);
	}

	@Override
	public OnboardBundle getOnboardBundle(Context appContext) {

		OnboardBundle bundle = new OnboardBundle();

		bundle.description = appContext.getString(R.string.o2_plus_product_description);
		bundle.name = appContext.getString(R.string.o2_plus_product_name);
		bundle.iconResId = R.drawable.scan_loop_plus;
		bundle.setupImage = R.drawable.o2_setup;
		bundle.setupDescription = appContext.getString(R.string.o2_plus_setup_description);
		bundle.enabled = true;

		return bundle;
	}

	@Override
	public String getHelpLink() {
		return "o2+";
	}

	@Override
	protected void populateDevice(final Context appContext,
								  Device<O2PlusBundle> device,
								  BluetoothDeviceDelegate deviceDelegate,
								  Bundle extras) {

		// discovery_action selects which of the two independent blocks below runs; an action
		// matching neither leaves the device untouched.
		String action = extras.getString("discovery_action", null);

		if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			// GAIA is requested only when the classic link is CONNECTED and GAIA is DISCONNECTED;
			// any other GAIA state skips the request.
			if (device.connectionState == ConnectionState.CONNECTED && device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
				// From Android O a background app may not start services with startService, so the
				// service is started as a foreground service addressed by class name. Older
				// versions address it through SERVICE_COMPONENT. Both paths carry the device
				// delegate and GaiaEnabled.class as the enabler.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						Intent startIntent = new Intent(appContext, Class.forName("com.jalbebex.loop.BluetoothService"));
						startIntent.setAction("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");

						startIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", deviceDelegate);
						startIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);

						appContext.startForegroundService(startIntent);
					} catch (ClassNotFoundException e) {
						// If the service class cannot be loaded, the stack trace is printed and no
						// GAIA connection is requested.
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT");
					intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
					intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", deviceDelegate);
					intent.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
					appContext.startService(intent);
				}
			}
		}

		if ("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {
			// The command says which response arrived; without it only an error is logged.
			KnownCommand command = (KnownCommand) extras.getSerializable("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");

			if (command == null) {
				Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");

			} else {
				if (KnownCommand.GetCurrentBatteryLevel == command) {
					// Missing response data reads as -1, which lies below every constructor range.
					int data = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);

					Log.d(TAG, "Battery update! " + data);

					BatteryBucket bucket = null;

					// Example: a reading of 3800 fits only the 3731–3825 range, so batteryLevel
					// becomes 0.4 and the log shows 40.0%.
					for (BatteryBucket bb : sBatteryBuckets) {
						if (bb.isInBucket(data)) {
							bucket = bb;
							break;
						}
					}

					if (bucket == null) {
						Log.d(TAG, "We got a bad battery level for MotoPulse");

					} else {
						Log.d(TAG, "MotoPulse battery - " + (bucket.getRepresentation() * 100) + "%");

						device.fastBundle.batteryLevel = bucket.getRepresentation();

						// Both thresholds are re-registered on every battery update from the
						// matched bucket's limits: upper for BATTERY_HIGH_THRESHOLD, lower for
						// BATTERY_LOW_THRESHOLD.
						BluetoothServiceHelper.sendGaiaEvent(appContext, device, KnownCommand.RegisterNotification, EventId.BATTERY_HIGH_THRESHOLD, bucket.getUpperLimit());
						BluetoothServiceHelper.sendGaiaEvent(appContext, device, KnownCommand.RegisterNotification, EventId.BATTERY_LOW_THRESHOLD, bucket.getLowerLimit());
						// A VerveDevice summary is inserted into the shared DeviceList singleton.
						// It holds the level as a whole percent (0.4 becomes 40) and a flag that
						// is CONNECTED only for a CONNECTED device.
						VerveDevice verveProduct = new VerveDevice();
						verveProduct.setBatteryLevel((int) (bucket.getRepresentation() * 100));
						verveProduct.setProductName(device.productSpecificName);
						verveProduct.setProductSpecificId(device.productSpecificId);
						verveProduct.setConnectionState(device.connectionState == ConnectionState.CONNECTED ? VerveDevice.CONNECTED : VerveDevice.DISCONNECTED);
						DeviceList.getInstance().insertVerveDevice(verveProduct);
					}
				} else if (KnownCommand.GetVoicePromptControl == command) {
					int data = extras.getInt("com.jalbebex.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);

					if (data == -1) {
						Log.d(TAG, "Voice prompt control error with data received from GAIA handler");

					} else {
						// Only 1 counts as enabled; any other non-error value, such as 0 or 2,
						// stores DISABLED.
						device.productBundle.voicePrompt = data == 1 ? EnableState.ENABLED : EnableState.DISABLED;
					}
				} else if (KnownCommand.SetVoicePromptControl == command) {
					// The Set acknowledgement does not touch the bundle itself. A Get is sent
					// instead, and its reply comes back through the GetVoicePromptControl branch
					// above to update voicePrompt.
					BluetoothServiceHelper.sendGaiaCommand(appContext, device, KnownCommand.GetVoicePromptControl, null);
				}
			}
		}
	}
	
	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
		// Cards are appended in display order: battery, location unless the time zone matches,
		// voice prompt switch, equalizer when available, help, then two debug cards in debug
		// builds.
		List<BaseDeviceDetailCard> voicePromptCard = new ArrayList<BaseDeviceDetailCard>();

		BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
		batteryCard.setProduct(this);
		voicePromptCard.add(batteryCard);

		String timeZone = TimeZone.getDefault().getDisplayName();
		// The location card is skipped when the default time zone's display name equals either
		// listed name, ignoring case; display names follow the default locale, hence two
		// spellings.
		if (!(timeZone.equalsIgnoreCase("China Standard Time") || timeZone.equalsIgnoreCase("中国标准时间"))) {
			// Device and product are set on the card returned by getInstance every time the list
			// is built.
			DeviceDetailLocationCard card = DeviceDetailLocationCard.getInstance(appContext, device._id.intValue());
			card.setDevice(device);
			card.setProduct(this);
			voicePromptCard.add(card);
		}

		voicePromptCard.add(new BaseSwitchCard(appContext, device, R.string.swift_lite_setting_voiceprompt_title,
				R.string.swift_lite_setting_voiceprompt_desc) {

			@Override
			protected EnableState getState(Device<?> device) {
				return ((O2PlusBundle) device.productBundle).voicePrompt;
			}

			// The state is stored and saved before any command is sent. Only user changes send
			// SetVoicePromptControl; calls with isUserSet false just store and save. The payload
			// byte is 1 only for ENABLING and 0 for every other state.
			@Override
			protected EnableState setState(Device<?> device, EnableState state, boolean isUserSet) {
				((O2PlusBundle) device.productBundle).voicePrompt = state;
				device.save(appContext);

				if (isUserSet) {
					BluetoothServiceHelper.sendGaiaCommand(appContext, device, KnownCommand.SetVoicePromptControl,
							new byte[] { (byte) (state == EnableState.ENABLING ? 0x01 : 0x00) });
				}

				return state;
			}

			@Override
			public boolean isEnabled(Device<?> device) {

				// The switch is usable only while both the classic link and the GAIA settings link
				// are connected.
				return device.connectionState == ConnectionState.CONNECTED
						&& O2PlusProduct.this.isSettingsConnected(appContext, device);
			}
		});

		{
			// The equalizer card is added only when the manufacturer string differs from the
			// listed one and some activity can show the system audio effect panel.
			if(!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
				if (isEqualizerAvailable(appContext)) {
					NativeEqSettingCard card = new NativeEqSettingCard(appContext, device);
					card.setProduct(this);
					voicePromptCard.add(card);
				}
			}
		}

		DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, -1107296255);
		helpCard.setDevice(device);
		helpCard.setProduct(this);
		voicePromptCard.add(helpCard);

		// Debug builds add two cards that send GetCurrentBatteryLevel and GetPowerConfiguration
		// with no payload. The battery reply is handled by populateDevice like any other, while
		// the power configuration reply has no branch there.
		if (AppConstants.isDebug()) {
			voicePromptCard.add(new GaiaDebugCard(appContext, device, "Get Battery", "Get battery level",
					KnownCommand.GetCurrentBatteryLevel, null));
			voicePromptCard.add(new GaiaDebugCard(appContext, device, "power config", "Get",
					KnownCommand.GetPowerConfiguration, null));

		}

		return voicePromptCard;
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {

		return Sets.newHashSet(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
	}

	@Override
	public GaiaTransport getTransport() {

		return GaiaTransport.BT_SPP;
	}

	@Override
	public List<KnownCommand> getConnectCommands() {
		// Of these commands, only GetVoicePromptControl and GetCurrentBatteryLevel have handling
		// in populateDevice's GAIA update block.
		return Lists.newArrayList(KnownCommand.GetApplicationVersion, KnownCommand.GetApiVersion,
				KnownCommand.GetCurrentRssi, KnownCommand.GetVoicePromptControl,
				KnownCommand.GetCurrentBatteryLevel);
	}

	@Override
	public boolean isSettingsConnected(Context appContext, Device<?> device) {

		// Settings count as connected only when the GAIA state is CONNECTED;
		// getSettingsConnectionState returns the raw state instead.
		return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
	}

	public ConnectionState getSettingsConnectionState(Context appContext, Device<?> device) {

		return device.enablerConnectionState.gaiaState;
	}

	@Override
	public void connectSettings(Context appContext, Device<?> device) {

		// connectSettings and disconnectSettings both pass GaiaEnabled.class, the same enabler
		// populateDevice names when it starts the service.
		BluetoothServiceHelper.gaiaConnect(appContext, device, GaiaEnabled.class);
	}

	public void disconnectSettings(Context appContext, Device<?> device) {

		BluetoothServiceHelper.disconnect(appContext, device, GaiaEnabled.class);
	}

	private boolean isEqualizerAvailable(final Context appContext) {
		final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

		// True when at least one activity resolves the audio effect control panel intent; with no
		// match NativeEqSettingCard is left out of the detail cards.
		return appContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	@Override
	protected boolean deleteOnUnpair() {

		return true;
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context appContext) {
		return null;
	}
}
