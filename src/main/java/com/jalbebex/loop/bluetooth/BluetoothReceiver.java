/*
 * Reacts to platform Bluetooth broadcasts by updating per-family connection flags on the
 * HubbleAlexaManager singleton, keeping current and previous device addresses and a per-MAC
 * DeviceToken map in shared preferences, and asking the Bluetooth service to disconnect superseded
 * devices. onReceive first runs a version-gated pass over connection-state actions. It then stops
 * unless the user is signed in, and routes the remaining actions to deviceFound, tryAddDevice or
 * service intents. deviceFound forwards events to PluginManager and, for a background ACL connect,
 * starts CustomTimer to poll until the service reports the device connected. tryAddDevice fills
 * the static bonding map that a later pairing request reads to supply a PIN.
 */
package com.jalbebex.loop.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.ILoopAppHack;
import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.VerveDevice;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.ui.gallery.LoginAlexaDialogActivity;
import com.jalbebex.loop.util.LoopPreference;

import java.util.HashMap;

/**
 * Acquires discovered devices and manages existing connections
 */
public class BluetoothReceiver extends BroadcastReceiver {

	private static final String TAG = "LoopUI." + BluetoothReceiver.class.getSimpleName();
	/**
	 * Maps a device address to the matched BluetoothEnabled product while bonding is in progress.
	 * It is static because a manifest receiver gets a new instance per broadcast, and the
	 * PAIRING_REQUEST broadcast must see the entry that the earlier BOND_BONDING broadcast stored.
	 * Entries are removed on BOND_NONE.
	 */
	private static HashMap<String, BluetoothEnabled> mBondingDevices = new HashMap<>();
	/**
	 * Created lazily by the first onReceive or the first CustomTimer tick that finds it null, then
	 * shared for the life of the process. Every preference write in this class goes through
	 * mEditor.
	 */
	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor mEditor;
	/**
	 * Last service handle fetched from the application in deviceFound. Each CustomTimer gets its
	 * own copy through the constructor, so replacing this field does not affect timers already
	 * running.
	 */
	private static ILoopAppHack.IBluetoothService bluetoothService;
	/**
	 * Set at the start of each onReceive. The delayed runnables posted from the A2DP branches read
	 * it two seconds later, so they see whatever this instance last stored.
	 */
	private AudioManager am;

	/**
	 * Receives the Bluetooth service's own GATT, GAIA and task-progress broadcasts and forwards
	 * them to deviceFound, so they reach PluginManager in the same way as platform events.
	 */
	public static class Local extends BroadcastReceiver {
		/**
		 * Builds a fresh filter on every call. The same list serves both for registering this
		 * receiver and for the membership test in onReceive, so adding an action here enables it
		 * in both places.
		 */
		public IntentFilter getFilter() {
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED");
			filter.addAction("com.jalbebex.loop.bluetoothservice.action.GATT_READ");
			filter.addAction("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE");
			filter.addAction("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED");
			filter.addAction("com.jalbebex.loop.bluetoothservice.action.GAIA_UPDATE");
			filter.addAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");

			return filter;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent == null ? null : intent.getAction();
			BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);

			// hasAction of a null action is false, so a null intent never reaches deviceFound.
			// Only the six service actions listed in getFilter are forwarded.
			if (getFilter().hasAction(action)) {
				deviceFound(ctx, device, intent, action);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
		// Stored in the field rather than in a local so that the postDelayed runnables further
		// down can query the wired-headset state when they run.
		am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		Log.d(TAG, " Received broadcast: " + action + " " + device);
		// Lazy one-time setup that CustomTimer.onTick repeats. It always uses the application
		// context, so the cached editor does not hold on to the short-lived receiver context.
		if (mSharedPreferences == null) {
			mSharedPreferences  = Util.getPreferences(LoopApplication.getContext());
			mEditor = mSharedPreferences.edit();
		}

		// This pass only updates connection bookkeeping and never returns early. On LOLLIPOP and
		// later it handles adapter connection-state changes in the first branch. Every other
		// action falls to the else branch, which acts on A2DP connection changes and on adapter
		// STATE_OFF. Processing then continues to the sign-in check below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				// Integer.MIN_VALUE is the fallback when the extra is absent. It matches no case,
				// so such a broadcast changes no flag.
				int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
						Integer.MIN_VALUE);

				// Uses the platform connection-state values: 0 is disconnected, 1 is connecting
				// (ignored), and 2 is connected.
				switch (connectionState) {
					// On disconnect only the flags of the family whose name pattern matches are
					// cleared, so a disconnect from one device leaves another family's flag as it
					// was. Most checks use contains(), while the four-name group uses exact
					// equals().
					case 0:
						if (device != null) {
							String deviceName = device.getName();
							if (deviceName != null) {
								if (deviceName.contains("VerveOnes")) {
									HubbleAlexaManager.getInstance().setVerveOnesFamilyBTConnectionConnected(false);
								}

								if (deviceName.contains("iBall Decibel") ||
										deviceName.contains("Musi Sporty") ||
										deviceName.contains("iBall Breathe-M") ||
										deviceName.contains("iBall EW Sporty") ||
										deviceName.contains("iB Decibel BE") ||
										deviceName.contains("iB Earwear Base") ||
										deviceName.contains("iB EW Base Pro  ") ||
										deviceName.contains("iB EW Base Pro")) {
									HubbleAlexaManager.getInstance().setiBallFamilyBTConnectionConnected(false);
								}

								if (deviceName.contains("iBall Musi Boom")) {
									HubbleAlexaManager.getInstance().setiBallSpeakerFamilyBTConnectionConnected(false);
								}

								if (deviceName.contains("HK105")) {
									HubbleAlexaManager.getInstance().setHk105FamilyBTConnectionConnected(false);
								}

								if (deviceName.contains("Escape 210")) {
									HubbleAlexaManager.getInstance().setEscape210FamilyBTConnectionConnected(false);
								}

								if (deviceName.equals("Vervebuds 400") ||
										deviceName.equals("VerveBuds 400") ||
										deviceName.equals("Vervebuds 200") ||
										deviceName.equals("VerveBuds 200")) {
									HubbleAlexaManager.getInstance().setVerveBuds400200FamilyBTConnectionConnected(false);
								}

								if (deviceName.contains("OBTE2003") ||
										deviceName.contains("OBTH3003") ||
										deviceName.contains("SP422B")) {
									HubbleAlexaManager.getInstance().setOzwiFamilyBTConnectionConnected(false);
									HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
								}

								// A case-insensitive exact match here also clears the
								// voice-projection preference. The same reset is repeated on A2DP
								// disconnect and on ACL disconnect, so whichever event arrives
								// first turns projection off.
								if (device.getName().equalsIgnoreCase("Maskfone")) {
									HubbleAlexaManager.getInstance().setMaskFamilyConnected(false);
									Log.d(TAG, "BluetoothReceiver BluetoothA2dp STATE_DISCONNECTED false");
									mEditor.putBoolean("is_voice_projection", false).commit();
								}
							}
							if ("Sphere".equals(device.getName()) || "Sphere+".equals(device.getName())) {
								HubbleAlexaManager.getInstance().setSphereFamilyBTConnectionConnected(false);
							}
						}
						break;
					case 1:
						break;
					// On connect every family flag is recomputed from the new name as true or
					// false. Connecting a device therefore also clears the flags of all other
					// families. For example, a name containing none of the listed patterns sets
					// every flag false.
					case 2:
						Log.d(TAG, " ACTION_CONNECTION_STATE_CHANGED BluetoothReceiver = " + device.getName());
						if (device != null && device.getName() != null) {
							String deviceName = device.getName();
							if (deviceName.contains("VerveOnes")) {
								HubbleAlexaManager.getInstance().setVerveOnesFamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setVerveOnesFamilyBTConnectionConnected(false);
							}
							if (deviceName.equals("Sphere") || deviceName.equals("Sphere+")) {
								HubbleAlexaManager.getInstance().setSphereFamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setSphereFamilyBTConnectionConnected(false);
							}

							if (deviceName.equals("HK105")) {
								HubbleAlexaManager.getInstance().setHk105FamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setHk105FamilyBTConnectionConnected(false);
							}

							if (deviceName.equals("Escape 210")) {
								HubbleAlexaManager.getInstance().setEscape210FamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setEscape210FamilyBTConnectionConnected(false);
							}

							if (deviceName.equals("Vervebuds 400") ||
									deviceName.equals("VerveBuds 400") ||
									deviceName.equals("Vervebuds 200") ||
									deviceName.equals("VerveBuds 200")) {
								HubbleAlexaManager.getInstance().setVerveBuds400200FamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setVerveBuds400200FamilyBTConnectionConnected(false);
							}

							if (deviceName.contains("iBall Decibel") ||
									deviceName.contains("Musi Sporty") ||
									deviceName.contains("iBall Breathe-M") ||
									deviceName.contains("iBall EW Sporty") ||
									deviceName.contains("iB Decibel BE") ||
									deviceName.contains("iB Earwear Base") ||
									deviceName.contains("iB EW Base Pro  ") ||
									deviceName.contains("iB EW Base Pro")) {
								HubbleAlexaManager.getInstance().setiBallFamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setiBallFamilyBTConnectionConnected(false);
							}
							if (deviceName.contains("iBall Musi Boom")) {
								HubbleAlexaManager.getInstance().setiBallSpeakerFamilyBTConnectionConnected(true);
							} else {
								HubbleAlexaManager.getInstance().setiBallSpeakerFamilyBTConnectionConnected(false);
							}
							// Both Ozwi setters follow the family match, but the audio-cut flag is
							// set true only for names containing the second of the three patterns.
							// The other two leave it at its earlier value.
							if (device.getName().contains("OBTE2003") ||
									device.getName().contains("OBTH3003") ||
									device.getName().contains("SP422B")) {
								HubbleAlexaManager.getInstance().setOzwiFamilyBTConnectionConnected(true);
								if (device.getName().contains("OBTH3003")) {
									HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(true);
								}
							} else {
								HubbleAlexaManager.getInstance().setOzwiFamilyBTConnectionConnected(false);
								HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
							}
						} else {
							// With no device or no name, all nine connection flags are cleared,
							// the same result as a connect from an unknown name.
							HubbleAlexaManager.getInstance().setVerveOnesFamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setSphereFamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setiBallFamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setiBallSpeakerFamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setHk105FamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setVerveBuds400200FamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setOzwiFamilyBTConnectionConnected(false);
							HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
							HubbleAlexaManager.getInstance().setEscape210FamilyBTConnectionConnected(false);
						}
						break;
				}
			} else {
                // Reads the A2DP state before checking the action. For any other action the value
                // is ignored, except that adapter STATE_CHANGED uses its own extra below.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                        Integer.MIN_VALUE);

                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {

                    switch (state) {
                        // A2DP disconnected. The down channel is closed only for names that
                        // Constants.isVerveDevice accepts. If the voice manager is in the speaking
                        // state, playback is torn down through doAudioCleanup before the flags
                        // change.
                        case 0:
                            if (Constants.isVerveDevice(device.getName())) {
								AlexaManager.getInstance(context, "hubble_alexa").closeOpenDownchannel();
							}
							if (HubbleAlexaManager.getInstance().getHubbleMgrState() == Constants.ALEXA_STATES.STATE_SPEAKING) {
								doAudioCleanup(context);
							}

							if (device != null) {
								String deviceName = device.getName();
								if (deviceName != null) {
									if (deviceName.contains("VerveOnes")) {
										HubbleAlexaManager.getInstance().setVerveOnesFamilyA2DPConnected(false);
									}
									if ("Sphere".equals(deviceName) || "Sphere+".equals(deviceName)) {
										HubbleAlexaManager.getInstance().setSphereFamilyA2DPConnected(false);
									}
									if (deviceName.contains("Pulse Escape")) {
										HubbleAlexaManager.getInstance().setEscapeFamilyA2DPConnected(false);
									}
									if (deviceName.contains("HK105")) {
										HubbleAlexaManager.getInstance().setHk105FamilyA2DPConnected(false);
									}

									if (deviceName.contains("Escape 210")) {
										HubbleAlexaManager.getInstance().setEscape210FamilyA2DPConnected(false);
									}

									if (deviceName.equals("Vervebuds 400") ||
											deviceName.equals("VerveBuds 400") ||
											deviceName.equals("Vervebuds 200") ||
											deviceName.equals("VerveBuds 200")) {
										HubbleAlexaManager.getInstance().setVerveBuds400200FamilyA2DPConnected(false);
									}

									if (deviceName.contains("iBall Decibel") ||
                                            deviceName.contains("Musi Sporty") ||
                                            deviceName.contains("iBall Breathe-M") ||
                                            deviceName.contains("iBall EW Sporty") ||
                                            deviceName.contains("iB Decibel BE") ||
											deviceName.contains("iB Earwear Base") ||
											deviceName.contains("iB EW Base Pro  ") ||
											deviceName.contains("iB EW Base Pro")) {
										HubbleAlexaManager.getInstance().setiBallFamilyA2DPConnected(false);
									}

									if (deviceName.contains("iBall Musi Boom")) {
										HubbleAlexaManager.getInstance().setiBallSpeakerFamilyA2DPConnected(false);
									}
									if (deviceName.contains("OBTE2003")||
                                            deviceName.contains("OBTH3003")||
                                            deviceName.contains("SP422B")) {
										HubbleAlexaManager.getInstance().setOzwiFamilyA2DPConnected(false);
										HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
									}
									 if (deviceName.equalsIgnoreCase("Maskfone")) {
										HubbleAlexaManager.getInstance().setMaskFamilyConnected(false);
										 Log.d(TAG, " BluetoothReceiver disConnected BluetoothA2dp false ");
										 mEditor.putBoolean("is_voice_projection", false).commit();
									}
									// Devices already saved in preferences whose battery is
									// supported are recorded as a DISCONNECTED VerveDevice, but
									// only for the six exact names listed. Any other case falls to
									// the else branch, which removes the entry by plain name, and
									// only when the widget is added.
									String address = device.getAddress();
									if (!TextUtils.isEmpty(address) && DeviceList.getInstance().isDeviceAlreadyAddedInPref(address)
											&& DeviceList.getInstance().isDeviceBatterySupport(deviceName)) {
										if ("VerveOnes+ ME".equals(deviceName) ||
												"VerveOnes ME".equals(deviceName) ||
												"VerveLoop".equals(deviceName) ||
												"VerveLoop+".equals(deviceName) ||
												"VerveRider+".equals(deviceName) ||
												"VerveRider".equals(deviceName)) {
											VerveDevice verveDevice = new VerveDevice();
											verveDevice.setProductName(deviceName);
											verveDevice.setProductSpecificId(address);
											verveDevice.setConnectionState(VerveDevice.DISCONNECTED);
											DeviceList.getInstance().insertVerveDevice(verveDevice);
										}
									} else {
										if (DeviceList.getInstance().isWidgetAdded()) {
											DeviceList.getInstance().removeMotoDevice(deviceName);
										}
									}
								}
							}
                            // The Handler is bound to the thread running onReceive. After 2000 ms,
                            // if a wired headset is plugged in, the down channel is restarted so
                            // voice traffic continues over the wired path once the Bluetooth sink
                            // is gone.
                            new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (am.isWiredHeadsetOn()){
										HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);
									}
								}
							},2000);

                            break;
                        case 1:
                            break;
                        // A2DP connected. In order, this shows the login prompt once per MAC,
                        // records the device, disconnects superseded devices, restarts the down
                        // channel, recomputes the family flags and updates the device lists.
                        case 2:
                            Log.d(TAG, " A2dp BluetoothReceiver = " + device.getName());
                            String deviceName = device.getName();
                            String address = device.getAddress();
                            // The token map is JSON of MAC address to DeviceToken. An absent key
                            // yields an empty string, and the check below treats an empty string
                            // or a null parse result as "no map yet" and starts a fresh one.
                            String jsonStoredAmazonedIds = mSharedPreferences.getString("pref_device_tokens_map", "");
                            DeviceToken deviceToken = null;
                            Gson gson = new Gson();
                            HashMap<String, DeviceToken> deviceTokenMap = gson.fromJson(jsonStoredAmazonedIds, new TypeToken<HashMap<String, DeviceToken>>() {
                            }.getType());
                            // Login prompt handling applies only to a non-empty address and a name
                            // accepted by isVerveDevice. For other devices deviceToken stays null
                            // and nothing is written to the token map.
                            if (!TextUtils.isEmpty(address)) {
                                if (Constants.isVerveDevice(deviceName)) {
                                    //check mac is available
                                    if (!TextUtils.isEmpty(jsonStoredAmazonedIds) && deviceTokenMap != null) {
                                        deviceToken = deviceTokenMap.get(address);
                                        if (deviceToken == null) {
                                            deviceToken = new DeviceToken();
                                            deviceToken.setBtDeviceName(deviceName);
                                        } else {
                                            if (deviceToken.getBtDeviceName() == null) {
                                                deviceToken.setBtDeviceName(deviceName);
                                            }
                                        }
                                    } else {
                                        deviceTokenMap = new HashMap<>();
                                        deviceToken = new DeviceToken();
                                        deviceToken.setBtDeviceName(deviceName);
                                    }

                                    // The loginPopupShowed flag is saved before the prompt is
                                    // shown, so later reconnects of the same MAC skip the prompt.
                                    // It is cleared again only in the BOND_NONE branch when the
                                    // device is unpaired and removed from the database.
                                    if (deviceToken != null && !deviceToken.isLoginPopupShowed()) {
                                        deviceToken.setLoginPopupShowed(true);
                                        deviceTokenMap.put(address, deviceToken);
                                        String listAsString = gson.toJson(deviceTokenMap);
                                        mEditor.putString("pref_device_tokens_map", listAsString).apply();
                                        mEditor.commit();
                                        // From Q, while the app is in the background, a
                                        // high-priority notification with a full-screen intent is
                                        // posted instead of starting the activity directly. It
                                        // auto-cancels, and times out after 10000 ms.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Constants.isAppIsInBackground(context)) {
                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                            Intent loginAlexaIntent = new Intent(context, LoginAlexaDialogActivity.class);
                                            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                                                    loginAlexaIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Notification notification = new NotificationCompat.Builder(context, "com.hubbleconnected.vervelife_q")
                                                    .setSmallIcon(R.drawable.hubble_notification_icon)
                                                    .setContentTitle(context.getResources().getString(R.string.login_with_alexa))
                                                    .setContentText(context.getResources().getString(R.string.login_to_alexa_services))
                                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                    .setTimeoutAfter(10000)
                                                    .setAutoCancel(true)
                                                    .setFullScreenIntent(fullScreenPendingIntent, true)
                                                    .build();
                                            // A fixed notification id, so a second prompt replaces
                                            // an earlier one that is still showing rather than
                                            // stacking.
                                            notificationManager.notify(20, notification);
                                        } else {
                                            // In the foreground, or below Q, the login dialog
                                            // activity is started directly. FLAG_ACTIVITY_NEW_TASK
                                            // is required because a receiver context has no
                                            // activity task.
                                            Intent dailogIntent = new Intent(context, LoginAlexaDialogActivity.class);
                                            dailogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(dailogIntent);
                                            Log.d(TAG, "bluetooth receiver onReceive A2dp connected");
                                        }
                                    }
                                }
                            }
                            // Recorded for every A2DP connect, including third-party devices. The
                            // ACL-disconnect branch later reads this name to decide whether to
                            // reset voice projection.
                            HubbleAlexaManager.getInstance().setCurrentBTConnectedDevice(deviceName);

                            if (!Constants.isVerveDevice(deviceName)) {
                                // The previous third-party address is read before it is
                                // overwritten on the next line. Without this order the comparison
                                // below would always see the new address and would never
                                // disconnect the old device.
                                String oldConnectedDeviceAddress = mSharedPreferences.getString("bt_device_third_party", null);
                                mEditor.putString("bt_device_third_party", address).commit();
                                String oldConnectedVerveDevice = mSharedPreferences.getString("bt_connected_device", null);
                                // A managed device recorded earlier is asked to disconnect when a
                                // different device connects. The address is validated first
                                // because getRemoteDevice throws on a malformed address. From O,
                                // startForegroundService is used, as the service may be started
                                // from the background.
                                if (!TextUtils.isEmpty(oldConnectedVerveDevice) && !oldConnectedVerveDevice.equals(address)) {
                                    if (BluetoothAdapter.checkBluetoothAddress(oldConnectedVerveDevice)) {
                                        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
                                                getRemoteDevice(oldConnectedVerveDevice);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            LoopApplication.getContext().startForegroundService(oldServiceIntent);
                                        } else {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            LoopApplication.getContext().startService(oldServiceIntent);
                                        }
                                    }
                                }

                                // Example: with "bt_device_third_party" holding A and a new
                                // third-party device B connecting, the preference becomes B and a
                                // DISCONNECT_DEVICE intent for A is sent. A reconnect of A itself
                                // sends nothing, because the addresses are equal.
                                if (!TextUtils.isEmpty(oldConnectedDeviceAddress) && !oldConnectedDeviceAddress.equals(address)) {
                                    if (BluetoothAdapter.checkBluetoothAddress(oldConnectedDeviceAddress)) {
                                        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
                                                getRemoteDevice(oldConnectedDeviceAddress);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startForegroundService(oldServiceIntent);
                                        } else {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startService(oldServiceIntent);
                                        }
                                    }
                                }

                            } else {
                                // When a managed device connects, any third-party device
                                // previously recorded is disconnected. This key is not cleared
                                // here, so on a later connect of another device the request for
                                // the same address may be sent again.
                                String oldConnectedDeviceAddress = mSharedPreferences.getString("bt_device_third_party", null);
                                if (!TextUtils.isEmpty(oldConnectedDeviceAddress) && !oldConnectedDeviceAddress.equals(address)) {
                                    if (BluetoothAdapter.checkBluetoothAddress(oldConnectedDeviceAddress)) {
                                        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
                                                getRemoteDevice(oldConnectedDeviceAddress);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startForegroundService(oldServiceIntent);
                                        } else {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startService(oldServiceIntent);
                                        }
                                    }
                                }
                                //disconnect this
                                String oldConnectedVerveDevice = mSharedPreferences.getString("bt_connected_device", null);
                                // Unlike the checks above, this comparison ignores case, so the
                                // same MAC written in different case does not trigger a disconnect
                                // of the device that is connecting.
                                if (!TextUtils.isEmpty(oldConnectedVerveDevice) && !oldConnectedVerveDevice.equalsIgnoreCase(address)) {
                                    Log.d(TAG, " disconnect a2dp old verve device  disconnected");
                                    if (BluetoothAdapter.checkBluetoothAddress(oldConnectedVerveDevice)) {
                                        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
                                                getRemoteDevice(oldConnectedVerveDevice);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startForegroundService(oldServiceIntent);
                                        } else {
                                            Intent oldServiceIntent = new Intent();
                                            oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                            oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                                            oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                                            oldServiceIntent.putExtra("priority", 50);
                                            context.startService(oldServiceIntent);
                                        }
                                    }
                                }
                                // These writes happen only after the comparisons above, so the
                                // stored address keeps the previous device until the disconnect
                                // requests have been issued.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    mEditor.putString("bt_device_name", deviceName).commit();
                                }
                                if (!TextUtils.isEmpty(address)) {
                                    mEditor.putString("bt_connected_device", address).commit();
                                }
                            }
                            // If a wired headset is already plugged in when the A2DP sink
                            // connects, the down channel is closed at once. The delayed runnable
                            // below reopens it for managed devices after 2000 ms.
                            if (am.isWiredHeadsetOn()){
								AlexaManager.getInstance(context,"hubble_alexa").closeOpenDownchannel();
							}
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Constants.isVerveDevice(deviceName)) {
                                        HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);
                                    }
                                }
                            }, 2000);

							// The flags are recomputed here with the same patterns as the
							// adapter-level branch, plus one extra family flag set only through
							// A2DP. Each flag is true only for a matching name, so exactly the
							// families matched by the new name stay set.
							if (device != null && deviceName != null) {
								if (deviceName.contains("VerveOnes")) {
									HubbleAlexaManager.getInstance().setVerveOnesFamilyA2DPConnected(true);
								} else {
									HubbleAlexaManager.getInstance().setVerveOnesFamilyA2DPConnected(false);
								}
								if (deviceName.equals("Sphere") || deviceName.equals("Sphere+")) {
									HubbleAlexaManager.getInstance().setSphereFamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setSphereFamilyA2DPConnected(false);
								}
								if (deviceName.contains("Pulse Escape")) {
									HubbleAlexaManager.getInstance().setEscapeFamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setEscapeFamilyA2DPConnected(false);
								}

								if (deviceName.contains("HK105")) {
									HubbleAlexaManager.getInstance().setHk105FamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setHk105FamilyA2DPConnected(false);
								}

								if (deviceName.contains("Escape 210")) {
									HubbleAlexaManager.getInstance().setEscape210FamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setEscape210FamilyA2DPConnected(false);
								}

								if (deviceName.equals("Vervebuds 400") ||
										deviceName.equals("VerveBuds 400") ||
										deviceName.equals("Vervebuds 200") ||
										deviceName.equals("VerveBuds 200")) {
									HubbleAlexaManager.getInstance().setVerveBuds400200FamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setVerveBuds400200FamilyA2DPConnected(false);
								}

								if (deviceName.contains("iBall Decibel") ||
                                    deviceName.contains("Musi Sporty") ||
                                    deviceName.contains("iBall Breathe-M") ||
                                    deviceName.contains("iBall EW Sporty") ||
									deviceName.contains("iB Decibel BE") ||
									deviceName.contains("iB Earwear Base") ||
									deviceName.contains("iB EW Base Pro  ") ||
									deviceName.contains("iB EW Base Pro")){
									HubbleAlexaManager.getInstance().setiBallFamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setiBallFamilyA2DPConnected(false);
								}
								if (deviceName.contains("iBall Musi Boom")) {
									HubbleAlexaManager.getInstance().setiBallSpeakerFamilyA2DPConnected(true);
								}else {
									HubbleAlexaManager.getInstance().setiBallSpeakerFamilyA2DPConnected(false);
								}
								if (device.getName().contains("OBTE2003")||
                                            device.getName().contains("OBTH3003")||
                                            device.getName().contains("SP422B")) {
									HubbleAlexaManager.getInstance().setOzwiFamilyA2DPConnected(true);
									if (device.getName().contains("OBTH3003")){
										HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(true);
									}
								}else {
									HubbleAlexaManager.getInstance().setOzwiFamilyA2DPConnected(false);
									HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
								}
								// Records "name@address" in the moto preference list for devices
								// without battery status support, once per name. The BOND_NONE
								// branch removes entries in this same name@address form.
								if (!TextUtils.isEmpty(deviceName) &&
										!TextUtils.isEmpty(address) &&
										!DeviceList.getInstance().isAddedInMotoPref(deviceName) &&
										DeviceList.getInstance().isBatteryStatusNotSupported(deviceName)) {
									DeviceList.getInstance().storeMotoPref(deviceName + "@" + address);
								}
								// The six exact names get a CONNECTED VerveDevice entry, mirroring
								// the DISCONNECTED entry written on A2DP disconnect.
								if ("VerveOnes+ ME".equals(deviceName) ||
										"VerveOnes ME".equals(deviceName) ||
										"VerveLoop".equals(deviceName) ||
										"VerveLoop+".equals(deviceName) ||
										"VerveRider+".equals(deviceName) ||
										"VerveRider".equals(deviceName)) {
									VerveDevice verveDevice = new VerveDevice();
									verveDevice.setProductName(deviceName);
									verveDevice.setProductSpecificId(address);
									verveDevice.setConnectionState(VerveDevice.CONNECTED);
									DeviceList.getInstance().insertVerveDevice(verveDevice);
								}
							} else {
								// With no device or name, all ten A2DP family flags are cleared,
								// the same as a connect from an unrecognised name.
								HubbleAlexaManager.getInstance().setVerveOnesFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setSphereFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setEscapeFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setiBallFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setiBallSpeakerFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setHk105FamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setVerveBuds400200FamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setOzwiFamilyA2DPConnected(false);
								HubbleAlexaManager.getInstance().setOzwiA2dpAudioCutConnected(false);
								HubbleAlexaManager.getInstance().setEscape210FamilyA2DPConnected(false);
							}
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Only STATE_OFF acts here, making DeviceList drop its connections. Because
                    // this pass runs before the sign-in check, it happens for signed-out users
                    // too. STATE_TURNING_OFF and STATE_ON are handled further down, only for
                    // signed-in users.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            DeviceList.getInstance().disconnectBluetooth();
                            break;
                    }
                }
            }
        }

		// Everything past this point (PluginManager updates, bonding, pairing PINs, service start
		// and stop) runs only for a signed-in user. The flag updates above have already happened
		// either way.
		if (!LoopPreference.get().isSignedIn(context)) {
			Log.d(TAG, "Not sign in, bye bye");
			return;
		}

		String deviceName = null;
		if (device != null) {
			deviceName = device.getName();
		}

		// Broadcasts for the two exact names compared here stop at this point, so they never reach
		// deviceFound, bonding or pairing handling. Their connection flags were already set above.
		if (deviceName != null && !deviceName.startsWith("App")) {
			if (deviceName.equals("VerveOnes") || deviceName.equals("VerveOnes+")) {
				Log.i(TAG, "returning, did not handle action:-" + action);
				return;
			}
		}

		// Classic discovery can also report LE-only devices. They are dropped so that
		// PluginManager sees each device only through its own scan path.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			if (BluetoothDevice.DEVICE_TYPE_LE == device.getType()) {
				Log.d(TAG, "Ignoring LE device discovered via classic");
				return;
			}
		}

		// Debug builds only: logs the previous and new adapter connection state as readable names,
		// plus the device's debug dump.
		if (AppConstants.isDebug()) {
			if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				final int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE,
						Integer.MIN_VALUE);
				final int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
						Integer.MIN_VALUE);

				Log.d(TAG, "State: " + BTClassHelper.connectionStateToString(oldState) + " -> "
						+ BTClassHelper.connectionStateToString(bleState));
				Log.v(TAG, device.toDebugString());
			}
		}

		// The connection-state, discovery and ACL actions all go to deviceFound. An ACL disconnect
		// also resets voice projection when the last recorded A2DP device matches the name
		// compared below, ignoring case.
		if (didBluetoothStateChange(action)) {
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				if (HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice() != null &&
						HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().equalsIgnoreCase("maskfone")) {
					HubbleAlexaManager.getInstance().setMaskFamilyConnected(false);
					mEditor.putBoolean("is_voice_projection", false).commit();
					Log.d(TAG, " BR ACL_Disconnected from bluetooth receiver");
				}
			}
			deviceFound(context, device, intent, action);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? BluetoothDevice.ACTION_BOND_STATE_CHANGED
				.equals(action)
				: "com.hubbleconnected.vervelife.action.BOND_STATE_CHANGED".equals(action)) {
			// Below O the platform bond action is used. From O the receiver expects a custom app
			// action carrying the same extras instead. BluetoothDevice.ERROR is the fallback and
			// matches none of the three branches.
			final int bonded = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
					BluetoothDevice.ERROR);

			// Once bonded, the device is forwarded like a connection event. With the custom action
			// from O, deviceFound does not send the heartbeat, because its check looks for the
			// platform action name.
			if (BluetoothDevice.BOND_BONDED == bonded) {
				deviceFound(context, device, intent, action);
			} else if (BluetoothDevice.BOND_BONDING == bonded) {
				// Bonding has started, so tryAddDevice looks up whether a known product matches
				// and, if it does, stores it so the coming PAIRING_REQUEST can supply its PIN.
				tryAddDevice(device);
			} else if (BluetoothDevice.BOND_NONE == bonded) {
				// BOND_NONE means the device was unpaired or bonding failed. The pending entry is
				// dropped, and if the device is in the plugin database it is deleted along with
				// its saved state.
				mBondingDevices.remove(device.getAddress());

				BluetoothDevice realDevice = device.getDevice();
				if (realDevice != null) {
					Log.d(TAG, "removing device from DB" + realDevice.getName());
					com.jalbebex.loop.plugin.Device deviceFromDb = PluginManager.get().getDeviceForProductSpecificId(
							realDevice.getAddress());

					if (deviceFromDb != null) {
						deviceFromDb.delete(context);
						Gson gson = new Gson();
						String macId = realDevice.getAddress();
						SharedPreferences sharedPreferences = Util.getPreferences(context);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Uses a fresh editor rather than mEditor. Only an existing MAC entry is
						// reset, so an unpaired device that never had a token adds nothing to the
						// map.
						String deviceTokensData = sharedPreferences.getString("pref_device_tokens_map", "");
						HashMap<String, DeviceToken> deviceTokenMap = new HashMap<>();
						deviceTokenMap = gson.fromJson(deviceTokensData, new TypeToken<HashMap<String, DeviceToken>>() {
						}.getType());
						// The refresh token, login state, popup flag and expiry are cleared, so
						// the next connect of this MAC treats it as new and shows the login prompt
						// again.
						if (deviceTokenMap != null && !TextUtils.isEmpty(macId) && deviceTokenMap.containsKey(macId)) {
							Log.d(TAG, "Delete macId from Shared pref bluetooth Receiver");
							DeviceToken verveDevice = deviceTokenMap.get(macId);
							if (verveDevice != null) {
								verveDevice.setRefreshToken(null);
								verveDevice.setLoggedInState(false);
								verveDevice.setLoginPopupShowed(false);
								verveDevice.setTokenExpires(null);
								deviceTokenMap.put(macId, verveDevice);
							}
							editor.putString("pref_device_tokens_map", gson.toJson(deviceTokenMap));
							editor.commit();
						}
						// Battery-supported devices are removed from the VerveDevice list by name
						// and address. Others are removed from the moto list by the "name@address"
						// key that storeMotoPref wrote.
						if (DeviceList.getInstance().isDeviceBatterySupport(realDevice.getName())) {
							VerveDevice verveDevice = new VerveDevice();
							verveDevice.setProductName(realDevice.getName());
							verveDevice.setProductSpecificId(realDevice.getAddress());
							DeviceList.getInstance().removeVerveDevice(verveDevice);
						} else {
							DeviceList.getInstance().removeMotoDevice(realDevice.getName() + "@" + realDevice.getAddress());
						}
					}
				}
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			// The entry exists only if an earlier BOND_BONDING broadcast matched a
			// BluetoothEnabled product for this address. Without it, or without a PIN, the pairing
			// request is left to the system.
			BluetoothEnabled bluetoothEnabled = mBondingDevices.get(device.getAddress());

			if (bluetoothEnabled == null || bluetoothEnabled.getPairingPin() == null) {
				Log.d(TAG, "No magic for: " + device.getAddress() + " | " + device.getName());
				return;
			}

			// The PIN string's bytes are handed to the device, and the pairing is confirmed
			// without user input.
			device.setPin(bluetoothEnabled.getPairingPin().getBytes());
			device.setPairingConfirmation(true);

			// Aborting the ordered pairing broadcast keeps lower-priority receivers, such as the
			// system pairing prompt, from also handling it.
			this.abortBroadcast();
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// BluetoothAdapter.ERROR is the fallback, so a missing extra matches neither branch.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

			// When the adapter starts turning off, the Bluetooth service is stopped by component,
			// before the adapter reaches STATE_OFF.
			if (BluetoothAdapter.STATE_TURNING_OFF == state) {
				Intent bleIntent = new Intent();
				bleIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);

				context.stopService(bleIntent);
			} else if (BluetoothAdapter.STATE_ON == state) {
				// When the adapter is on, the service is asked to start discovery with type 0.
				// From O a foreground-service start is needed, because this receiver may run while
				// the app is in the background.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent disIntent = new Intent();
					disIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
					disIntent.setAction("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY");
					disIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_TYPE", 0);

					context.startForegroundService(disIntent);
				} else {
					Intent bleIntent = new Intent();
					bleIntent.setAction("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY");
					bleIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
					bleIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_TYPE", 0);

					context.startService(bleIntent);
				}
			}
		}
	}

	/**
	 * Common sink for connection, discovery, bonding and service events. The Bundle copy of the
	 * intent extras requires intent to be non-null, so callers must pass a real intent.
	 */
	static void deviceFound(final Context ctx, BluetoothDeviceDelegate device, Intent intent, String action) {
		Bundle bundle = new Bundle(intent.getExtras());
		// "discovery_action" tells PluginManager which broadcast produced the extras, because the
		// same bundle shape carries many actions.
		bundle.putString("discovery_action", action);

		if (device.getAddress() != null) {
			PluginManager.get().registerDeviceUpdate(device.getAddress(), bundle);
		}

		// A background ACL connect may arrive before the service has connected to the device, so
		// CustomTimer polls for up to 20 s. In the foreground no timer is started.
		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) && Constants.isAppIsInBackground(ctx)) {
			// The application context must implement ILoopAppHack, otherwise this cast throws
			// ClassCastException.
			bluetoothService = ((ILoopAppHack) ctx.getApplicationContext()).getBluetoothService();
			new CustomTimer(device, intent, bluetoothService, ctx).start();
		}

		// A heartbeat is sent to the service on the platform bond-state action and on ACL
		// disconnect, using a foreground start from O.
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			Intent bleIntent = new Intent();
			bleIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
			bleIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(bleIntent);
			} else {
				ctx.startService(bleIntent);
			}
		}
	}

	/**
	 * Matches a bonding device to a plugin product and keeps it in mBondingDevices, keyed by
	 * address, until BOND_NONE or the process ends.
	 */
	private static void tryAddDevice(BluetoothDeviceDelegate device) {
		try {
			Bundle bundle = new Bundle();
			// The device delegate is put in the bundle as a parcelable, and the action is labelled
			// as bond-state, so that PluginManager matches it the same way as a bonding broadcast.
			bundle.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", device);
			bundle.putString("discovery_action", BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			Product product = PluginManager.get().tryGetProductIfMatch(device.getAddress(), bundle);

			if (product == null) {
				Log.d(TAG, "Not a bt product, null");
				return;
			}

			// Only products implementing BluetoothEnabled can supply a PIN, so other matches are
			// not stored.
			if (!(product instanceof BluetoothEnabled)) {
				Log.d(TAG, "Not a bt product, " + product.getClass().getSimpleName());
				return;
			}

			// An empty PIN is only logged and the product is still stored. The pairing branch in
			// onReceive then passes over a null PIN.
			if (TextUtils.isEmpty(((BluetoothEnabled) product).getPairingPin())) {
				Log.d(TAG, "No pin needed for " + product.getClass().getSimpleName());
			}

			Log.d(TAG, "Adding device to list: " + device);
			// Putting the same address again replaces the earlier product, so a repeated
			// BOND_BONDING keeps only the latest match.
			mBondingDevices.put(device.getAddress(), (BluetoothEnabled) product);
		} catch (Exception ex) {
			Log.e(TAG, "Tharr be errors", ex);
		}
	}

	/**
	 * True for the five actions treated as connection changes, which onReceive forwards to
	 * deviceFound. A null action returns false.
	 */
	private boolean didBluetoothStateChange(String action) {
		return BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)
				|| BluetoothDevice.ACTION_FOUND.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
				|| BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
				|| BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action);

	}

	/**
	 * Polls the service after a background ACL connect until it reports CONNECTED. On the first
	 * CONNECTED tick it records a managed device, offers the login prompt, forwards the original
	 * intent to PluginManager and cancels itself.
	 */
	private static class CustomTimer extends CountDownTimer {

		private BluetoothDeviceDelegate device;
		private Intent intent;
		private ILoopAppHack.IBluetoothService service;
		private Product product;
		private Context ctx;

		public CustomTimer(BluetoothDeviceDelegate device, Intent intent, ILoopAppHack.IBluetoothService service, Context ctx) {

			// 20000 ms total with a tick every 2000 ms, so about ten checks. CountDownTimer
			// delivers its first tick right after start.
			super(20000, 2000);
			this.device = device;
			this.intent = intent;
			this.service = service;
			this.ctx = ctx;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.d(TAG, " onTick BluetoothReceiver");
			Log.d(TAG, "onTick");
			// The product is looked up once from the plugin database and then cached. While the
			// lookup returns null, it is retried on each tick.
			if (product == null) {
				com.jalbebex.loop.plugin.Device dbDevice = PluginManager.get().getDeviceForProductSpecificId(device.getAddress());
				product = PluginManager.get().getProductForDevice(dbDevice);
			}
			// A null service, or any state other than CONNECTED, just waits for the next tick. If
			// CONNECTED is never reached within 20 s, the timer ends through the empty onFinish.
			if (service != null && service.getConnectionState(device, product) == ConnectionState.CONNECTED) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (mSharedPreferences == null) {
						mSharedPreferences =
								Util.getPreferences(LoopApplication.getContext());
						mEditor = mSharedPreferences.edit();
					}
					if (Constants.isVerveDevice(device.getName())) {
						Log.d(TAG, "onTick - It is verve device");
						HubbleAlexaManager.getInstance().setCurrentBTConnectedDevice(device.getName());
						HashMap<String, DeviceToken> deviceTokenMap = new HashMap<>();
						String jsonStoredAmazonedIds = mSharedPreferences.getString("pref_device_tokens_map", "");
						Gson gson = new Gson();
						DeviceToken verveDevice = null;
						// The previous address is read before the new one is committed two lines
						// below, so the comparison with storedMac still sees the device that was
						// connected before.
						String storedMac = mSharedPreferences.getString("bt_connected_device", null);
						String name = device.getName();
						String macAddress = device.getAddress();
						if (!TextUtils.isEmpty(macAddress)) {
							mEditor.putString("bt_connected_device", macAddress).commit();
						}
						if (!TextUtils.isEmpty(name)) {
							mEditor.putString("bt_device_name", name).commit();
						}
						// The stored token map is parsed only when the JSON, the name and the MAC
						// are all present. Otherwise a fresh map is used, and writing it below
						// replaces all stored tokens with just this device.
						if (!TextUtils.isEmpty(jsonStoredAmazonedIds) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(macAddress)) {
							deviceTokenMap = gson.fromJson(jsonStoredAmazonedIds, new TypeToken<HashMap<String, DeviceToken>>() {
							}.getType());
							verveDevice = deviceTokenMap.get(device.getAddress());
							if (verveDevice == null) {
								verveDevice = new DeviceToken();
								verveDevice.setBtDeviceName(name);
							}
						} else {
							verveDevice = new DeviceToken();
							verveDevice.setBtDeviceName(name);
						}
						Log.d(TAG, " onTick BluetoothReceiver" + name + "storedMac =" + storedMac + "macAddress =" + macAddress);
						/*  check previous connected and current connected mac are equal or not*/
						if (!TextUtils.isEmpty(storedMac) && !storedMac.equals(macAddress)) {
							Log.d(TAG, " onTick BluetoothReceiver disconnect called for other device");
							// getRemoteDevice throws on an invalid address, so a malformed stored
							// value is skipped without sending a disconnect request.
							if (BluetoothAdapter.checkBluetoothAddress(storedMac)) {
								BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
										getRemoteDevice(storedMac);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									Intent oldServiceIntent = new Intent();
									oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
									oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
									oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
									oldServiceIntent.putExtra("priority", 50);
									ctx.startForegroundService(oldServiceIntent);
								} else {
									Intent oldServiceIntent = new Intent();
									oldServiceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
									oldServiceIntent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
									oldServiceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
									oldServiceIntent.putExtra("priority", 50);
									ctx.startService(oldServiceIntent);
								}
							}
						}

						if (!TextUtils.isEmpty(name)) {
							Log.d(TAG, " onTick BluetoothReceiver" + name);
						}
						if (macAddress != null) {
							// As in the A2DP connect branch, the popup flag is set before the
							// prompt is shown and persisted below, so both paths share one prompt
							// per MAC.
							if (!verveDevice.isLoginPopupShowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								verveDevice.setLoginPopupShowed(true);
								verveDevice.setAmazonReg("not_registered");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Constants.isAppIsInBackground(ctx)) {
									NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
									Intent loginAlexaIntent = new Intent(ctx, LoginAlexaDialogActivity.class);
									PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(ctx, 0,
											loginAlexaIntent, PendingIntent.FLAG_UPDATE_CURRENT);

									Notification notification = new NotificationCompat.Builder(ctx, "com.hubbleconnected.vervelife_q")
											.setSmallIcon(R.drawable.hubble_notification_icon)
											.setContentTitle(ctx.getResources().getString(R.string.login_with_alexa))
											.setContentText(ctx.getResources().getString(R.string.login_to_alexa_services))
											.setPriority(NotificationCompat.PRIORITY_HIGH)
											.setTimeoutAfter(10000)
											.setAutoCancel(true)
											.setFullScreenIntent(fullScreenPendingIntent, true)
											.build();
									notificationManager.notify(20, notification);
								} else {
									Intent dailogIntent = new Intent(ctx, LoginAlexaDialogActivity.class);
									dailogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(dailogIntent);
								}
							}
							// The token is written back on every CONNECTED tick that reaches here,
							// even when no prompt was shown.
							deviceTokenMap.put(macAddress, verveDevice);
							String listAsString = gson.toJson(deviceTokenMap);
							mEditor.putString("pref_device_tokens_map", listAsString);
							mEditor.commit();
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// Stored alert state is reset each time a managed device is confirmed
							// connected.
							AlexaAlarmSharedPreferenceHelper.resetAlerts();
						}
					}
				}
				// The original broadcast extras are sent to PluginManager again, now that the
				// connection is confirmed. cancel() runs only on this path, so with a null intent
				// the timer keeps ticking until it finishes.
				if (intent != null) {
					Bundle bundle = new Bundle(intent.getExtras());
					bundle.putString("discovery_action", intent.getAction());
					PluginManager.get().registerDeviceUpdate(device.getAddress(), bundle);
					cancel();
				}
			}
		}

		/**
		 * Nothing is done when the timer runs out, so an unconfirmed device only receives the
		 * registerDeviceUpdate already sent by deviceFound.
		 */
		@Override
		public void onFinish() {
		}
	}

	/**
	 * Called when A2DP disconnects while the voice manager is speaking. It stops playback, shows
	 * the restriction toast, releases the player, forces the state back to STATE_INIT and closes
	 * the listening screen.
	 */
	private void doAudioCleanup(Context context) {
		AlexaAudioPlayer audioPlayer = HubbleAlexaManager.getInstance().
				getAlexaAudioPlayer();
		// A playback-stopped message, with the current offset, is sent only for a remote player
		// whose current item is restricted. Other playback is released without it.
		if(audioPlayer.isRemoteType() &&
				audioPlayer.getCurrentAudioPlayerItem().isRestricted()){

			HubbleAlexaManager.getInstance().sendPlaybackStoppedMessage
					(audioPlayer.getCurrentAudioPlayerItem(),
							audioPlayer.getAudioPlayerItemOffset());
		}
		// The toast is shown on every call, whatever the playback type.
		Toast.makeText(context, R.string.music_restriction,Toast.LENGTH_LONG).show();
		HubbleAlexaManager.getInstance().releaseAudioPlayerResources();
		HubbleAlexaManager.getInstance().
				setStateSynchronous(Constants.ALEXA_STATES.STATE_INIT);
		Utils.stopActivityForListeningState(context);
	}
}
