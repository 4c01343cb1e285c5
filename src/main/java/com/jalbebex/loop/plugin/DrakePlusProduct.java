/*
 * Turns Bluetooth broadcasts for a set of two LE earpieces into stored state on each physical
 * Device and on a logical parent row that groups them. populateDevice is the hub: the action
 * string in the incoming Bundle picks a branch, and its OTA branches move a firmware update
 * forward one step at a time (image type, size, erase, CRC, image data, validation, commit). Each
 * step starts the Bluetooth service with the next action once the device answers the previous one.
 * Progress is kept in each device's DrakeBundle (transfer, validation and update states) and
 * persisted with device.save, and each step builds a fresh DrakeProduct.DrakePair to look at both
 * earpieces. getCurrentState folds that bundle state into one OtaState per device and per pair,
 * while the card, naming and settings methods serve the UI.
 */
package com.jalbebex.loop.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Sets;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.VerveDevice;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.GaiaTransport;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.cards.BaseActionCard;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.cards.DualDeviceDetailLocationCard;
import com.jalbebex.loop.plugin.cards.EQSettingFragmentCard;
import com.jalbebex.loop.plugin.cards.LanguageSettingFragmentCard;
import com.jalbebex.loop.plugin.cards.SettingFragmentCard;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.menu.DrakeOptionMenu;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.plugin.ota.OtaService;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.BatteryNotif;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrakePlusProduct extends BaseBleProduct<DrakeBundle> implements SettingsConnection, GaiaEnabled,
        GattEnabled, OtaEnabled {

    /**
     * Firmware image header layout. Each _INDEX/_SIZE pair marks a byte range inside the 18-byte
     * header: image type at byte 1, payload bytes 2–5, CRC bytes 6–9, revision bytes 10–11 and
     * language bytes 12–15. None of these constants is read anywhere in this class.
     */
    public static final byte DRAKE_FIRMWARE_FIRST_BYTE = (byte) 0xAD;
    public static final byte DRAKE_FIRMWARE_LAST_BYTE = (byte) 0xDA;
    public static final int DRAKE_FIRMWARE_HEADER_SIZE = 18;
    public static final int DRAKE_FIRMWARE_IMAGE_TYPE_INDEX = 1;
    public static final int DRAKE_FIRMWARE_PAYLOAD_INDEX = 2;
    public static final int DRAKE_FIRWMARE_PAYLOAD_SIZE = 4;
    public static final int DRAKE_FIRMWARE_REVISION_INDEX = 10;
    public static final int DRAKE_FIRMWARE_REVISION_SIZE = 2;
    public static final int DRAKE_FIRMWARE_CRC_INDEX = 6;
    public static final int DRAKE_FIRMWARE_CRC_SIZE = 4;
    public static final int DRAKE_FIRMWARE_LANGUAGE_INDEX = 12;
    public static final int DRAKE_FIRMWARE_LANGUAGE_SIZE = 4;
    /**
     * GATT keys. populateDevice looks each one up through toString() as a key of the incoming
     * Bundle, so every characteristic this class reacts to needs an entry here. All of them sit
     * under the same service UUID.
     */
    protected static final GattIdentifier mFirmwareRevisionId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Firmware_Revision_String);
    protected static final GattIdentifier mSettingId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Supported_Features_Settings_Characteristic);
    protected static final GattIdentifier mBatteryId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Battery_Level);
    protected static final GattIdentifier mSoftwareId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Revision_String);
    protected static final GattIdentifier mPeerMacAddress = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Peer_BT_Address_Characteristic);
    protected static final GattIdentifier mLanguage = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Language_String);
    protected static final GattIdentifier mBatteryLevel = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Battery_Check);
    protected static final GattIdentifier mOtaFileImageType = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Image_Type_Characteristic);
    protected static final GattIdentifier mOtaFileImageSize = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Image_Size_Characteristic);
    protected static final GattIdentifier mOtaErase = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Erase_Characteristic);
    protected static final GattIdentifier mOtaFileImage = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic);
    protected static final GattIdentifier mOtaFileImageCRC = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Transfer_Image_CRC_Characteristic);
    protected static final GattIdentifier mOtaFileValidateImage = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Validate_Image_Characteristic);
    protected static final GattIdentifier mOtaCommitImage = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Update_Commit_Image_Characteristic);
    /**
     * Last peer address parsed from the peer-address characteristic. It is an instance field, so
     * the value outlives the call and is shared by every device this product object handles.
     */
    String tempBTAddress = null;
    private static final String TAG = "LoopUI." + DrakePlusProduct.class.getSimpleName();

    private static final HashSet<String> sModelNames = Sets.newHashSet(
            "Drake+", "AppVerveOnes+");
    /**
     * Holds whatever list reference DeviceList returns during the connection roll-up at the end of
     * populateDevice. That step replaces the reference; it does not copy into this list.
     */
    private CopyOnWriteArrayList<VerveDevice> deviceList = new CopyOnWriteArrayList<>();

    public DrakePlusProduct() {
        // Registers the bundle type, the product name and the model names from sModelNames with
        // the base class.
        super(DrakeBundle.class, "Drake+", sModelNames);
    }

    /**
     * Queues an OTA status update on OtaService, carrying the device pair, a device-type flag and
     * this product. It is called after validation notifications, on every transfer-progress event,
     * after an update completes, after ACL loss during a transfer and on explicit OTA state-change
     * broadcasts.
     */
    private void sendOtaNotification(Context context, DrakeProduct.DrakePair pair) {
        Intent intent = new Intent(context, OtaService.class);
        intent.setAction("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION");
        intent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
        intent.putExtra("device_pair", pair);
        intent.putExtra("product", this);
        OtaService.enqueueWork(context, intent);
    }

    /**
     * Encodes the user:password string's bytes, in the platform default charset, as Base64.
     * NO_WRAP keeps a trailing newline out of the result, which is the shape an HTTP Basic
     * Authorization header value uses.
     */
    public String getBasicAuthentication() {
        String userCredentials = "<USERNAME>:<PASSWORD>";
        String basicAuth = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        return basicAuth;
    }

    /**
     * Packs the bundle's settings into the characteristic byte layout defined by
     * SettingsBitFieldSet and writes it to the settings characteristic. The write is skipped, with
     * no signal to the caller, while this device's image transfer or firmware update is in
     * progress, which keeps settings writes off the link during OTA.
     */
    public static void sendSettingCommand(Context context, Device device, SettingBundle bundle) {
        SettingsBitFieldSet set = new SettingsBitFieldSet(context);
        if ((((DrakeBundle) device.productBundle).transferState != DrakeBundle.TransferState.TransferInProgress) &&
                (((DrakeBundle) device.productBundle).updateState != DrakeBundle.UpdateState.UpdateInProgress)) {
            BluetoothServiceHelper.writeCharacteristic(context, device,
                    BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Supported_Features_Settings_Characteristic,
                    set.getArray(bundle));
        }
    }

    /**
     * Uses the same OTA guard as sendSettingCommand, then calls writeCharacteristic with a null
     * value on the language characteristic. populateDevice calls it after a settings value arrives
     * for an earpiece that has a logical parent.
     */
    public static void readSettingCommand(Context context, Device device) {
        if ((((DrakeBundle) device.productBundle).transferState != DrakeBundle.TransferState.TransferInProgress) &&
                (((DrakeBundle) device.productBundle).updateState != DrakeBundle.UpdateState.UpdateInProgress)) {
            BluetoothServiceHelper.writeCharacteristic(context, device,
                    BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Language_String,
                    null);
        }

    }


    /**
     * Writes the language code's bytes, in the platform default charset, to the language
     * characteristic. A null code sends nothing. Unlike the two methods above, it does not check
     * the transfer or update state.
     */
    public static void sendLanguageSelectionCommand(Context context, Device<DrakeBundle> device, String langCode) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "sendLanguageSelectionCommand :- " + langCode);
        }
        if (langCode != null) {
            BluetoothServiceHelper.writeCharacteristic(context, device,
                    BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Language_String,
                    langCode.getBytes());
        }
    }

    /**
     * Handles every broadcast about a device of this product; the discovery_action string picks
     * the branch. In the GATT branch the OTA keys form a single else-if chain, so one callback
     * advances at most one OTA step, while battery, peer, language, settings and version keys are
     * each checked on their own. A second chain then handles completion, ACL loss, OTA state and
     * progress, and the tail recomputes the logical parent's connection state whatever the action
     * was.
     */
    @Override
    protected void populateDevice(Context context, Device<DrakeBundle> device,
                                  BluetoothDeviceDelegate baseDevice, Bundle bundle) {
        String action = bundle.getString("discovery_action", null);
        Log.i(TAG, "in PopulateDevice with action :-" + action);
        DrakeProduct.DrakePair pair = null;
        // When bonding finishes for a physical earpiece that has no parent yet, it is merged with
        // every stored device whose peerAddress names it. After the first merge this device has a
        // parent_id, so mergeDevices does nothing for any later match in the loop.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int ret = bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            if (BluetoothDevice.BOND_BONDED == ret && !device.hasLogicalParent()) {
                for (Device<DrakeBundle> d : getDrakeDevices(context)) {
                    Log.i(TAG, "inside populate before calling merge :");
                    Log.i(TAG, "PEER ADDRESS" + d.productBundle.peerAddress);
                    Log.i(TAG, "DEVICE SPECIFIC ID : " + device.productSpecificId);
                    if (device.productSpecificId.equals(d.productBundle.peerAddress)) {
                        mergeDevices(context, device, d);
                    }
                }
            }
        } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED".equals(action) ||
                "com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action) ||
                "com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)
        ) {

            byte[] b;
            GattIdentifier id;
            Log.d(TAG, "GATT Connected with: " + bundle.toString());
            if (bundle.containsKey(mBatteryId.toString())) {

                b = bundle.getByteArray(mBatteryId.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, "Battery ID:-");
                        Log.d(TAG, Arrays.toString(b));
                        Log.i(TAG, "Battery for : " + GattIdentifier.prettyValue(b) + device.productSpecificId);
                    }
                }
                // Battery arrives as one byte in percent. Masking with 255 turns the signed byte
                // into 0..255, and the clamp keeps it within 0..100 before it is stored as a 0..1
                // fraction. For example, byte 57 gives 0.57f, and byte 0xC8 (200) is clamped to
                // 100 and gives 1.0f. oldLevel is only logged.
                int assignedBatLevel = Math.max(0, Math.min(b[0] & 255, 100));
                float newLevel = assignedBatLevel / 100.0f;
                float oldLevel = device.fastBundle.batteryLevel == null ? 0.0f : device.fastBundle.batteryLevel.floatValue();
                Log.d(TAG, "old battery level: " + oldLevel);
                Log.d(TAG, "new battery level: " + newLevel);
                device.fastBundle.batteryLevel = newLevel;

            }
            // OTA step reply for the image type; the next step is the image size. Each step below
            // acts only while this device's transferState is TransferInProgress, so replies that
            // arrive after a failure or after completion are logged and otherwise ignored.
            if (bundle.containsKey(mOtaFileImageType.toString())) {
                b = bundle.getByteArray(mOtaFileImageType.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " ota file image type response," + Arrays.toString(b) + " state:- " + device.productBundle.transferState);
                    }
                }
                if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    Intent intent1;
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "start transfer image size");
                    }
                    // From Android O on, a service started from the background must go through
                    // startForegroundService, so the service class is resolved by name and started
                    // that way. Earlier versions use the fixed SERVICE_COMPONENT. If the class is
                    // not found, the exception is only printed and the next OTA step never starts.
                    // The same pattern repeats for every service action in this class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                            intent1 = new Intent(context, c);
                            intent1.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_SIZE");
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent1);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_SIZE");
                        intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent1);
                    }

                }
            } else if (bundle.containsKey(mOtaFileImageSize.toString())) {
                b = bundle.getByteArray(mOtaFileImageSize.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " otafile image size response:-" + Arrays.toString(b) + " state:- " + device.productBundle.transferState);
                    }
                }
                if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    Intent intent1;

                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "start transfer image size");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                            intent1 = new Intent(context, c);
                            intent1.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_INITIATE_ERASE");
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent1);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_INITIATE_ERASE");
                        intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent1);
                    }

                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action) && bundle.containsKey(mOtaErase.toString())) {
                b = bundle.getByteArray(mOtaErase.toString());
                Intent intent1;

                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " ota file erase notification:- " + Arrays.toString(b) + " state:- "
                                + device.productBundle.transferState);
                    }
                }
                if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                            intent1 = new Intent(context, c);
                            intent1.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_CRC");
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent1);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_CRC");
                        intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent1);
                    }

                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action) && bundle.containsKey(mOtaErase.toString())) {
                b = bundle.getByteArray(mOtaErase.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " otafile erase response:- " + Arrays.toString(b) + " state:- " + device.productBundle.transferState);
                    }
                }
            } else if (bundle.containsKey(mOtaFileImageCRC.toString())) {
                b = bundle.getByteArray(mOtaFileImageCRC.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " otafile image CRC response:-" + Arrays.toString(b) + " state:- " + device.productBundle.transferState);
                    }
                }
                if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    Intent intent1;

                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "successful transfer CRC procedure");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                            intent1 = new Intent(context, c);
                            intent1.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE");
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent1);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE");
                        intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent1);
                    }
                }
            } else if (bundle.containsKey(mOtaFileImage.toString())) {
               b = bundle.getByteArray(mOtaFileImage.toString());

                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, "device:- " + device.productSpecificId + " and  otafile image response:-" +
                                Arrays.toString(b) + " state:- " + device.productBundle.transferState);
                    }
                }

                if (device.enablerConnectionState.gattState == ConnectionState.CONNECTED) {
                    if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                        if (BuildConfig.DEBUG)
                            Log.d(TAG, "successful transfer image procedure");
                    }
                }else {
                    Log.d(TAG, "device is disconnected so can not transfer data");
                    device.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    device.save(context, "bundle_product");

                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action) && bundle.containsKey(mOtaFileValidateImage.toString())) {
                b = bundle.getByteArray(mOtaFileValidateImage.toString());
                Intent intent1;
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " ota file validation notification:- " + Arrays.toString(b) + " state:- " +
                                device.productBundle.validationState);
                    }
                }
                if (device.productBundle.validationState == DrakeBundle.ValidationState.InProgress) {
                    boolean isFailureLevel;
                    // The byte that means success depends on the running software version. When
                    // versionIsNewer(softwareVersion, "00.39") returns true, success is a first
                    // byte of 1; otherwise success is 0. Any other first byte marks validation
                    // failed.
                    if (VersionUtil.versionIsNewer(device.slowBundle.softwareVersion, "00.39")) {
                        Log.d(TAG, "Running lesser version for validation image fix " + device.slowBundle.softwareVersion);
                        isFailureLevel = b[0] != 1;
                    } else {
                        isFailureLevel = b[0] != 0x0;
                    }
                    DrakeProduct.DrakePair drakePair;
                    if (isFailureLevel) {
                        device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                        device.save(context, "bundle_product");
                        drakePair = new DrakeProduct.DrakePair(context, device);
                    } else {

                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "image validation is completed");
                        }
                        // On success this device is marked Completed and saved before the pair is
                        // built, so the pair is built after the save.
                        device.productBundle.validationState = DrakeBundle.ValidationState.Completed;
                        device.save(context, "bundle_product");
                        drakePair = new DrakeProduct.DrakePair(context, device);
                        // Each branch sets this device Ready together with one pair member. The
                        // first branch uses the secondary member when this device is the secondary
                        // and its validation shows Completed; otherwise the second branch uses the
                        // primary member when its validation shows Completed. The commit further
                        // down still waits until both members are Ready.
                        if ((drakePair.getSecondaryDevice() != null)
                                && (drakePair.getSecondaryDevice()._id.equals(device._id))
                                && (drakePair.getSecondaryDevice().productBundle.validationState == DrakeBundle.ValidationState.Completed)) {

                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "Update Ready on Second device");
                            }
                            device.productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            drakePair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            drakePair.getSecondaryDevice().save(context, "bundle_product");


                        } else if ((drakePair.getPrimaryDevice() != null)
                                && (drakePair.getPrimaryDevice().productBundle.validationState == DrakeBundle.ValidationState.Completed)) {
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "Update Ready on Primary device");
                            }
                            device.productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            drakePair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            drakePair.getPrimaryDevice().save(context, "bundle_product");
                        }
                        device.save(context, "bundle_product");

                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Primary Update status:- " + drakePair.getPrimaryDevice().productBundle.updateState);
                            Log.d(TAG, "Secondary update status :- " + drakePair.getSecondaryDevice().productBundle.updateState);
                        }


                        // The commit starts only when both earpieces exist, neither GATT link is
                        // DISCONNECTED and both are Ready. All three references move to
                        // UpdateInProgress and are saved before the commit actions go out, primary
                        // first and then secondary, after which OtaService status is set to 2.
                        if ((drakePair.getPrimaryDevice() != null) && (drakePair.getPrimaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED) && (drakePair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready) && (
                                (drakePair.getSecondaryDevice() != null) && (drakePair.getSecondaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED) && (drakePair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready))) {

                            drakePair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            drakePair.getPrimaryDevice().save(context, "bundle_product");

                            drakePair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            drakePair.getSecondaryDevice().save(context, "bundle_product");

                            device.productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            device.save(context, "bundle_product");

                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "ota commit message for primary device :- " + drakePair.getPrimaryDevice().productSpecificId);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                    intent1 = new Intent(context, c);
                                    intent1.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                    intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                            BluetoothDeviceDelegate.fromAddress(drakePair.getPrimaryDevice().productSpecificId));
                                    context.startForegroundService(intent1);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(drakePair.getPrimaryDevice().productSpecificId));
                                context.startService(intent1);
                            }

                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "ota commit message for secondary device :- " + drakePair.getSecondaryDevice().productSpecificId);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                    intent1 = new Intent(context, c);
                                    intent1.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                    intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                            BluetoothDeviceDelegate.fromAddress(drakePair.getSecondaryDevice().productSpecificId));
                                    context.startForegroundService(intent1);
                                    OtaService.setOTAStatus(2);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(drakePair.getSecondaryDevice().productSpecificId));
                                context.startService(intent1);
                                OtaService.setOTAStatus(2);
                            }


                        } else if ((drakePair.getPrimaryDevice() != null) && (drakePair.getPrimaryDevice().enablerConnectionState.gattState == ConnectionState.DISCONNECTED) ||
                                ((drakePair.getSecondaryDevice() != null) && (drakePair.getSecondaryDevice().enablerConnectionState.gattState == ConnectionState.DISCONNECTED))) {

                            device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                            device.save(context, "bundle_product");
                            if (drakePair.getPrimaryDevice()._id.equals(device._id)) {
                                drakePair.getPrimaryDevice().productBundle.validationState = DrakeBundle.ValidationState.failed;
                                drakePair.getPrimaryDevice().save(context, "bundle_product");
                            } else {
                                drakePair.getSecondaryDevice().productBundle.validationState = DrakeBundle.ValidationState.failed;
                                drakePair.getSecondaryDevice().save(context, "bundle_product");
                            }
                        }
                    }
                    // Every validation notification handled while InProgress, whether it passed or
                    // failed, ends with an OTA notification for the pair.
                    sendOtaNotification(context, drakePair);
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action) && bundle.containsKey(mOtaFileValidateImage.toString())) {
                b = bundle.getByteArray(mOtaFileValidateImage.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " otafile validation response:- " + Arrays.toString(b) + " state:- " + device.productBundle.validationState);
                    }
                }
                if (device.productBundle.validationState == DrakeBundle.ValidationState.InProgress) {
                    Intent intent1;
                    if (b[0] != 1) {
                        device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                        device.save(context, "bundle_product");
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "successful ota file validation started");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                intent1 = new Intent(context, c);
                                intent1.setAction("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_VALIDATE_RESPONSE");
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                                context.startForegroundService(intent1);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_VALIDATE_RESPONSE");
                            intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startService(intent1);
                        }
                    }
                }
            } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action) && bundle.containsKey(mOtaCommitImage.toString())) {
                b = bundle.getByteArray(mOtaCommitImage.toString());
                Intent intent;
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, " ota file commit response:- " + Arrays.toString(b) + " state:- " + device.productBundle.updateState);
                    }
                }

                if (device.productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) {
                    if (b[0] == 1) {
                        Log.d(TAG, "Firmware upgrade process is started");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                intent = new Intent(context, c);
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_UPDATE_RESPONSE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                                context.startForegroundService(intent);

                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent = new Intent("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_UPDATE_RESPONSE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startService(intent);
                        }
                    }
                }
                DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(context, device);


                if (drakePair.getPrimaryDevice()._id.equals(device._id) &&
                        (drakePair.getSecondaryDevice() != null) &&
                        (drakePair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready)) {

                    // The other earpiece moves to UpdateInProgress and is saved before its commit
                    // is sent. A later reply then finds it no longer Ready and does not commit it
                    // again.
                    drakePair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;

                    drakePair.getSecondaryDevice().save(context, "bundle_product");
                    Log.d(TAG, "start commit on secondary device :- " + drakePair.getSecondaryDevice().productSpecificId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                            intent = new Intent(context, c);
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(drakePair.getSecondaryDevice().productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {

                        intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                BluetoothDeviceDelegate.fromAddress(drakePair.getSecondaryDevice().productSpecificId));
                        context.startService(intent);
                    }
                } else if (drakePair.getSecondaryDevice()._id.equals(device._id)) {

                    if (drakePair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready) {
                        drakePair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                        drakePair.getPrimaryDevice().save(context, "bundle_product");
                        Log.d(TAG, "start commit on primary device :- " + drakePair.getPrimaryDevice().productSpecificId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                intent = new Intent(context, c);
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(drakePair.getPrimaryDevice().productSpecificId));
                                context.startForegroundService(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {

                            intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(drakePair.getPrimaryDevice().productSpecificId));
                            context.startService(intent);
                        }
                    }
                }
                device.save(context, "bundle_product");
            }
            // Battery check characteristic. A first byte of 1 sets batteryCheck and anything else
            // clears it. While it is false, getCurrentState reports TransferLowBattery for a
            // device with transfers pending.
            if (bundle.containsKey(mBatteryLevel.toString())) {

                b = bundle.getByteArray(mBatteryLevel.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, "Battery level:-");
                        Log.d(TAG, Arrays.toString(b));
                    }
                }
                if (b[0] == 1) {
                    device.fastBundle.batteryCheck = true;
                } else {
                    device.fastBundle.batteryCheck = false;
                }
            }
            // Peer address. The characteristic value is rendered with prettyValue and cut from
            // just after the first '[' up to, but not including, the character just before the
            // first ']'. Spaces then become colons, giving a colon-separated address.
            if (bundle.containsKey(mPeerMacAddress.toString())) {


                b = bundle.getByteArray(mPeerMacAddress.toString());

                id = new GattIdentifier(
                        BleServiceUuids.Hubble_Connect_Service,
                        BleCharacteristicUuids.Peer_BT_Address_Characteristic);
                tempBTAddress = GattIdentifier.prettyValue(b);
                tempBTAddress = tempBTAddress.substring(tempBTAddress.indexOf("[") + 1, tempBTAddress.indexOf("]") - 1);
                tempBTAddress = tempBTAddress.replace(" ", ":");

                // The address is stored both as this device's peerSpecificId and in the bundle,
                // and the friendly name is recomputed. A stored row for the peer is then fetched
                // or created and saved.
                device.peerSpecificId = tempBTAddress;
                device.productBundle.peerAddress = device.peerSpecificId;
                String friendlyName = getFriendlyName(context, device);
                device.friendlyName = friendlyName;
                device.save(context, "peer_specific_id", "connect_state", "bundle_product", "friendly_name");
                Device<DrakeBundle> peerDevice
                        = getOrCreateDeviceForProductSpecificId(
                        context.getContentResolver(), device.peerSpecificId);
                peerDevice.save(context);
                Log.i(TAG, "PEER Device address : " + device.peerSpecificId);
                boolean sent = false;
                // Scans every stored device of this product for the peer. A peer that is
                // disconnected, or has no state yet, is grouped here: this device becomes Primary,
                // the peer Secondary, both get one logical parent, and a GATT connection to the
                // peer is requested. A peer that is already connected or connecting and already
                // has a parent counts as found. If neither case matches, a toast is shown.
                for (Device<DrakeBundle> d : getDrakeDevices(context)) {
                    if ((d.connectionState == ConnectionState.DISCONNECTED || d.connectionState == null) &&
                            (d.productSpecificId.equals(tempBTAddress))) {
                        device.productBundle.role = DrakeBundle.Role.Primary;
                        device.save(context, "bundle_product");

                        d.productBundle.role = DrakeBundle.Role.Secondary;
                        d.save(context, "bundle_product");

                        mergeDevices(context, device, d);
                        Log.i(TAG, "A1111 Initiating connection with 2nd device  " + tempBTAddress);
                        BluetoothServiceHelper.connect(context, d, GattEnabled.class, 100);
                        sent = true;
                    } else if ((d.connectionState == ConnectionState.CONNECTED || d.connectionState == ConnectionState.CONNECTING) && (d.productSpecificId.equals(tempBTAddress)) && d.parent_id != 0) {
                        sent = true;
                    }
                }
                if (!sent) {
                    Toast.makeText(context, "Unable to find the Peer to connect, cleaning the BLE connection!", Toast.LENGTH_LONG).show();
                }
            }
            // Language value from a notification or read, not from a write echo. For example,
            // "ENUS0A0102ENUSFRFR" gives active code ENUS, model 0A, version 01.02 and supported
            // codes [ENUS, FRFR]. A value of 10 characters or fewer clears the active code, the
            // version and the list.
            if (bundle.containsKey(mLanguage.toString()) && !"com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)) {
                b = bundle.getByteArray(mLanguage.toString());
                String language1 = GattIdentifier.prettyValue(b);
                language1 = GattIdentifier.byteaToString(b);
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Language :-" + language1);
                }

                // Header: active language code (4), model (2), language version (4); then 4-char supported codes
                if (language1 != null && language1.length() > 10) {
                    String activeLan = language1.substring(0, 10);
                    device.productBundle.activeLanCode = activeLan.substring(0, 4);
                    device.productBundle.model = activeLan.substring(4, 6);
                    device.productBundle.currentActiveLanversion = activeLan.substring(6, 8) + "." + activeLan.substring(8, 10);
                    language1 = language1.substring(10);
                    // Before the list is cut, every match of the wrong_spanish resource text, used
                    // as a regex, is replaced with the correct_spanish text. A replacement of a
                    // different length changes the remainder's length and so the 4-character
                    // split.
                    language1 = language1.replaceAll(context.getResources().getString(R.string.wrong_spanish), context.getResources().getString(R.string.correct_spanish));
                    // A remainder whose length is not a multiple of 4 clears only the supported
                    // list. The active code, model and version taken from the header are kept.
                    if (language1 != null && language1.length() % 4 == 0) {
                        int arraySize = language1.length() / 4;
                        String[] lanCodes = new String[arraySize];
                        for (int i = 0; i < arraySize; i++) {

                            lanCodes[i] = language1.substring(i * 4, (i * 4) + 4);

                        }
                        device.productBundle.supportedLanCode = lanCodes;
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Failed to get proper language response");
                        }
                        device.productBundle.supportedLanCode = null;
                    }
                } else {
                    device.productBundle.activeLanCode = null;
                    device.productBundle.currentActiveLanversion = null;
                    device.productBundle.supportedLanCode = null;
                }
            } else if (bundle.containsKey(mLanguage.toString())) {
                String language = GattIdentifier.byteaToString(bundle.getByteArray(mLanguage.toString()));
                if (language != null && language.length() == 4) {
                    device.productBundle.activeLanCode = language;
                }
            }


            // The settings bytes are decoded into the product bundle with the same layout
            // sendSettingCommand uses to encode them, then saved. Earpieces that have a logical
            // parent also trigger readSettingCommand.
            if (bundle.containsKey(mSettingId.toString())) {
                new SettingsBitFieldSet(context)
                        .arrayToBundle(bundle.getByteArray(mSettingId.toString()), device.productBundle);
                device.save(context, "bundle_product");

                if (device.hasLogicalParent()) {
                    readSettingCommand(context, device);
                }

            }
            // Firmware revisions come as 4-byte records, one per object, and only the last two
            // bytes of each record are shown, as uppercase hex "XX.XX". For example, with 8 bytes
            // where bytes 2–3 are 0x01 and 0x2A, the first version is "01.2A". Bytes past the last
            // whole record are dropped by the integer division, and the formatter prints a
            // negative byte in unsigned form (0xFF as "FF").
            if (bundle.containsKey(mFirmwareRevisionId.toString())) {
                b = bundle.getByteArray(mFirmwareRevisionId.toString());
                String[] versions = new String[b.length / 4];
                for (int i = 0; i < versions.length; i++) {
                    versions[i] = String.format("%02X.%02X",
                            b[i * 4 + 2], b[i * 4 + 3]);
                }
                device.productBundle.currentObjectVersions = versions;
            }

            if (bundle.containsKey(mSoftwareId.toString())) {
                b = bundle.getByteArray(mSoftwareId.toString());
                // The value is read as comma-separated fields: model, language, version and build
                // type. Two or more fields set model and language, a third gives the version and a
                // fourth the build type.
                String[] splitSoftware = new String(b).split(",");
                String modelName = null;
                String language = null;
                String buildType = null;
                if (splitSoftware != null) {
                    if (splitSoftware.length > 1) {
                        modelName = splitSoftware[0].trim();
                        language = splitSoftware[1].trim();
                        device.productBundle.setModel(modelName);
                        device.productBundle.setLanguage(language);
                    }
                    String version = null;
                    if (splitSoftware.length > 2) {
                        version = splitSoftware[2].trim();
                    }
                    if (splitSoftware.length > 3) {
                        buildType = splitSoftware[3].trim();
                        device.productBundle.setBuildType(buildType);
                    }
                    // A version different from the stored softwareVersion is broadcast locally,
                    // together with the device id, as device_version_updated.
                    if (version != null && !version.equals(device.slowBundle.softwareVersion)) {
                        //update version to device card
                        Intent intent = new Intent();
                        intent.setAction("device_version_updated");
                        intent.putExtra("com.jalbebex.loop.extra.DEVICE_ID", device.productSpecificId);
                        intent.putExtra("device_version", version);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                // The stored softwareVersion is built separately, from the prettyValue text after
                // the first ']', trimmed, with a dot inserted before the last two characters. So
                // "39" becomes "00.39", "139" becomes "1.39" and "0139" becomes "01.39".
                String str = GattIdentifier.prettyValue(b);
                if (BuildConfig.DEBUG) Log.d(TAG, "Got version: " + str.substring(str.indexOf("]") + 1));
                String softwareVer = str.substring(str.indexOf("]") + 1);
                softwareVer = softwareVer != null ? softwareVer.trim() : softwareVer;

                if (softwareVer != null) {
                    if (softwareVer.length() <= 2) {
                        device.slowBundle.softwareVersion = "00." + softwareVer;
                    } else if (softwareVer.length() > 2) {
                        device.slowBundle.softwareVersion = softwareVer.substring(0, softwareVer.length() - 2) + "." + softwareVer.substring((softwareVer.length() - 2), softwareVer.length());
                    }
                    device.save(context, "bundle_slow");
                }


            }
        } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_READ".equals(action)) {
            byte[] b;
            if (BuildConfig.DEBUG)
                Log.d(TAG, "Gatt action read completed " + bundle.toString());

            if (bundle.containsKey(mBatteryLevel.toString())) {

                b = bundle.getByteArray(mBatteryLevel.toString());
                if (BuildConfig.DEBUG) {
                    if (b != null) {
                        Log.d(TAG, "battery level:-");
                        Log.d(TAG, Arrays.toString(b));
                    }
                }
                if (b[0] == 1) {
                    device.fastBundle.batteryCheck = true;

                    if ((device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress)) {
                        if (BuildConfig.DEBUG)
                            Log.d(TAG, "device state is transfer in progress");
                    }
                } else {
                    device.fastBundle.batteryCheck = false;

                    // A failed battery check during a transfer parks the device in
                    // ReadyLowBattery, so the GATT step handlers, which only act in
                    // TransferInProgress, stop advancing it. Both bundles are then saved.
                    if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {

                        device.productBundle.transferState = DrakeBundle.TransferState.ReadyLowBattery;
                    }
                }
                device.save(context, "bundle_fast", "bundle_product");
            }

            if (bundle.containsKey(mLanguage.toString())) {
                String language = GattIdentifier.byteaToString(bundle.getByteArray(mLanguage.toString()));
                Log.d(TAG, "checking langauge :- " + language);
                // A read may return either a bare 4-character active code or the full header plus
                // list; both forms are accepted.
                if (language != null && language.length() == 4) {
                    device.productBundle.activeLanCode = language;
                } else if (language != null && language.length() > 10) {
                    String activeLan = language.substring(0, 10);
                    device.productBundle.activeLanCode = activeLan.substring(0, 4);
                    device.productBundle.model = activeLan.substring(4, 6);
                    device.productBundle.currentActiveLanversion = activeLan.substring(6, 8) + "." + activeLan.substring(8, 10);
                    language = language.substring(10);
                    language = language.replaceAll(context.getResources().getString(R.string.wrong_spanish), context.getResources().getString(R.string.correct_spanish));
                    if (language != null && language.length() % 4 == 0) {
                        int arraySize = language.length() / 4;
                        String[] lanCodes = new String[arraySize];
                        for (int i = 0; i < arraySize; i++) {

                            lanCodes[i] = language.substring(i * 4, (i * 4) + 4);

                        }
                        device.productBundle.supportedLanCode = lanCodes;
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = bundle.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "device " + device.productSpecificId + " state :- " + state);
            }
            if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected device id : " + device.productSpecificId);
                device.connectionState = ConnectionState.DISCONNECTED;
                Log.i(TAG, "OnDisconnect : " + device.productSpecificId);
                device.productBundle.peerConnectionState = ConnectionState.DISCONNECTED;
                if (!device.isLogicalParent() && !device.hasLogicalParent()) {
                    deleteDevice(device, this, context);
                }
                device.save(context, "connect_state");
            }
        }
        // After a reconnect, if both earpieces are GATT CONNECTED and still UpdateInProgress, the
        // update counts as done. Both pair members and this device become UpdateDone and are
        // saved, and an OTA notification goes out.
        if ("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED".equals(action)) {
            DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(context, device);
            if ((drakePair.getPrimaryDevice() != null) && (drakePair.getSecondaryDevice() != null)) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Pri gatt state:- " + drakePair.getPrimaryDevice().enablerConnectionState.gattState);
                    Log.d(TAG, "Pri Update state:- " + drakePair.getPrimaryDevice().productBundle.updateState);
                    Log.d(TAG, "sec gatt state:- " + drakePair.getSecondaryDevice().enablerConnectionState.gattState);
                    Log.d(TAG, "sec update state:- " + drakePair.getSecondaryDevice().productBundle.updateState);
                }
                if ((drakePair.getPrimaryDevice().enablerConnectionState.gattState == ConnectionState.CONNECTED) && (drakePair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) &&
                        (drakePair.getSecondaryDevice().enablerConnectionState.gattState == ConnectionState.CONNECTED) && (drakePair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress)) {

                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "update status as done");
                    }
                    drakePair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    drakePair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    drakePair.getPrimaryDevice().save(context, "bundle_product");
                    drakePair.getSecondaryDevice().save(context, "bundle_product");
                    device.productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    device.save(context, "bundle_product");
                    String str = GattIdentifier.prettyValue(bundle.getByteArray(mSoftwareId.toString()));
                    str = str.substring(str.indexOf("]") + 1);
                    sendOtaNotification(context, drakePair);
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

            DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(context, device);
            Device<DrakeBundle> primaryDevice = drakePair.getPrimaryDevice();
            Device<DrakeBundle> secondaryDevice = drakePair.getSecondaryDevice();
            boolean isOTAStarted = false;
            if ((primaryDevice != null) && (secondaryDevice != null)) {
                if (
                        ((primaryDevice.productBundle != null) && (primaryDevice.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) && (primaryDevice.productBundle.updateState != DrakeBundle.UpdateState.UpdateInProgress))
                                || ((secondaryDevice.productBundle != null) && (secondaryDevice.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) && (secondaryDevice.productBundle.updateState != DrakeBundle.UpdateState.UpdateInProgress))) {
                    isOTAStarted = true;
                }
                Log.d(TAG, "ACL disconnected ota status :- " + isOTAStarted);
                if (isOTAStarted) {
                    primaryDevice.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    primaryDevice.save(context, "bundle_product");
                    secondaryDevice.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    secondaryDevice.save(context, "bundle_product");

                    sendOtaNotification(context, drakePair);

                    OtaService.setOTAStatus(0);
                }
            }
        } else if ("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_STATE_CHANGE".equals(action)) {
            DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(context, device);
            Device<DrakeBundle> primaryDevice = drakePair.getPrimaryDevice();
            Device<DrakeBundle> secondaryDevice = drakePair.getSecondaryDevice();
            if ((primaryDevice != null) && (secondaryDevice != null)) {
                sendOtaNotification(context, drakePair);
            }
        }

        // Progress for one transfer object, found in pendingTransfers under the byte "object"
        // widened to int. A negative progress marks this device's transfer Failed. Otherwise the
        // object's progress is stored, and the completion logic runs only when the bundle's
        // overall progress is exactly 100. Every progress event ends with an OTA notification.
        if ("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS".equals(action)) {
            int progress = bundle.getInt("progress");
            byte obj = bundle.getByte("object");
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "pendingTransfers :-" + device.productBundle.pendingTransfers.size());
                Log.d(TAG, "object:- " + obj + " and progress :- " + progress);
                Log.d(TAG, "Object Type:- " + device.productBundle.pendingTransfers.get((int) obj));
            }


            if (progress >= 0) {
                if (device.productBundle.pendingTransfers.get((int) obj) != null) {
                    Log.d(TAG, "Assign prgoress status");
                    device.productBundle.pendingTransfers.get((int) obj).currentProgress = progress;
                    device.save(context, "bundle_product");
                }


                if (device.productBundle.getOverallTransferProgress() == 100) {
                    Log.d(TAG, "device overall transfer progress is 100 ");
                    device.productBundle.transferState = DrakeBundle.TransferState.TransferDone;

                    device.save(context, "bundle_product");

                    pair = new DrakeProduct.DrakePair(context, device);
                    Intent intent1;
                    Log.d(TAG, "pair.getPrimaryDevice().productBundle.transferState:- " + pair.getPrimaryDevice().productBundle.transferState);
                    Log.d(TAG, "pair.getSecondaryDevice().productBundle.transferState:- " + (pair.getSecondaryDevice() != null ? pair.getSecondaryDevice().productBundle.transferState : null));
                    // Transfers run one earpiece at a time: finishing the primary starts the
                    // secondary, and finishing the secondary starts the primary, as long as the
                    // other one is Ready and its GATT link is not DISCONNECTED. Its state is set
                    // to TransferInProgress and saved before TRANSFER_OTA is sent, because the
                    // GATT step handlers above only act in that state.
                    if (pair.getPrimaryDevice()._id.equals(device._id) && (pair.getSecondaryDevice() != null) && (pair.getSecondaryDevice().productBundle.transferState == DrakeBundle.TransferState.Ready)) {
                        Log.d(TAG, "Initiating transfer on 2nd drake...");
                        if (pair.getSecondaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED) {
                            pair.getSecondaryDevice().productBundle.transferState = DrakeBundle.TransferState.TransferInProgress;
                            pair.getSecondaryDevice().save(context);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                    intent1 = new Intent(context, c);
                                    intent1.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                    intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                            BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                    context.startForegroundService(intent1);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                context.startService(intent1);
                            }
                        }
                    } else if (!pair.getPrimaryDevice()._id.equals(device._id) && (pair.getPrimaryDevice().productBundle.transferState == DrakeBundle.TransferState.Ready)) {
                        Log.d(TAG, "Initiating transfer on 1st drake...");
                        if (pair.getPrimaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED) {
                            pair.getPrimaryDevice().productBundle.transferState = DrakeBundle.TransferState.TransferInProgress;
                            pair.getPrimaryDevice().save(context);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                    intent1 = new Intent(context, c);
                                    intent1.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                    intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                            BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                    context.startForegroundService(intent1);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                context.startService(intent1);
                            }
                        }
                    }
                    Log.d(TAG, "Secondary device validation :- " + (pair.getSecondaryDevice() != null ? pair.getSecondaryDevice().productBundle.validationState : null));
                    Log.d(TAG, "primary device validation :- " + pair.getPrimaryDevice().productBundle.validationState);
                    // Validation starts on the earpiece that just finished, if its validation is
                    // still Unknown. Its state is set to InProgress before the action is sent, so
                    // the validation replies above are accepted. The whole device is saved after
                    // both blocks.
                    if ((pair.getSecondaryDevice() != null) &&
                            (pair.getSecondaryDevice()._id.equals(device._id)) &&
                            (pair.getSecondaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferDone) &&
                            (pair.getSecondaryDevice().productBundle.validationState == DrakeBundle.ValidationState.Unknown)) {
                        Log.d(TAG, "Validation state on secondary device");
                        device.productBundle.validationState = DrakeBundle.ValidationState.InProgress;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                intent1 = new Intent(context, c);
                                intent1.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                context.startForegroundService(intent1);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                            intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                            context.startService(intent1);
                        }
                    } else if ((pair.getPrimaryDevice()._id.equals(device._id)) &&
                            (pair.getPrimaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferDone) &&
                            (pair.getPrimaryDevice().productBundle.validationState == DrakeBundle.ValidationState.Unknown)) {
                        Log.d(TAG, " Validation state on primary device");
                        device.productBundle.validationState = DrakeBundle.ValidationState.InProgress;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");
                                intent1 = new Intent(context, c);
                                intent1.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                                intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                        BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                context.startForegroundService(intent1);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent1 = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                            intent1.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent1.putExtra("com.jalbebex.device.delegate.extra.DEVICE",
                                    BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                            context.startService(intent1);
                        }
                    }
                    device.save(context);
                } else {
                    Log.d(TAG, "device overall transfer progress is " + device.productBundle.getOverallTransferProgress());
                }

            } else {
                Log.d(TAG, "device is disconnected so can not transfer data");
                device.productBundle.transferState = DrakeBundle.TransferState.Failed;
                device.save(context, "bundle_product");
            }
            // pair is still null here when progress was negative or overall progress stayed below
            // 100.
            if (pair == null) {
                pair = new DrakeProduct.DrakePair(context, device);
            }
            sendOtaNotification(context, pair);

        }
        // Runs for every action: alerting is cleared. For an earpiece grouped under a logical
        // parent, the parent's connection state and the shared DeviceList entry are recomputed. A
        // pair without a master just leaves the parent DISCONNECTED.
        device.slowBundle.alerting = EnableState.DISABLED;
        if (device.hasLogicalParent()) {
            final Device<DrakeBundle> d = getDeviceForId(context.getContentResolver(),
                    device.parent_id);
            if (d == null) {
                Log.d(TAG, "Bad parent id for device " + device.productSpecificId);
            } else {
                pair = new DrakeProduct.DrakePair(context, d);
                if ((pair.hasMaster())) {
                    // Both connected gives CONNECTED. When both battery levels are known, an entry
                    // is added with left = primary and right = secondary percents; intValue
                    // truncates, so 0.57 becomes 57.
                    if ((isConnected(pair.getPrimaryDevice(), context)) && (isConnected(pair.getSecondaryDevice(), context))) {
                        d.connectionState = ConnectionState.CONNECTED;
                        if ((pair.getPrimaryDevice().fastBundle.batteryLevel != null) && (pair.getSecondaryDevice().fastBundle.batteryLevel != null)) {
                            Float primaryBattery = pair.getPrimaryDevice().fastBundle.batteryLevel * 100;
                            Float secondBattery = pair.getSecondaryDevice().fastBundle.batteryLevel * 100;
                            VerveDevice verveDev = new VerveDevice();
                            verveDev.setBatteryLevelLeft(primaryBattery.intValue());
                            verveDev.setBatteryLevelRight(secondBattery.intValue());
                            verveDev.setProductName(device.productSpecificName);
                            verveDev.setProductSpecificId(pair.getPrimaryDevice().productSpecificId);
                            verveDev.setPeerSpecificId(pair.getPrimaryDevice().peerSpecificId);
                            verveDev.setConnectionState(VerveDevice.CONNECTED);
                            DeviceList.getInstance().insertVerveDevice(verveDev);

                        }
                    } else if (((isConnecting(pair.getPrimaryDevice(), context))) || (isConnecting(pair.getSecondaryDevice(), context))) {
                        d.connectionState = ConnectionState.CONNECTING;
                        VerveDevice verveDev = new VerveDevice();
                        verveDev.setProductName(device.productSpecificName);
                        verveDev.setProductSpecificId(pair.getPrimaryDevice().productSpecificId);
                        verveDev.setPeerSpecificId(pair.getPrimaryDevice().peerSpecificId);
                        verveDev.setConnectionState(VerveDevice.CONNECTING);
                        DeviceList.getInstance().insertVerveDevice(verveDev);
                    } else if ((isConnected(pair.getPrimaryDevice(), context) && !isConnected(pair.getSecondaryDevice(), context)) ||
                            (!isConnected(pair.getPrimaryDevice(), context) && isConnected(pair.getSecondaryDevice(), context))) {
                        d.connectionState = ConnectionState.CONNECTING;
                        VerveDevice verveDev = new VerveDevice();
                        verveDev.setProductName(device.productSpecificName);
                        verveDev.setProductSpecificId(pair.getPrimaryDevice().productSpecificId);
                        verveDev.setPeerSpecificId(pair.getPrimaryDevice().peerSpecificId);
                        verveDev.setConnectionState(VerveDevice.CONNECTING);
                        DeviceList.getInstance().insertVerveDevice(verveDev);

                    } else {
                        // Otherwise the parent is DISCONNECTED, and a DISCONNECTED entry is
                        // inserted once for each existing list entry whose id matches the
                        // primary's id or its peer id. A pair that was never listed gets no entry.
                        d.connectionState = ConnectionState.DISCONNECTED;
                        deviceList = DeviceList.getInstance().getVerveDeviceList();
                        if (deviceList != null) {
                            for (int i = 0; i < deviceList.size(); i++) {
                                if ((deviceList.get(i).getProductSpecificId().equals(pair.getPrimaryDevice().productSpecificId)) ||
                                        ((deviceList.get(i).getProductSpecificId().equals(pair.getPrimaryDevice().peerSpecificId)))) {

                                    VerveDevice verveDev = new VerveDevice();
                                    verveDev.setProductName(device.productSpecificName);
                                    verveDev.setProductSpecificId(pair.getPrimaryDevice().productSpecificId);
                                    verveDev.setPeerSpecificId(pair.getPrimaryDevice().peerSpecificId);
                                    verveDev.setConnectionState(VerveDevice.DISCONNECTED);
                                    DeviceList.getInstance().insertVerveDevice(verveDev);
                                }
                            }
                        }
                    }
                } else {
                    d.connectionState = ConnectionState.DISCONNECTED;

                }

                d.save(context, "connect_state");
            }

        }


    }


    /**
     * Settings characteristic layout. Entries are keyed by setting-name strings from resources, so
     * the keys match those used with getEnableSetting and SettingFragmentCard. super(4) and each
     * field's constructor arguments are positions as the base classes define them: single-flag
     * settings use 0, 1, 2, 4, 6, 7, 8 and 9, and the two presets are IntBitField(12, 4) and
     * IntBitField(16, 4).
     */
    public static class SettingsBitFieldSet extends CharacteristicBitFieldSet {
        public SettingsBitFieldSet(Context context) {
            super(4);
            put(context.getString(R.string.drake_setting_reset), new EnableStateBitField(
                    0));
            put(context.getString(R.string.drake_setting_pass_through_audio), new EnableStateBitField(
                    6));
            put(context.getString(R.string.drake_setting_moto_voice), new EnableStateBitField(
                    7));
            put(context.getString(R.string.drake_setting_ear_detect), new EnableStateBitField(
                    8));
            put(context.getString(R.string.drake_setting_eq_mode), new EnableStateBitField(
                    9));
            put(context.getString(R.string.drake_setting_video_eq_preset), new IntBitField(
                    12, 4));
            put(context.getString(R.string.drake_setting_eq_preset), new IntBitField(
                    16, 4));
            put(context.getString(R.string.drake_setting_voice_prompt), new EnableStateBitField(
                    1));
            put(context.getString(R.string.drake_setting_caller_id_alert), new EnableStateBitField(
                    2));
            put(context.getString(R.string.drake_setting_voice_answer), new EnableStateBitField(
                    4));

        }
    }


    @Override
    protected boolean deleteOnUnpair() {
        return false;
    }


    /**
     * Builds the detail screen's cards in display order: battery, EQ, ear detect, pass-through,
     * language, firmware upgrade, location (outside the China Standard Time zone only) and help.
     * Each card gets this product through setProduct.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, final Context appContext) {
        List<BaseDeviceDetailCard> list = new ArrayList<BaseDeviceDetailCard>();
        BaseDeviceDetailCard card;

        card = new BatteryCard(appContext, device._id.intValue(), device) {
            @Override
            protected List<Device<?>> fetchChildren(Device parent) {

                // Besides returning both earpieces, fetchChildren sets each one's side: an
                // earpiece whose moto_voice setting reads ENABLED is Left, otherwise Right, and
                // each is saved. This happens only when both earpieces are known.
                DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(appContext, parent);
                List<Device<?>> devs = new ArrayList<Device<?>>();
                devs.addAll(pair.getDevices());
                if ((pair.getPrimaryDevice() != null) && (pair.getSecondaryDevice() != null)) {

                    if (pair.getPrimaryDevice().productBundle.getEnableSetting(appContext.getString(R.string.drake_setting_moto_voice)).toString().equalsIgnoreCase("ENABLED")) {
                        pair.getPrimaryDevice().productBundle.setSide(LeftRightPair.Side.Left);
                    } else {
                        pair.getPrimaryDevice().productBundle.setSide(LeftRightPair.Side.Right);
                    }
                    pair.getPrimaryDevice().save(appContext, "bundle_product");
                    if (pair.getSecondaryDevice().productBundle.getEnableSetting(appContext.getString(R.string.drake_setting_moto_voice)).toString().equalsIgnoreCase("ENABLED")) {
                        pair.getSecondaryDevice().productBundle.setSide(LeftRightPair.Side.Left);
                    } else {
                        pair.getSecondaryDevice().productBundle.setSide(LeftRightPair.Side.Right);
                    }
                    pair.getSecondaryDevice().save(appContext, "bundle_product");
                }
                return devs;
            }
        };


        card.setProduct(this);
        list.add(card);
        card = new EQSettingFragmentCard<>(appContext, device);
        card.setProduct(this);
        list.add(card);
        card = new SettingFragmentCard<>(appContext,
                device, appContext.getResources().getString(R.string.drake_setting_ear_detect), appContext.getResources().getString(R.string.drake_setting_ear_detect_title));
        card.setProduct(this);
        list.add(card);
        card = new SettingFragmentCard<>(appContext,
                device, appContext.getResources().getString(R.string.drake_setting_pass_through_audio), appContext.getResources().getString(R.string.drake_setting_pass_through_title));
        card.setProduct(this);
        list.add(card);

        card = new LanguageSettingFragmentCard<>(appContext, device);
        card.setProduct(this);
        list.add(card);

        String desc, title;
        desc = title = appContext.getResources().getString(R.string.firmware_upgrade);
        // Firmware-upgrade card. mStatusTv comes from the inflated content view and stays null
        // until getCardContentsView has run, so isEnabled and updateContentView check it before
        // use.
        card = new BaseActionCard(appContext, device, title, desc) {
            TextView mStatusTv;

            @Override
            protected boolean isEnabled(Device<?> device) {
                DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(appContext, (Device) device);
                Device<DrakeBundle> leftDevice = pair.getPrimaryDevice();
                // isConnected reads the detail device's own connectionState. For a logical parent,
                // that is the roll-up kept at the end of populateDevice.
                boolean ret = DrakePlusProduct.this.isConnected(device, appContext);

                if ((mStatusTv != null) && ret) {
                    if ((TextUtils.isEmpty(leftDevice.productBundle.availableDownloadVersion) ||
                            !TextUtils.isEmpty(leftDevice.productBundle.availableDownloadVersion)) ||

                            (!TextUtils.isEmpty(leftDevice.productBundle.availableDownloadVersion) && (VersionUtil.versionIsNewer(leftDevice.slowBundle.softwareVersion, leftDevice.productBundle.availableDownloadVersion)) &&
                                    leftDevice.productBundle.downloadInProgress == DrakeBundle.DownloadStatus.Completed)) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    mStatusTv.setEnabled(ret);
                } else if (mStatusTv != null) {
                    mStatusTv.setEnabled(false);
                }
                return ret;
            }

            @Override
            public void updateContentView(Device<?> device) {
                mDesc = appContext.getResources().getString(R.string.not_available);
                if (mStatusTv != null) {
                    mStatusTv.setText(mDesc);
                }
                super.updateContentView(device);
            }

            @Override
            public View getCardContentsView(LayoutInflater inflater) {
                View v = super.getCardContentsView(inflater);
                mDesc = appContext.getResources().getString(R.string.not_available);
                mStatusTv = (TextView) v.findViewById(android.R.id.text2);
                mStatusTv.setText(mDesc);
                mStatusTv.setEnabled(false);
                return v;
            }

            @Override
            protected void onClicked(Device<?> device) {
            }
        };
        list.add(card);

        // The location card is left out when the default time zone's display name, which is in the
        // default locale, is China Standard Time, so both the English and the Chinese spellings
        // are checked. When added, the card has ping enabled and lists both earpieces.
        final String tzName = TimeZone.getDefault().getDisplayName();
        if (!(tzName.equalsIgnoreCase("China Standard Time") || tzName.equalsIgnoreCase("中国标准时间"))) {
            card = new DualDeviceDetailLocationCard(appContext, device._id.intValue(), device) {

                @Override
                protected List<Device<?>> fetchChildren(Device parent) {


                    DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(appContext, parent);
                    List<Device<?>> devs = new ArrayList<Device<?>>();
                    devs.addAll(pair.getDevices());
                    return devs;

                }

            };
            card.setProduct(this);
            ((DualDeviceDetailLocationCard) card).setPingEnabled(true);
            list.add(card);
        }

        // The help card is fetched per device id through getInstance and rebound to this device
        // and product on every call.
        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, device._id.intValue());
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        list.add(helpCard);
        return list;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        return null;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.drake_friendly_name);
    }

    /**
     * For a logical parent, the name comes from its children: the first non-parent child whose
     * name ends with "+" gives the plus name. A physical device is checked directly, and anything
     * else, including null, gets the default name.
     */
    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        if ((device != null) && device.isLogicalParent()) {

            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            List<Pair<Long, String>> childIds = device.getChildrenIdForSameParent(resolver,
                    device._id);
            for (Pair<Long, String> p : childIds) {
                final Device<DrakeBundle> d = getDeviceForId(resolver, p.first);
                if ((d != null) && !d.isLogicalParent()) {
                    if ((d.productSpecificName != null) && d.productSpecificName.endsWith("+")) {
                        return context.getString(R.string.drake_plus_friendly_name);
                    }
                }
            }
        } else if ((device != null) && (device.productSpecificName != null) && device.productSpecificName.endsWith("+")) {

            return context.getString(R.string.drake_plus_friendly_name);
        }
        return context.getString(R.string.drake_friendly_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.onesplus_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context) {
        return context.getString(R.string.onesplus_search_string2);
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    public int getImageId(Context context, String productName) {
        return R.drawable.scan_verveones_plus;
    }

    /**
     * Runs the same child scan as getFriendlyName, but every path returns the same drawable.
     */
    @Override
    public int getImageId(Context context, Device<?> device) {
        int resId;

        if ((device != null) && device.isLogicalParent()) {

            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            List<Pair<Long, String>> childIds = device.getChildrenIdForSameParent(resolver,
                    device._id);
            for (Pair<Long, String> p : childIds) {
                final Device<DrakeBundle> d = getDeviceForId(resolver, p.first);
                if ((d != null) && !d.isLogicalParent()) {

                    if ((d.productSpecificName != null) && d.productSpecificName.endsWith("+")) {

                        return R.drawable.scan_verveones_plus;
                    }
                }
            }
        } else if ((device != null) && (device.productSpecificName != null) && device.productSpecificName.endsWith("+")) {

            return R.drawable.scan_verveones_plus;
        }
        //For Default value
        resId = R.drawable.scan_verveones_plus;
        return resId;
    }


    @Override
    public int getDeviceDetailImageId(Context context, String productName) {
        return R.drawable.scan_verveones_plus;
    }

    @Override
    public String getDeviceFoundText(Context context, String productName) {
        return context.getString(R.string.text_found_verveOnesplus);
    }

    @Override
    public Product.OnboardBundle getOnboardBundle(Context context) {
        Product.OnboardBundle bundle = new Product.OnboardBundle();
        bundle.description = context.getString(R.string.drake_plus_product_description);
        bundle.name = context.getString(R.string.drake_plus_product_name);
        bundle.iconResId = R.drawable.scan_verveones_plus;
        bundle.setupImage = R.drawable.ones_with_case;
        bundle.setupDescription = context.getResources().getString(R.string.drake_plus_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public Product.RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }


    @Override
    public Product.OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device, Activity activity) {
        return new DrakeOptionMenu(device, this, activity);
    }

    /**
     * Profile proxies requested for this product are A2DP and HEADSET.
     */
    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.<Integer>newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public boolean requireReindicate() {
        return false;
    }

    @Override
    protected BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(float leftLevel, float rightLevel) {
        return null;
    }

    /**
     * Loads every stored row whose product_name equals this product's model name through the
     * content provider. A null cursor gives an empty list, and the cursor is closed even if
     * fromCursor throws.
     */
    private List<Device<DrakeBundle>> getDrakeDevices(Context context) {
        String[] params = new String[]{"Drake+"};
        Cursor c =
                context.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                        null,
                        "product_name=?",
                        params,
                        null);
        List<Device<DrakeBundle>> devices = new ArrayList<>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Device<DrakeBundle> d = Device.fromCursor(c, DrakeBundle.class);
                    devices.add(d);
                }
            } finally {
                c.close();
            }
        }
        return devices;
    }

    /**
     * Groups two earpieces under a new logical parent, but only when deviceA has no parent (null
     * or 0); deviceB's parent is not checked. The parent is looked up with an empty
     * product-specific id and saved before its _id is read, then its productSpecificId becomes the
     * MAC-style string longToMacAddress makes from that id.
     */
    private void mergeDevices(Context context, Device<DrakeBundle> deviceA, Device<DrakeBundle> deviceB) {
        if (deviceA.parent_id == null || deviceA.parent_id == 0) {
            if (deviceA.parent_id != null) {
                Log.d(TAG, "Merging Drake devices..." + deviceA.parent_id.toString());
            }

            Device<DrakeBundle> device
                    = getOrCreateDeviceForProductSpecificId(
                    context.getContentResolver(), "");

            device.save(context);
            long id = device._id;
            device.productSpecificId = BTClassHelper.longToMacAddress(id);
            Log.i(TAG, "LOGICAL PARENT IS : " + device.productSpecificId);
            // The parent copies software version, friendly name and product-specific name from
            // deviceA. Only the parent is saved before both children are pointed at it.
            device.slowBundle.softwareVersion = deviceA.slowBundle.softwareVersion;
            device.friendlyName = deviceA.friendlyName;
            device.productSpecificName = deviceA.productSpecificName;
            device.save(context, "product_specific_id",
                    "bundle_slow",
                    "bundle_product",
                    "friendly_name",
                    "product_specific_name");
            deviceB.parent_id = id;
            deviceB.save(context, "parent_id");
            deviceA.parent_id = id;
            deviceA.save(context, "parent_id");
        }
    }

    @Override
    public String getHelpLink() {
        return "drake";
    }

    /**
     * Deleting a logical parent removes each of its children through deletePhysicalDevice; the
     * parent row is not passed there. A physical device is removed directly.
     */
    private static void deleteDevice(Device<?> device, Product product, Context context) {
        ContentResolver resolver = context.getContentResolver();

        if (device.isLogicalParent()) {
            for (Pair<Long, String> id : device.getChildrenIdForSameParent(resolver, device._id)) {
                long deviceId = id.first;
                final Device<?> d = ((BaseProduct) product)
                        .getDeviceForId(resolver, deviceId);
                deletePhysicalDevice(d, product, context);
            }
        } else {
            deletePhysicalDevice(device, product, context);
        }
    }

    /**
     * Removal order: ask the Bluetooth service to disconnect with priority 50, ask it to unpair if
     * the device is bonded, cancel any low-battery notification, delete the stored row and log a
     * REMOVE operation. getRemoteDevice throws IllegalArgumentException unless productSpecificId
     * is a valid Bluetooth address.
     */
    private static void deletePhysicalDevice(Device<?> device, Product product, Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = adapter
                .getRemoteDevice(device.productSpecificId);
        // Disconnect the device through the Bluetooth service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent1;
            try {
                Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");

                intent1 = new Intent(context, c);
                intent1.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                intent1.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                intent1.putExtra("priority", 50);
                context.startForegroundService(intent1);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
            intent.putExtra("priority", 50);
            context.startService(intent);
        }

        // Remove pairing if needed
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Class<?> c = Class.forName("com.jalbebex.loop.BluetoothService");

                    Intent intent1 = new Intent(context, c);
                    intent1.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                    intent1.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                    context.startForegroundService(intent1);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent();
                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                context.startService(intent);
            }
        }
        BatteryNotif.sendBatteryNotif(context, device, product, BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL);
        device.delete(context);
        CheckinManager.getInstance(context).logDeviceOp("REMOVE", device.productName,
                "SUCCESS", 0L);
    }

    public static BaseActionCard getCardForCurrentState(Device<?> device) {
        BaseActionCard cardForState = null;


        return cardForState;
    }

    /**
     * Picks the plus or standard manifest address with the same "+" suffix test used for the
     * friendly name and image: a plus child of a parent, or a plus physical device, gives
     * getOTAUrl(true).
     */
    @Override
    public String getManifestURL(Context context, Device<?> device) {
        if ((device != null) && device.isLogicalParent()) {

            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            List<Pair<Long, String>> childIds = device.getChildrenIdForSameParent(resolver, device._id);
            for (Pair<Long, String> p : childIds) {
                final Device<DrakeBundle> d = getDeviceForId(resolver, p.first);
                if ((d != null) && !d.isLogicalParent()) {
                    if ((d.productSpecificName != null) && d.productSpecificName.endsWith("+")) {

                        return getOTAUrl(true);
                    }
                }
            }
        } else if ((device != null) && (device.productSpecificName != null) && device.productSpecificName.endsWith("+")) {

            return getOTAUrl(true);
        }
        return getOTAUrl(false);
    }

    private String getOTAUrl(boolean productName) {
        if (productName) {
            return "https://ota.firmware.example/ota/manifest_plus.json";
        } else {

            return "https://ota.firmware.example/ota/manifest.json";
        }

    }

    /**
     * Returns the OTA objects of the first manifest package whose name matches
     * productBundle.model, ignoring case; the language parsing fills that model. It only does so
     * when the manifest's product name contains the expected product name. A null manifest, the
     * wrong product or no matching package all give null, not an empty list.
     */
    public List<OtaEnabled.OtaObject> getOtaObjects(Device<?> device, OtaEnabled.OtaManifest manifest) {
        if (manifest == null) {
            return null;
        }
        OtaEnabled.OtaProduct otaProduct = manifest.getOtaProduct();
        if ((device != null) && (otaProduct != null) && (otaProduct.getProductName() != null)
                && otaProduct.getProductName().contains("VerveOnes")) {
            DrakeBundle productBundle = (DrakeBundle) device.productBundle;
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "device product bundle model:- " + productBundle.model);
            }
            OtaEnabled.OtaObject[] otaObjects = null;
            for (OtaEnabled.OtaPackage op : otaProduct.getPackages()) {
                if ((op != null) && (op.getPackageName() != null) && op.getPackageName().equalsIgnoreCase(
                        productBundle.model)) {
                    otaObjects = op.getOtaObject();
                    break;
                }
            }
            if (otaObjects != null) {
                return Arrays.asList(otaObjects);
            }
        } else {
            Log.d(TAG, "Wrong product: " + (otaProduct != null ? otaProduct.getProductName() : "null"));
            return null;
        }
        return null;
    }

    /**
     * Folds one device's bundle into an OtaState through ordered checks, and the first match wins.
     * Missing software version or object versions give Unknown. Otherwise the checks run through
     * verification failure, no available download, finished update, up-to-date firmware, download
     * state, transfer failure or progress, pending transfers, validation result, update result and
     * finally a pending update.
     */
    public OtaEnabled.OtaState getCurrentState(Device<?> device) {
        DrakeBundle bundle = (DrakeBundle) device.productBundle;
        if (!TextUtils.isEmpty(device.slowBundle.softwareVersion) &&
                (bundle.currentObjectVersions != null) && (bundle.currentObjectVersions.length != 0)) {
            if (bundle.isVerificationFailed) {
                return OtaState.DownloadCheckFailed;
            }
            if (TextUtils.isEmpty(bundle.availableDownloadVersion)) {
                return OtaState.Idle;
            }

            if (bundle.updateState == DrakeBundle.UpdateState.UpdateDone) {
                return OtaState.UpdateDone;
            }

            // When not updating, a false result from versionIsNewer(current, available) means
            // there is nothing to install, and the result is Idle.
            if ((bundle.updateState != DrakeBundle.UpdateState.UpdateInProgress)
                    && (device.slowBundle.softwareVersion != null)) {
                if (!VersionUtil.versionIsNewer(device.slowBundle.softwareVersion,
                        bundle.availableDownloadVersion)) {
                    return OtaState.Idle;
                }
            }

            // With no current download and versionIsNewer true: InProgress gives
            // DownloadInProgress, and anything except Completed gives DownloadAvailable. A
            // Completed download falls through to the transfer checks. A failed download reports
            // DownloadFailed only when downloadProgress is -2.
            if (TextUtils.isEmpty(bundle.currentDownloadVersion)
                    && VersionUtil.versionIsNewer(device.slowBundle.softwareVersion,
                    bundle.availableDownloadVersion) && (bundle.downloadInProgress != DrakeBundle.DownloadStatus.failed)) {
                if ((bundle.downloadInProgress == DrakeBundle.DownloadStatus.InProgress)) {
                    return OtaState.DownloadInProgress;
                } else if (bundle.downloadInProgress != DrakeBundle.DownloadStatus.Completed) {
                    return OtaState.DownloadAvailable;
                }
            } else if ((bundle.downloadInProgress == DrakeBundle.DownloadStatus.failed) &&
                    (bundle.downloadProgress == -2)) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "failed to download firmware file");
                }
                return OtaState.DownloadFailed;
            } else if ((bundle.downloadInProgress == DrakeBundle.DownloadStatus.failed) &&
                    (bundle.downloadProgress == -2)) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "failed to download firmware file");
                }
                return OtaState.DownloadFailed;
            }

            if (bundle.transferState == DrakeBundle.TransferState.Failed) {
                return OtaState.TransferFailed;
            }
            if (DrakeBundle.TransferState.TransferInProgress == bundle.transferState) {
                return OtaState.TransferInProgress;
            }
            // A transfer is pending when the object under key 0 is below 100, or otherwise when
            // any object is below 100. For a pending transfer, a DISCONNECTED GATT link or a
            // failed battery check overrides the stored transferState.
            boolean canTransfer = false;
            if ((bundle.pendingTransfers != null) && (bundle.pendingTransfers.size() != 0)) {
                if (bundle.pendingTransfers.get(0) != null && bundle.pendingTransfers.get(0).currentProgress != 100) {
                    canTransfer = true;
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "We need to perform a special update.");
                    }
                } else {
                    for (OtaEnabled.TransferInfo transfer : bundle.pendingTransfers.values()) {
                        if (transfer.currentProgress != 100) {
                            canTransfer = true;
                            break;
                        }
                    }
                }
            } else if (bundle.pendingTransfers != null) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Why empty?");
                }
            }


            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Unknown transfer state: " + bundle.transferState);
                Log.d(TAG, "transferAvailable :- " + canTransfer);
                Log.d(TAG, "gattState :- " + device.enablerConnectionState.gattState);
                Log.d(TAG, "device battery Level : " + device.fastBundle.batteryLevel);
                Log.d(TAG, "bundle.updateState :- " + bundle.updateState);
                Log.d(TAG, "validation stage :- " + bundle.validationState);
            }
            if (canTransfer) {
                if (device.enablerConnectionState.gattState == ConnectionState.DISCONNECTED) {
                    return OtaState.TransferDisconnected;
                } else if (!device.fastBundle.batteryCheck) {
                    return OtaState.TransferLowBattery;
                }

                if (bundle.transferState == null) {
                    return OtaState.Unknown;
                }

                switch (bundle.transferState) {
                    case Ready:
                        return OtaState.TransferReady;
                    case ReadyLowBattery:
                        return OtaState.TransferLowBattery;
                    case NotReady:
                        return OtaState.TransferNotReady;
                    case TransferInProgress:
                        return OtaState.TransferInProgress;
                    default:
                        return OtaState.Unknown;
                }
            }
            // After a transfer, validation decides the result. failed gives TransferFailed,
            // Completed moves on to the update checks, and any other validation state stays
            // TransferDone.
            if ((bundle.transferState == DrakeBundle.TransferState.TransferDone) && bundle.validationState ==
                    DrakeBundle.ValidationState.Unknown) {
                return OtaState.TransferDone;
            } else if ((bundle.transferState == DrakeBundle.TransferState.TransferDone) && bundle.validationState ==
                    DrakeBundle.ValidationState.failed) {
                return OtaState.TransferFailed;
            } else if ((bundle.transferState == DrakeBundle.TransferState.TransferDone) && bundle.validationState
                    != DrakeBundle.ValidationState.Completed) {
                return OtaState.TransferDone;
            }

            if (bundle.updateState == DrakeBundle.UpdateState.UpdateDone) {
                return OtaState.UpdateDone;
            } else if (bundle.updateState == DrakeBundle.UpdateState.UpdateParticalDone) {
                return OtaState.UpdatePartialDone;
            } else if (bundle.updateState == DrakeBundle.UpdateState.UpdateFailed) {
                return OtaState.UpdateFailed;
            }
            // An update is pending when the transferred version differs from the running
            // softwareVersion. UpdateDisconnected is reported only for update states whose
            // getValue exceeds UpdateInProgress's. States not listed in the switch end in Idle.
            String transferredVersion = bundle.getOverallTransferVersion();
            boolean updatePending = false;
            if ((transferredVersion != null)
                    && (!device.slowBundle.softwareVersion.equals(transferredVersion))) {
                updatePending = true;
            } else {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "transferredVersion :- " + transferredVersion);
                }
            }
            if (updatePending) {
                if ((bundle.updateState != null) && (DrakeBundle.UpdateState.UpdateInProgress.getValue() < bundle.updateState.getValue())) {

                    if (device.enablerConnectionState.gattState == ConnectionState.DISCONNECTED) {
                        return OtaState.UpdateDisconnected;
                    }
                }
                if (bundle.updateState == null) {
                    return OtaState.Unknown;
                }

                switch (bundle.updateState) {
                    case Ready:
                        return OtaState.UpdateReady;
                    case ReadyLowBattery:
                        return OtaState.UpdateLowBattery;
                    case NotReady:
                        return OtaState.UpdateNotReady;
                    case PeerNotReady:
                        return OtaState.Unknown;
                    case FailedToStart:
                        return OtaState.UpdateFailed;
                    case UpdateInProgress:
                        return OtaState.UpdateInProgress;
                    case SpecialUpdateInProgress:
                        return OtaState.UpdateInProgress;
                    case UpdateParticalDone:
                        return OtaState.UpdatePartialDone;
                }
            }
            return OtaState.Idle;
        } else {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Don't have Drake's current software versions.");
            }
            return OtaState.Unknown;
        }
    }

    /**
     * Pair state. The secondary is evaluated only when the primary's value is at least
     * TransferDisconnected's; otherwise the primary's state stands for both. Fixed priorities
     * follow: DownloadInProgress, TransferFailed, TransferInProgress, UpdateInProgress,
     * TransferReady. Failing those, the lower getValue wins. For example, if both are evaluated
     * and the primary is TransferReady while the secondary is UpdateInProgress, the result is
     * UpdateInProgress.
     */
    public OtaState getCurrentState(DrakeProduct.DrakePair pair) {
        OtaState state1 = getCurrentState(pair.getPrimaryDevice());
        OtaState state2 = state1;
        if (pair.getSecondaryDevice() == null) {
            return state1;
        }

        if (state1.getValue() >= OtaEnabled.OtaState.TransferDisconnected.getValue()) {
            state2 = getCurrentState(pair.getSecondaryDevice());
        }

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Primary device state :- " + state1 + " & Second device state :- " + state2);
        }
        if ((state1 == OtaState.DownloadInProgress) ||
                (state2 == OtaState.DownloadInProgress)) {
            return OtaState.DownloadInProgress;
        } else if ((state1 == OtaState.TransferFailed) ||
                (state2 == OtaState.TransferFailed)) {
            return OtaState.TransferFailed;
        } else if ((state1 == OtaState.TransferInProgress) ||
                (state2 == OtaState.TransferInProgress)) {
            return OtaState.TransferInProgress;
        } else if ((state1 == OtaState.UpdateInProgress) ||
                (state2 == OtaState.UpdateInProgress)) {
            return OtaState.UpdateInProgress;

        } else if ((state1 == OtaState.TransferReady) ||
                (state2 == OtaState.TransferReady)) {
            return OtaState.TransferReady;

        } else if ((state1 == OtaState.TransferReady) ||
                (state2 == OtaState.TransferReady)) {
            return OtaState.TransferReady;

        } else if (state2.getValue() < state1.getValue()) {
            return state2;
        } else {
            return state1;
        }

    }

    /**
     * These three checks read only the stored connectionState. A null device counts as none of the
     * three, and isDisconnected also covers DISCONNECTING.
     */
    public boolean isConnected(Device<?> device, Context context) {
        if (device == null) {
            return false;
        }
        return (device.connectionState == ConnectionState.CONNECTED);
    }

    public boolean isConnecting(Device<?> device, Context context) {
        if (device == null) {
            return false;
        }
        return (device.connectionState == ConnectionState.CONNECTING);
    }

    public boolean isDisconnected(Device<?> device, Context context) {
        if (device == null) {
            return false;
        }
        return (device.connectionState == ConnectionState.DISCONNECTED || device.connectionState == ConnectionState.DISCONNECTING);
    }


    /**
     * Returns true when both earpieces are known and either one is transferring or updating. A
     * lone earpiece gives false.
     */
    public boolean isOTARunning(Device<DrakeBundle> device, Context context) {
        boolean ret = false;
        if (device != null) {

            DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(context, device);
            if ((pair.getPrimaryDevice() != null) && (pair.getSecondaryDevice() != null)) {
                if ((pair.getPrimaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) ||
                        (pair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) ||
                        (pair.getSecondaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) ||
                        (pair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Settings travel over the primary earpiece's GATT link, so its gattState is returned. A pair
     * that has a secondary but no master, or has no primary, reports DISCONNECTED.
     */
    public ConnectionState getSettingsConnectionState(Context context, Device<?> device) {

        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(context, (Device) device);
        if (!pair.hasMaster() && (pair.getSecondaryDevice() != null) ||
                (!pair.hasMaster() && (pair.getSecondaryDevice() != null)) || (pair.getPrimaryDevice() == null)) {
            return ConnectionState.DISCONNECTED;
        }

        return pair.getPrimaryDevice().enablerConnectionState.gattState;
    }

    @Override
    public boolean isSettingsConnected(Context context, Device<?> device) {
        return getSettingsConnectionState(context, device) == ConnectionState.CONNECTED;

    }


    /**
     * The settings connection is opened to the primary earpiece only, while disconnectSettings
     * closes GATT on both.
     */
    @Override
    public void connectSettings(Context context, Device<?> device) {

        BluetoothServiceHelper.connect(context,
                new DrakeProduct.DrakePair(context, (Device) device).getPrimaryDevice(), GattEnabled.class);
    }

    public void disconnectSettings(Context context, Device<?> device) {
        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(context, (Device) device);
        BluetoothServiceHelper.disconnect(context,
                pair.getPrimaryDevice(), GattEnabled.class);
        BluetoothServiceHelper.disconnect(context,
                pair.getSecondaryDevice(), GattEnabled.class);
    }

    @Override
    public GaiaTransport getTransport() {
        return GaiaTransport.BT_MOTP;
    }
}
