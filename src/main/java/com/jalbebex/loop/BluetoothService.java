/*
 * Runs Bluetooth work that arrives as queued intents on the superclass's worker. Each task passes
 * gate checks in onHandleIntent: permission, adapter enabled, adapter address present and sign-in
 * configured. The task's action then selects a BLE, classic, GAIA or reconnect utility, and the
 * device and its plugin product decide which transport applies. getTaskId, shouldInterrupt,
 * interrupt and the before/after/busy/free intent factories let the superclass identify, preempt
 * and announce tasks. onCreate registers the service with LoopApplication and initialises the
 * utilities. onDestroy undoes this and, for signed-in users, reports all BLE devices disconnected.
 * The inner module builds those utilities around this service instance.
 */
package com.jalbebex.loop;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.jalbebex.loop.bluetooth.BleDeviceUtil;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.BtDeviceUtil;
import com.jalbebex.loop.bluetooth.GaiaDeviceUtil;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.OtaBundle;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.A2dpEnabled;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.HandsfreeEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;
import com.jalbebex.loop.util.PriorityIntentServiceWithInterruption;

import dagger.Provides;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This service executes Bluetooth tasks queued as intents. Bluetooth utility
 * classes handle processing depending on device capabilities.
 */
public class BluetoothService extends PriorityIntentServiceWithInterruption implements ILoopAppHack.IBluetoothService {
    /* Directly set up for injection. */
    @Inject BluetoothAdapterDelegate mBluetoothAdapter;
    /**
     * onCreate dereferences these right after super.onCreate(), so injection has to be complete by
     * the time that call returns.
     */
    @Inject BleDeviceUtil mBleUtil;
    @Inject BtDeviceUtil mBtUtil;
    @Inject GaiaDeviceUtil mGaiaUtil;
    @Inject BleReconnectUtil mBleReconnectUtil;
    @Inject LoopPreference mLoopPrefs;
    @Inject PluginManager mPluginManager;

	private static final String TAG = "LoopUI." + BluetoothService.class.getSimpleName();
    /**
     * Holds only the wall-clock time at which this service object was constructed.
     */
    private Statistics mStats = new Statistics();
    SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public BluetoothService() {
        // The worker name is the same string as TAG.
        super("LoopUI." + BluetoothService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset the utility classes before registering this service and
        // initializing them again.
        LoopApplication.setBluetoothService(null);
        mBtUtil.cleanup();
        mBleUtil.cleanup();
        mGaiaUtil.cleanup();
        mBleReconnectUtil.cleanup();
        // Registration happens after the cleanups and before the inits. Anything the inits reach
        // through LoopApplication therefore finds this instance, while the cleanups run with no
        // service registered.
        LoopApplication.setBluetoothService(this);
        mBtUtil.init();
        mBleUtil.init();
        mGaiaUtil.init();
        mBleReconnectUtil.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister this service and release the utility classes.
        LoopApplication.setBluetoothService(null);
        mBtUtil.cleanup();
        mBleUtil.cleanup();
        mGaiaUtil.cleanup();
        mBleReconnectUtil.cleanup();

        // This runs after the utilities were cleaned up. It only pushes disconnected updates to
        // the plugin layer and does not talk to the devices.
        if (mLoopPrefs.isSignedIn(this)) {
            notifyProductDisconnect();
        }
    }

    @Override
    protected void onPreviewIntent(Intent preview) {
        // Only CONNECT_DEVICE intents get a preview. The delegate is forwarded to PluginManager
        // under the same extra key the intents use, keyed by its address. A delegate without an
        // address is skipped.
        if ("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE".equals(preview.getAction())) {
            BluetoothDeviceDelegate deviceDelegate = BluetoothDeviceDelegate.get(preview);
            if (deviceDelegate != null && deviceDelegate.getAddress() != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", deviceDelegate);
                PluginManager.get().registerDeviceUpdate(deviceDelegate.getAddress(), bundle);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BluetoothDeviceDelegate deviceDelegate = BluetoothDeviceDelegate.get(intent);
        Device device = null;
        Product product = null;

        // The sign-in flag is read up front, but it is checked last among the gates.
        boolean isSignedInCfgSetup = mLoopPrefs.isCfgSetup(this, "SignInCfg");

        // The gates run in order and each one ends the task. A missing permission just returns. A
        // disabled adapter, an empty adapter address or a missing sign-in also call stopSelf().
        if (intent == null) {
            // No intent, must bail.
            return;
        }
        String actionToHandle = intent.getAction();
        if (actionToHandle == null) {
            // No action, must bail.
            return;
        }
        if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // No bluetooth, must bail.
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth not enabled, must bail.
            Log.d(TAG, "Bluetooth is not enabled, bye bye");
            stopSelf();
            return;
        }
        if (TextUtils.isEmpty(mBluetoothAdapter.getAddress())) {
            // Adapter has no address, e.g. running for a background user.
            Log.d(TAG, "Bluetooth is running for BG user, bye bye?");
            stopSelf();
            return;
        }
        if (!isSignedInCfgSetup) {
            // Not logged in, must bail.
            Log.d(TAG, "Not signed in, bye bye");
            stopSelf();
            return;
        }
        // Now making sure that actionToHandle and intent are nonnull values for
        // further processing.
        Log.d(TAG, "Execute action: " + actionToHandle);

        if (deviceDelegate != null) {
            // The device is looked up by the delegate's address as its product-specific id. When
            // nothing matches, device and product stay null, and most device actions below log
            // "Unknown product" and return.
            device = mPluginManager.getDeviceForProductSpecificId(deviceDelegate.getAddress());
            if (device == null) {
                Log.d(TAG, "Unknown device");
            }
        }
        if (device != null) {
            /**
             * Hack: Disable bluetooth functionality for mocked devices.
             */
            if (device.slowBundle.isMocked) {
                Log.d(TAG, "Mocked device - not taking bluetooth action");
                return;
            }
            // A known device whose product has no plugin leaves product null. The action branches
            // treat that case as unknown.
            product = mPluginManager.getProductForDevice(device);
            if (product == null) {
                Log.d(TAG, "Unknown product");
            }
        }

        if ("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY".equals(actionToHandle)) {
            if (!mPluginManager.shouldAllowScan()) {
                Log.d(TAG, "No products to scan");
                return;
            }
            Product targetProduct = null;
            // If DISCOVERY_TYPE is missing, type stays -1. For example, with no type and a
            // BleEnabled target, the type becomes 1 and a BLE scan runs. With no type and no
            // matching product, it stays -1 and falls to the default case, which only logs.
            int type = intent.getIntExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_TYPE", -1);
            String productId = intent.getStringExtra("com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_PRODUCT");
            targetProduct = mPluginManager.getProductForProductId(productId);
            // Discovery types: 0 reconciles bonded devices, 1 is a BLE scan,
            // 2 is a classic scan.
            if (targetProduct != null && type == -1) {
                if (targetProduct instanceof BleEnabled) {
                    type = 1;
                } else {
                    type = 2;
                }
            }
            switch (type) {
                case 1:
                    // targetProduct can still be null here when the caller gave type 1 or 2
                    // explicitly.
                    mBleUtil.startDiscoveryBlocking(7, targetProduct);
                    break;
                case 2:
                    mBtUtil.startDiscoveryBlocking(targetProduct);
                    break;
                case 0:
                    // Reconciliation of bonded devices
                    mBtUtil.reconcileBondedDevices();
                    break;
                default:
                    Log.i(TAG, "Unknown discovery type: " + type);
            }
        } else if ("com.jalbebex.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(actionToHandle)) {
            // Nothing for now.
        } else if ("com.jalbebex.loop.bluetoothservice.action.STOP_DISCOVERY".equals(actionToHandle)) {
            // Nothing for now.
        } else {
            // Device specific actions
            if ("com.jalbebex.loop.bluetoothservice.extra.GAIA_DEVICE_CONNECT".equals(actionToHandle)) {
                // The enabler extra is a Class object that picks the transport. On this branch, an
                // enabler other than GaiaEnabled, or a product that does not implement it, ends
                // silently with no log.
                Class<?> connectEnabler = (Class<?>) intent.getExtras().get(
                        "com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER");
                if (connectEnabler == null) {
                    Log.e(TAG, "No enabler specified to connect via");
                    return;
                }
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (GaiaEnabled.class == connectEnabler && product instanceof GaiaEnabled) {
                    mGaiaUtil.connect(deviceDelegate, (GaiaEnabled) product);
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE".equals(actionToHandle)) {
                Class<?> connectEnabler = (Class<?>) intent.getExtras().get(
                        "com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER");
                if (connectEnabler == null) {
                    Log.e(TAG, "No enabler specified to connect via");
                    return;
                }
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }

                // A transport is used only when the requested enabler class and the product's
                // interface agree. A GattEnabled request for a product lacking GattEnabled falls
                // to the final log. A successful BLE connect also resets the heartbeat backoff.
                if (GattEnabled.class == connectEnabler && product instanceof GattEnabled) {
                    if (mBleUtil.connect(deviceDelegate, (GattEnabled) product)) {
                        mBleReconnectUtil.resetHeartbeatBackoff();
                    }
                } else if (GaiaEnabled.class == connectEnabler && product instanceof GaiaEnabled) {
                    mGaiaUtil.connect(deviceDelegate, (GaiaEnabled) product);
                } else if (BluetoothEnabled.class == connectEnabler
                        && product instanceof BluetoothEnabled) {
                    mBtUtil.connect(deviceDelegate, product);
                } else {
                    Log.i(TAG, "Unknown enabler for " + connectEnabler.getSimpleName() + " & "
                            + product.getClass().getSimpleName());
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE".equals(actionToHandle)) {
                Class<?> connectEnabler = (Class<?>) intent.getExtras().get(
                        "com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER");
                if (connectEnabler == null) {
                    Log.d(TAG, "No enabler specified, disconnecting all");
                }
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }

                // A null enabler disconnects on all three transports, whatever interfaces the
                // product implements. A specific enabler disconnects only its own transport, and
                // only if the product supports it. For example, GaiaEnabled with a GATT-only
                // product disconnects nothing.
                if ((connectEnabler == null)
                        || (GattEnabled.class == connectEnabler && product instanceof GattEnabled)) {
                    mBleUtil.disconnect(deviceDelegate);
                }
                if ((connectEnabler == null)
                        || (GaiaEnabled.class == connectEnabler && product instanceof GaiaEnabled)) {
                    mGaiaUtil.disconnect(deviceDelegate);
                }
                if ((connectEnabler == null)
                        || (BluetoothEnabled.class == connectEnabler && product instanceof BluetoothEnabled)) {
                    mBtUtil.disconnect(deviceDelegate, product);
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.PAIR_DEVICE".equals(actionToHandle)) {
                // The bond state is checked first, so an already bonded device returns before any
                // product lookup is consulted.
                if (deviceDelegate.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.d(TAG, "Device is already paired");
                    return;
                }
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (!(product instanceof BluetoothEnabled)) {
                    Log.d(TAG, "Not a bluetooth product");
                    return;
                }
                
                BluetoothEnabled bluetoothEnabledProduct = (BluetoothEnabled) product;
                // Even Bluetooth-capable products can decline pairing through shouldPair().
                if (!bluetoothEnabledProduct.shouldPair()) {
                    Log.d(TAG, "Not pairing to device based on product");
                    return;
                }
                // For BLE products, pairing additionally needs the global
                // AppConstants.shouldAllowPairing() switch, which is checked before the connection
                // state.
                if (product instanceof BleEnabled) {
                    // Hack: Never pair to ble devices unless they are connected
                    if (!AppConstants.shouldAllowPairing()) {
                        Log.d(TAG, "Don't allow pairing to BLE devices on this phone");
                        return;
                    } else if (device.connectionState != ConnectionState.CONNECTED) {
                        Log.d(TAG, "Skip pairing to BLE device, only try if connected");
                        return;
                    }
                }
                mBtUtil.pairToDevice(deviceDelegate);
            } else if ("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE".equals(actionToHandle)) {
                // Unpairing has no product or device checks, so it also runs for devices the
                // plugin layer does not know.
                mBtUtil.unpairToDevice(deviceDelegate);
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_DIRECT_WRITE".equals(actionToHandle)) {
                // Direct write
                UUID serviceUUID = (UUID) intent.getExtras().get(
                        "com.jalbebex.loop.bluetoothservice.extra.GATT_SERVICE_UUID");
                // The UUIDs and the value are read before the product checks and passed through
                // unchanged. A missing extra arrives at write() as null.
                UUID characteristicUUID = (UUID) intent.getExtras().get(
                        "com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_UUID");
                byte[] value = intent
                        .getByteArrayExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE");
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (!(product instanceof GattEnabled)) {
                    Log.d(TAG, "Not a gatt product");
                    return;
                }
                mBleUtil.write(deviceDelegate, (GattEnabled) product, serviceUUID, characteristicUUID, value);
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_REFRESH".equals(actionToHandle)) {
                // Refresh command for sync
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (!(product instanceof GattEnabled)) {
                    Log.d(TAG, "Not a gatt product");
                    return;
                }
                mBleUtil.refresh(deviceDelegate, (GattEnabled) product);
            } else if ("com.jalbebex.loop.bluetoothservice.action.PING_DEVICE".equals(actionToHandle)) {
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (!(product instanceof GattEnabled)) {
                    Log.d(TAG, "Not a gatt product");
                    return;
                }
                // PING_DEVICE and PING_STOP call the same ping method, with true and false
                // respectively.
                mBleUtil.ping(deviceDelegate, (GattEnabled) product, true);
            } else if ("com.jalbebex.loop.bluetoothservice.action.PING_STOP".equals(actionToHandle)) {
                if (product == null) {
                    Log.d(TAG, "Unknown product");
                    return;
                }
                if (!(product instanceof GattEnabled)) {
                    Log.d(TAG, "Not a bluetooth product");
                    return;
                }
                mBleUtil.ping(deviceDelegate, (GattEnabled) product, false);
            } else if ("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(actionToHandle)) {
                if (!mPluginManager.shouldAllowHeartbeat()) {
                    Log.d(TAG, "No products to heartbeat");
                    return;
                }
                // The whole intent is handed to the reconnect utility, so any heartbeat parameters
                // travel as its extras.
                mBleReconnectUtil.heartbeat2(intent);
            } else if ("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE".equals(actionToHandle)) {
                // Each OTA step action passes a fixed step number to transferOtaComponent:
                // validate 6, image size 2, erase 3, CRC 4, image 5, commit 7. A null product
                // fails the instanceof check, so unknown devices stop here.
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG,"Image size :- OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled)product, 6);
            } else if ("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_SIZE".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG,"Image size :- OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled)product, 2);
            } else if ("com.jalbebex.loop.bluetoothservice.action.OTA_INITIATE_ERASE".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG,"Erase :- OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled)product, 3);
            } else if ("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_CRC".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG,"Image size :- OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled)product, 4);
            } else if ("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG,"Image size :- OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled)product, 5);
            } else if ("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG, "OTA not enabled for this product");
                    return;
                }
                // Only entries whose currentProgress is 0 are sent, each with its map key as the
                // transfer id. For example, pending entries {1: progress 0, 2: progress 40}
                // transfer only entry 1.
                OtaBundle bundle = (OtaBundle)device.productBundle;
                if (bundle.getPendingTransfers() != null) {
                    for (Map.Entry<Integer, OtaEnabled.TransferInfo> entry : bundle.getPendingTransfers()
                            .entrySet()) {
                        OtaEnabled.TransferInfo info = entry.getValue();
                        if (info.currentProgress == 0) {
                            File file = new File(info.objectPath);
                            // The full file path is logged only in debug builds.
                            if(BuildConfig.DEBUG){Log.d(TAG, "Got file to transfer: "
                                    + file.getAbsolutePath());
                            }
                            mBleUtil.transferOta(deviceDelegate, (OtaEnabled) product,
                                    file, entry.getKey());
                        }
                    }
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE".equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG, "OTA not enabled for this product");
                    return;
                }
                mBleUtil.transferOtaComponent(deviceDelegate, (OtaEnabled) product,
                        7);
            } else if ("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_VALIDATE_RESPONSE"
                    .equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG, "OTA not enabled for this product");
                    return;
                }
                mBleUtil.validationResponse(deviceDelegate, (OtaEnabled) product);
            } else if ("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_UPDATE_RESPONSE"
                    .equals(actionToHandle)) {
                if (!(product instanceof OtaEnabled)) {
                    Log.i(TAG, "OTA not enabled for this product");
                    return;
                }
                mBleUtil.updateOTAResponse(deviceDelegate, (OtaEnabled) product);
            } else if ("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND".equals(actionToHandle)) {
                if (!(product instanceof GaiaEnabled)) {
                    Log.i(TAG, "Product isn't GAIA enabled");
                    return;
                }
                // The command must deserialize as a KnownCommand. The three notification commands
                // also need an EventId, and their level defaults to -1 when absent. Every other
                // command sends the raw payload, which may be null.
                KnownCommand command = (KnownCommand) intent
                        .getSerializableExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND");
                if (command == null) {
                    Log.d(TAG, "Gaia command sent is not a KnownCommand!");
                    return;
                }
                if (KnownCommand.RegisterNotification == command
                        || KnownCommand.GetNotification == command
                        || KnownCommand.CancelNotification == command) {
                    EventId event = (EventId) intent
                            .getSerializableExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT");
                    int eventValue = intent.getIntExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT_LEVEL", -1);
                    if (event == null) {
                        Log.d(TAG, "Failed to handle GAIA notification - no event id found");
                        return;
                    }
                    mGaiaUtil.sendNotificationRequest(deviceDelegate, command, event, eventValue);
                } else {
                    byte[] payload = intent
                            .getByteArrayExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_PAYLOAD");
                    mGaiaUtil.sendCommand(deviceDelegate, command, payload);
                }
            } else {
                // Should not occur
                Log.w(TAG, "Unknown action received");
            }
        }
    }

    @Override
    protected String getTaskId(Intent taskIntent) {
        // Task ids identify queued work. Without a device the id is just the action. With a device
        // it is the action plus "." plus the address, so repeated requests for the same device and
        // action share one id. GAIA_SEND also appends a space and the current millisecond time,
        // which makes every send distinct.
        BluetoothDeviceDelegate GaiaDeviceDelegate = null;
        String taskId;
        GaiaDeviceDelegate = BluetoothDeviceDelegate.get(taskIntent);
        if (GaiaDeviceDelegate == null) {
            taskId = taskIntent.getAction();
        } else {
            if ("com.jalbebex.loop.bluetoothservice.action.GAIA_SEND".equals(taskIntent.getAction())) {
                taskId = taskIntent.getAction() + "." + GaiaDeviceDelegate.getAddress() + " "
                        + String.valueOf(System.currentTimeMillis());
            } else {
                taskId = taskIntent.getAction() + "." + GaiaDeviceDelegate.getAddress();
            }
        }
        return taskId;
    }

    @Override
    protected boolean shouldInterrupt(Intent inProgressIntent, Intent newIntent) {
        boolean result = false;

        // Only a running discovery, a running discovery wait or a running heartbeat can be
        // preempted. Only PAIR_DEVICE, STOP_DISCOVERY or PING_DEVICE can preempt them. For
        // example, a heartbeat followed by PING_DEVICE gives true, while a heartbeat followed by
        // CONNECT_DEVICE gives false.
        if ("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY".equals(inProgressIntent.getAction())
                || "com.jalbebex.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(inProgressIntent
                        .getAction())
                // Heartbeat intents can be interrupted too.
                || "com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT"
                        .equals(inProgressIntent.getAction())) {

            if ("com.jalbebex.loop.bluetoothservice.action.PAIR_DEVICE".equals(newIntent.getAction())) {
                result = true;
            } else if ("com.jalbebex.loop.bluetoothservice.action.STOP_DISCOVERY".equals(newIntent.getAction())) {
                result = true;
            } else if ("com.jalbebex.loop.bluetoothservice.action.PING_DEVICE".equals(newIntent.getAction())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected boolean interrupt(Intent interruptedIntent) {
        boolean result = false;

        // Both BLE and classic discovery are stopped, because the interrupted intent does not
        // record which scan type ran. The result is true only when something was actually stopped.
        if ("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY".equals(interruptedIntent.getAction())
                || "com.jalbebex.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(interruptedIntent
                        .getAction())) {
            // Discovery may be active, so we'll proceed with stopping
            // discovery.
            mBleUtil.stopDiscovery();
            mBtUtil.stopDiscovery();
            result = true;
        } else if ("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(interruptedIntent.getAction())) {
            // Kill the heartbeat.
            mBleReconnectUtil.stopHeartbeat();
            result = true;
        }
        return result;
    }

    @Override
    protected int getPriority(Intent intent) {
        // Every task gets the same priority, so no intent is ranked above another by this method.
        return 0;
    }

    @Override
    protected Intent getBusyIntent() {
        return new Intent("com.jalbebex.loop.bluetoothservice.action.SERVICE_BUSY");
    }

    @Override
    protected Intent getFreeIntent() {
        return new Intent("com.jalbebex.loop.bluetoothservice.action.SERVICE_FREE");
    }

    @Override
    protected Intent getOnBeforeTaskIntent(Intent intent) {
        Intent taskStartedIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.TASK_STARTED");
        // The data URI ends with the original action, so receivers can match a specific task type
        // on it. The extra carries the whole original intent.
        taskStartedIntent.setData(Uri.parse("motoloop://intent/" + intent.getAction()));
        taskStartedIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.task", intent);
        return taskStartedIntent;
    }

    @Override
    protected Intent getOnAfterTaskIntent(Intent intent) {
        Intent taskStartedIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.TASK_COMPLETE");
        // Built the same way as the task-start intent, but with the TASK_COMPLETE action.
        taskStartedIntent.setData(Uri.parse("motoloop://intent/" + intent.getAction()));
        taskStartedIntent.putExtra("com.jalbebex.loop.bluetoothservice.extra.task", intent);
        return taskStartedIntent;
    }

    private static class Statistics {
        public long startupMillis = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    protected boolean shouldStopOnEmptyQueue() {
        // Keep running when the queue is empty.
        return false;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        Log.d(TAG, "dump()");
        // Prints a fixed status line before the superclass's own dump output.
        writer.println("BluetoothService: NTR");
        super.dump(fd, writer, args);
    }

    private void notifyProductDisconnect() {
        // For each BLE device the plugin manager lists, this builds a delegate from the
        // product-specific id and posts a bundle shaped like a connection-state-changed event with
        // state disconnected. An empty list posts nothing.
        List<Device> devices = mPluginManager.getBleDevices();
        for (Device device : devices) {
            BluetoothDeviceDelegate deviceDelegate = mBluetoothAdapter
                    .getRemoteDevice(device.productSpecificId);
            // Report each BLE device as disconnected.
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", deviceDelegate);
            bundle.putString("discovery_action", BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            bundle.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            PluginManager.get().registerDeviceUpdate(deviceDelegate.getAddress(), bundle);
        }
    }

    /**
     * The module is an inner class, so each provider constructs its utility around the enclosing
     * service. It is marked not complete because it supplies only the four utilities and relies on
     * other modules for everything else.
     */
    @dagger.Module(injects = BluetoothService.class, complete = false)
    public class BluetoothServiceModule {
        @Provides BleDeviceUtil provideBleDeviceUtil() { return new BleDeviceUtil(BluetoothService.this); }
        @Provides BtDeviceUtil provideBtDeviceUtil() { return new BtDeviceUtil(BluetoothService.this); }
        @Provides GaiaDeviceUtil provideGaiaDeviceUtil() { return new GaiaDeviceUtil(BluetoothService.this); }
        @Provides BleReconnectUtil provideBleReconnectUtil() { return new BleReconnectUtil(BluetoothService.this); }
    }

    @Override
    protected List<Object> getModules() {
        // This relies on the superclass returning a modifiable list. This module is appended after
        // the superclass's modules.
        List<Object> modules = super.getModules();
        modules.add(new BluetoothServiceModule());
        return modules;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service. It is driven only by started
        // intents.
        return null;
    }

    @Override
    public ConnectionState getConnectionState(BluetoothDeviceDelegate delegate, Product product) {
        // The classic state wins only when it is non-null and the product is not BLE. Otherwise
        // the BLE utility decides. For example, a BLE product that is classically connected is
        // still reported from its BLE state.
        ConnectionState connectionState = null;
        ConnectionState classicConnectionState = mBtUtil.isConnected(delegate, product);
        if (classicConnectionState != null && !(product instanceof BleEnabled)) {
            connectionState = classicConnectionState;
        } else {
            connectionState = mBleUtil.isConnected(delegate, product);
        }
        // The probe carries the same action and device extra that getTaskId reads, so it yields
        // the same id as a queued connect for this device.
        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", delegate);
        if (connectionState == ConnectionState.DISCONNECTED && isTaskQueued(intent)) {
            // Hack: Report CONNECTING while a connect task for this device
            // is still queued.
            connectionState = ConnectionState.CONNECTING;
        }
        return connectionState;
    }

    @Override
    public ConnectionState getConnectionState(BluetoothDeviceDelegate delegate, Class enabler) {
        // Unrecognised enablers report DISCONNECTED. That includes BluetoothEnabled, which has no
        // branch here. A2DP and hands-free both ask the classic utility, passing the enabler
        // class. GAIA and GATT ask their own utilities with only the delegate.
        ConnectionState connectionState = ConnectionState.DISCONNECTED;
        if (A2dpEnabled.class == enabler) {
            connectionState = mBtUtil.isConnected(delegate, enabler);
        } else if (HandsfreeEnabled.class == enabler) {
            connectionState = mBtUtil.isConnected(delegate, enabler);
        } else if (GaiaEnabled.class == enabler) {
            connectionState = mGaiaUtil.isConnected(delegate);
        } else if (GattEnabled.class == enabler) {
            connectionState = mBleUtil.isConnected(delegate);
        }
        return connectionState;
    }
}
