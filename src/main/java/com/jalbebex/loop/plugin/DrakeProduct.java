/*
 * Handles one product made of two paired physical units (left and right) that are grouped under a
 * stored logical parent record. populateDevice turns bond, adapter and GATT broadcasts into
 * updates on the units' stored bundles, and it links the two units by role. It also runs a
 * firmware update as a chain of service intents: transfer on one unit and then the other,
 * validation of each, a commit on both, and UpdateDone once both reconnect. DrakePair rebuilds the
 * pair from storage at each step, so each state change is saved before the next pair is built.
 * getCurrentState folds those saved states into one OtaState, and getDeviceDetailCards builds the
 * detail screen.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrakeProduct extends BaseBleProduct<DrakeBundle> implements SettingsConnection, GaiaEnabled, GattEnabled, OtaEnabled {
    public static final byte DRAKE_FIRMWARE_FIRST_BYTE = (byte) 0xAD;
    public static final byte DRAKE_FIRMWARE_LAST_BYTE = (byte) 0xDA;

    /**
     * Offsets and sizes into an 18-byte firmware header: image type at index 1, a 4-byte payload
     * size at 2–5, a 4-byte CRC at 6–9, a 2-byte revision at 10–11 and a 4-byte language field at
     * 12–15.
     */
    public static final int DRAKE_FIRMWARE_HEADER_SIZE = 18;
    public static final int DRAKE_FIRMWARE_IMAGE_TYPE_INDEX = 1;
    public static final int DRAKE_FIRMWARE_PAYLOAD_INDEX = 2;
    public static final int DRAKE_FIRWMARE_PAYLOAD_SIZE = 4;
    public static final int DRAKE_FIRMWARE_REVISION_INDEX = 10;
    public static final int DRAKE_FIRMWARE_REVISION_SIZE = 2;
    public static final int DRAKE_FIRMWARE_LANGUAGE_INDEX = 12;
    public static final int DRAKE_FIRMWARE_LANGUAGE_SIZE = 4;
    public static final int DRAKE_FIRMWARE_CRC_INDEX = 6;
    public static final int DRAKE_FIRMWARE_CRC_SIZE = 4;

    /**
     * Every identifier here sits in the same service. populateDevice uses each identifier's
     * toString() as the key it looks up in the extras Bundle, so a characteristic value always
     * arrives under the string form of its identifier.
     */
    protected static final GattIdentifier mFirmwareRevisionId = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Firmware_Revision_String);
    protected static final GattIdentifier mSettingId = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Supported_Features_Settings_Characteristic);
    protected static final GattIdentifier mBatteryId = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Battery_Level);
    protected static final GattIdentifier mSoftwareId = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Revision_String);
    protected static final GattIdentifier mPeerMacAddress = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Peer_BT_Address_Characteristic);
    protected static final GattIdentifier mLanguage = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Language_String);
    protected static final GattIdentifier mBatteryLevel = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Battery_Check);
    protected static final GattIdentifier mOtaFileImageType = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Image_Type_Characteristic);
    protected static final GattIdentifier mOtaFileImageSize = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Image_Size_Characteristic);
    protected static final GattIdentifier mOtaErase = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Erase_Characteristic);
    protected static final GattIdentifier mOtaFileImage = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic);
    protected static final GattIdentifier mOtaFileImageCRC = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Transfer_Image_CRC_Characteristic);
    protected static final GattIdentifier mOtaFileValidateImage = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Validate_Image_Characteristic);

    protected static final GattIdentifier mOtaCommitImage = new GattIdentifier
            (BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Commit_Image_Characteristic);

    private static final String TAG = "LoopUI." + DrakeProduct.class.getSimpleName();
    private static final HashSet<String> sModelNames = Sets.newHashSet("Drake", "AppVerveOnes");

    /**
     * Scratch holder for the last peer address parsed in populateDevice. Because it is an instance
     * field, every call on the same product object shares it.
     */
    String tempBTAddress = null;

    /**
     * Starts empty and is replaced by the DeviceList singleton's list when a logical parent is
     * found fully disconnected. It is only read within that same step.
     */
    private CopyOnWriteArrayList<VerveDevice> deviceList = new CopyOnWriteArrayList<>();

    /**
     * The product name passed here is the same literal that getDrakeDevices filters on through
     * product_name. DrakeBundle is the bundle type that every cast in this class assumes.
     */
    public DrakeProduct() {
        super(DrakeBundle.class, "Drake", sModelNames );
    }

    /**
     * NO_WRAP keeps the value on one line, as an HTTP header value must be, and getBytes uses the
     * platform default charset.
     */
    public String getBasicAuthentication(){
        String authString = "YOUR_USERNAME:YOUR_PASSWORD";
        return Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Packs the settings into the bit layout defined by SettingsBitFieldSet and writes them to the
     * settings characteristic. The write is dropped with no error while this device's bundle shows
     * a transfer or an update in progress, so settings writes never interleave with firmware
     * traffic. The cast means the device must carry a DrakeBundle.
     */
    public static void sendSettingCommand(Context context, Device device, SettingBundle settings) {
        SettingsBitFieldSet parser = new SettingsBitFieldSet(context);
        if((((DrakeBundle) device.productBundle).transferState != DrakeBundle.TransferState.TransferInProgress) &&
                (((DrakeBundle) device.productBundle).updateState != DrakeBundle.UpdateState.UpdateInProgress)) {
            BluetoothServiceHelper.writeCharacteristic(context, device, BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Supported_Features_Settings_Characteristic, parser.getArray(settings));
        }
    }

    /**
     * Uses the same transfer and update guard as sendSettingCommand. When idle, it issues a write
     * with a null value to the language characteristic, and populateDevice parses any value that
     * comes back under the language key.
     */
    public static void readSettingCommand(Context context, Device device) {
        if((((DrakeBundle) device.productBundle).transferState != DrakeBundle.TransferState.TransferInProgress) &&
                (((DrakeBundle) device.productBundle).updateState != DrakeBundle.UpdateState.UpdateInProgress)) {
            BluetoothServiceHelper.writeCharacteristic(context, device, BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Language_String, null);
        }
    }

    /**
     * Unlike the two calls above, this one has no transfer or update guard. A null code is
     * skipped, and the code is sent as bytes in the platform default charset. A GATT_WRITE echo of
     * a 4-character code later becomes activeLanCode in populateDevice.
     */
    public static void sendLanguageSelectionCommand(Context context, Device<DrakeBundle> device, String mLangCode) {
        if(BuildConfig.DEBUG) Log.d(TAG, "sendLanguageSelectionCommand :- "+mLangCode);
        if (mLangCode != null) {
            BluetoothServiceHelper.writeCharacteristic(context, device,
                    BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Language_String,
                    mLangCode.getBytes());
        }
    }

    /**
     * Used when processing gatt messages or indications to take any extra action
     * for a product.
     */
    @Override
    protected void populateDevice(final Context context, Device<DrakeBundle> device, BluetoothDeviceDelegate delegate, Bundle extras) {
        // The broadcast's action is carried in the extras under discovery_action, and each branch
        // below keys off it. A null action matches none of the specific branches, which leaves
        // only the trailing steps that run on every call: the alerting reset and the parent-state
        // refresh. index stays 0 and selects the first byte of the battery-check value.
        String action = extras.getString("discovery_action", null);
        int index = 0;
        byte[] val;
        Log.i(TAG,"in PopulateDevice with action :-"+action);
        // Once bonding finishes, a unit that is not yet under a logical parent is joined with any
        // stored record whose saved peerAddress equals this unit's address, meaning the other unit
        // had already named this one as its peer.
        if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int state = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            if (state == BluetoothDevice.BOND_BONDED) {
                if (!device.hasLogicalParent()) {
                    // Every stored record with product_name Drake is scanned, including this
                    // unit's own record. Its peerAddress would only match if it named itself.
                    List<Device<DrakeBundle>> devices = getDrakeDevices(context);
                    for(Device<DrakeBundle> readDevice : devices) {
                        Log.i(TAG,"inside populate before calling merge :");
                        Log.i(TAG,"PEER ADDRESS"+readDevice.productBundle.peerAddress);
                        Log.i(TAG,"DEVICE SPECIFIC ID : "+device.productSpecificId);
                        if(device.productSpecificId.equals(readDevice.productBundle.peerAddress)){
                            // mergeDevices acts only while this unit's parent_id is null or 0.
                            // After the first match it has a parent, so any further match in this
                            // loop changes nothing.
                            mergeDevices(context, device, readDevice);
                        }
                    }
                }
            }
        } else if ("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED".equals(action) ||
                "com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action) ||
                "com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)) {
            // Connect events, change notifications and write confirmations share one handler. The
            // OTA keys below form an else-if chain, so one call acts on at most one OTA step. The
            // battery, peer, language, settings and version keys are each checked on their own.
            Log.d(TAG, "GATT Connected with: " + extras.toString());
            if(extras.containsKey(mBatteryId.toString())) {
                val = extras.getByteArray(mBatteryId.toString());
                if(BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, "Battery ID:-");
                    Log.d(TAG, Arrays.toString(val));
                    Log.i(TAG,"Battery for : "+GattIdentifier.prettyValue(val)+device.productSpecificId);
                }
                // The first byte is read unsigned and clamped to 0–100 before scaling. For
                // example, a byte of 75 gives 0.75, and 0xC8 (200) is clamped to 100 and gives
                // 1.0.
                float batteryLevel = (Math.max(0, Math.min(val[0]&0xFF, 100)) / 100.0f);
                Float previousBatteryLevel = device.fastBundle.batteryLevel == null ? 0.0f : device.fastBundle.batteryLevel;
                Log.d(TAG, "old battery level: " + previousBatteryLevel);
                Log.d(TAG, "new battery level: " + batteryLevel);
                // The new level is stored in the fast bundle but not saved in this step.
                // previousBatteryLevel only feeds the log, where a missing old value shows as 0.
                device.fastBundle.batteryLevel = batteryLevel;
            }
            // This is the start of the OTA transfer chain, and each device reply triggers the next
            // service action only while transferState is TransferInProgress. The image-type reply
            // starts TRANSFER_IMAGE_SIZE, the size reply starts OTA_INITIATE_ERASE, the erase
            // notification starts TRANSFER_IMAGE_CRC, and the CRC reply starts TRANSFER_IMAGE. If
            // the state has moved on, for example to Failed, the chain stops here.
            if(extras.containsKey(mOtaFileImageType.toString())) {
                val = extras.getByteArray(mOtaFileImageType.toString());
                if(BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, " ota file image type response,"+Arrays.toString(val)
                            + " state:- "+device.productBundle.transferState);
                }
                // Replies that arrive after a failure or a low-battery demotion are logged and
                // dropped, so no further step is sent.
                if(device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    if(BuildConfig.DEBUG) Log.d(TAG,"start transfer image size");
                    // This is the service-start pattern used throughout the class. On API 26 and
                    // later, the bluetooth service class is resolved by name and started with
                    // startForegroundService, because that release limits background service
                    // starts. If the class cannot be loaded, the step is only logged. Older
                    // releases address the service through SERVICE_COMPONENT with startService.
                    // The target unit is passed as a delegate built from its address.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_SIZE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_SIZE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent);
                    }
                }
            }else if(extras.containsKey(mOtaFileImageSize.toString())) {
                // The size has been acknowledged, so the service is asked to erase before any
                // image data is sent.
                val = extras.getByteArray(mOtaFileImageSize.toString());
                if(BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, " otafile image size response:-"+Arrays.toString(val)
                            + " state:- "+device.productBundle.transferState);
                }
                if(device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    if(BuildConfig.DEBUG) Log.d(TAG,"start transfer image size");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_INITIATE_ERASE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_INITIATE_ERASE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent);
                    }
                }
            }else if("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action)
                    && extras.containsKey(mOtaErase.toString())){
                // Only a notification (GATT_CHANGED) on the erase characteristic advances the
                // chain. A write echo on the same key falls to the next branch and is only logged.
                val = extras.getByteArray(mOtaErase.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, " ota file erase notification:- " + Arrays.toString(val)
                            + " state:- "+device.productBundle.transferState);
                }
                if(device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_CRC");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE_CRC");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent);
                    }
                }
            }else if("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)
                    && extras.containsKey(mOtaErase.toString())){
                // An erase write confirmation is only logged. The chain waits for the erase
                // notification above.
                val = extras.getByteArray(mOtaErase.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, " otafile erase response:- " + Arrays.toString(val)
                            + " state:- "+device.productBundle.transferState);
                }
            }else if(extras.containsKey(mOtaFileImageCRC.toString())) {
                // The CRC has been acknowledged, so the image itself is sent next.
                val = extras.getByteArray(mOtaFileImageCRC.toString());
                if (BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, " otafile image CRC response:-" + Arrays.toString(val) + " state:- "
                            + device.productBundle.transferState);
                }
                if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                    if(BuildConfig.DEBUG) Log.d(TAG,"successful transfer CRC procedure");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_IMAGE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                        context.startService(intent);
                    }
                }
            }else if(extras.containsKey(mOtaFileImage.toString())){
                // Replies during the image transfer do not advance the chain here, because
                // progress is handled in the TASK_PROGRESS block further down.
                val = extras.getByteArray(mOtaFileImage.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, "device:- "+device.productSpecificId+" and  otafile image response:-" + Arrays.toString(val)
                            + " state:- "+device.productBundle.transferState);
                }
                // If the GATT link is no longer CONNECTED, the transfer is marked Failed and
                // saved. That state also stops every later step of the chain, since each step
                // checks for TransferInProgress.
                if(device.enablerConnectionState.gattState == ConnectionState.CONNECTED) {
                    if (device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "successful transfer image procedure");
                    }
                }else{
                    Log.d(TAG,"device is disconnected so can not transfer data");
                    // Saving only bundle_product writes the Failed state without touching the
                    // other stored columns.
                    device.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    device.save(context, "bundle_product");
                }
            }else if("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action)
                    && extras.containsKey(mOtaFileValidateImage.toString())){
                // This is the validation result notification. It is acted on only while
                // validationState is InProgress, which the TASK_PROGRESS block sets once this
                // unit's transfer reaches 100%.
                val = extras.getByteArray(mOtaFileValidateImage.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, " ota file validation notification:- " + Arrays.toString(val)
                            + " state:- "+device.productBundle.validationState);
                }
                if(device.productBundle.validationState == DrakeBundle.ValidationState.InProgress){
                    boolean validate_error = false;
                    // Which first byte means success depends on the unit's software version. When
                    // VersionUtil.versionIsNewer(softwareVersion, "00.39") holds, any byte other
                    // than 1 is an error; otherwise any byte other than 0 is an error.
                    if(VersionUtil.versionIsNewer(device.slowBundle.softwareVersion, "00.39")) {
                        Log.d(TAG, "Running lesser version for validation image fix " + device.slowBundle.softwareVersion);
                        // Only val[0] is examined, so longer replies are judged by their first
                        // byte alone.
                        if (val[0] != 1){
                            validate_error = true;
                        }
                    }else {
                        if (val[0] != 0){
                            validate_error = true;
                        }
                    }
                    // On failure, only this unit is marked failed, and the pair is built just for
                    // the notification. On success, the Completed state is saved before DrakePair
                    // reloads both records, so the reloaded copy of this unit already reads
                    // Completed.
                    DrakePair pair = null;
                    if (validate_error){
                        // Once saved as failed, getCurrentState reports TransferFailed for this
                        // unit, because its transfer is TransferDone and its validation is failed.
                        device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                        device.save(context, "bundle_product");
                        pair = new DrakePair(context, device);
                    }else {
                        if(BuildConfig.DEBUG) Log.d(TAG,"image validation is completed");
                        device.productBundle.validationState = DrakeBundle.ValidationState.Completed;
                        device.save(context, "bundle_product");
                        pair = new DrakePair(context, device);
                        // These branches do the readiness bookkeeping. If this unit is the pair's
                        // secondary, it and the reloaded secondary are set Ready. Otherwise, when
                        // the primary has Completed, this unit and the primary are set Ready. When
                        // the two units validate one after the other, the second to finish finds
                        // the first already Ready in storage, so the commit test below passes only
                        // for that second one.
                        if ((pair.getSecondaryDevice() != null) && (pair.getSecondaryDevice()._id.equals(device._id)) &&
                                (pair.getSecondaryDevice().productBundle.validationState ==
                                        DrakeBundle.ValidationState.Completed)) {
                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "Update Ready on Second device");
                            // The in-memory device and the pair's secondary are separate objects
                            // for the same row, so both are updated. Only the pair entry is saved
                            // here, and the device is saved after the branches.
                            device.productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            pair.getSecondaryDevice().productBundle.updateState =
                                    DrakeBundle.UpdateState.Ready;
                            pair.getSecondaryDevice().save(context, "bundle_product");
                        } else if ((pair.getPrimaryDevice() != null) &&
                                (pair.getPrimaryDevice().productBundle.validationState ==
                                        DrakeBundle.ValidationState.Completed)) {
                            if (BuildConfig.DEBUG) Log.d(TAG,"Update Ready on Primary device");
                            device.productBundle.updateState = DrakeBundle.UpdateState.Ready;
                            pair.getPrimaryDevice().productBundle.updateState =
                                    DrakeBundle.UpdateState.Ready;
                            pair.getPrimaryDevice().save(context, "bundle_product");
                        }
                        // This save makes this unit's Ready state persist even when it is not the
                        // pair entry that was saved above.
                        device.save(context, "bundle_product");

                        if(BuildConfig.DEBUG) {
                            Log.d(TAG,"Primary Update status:- "+
                                    pair.getPrimaryDevice().productBundle.updateState);
                            Log.d(TAG,"Secondary update status :- "+
                                    pair.getSecondaryDevice().productBundle.updateState);
                        }
                        // The commit starts only when both pair entries read Ready and neither
                        // GATT link is DISCONNECTED. All three records move to UpdateInProgress
                        // and are saved before the commit intents go out. From then on, the guards
                        // in sendSettingCommand and readSettingCommand block settings traffic. The
                        // primary is sent its commit first, then the secondary.
                        if(pair.getPrimaryDevice() != null && pair.getPrimaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED &&
                                pair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready &&
                                pair.getSecondaryDevice() != null && pair.getSecondaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED &&
                                pair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.Ready){

                            // Both units are set to UpdateInProgress up front. When the commit
                            // write confirmations come back, neither unit still reads Ready, so
                            // the chained commit in the commit branch does not send a second
                            // commit.
                            pair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            pair.getPrimaryDevice().save(context, "bundle_product");
                            pair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            pair.getSecondaryDevice().save(context, "bundle_product");
                            device.productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                            device.save(context, "bundle_product");
                            if (BuildConfig.DEBUG) Log.d(TAG,"ota commit message for primary device :- "+pair.getPrimaryDevice().productSpecificId);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                    context.startForegroundService(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                context.startService(intent);
                            }
                            if (BuildConfig.DEBUG) Log.d(TAG,"ota commit message for secondary device :- "+pair.getSecondaryDevice().productSpecificId);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                    context.startForegroundService(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                context.startService(intent);
                            }
                            // This is the status code handed to OtaService for the commit phase.
                            // The ACL-disconnect path below sets 0 when a transfer is abandoned.
                            OtaService.setOTAStatus(2);
                        }else if(pair.getPrimaryDevice() != null && pair.getPrimaryDevice().enablerConnectionState.gattState == ConnectionState.DISCONNECTED ||
                                pair.getSecondaryDevice() != null && pair.getSecondaryDevice().enablerConnectionState.gattState == ConnectionState.DISCONNECTED){
                            // If either unit's GATT link is DISCONNECTED at this point, validation
                            // is marked failed on this unit and on whichever pair entry shares its
                            // _id.
                            device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                            device.save(context, "bundle_product");
                            // The pair entry chosen is the one matching this unit, so the failed
                            // state is written through both the device object and the pair object
                            // for the same row.
                            if (pair.getPrimaryDevice()._id.equals(device._id)) {
                                pair.getPrimaryDevice().productBundle.validationState = DrakeBundle.ValidationState.failed;
                                pair.getPrimaryDevice().save(context, "bundle_product");
                            }else {
                                pair.getSecondaryDevice().productBundle.validationState = DrakeBundle.ValidationState.failed;
                                pair.getSecondaryDevice().save(context, "bundle_product");
                            }
                        }
                    }
                    // OtaService receives the pair built above whether validation failed or
                    // succeeded.
                    sendOtaNotification(context, pair);
                }

            }else if("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)
                    && extras.containsKey(mOtaFileValidateImage.toString())){
                // This is the write confirmation for the validate request. A first byte of 1 means
                // the unit accepted it, and the service is sent ACTION_OTA_VALIDATE_RESPONSE; any
                // other byte marks validation failed at once. The actual pass or fail result
                // arrives later as the notification handled above.
                val = extras.getByteArray(mOtaFileValidateImage.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, " otafile validation response:- " + Arrays.toString(val)
                            + " state:- "+device.productBundle.validationState);
                }
                if(device.productBundle.validationState == DrakeBundle.ValidationState.InProgress){
                    // A failure here is saved but sends no OTA notification in this branch. The
                    // state shows up the next time getCurrentState runs.
                    if(val[0] != 1){
                        device.productBundle.validationState = DrakeBundle.ValidationState.failed;
                        device.save(context, "bundle_product");
                    }else {
                        if(BuildConfig.DEBUG) Log.d(TAG,"successful ota file validation started");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_VALIDATE_RESPONSE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                                context.startForegroundService(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_VALIDATE_RESPONSE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startService(intent);
                        }
                    }

                }

            }else if("com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)
                    && extras.containsKey(mOtaCommitImage.toString())){
                // This is the commit write confirmation. A first byte of 1 while UpdateInProgress
                // forwards ACTION_OTA_UPDATE_RESPONSE to the service. Separately, if the other
                // unit still reads only Ready, it is moved to UpdateInProgress and sent its own
                // commit, so one confirmed commit pulls the peer along.
                val = extras.getByteArray(mOtaCommitImage.toString());
                if(BuildConfig.DEBUG && val != null){
                    Log.d(TAG, " ota file commit response:- " + Arrays.toString(val)
                            + " state:- "+device.productBundle.updateState);
                }
                if(device.productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress){
                    // Any other first byte, or a state other than UpdateInProgress, skips the
                    // forward but still runs the peer check below.
                    if(val[0] == 1){
                        Log.d(TAG,"Firmware upgrade process is started");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_UPDATE_RESPONSE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                                context.startForegroundService(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_UPDATE_RESPONSE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(device.productSpecificId));
                            context.startService(intent);
                        }
                    }
                }
                // The pair is rebuilt from storage. Which branch runs depends on whether this unit
                // is stored as the primary or the secondary.
                DrakePair pair = new DrakePair(context, device);
                // The first branch applies when this unit is the primary and the secondary still
                // reads Ready. The second applies when this unit is the secondary and the primary
                // still reads Ready.
                if (pair.getPrimaryDevice()._id.equals(device._id) &&
                        (pair.getSecondaryDevice() != null) &&
                        (pair.getSecondaryDevice().productBundle.updateState ==
                                DrakeBundle.UpdateState.Ready)) {

                    // The state is saved before the commit intent, so a quick confirmation from
                    // the peer finds it already in UpdateInProgress and does not loop back to this
                    // unit.
                    pair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                    pair.getSecondaryDevice().save(context, "bundle_product");
                    Log.d(TAG, "start commit on secondary device :- " + pair.getSecondaryDevice().productSpecificId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                        context.startService(intent);
                    }

                } else if (pair.getSecondaryDevice()._id.equals(device._id) &&
                        (pair.getPrimaryDevice().productBundle.updateState ==
                                DrakeBundle.UpdateState.Ready)) {
                    // This mirrors the branch above with the roles swapped.
                    pair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateInProgress;
                    pair.getPrimaryDevice().save(context, "bundle_product");
                    Log.d(TAG, "start commit on primary device :- " + pair.getPrimaryDevice().productSpecificId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                            context.startForegroundService(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                        intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                        context.startService(intent);
                    }
                }
                // Persists this unit's product bundle after the commit handling, whichever branch
                // ran.
                device.save(context, "bundle_product");

            }

            // This is the battery-check flag. A first byte of 1 sets batteryCheck to true, and any
            // other value sets it to false. getCurrentState returns TransferLowBattery for a
            // pending transfer while the flag is false. Unlike the GATT_READ path, this branch
            // does not save the flag.
            if(extras.containsKey(mBatteryLevel.toString())) {
                val = extras.getByteArray(mBatteryLevel.toString());
                if(BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, "Battery level:-");
                    Log.d(TAG, Arrays.toString(val));
                }
                if(val[index]==1){
                    device.fastBundle.batteryCheck = true;
                }else{
                    device.fastBundle.batteryCheck = false;
                }
            }

            // The peer characteristic names the other unit. The pretty-printed value is cut to the
            // text after the first '[' and ending one character before the first ']', and then
            // spaces become colons. The result is stored both as peerSpecificId and as the
            // bundle's peerAddress, which the bond-state branch matches against.
            if (extras.containsKey(mPeerMacAddress.toString())) {
                GattIdentifier ptr = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Peer_BT_Address_Characteristic);
                val = extras.getByteArray(mPeerMacAddress.toString());
                // prettyValue is static on GattIdentifier, so the fresh identifier built just
                // above does not affect the result.
                tempBTAddress = ptr.prettyValue(val);
                tempBTAddress = tempBTAddress.substring(tempBTAddress.indexOf("[")+1,tempBTAddress.indexOf("]")-1);
                tempBTAddress = tempBTAddress.replace(" ",":");
                // The friendly name is recomputed before the save, so the saved column list
                // includes it together with the peer id and the bundle.
                device.peerSpecificId = tempBTAddress;
                device.productBundle.peerAddress = device.peerSpecificId;
                device.friendlyName = getFriendlyName(context, device);
                device.save(context, new String[]{"peer_specific_id", "connect_state", "bundle_product", "friendly_name"});

                // Make sure a device entry exists for the peer address
                getOrCreateDeviceForProductSpecificId(context.getContentResolver(), device.peerSpecificId).save(context);
                Log.i(TAG,"PEER Device address : "+device.peerSpecificId);
                // This loop scans all stored records for the peer. A match that is disconnected,
                // or has no state yet, makes this unit Primary and the peer Secondary, joins them
                // under one logical parent, and starts a GATT connection to the peer at priority
                // 100. A connected or connecting match counts only if it already has a nonzero
                // parent_id.
                int count = 0;
                List<Device<DrakeBundle>> devices = getDrakeDevices(context);
                for(Device<DrakeBundle> readDevice : devices) {
                    // If peer specific id matches the device id, lets create new association and connect to peerId
                    if(((readDevice.connectionState == ConnectionState.DISCONNECTED) || (readDevice.connectionState == null)) && (readDevice.productSpecificId.equals(tempBTAddress))){
                        // Set primary and secondary roles for both devices
                        device.productBundle.role = DrakeBundle.Role.Primary;
                        device.save(context, "bundle_product");
                        readDevice.productBundle.role = DrakeBundle.Role.Secondary;
                        readDevice.save(context, "bundle_product");

                        //Connect both devices
                        mergeDevices(context, device, readDevice);
                        Log.i(TAG,"A1111 Initiating connection with 2nd device  "+tempBTAddress);
                        // The roles are saved before the connect request, so when the peer's own
                        // events arrive, DrakePair orders the two units by the stored roles.
                        BluetoothServiceHelper.connect(context, readDevice, GattEnabled.class, 100);
                        count++;
                    }else if(readDevice.connectionState == ConnectionState.CONNECTED || readDevice.connectionState == ConnectionState.CONNECTING) {
                        // Peer is already connected or connecting and associated
                        if(readDevice.productSpecificId.equals(tempBTAddress)){
                            // A connected peer with parent_id 0 is skipped, so it does not count
                            // as found and can still lead to the toast below.
                            if (readDevice.parent_id == 0) {
                                continue;
                            }
                            count++;
                        }
                    }
                }
                // With no counted match, only a long toast is shown, and nothing set above is
                // rolled back.
                if(count == 0){
                    Toast.makeText(context, "Unable to find the Peer to connect, cleaning the BLE connection!", Toast.LENGTH_LONG).show();
                }
            }

            // A language reply that is not a write echo, when longer than 10 characters, is
            // fixed-width. Characters 0–3 are the active code, 4–5 the model, 6–7 and 8–9 the
            // active language version joined by a dot, and the rest a run of 4-character supported
            // codes. A reply of 10 characters or fewer clears the active code, the version and the
            // list, but leaves the model alone.
            if(extras.containsKey(mLanguage.toString()) && !"com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)) {
                val = extras.getByteArray(mLanguage.toString());
                GattIdentifier.prettyValue(val);
                String previousNotificationLanCode = GattIdentifier.byteaToString(val);
                if(BuildConfig.DEBUG) Log.d(TAG, "Language :-"+previousNotificationLanCode);
                if ((previousNotificationLanCode != null) && (previousNotificationLanCode.length() > 10)) {
                    // Characters past the first 10 are used only for the supported list. The
                    // active code, model and version come from the first 10 alone.
                    String languageCode = previousNotificationLanCode.substring(0, 10);
                    device.productBundle.activeLanCode = languageCode.substring(0,4);
                    device.productBundle.model = languageCode.substring(4,6);
                    device.productBundle.currentActiveLanversion =
                            languageCode.substring(6,8)+"."+languageCode.substring(8,10);
                    String supportedLangCode = previousNotificationLanCode.substring(10);
                    // Every match of the first string resource is replaced with the second before
                    // the list is cut. replaceAll treats the first resource as a regular
                    // expression.
                    supportedLangCode = supportedLangCode.replaceAll(context.getResources().getString(R.string.wrong_spanish), context.getResources().getString(R.string.correct_spanish));
                    // For a 22-character reply, 12 characters remain and give three codes. A
                    // remainder of 13 would fail the modulo-4 check and set the supported list to
                    // null.
                    if((supportedLangCode!=null) && ((supportedLangCode.length()%4)==0)){
                        int number = supportedLangCode.length()/4;
                        String[] readCodes = new String[number];
                        for(int i=0; i<number;i++){
                            readCodes[(i)] = supportedLangCode.substring(i*4, i*4+4);
                        }
                        device.productBundle.supportedLanCode = readCodes;
                    }else {
                        if(BuildConfig.DEBUG) Log.d(TAG, "Failed to get proper language response");
                        device.productBundle.supportedLanCode =  null;
                    }
                } else {
                    device.productBundle.activeLanCode = null;
                    device.productBundle.currentActiveLanversion = null;
                    device.productBundle.supportedLanCode =  null;
                }
            }else if(extras.containsKey(mLanguage.toString())) {
                // On a write echo, only a bare 4-character code is accepted, which matches what
                // sendLanguageSelectionCommand writes. Other lengths leave the active code
                // unchanged. Neither language path saves the bundle on its own.
                val = extras.getByteArray(mLanguage.toString());
                String previousNotificationLanCode = GattIdentifier.byteaToString(val);
                if ((previousNotificationLanCode != null) && (previousNotificationLanCode.length() == 4)) {
                    device.productBundle.activeLanCode = previousNotificationLanCode;
                }
            }

            // The settings bits are unpacked into the product bundle using the same field map that
            // sendSettingCommand packs with, and then saved. For a unit already under a logical
            // parent, readSettingCommand follows, with the same transfer and update guard.
            if (extras.containsKey(mSettingId.toString())) {
                SettingsBitFieldSet parser = new SettingsBitFieldSet(context);
                val = extras.getByteArray(mSettingId.toString());
                parser.arrayToBundle(val, device.productBundle);
                device.save(context, "bundle_product");
                if(device.hasLogicalParent()){
                    readSettingCommand(context, device);
                }
            }
            // Each 4-byte group yields one object version, taken from its bytes 2 and 3 printed as
            // two-digit hex.
            if (extras.containsKey(mFirmwareRevisionId.toString())) {
                val = extras.getByteArray(mFirmwareRevisionId.toString());
                // Leftover bytes past a multiple of 4 are dropped, so 10 bytes give two entries.
                // An empty value gives an empty array, which getCurrentState treats as Unknown.
                String[] objectVersions = new String[val.length / 4];
                for (int index_i = 0; index_i < objectVersions.length; index_i++) {
                    int offset = index_i * 4;
                    // For example, a group ending in 0x01 0x2A gives "01.2A". %02X on a negative
                    // byte prints its unsigned form, so 0xAD gives "AD".
                    objectVersions[index_i] = String.format("%02X.%02X", val[offset + 2], val[offset + 3]);
                }
                device.productBundle.currentObjectVersions = objectVersions;
            }
            // The software string is comma-separated. Field 0 is the model and field 1 the
            // language, both set only when there are at least 2 fields; field 2 is the version and
            // field 3 the build type.
            if (extras.containsKey(mSoftwareId.toString())) {
                val = extras.getByteArray(mSoftwareId.toString());

                // The bytes are decoded with the platform default charset. A value with no comma
                // gives a single field, so nothing is set from it.
                String[] softwareParts = new String(val).split(",");

                String softwareVersion = null;
                if(softwareParts.length > 1) {
                    device.productBundle.setModel(softwareParts[0].trim());
                    device.productBundle.setLanguage(softwareParts[1].trim());
                }
                if(softwareParts.length > 2) {
                    softwareVersion = softwareParts[2].trim();
                }

                if(softwareParts.length > 3) {
                    device.productBundle.setBuildType(softwareParts[3].trim());
                }

                // A version that differs from the stored slowBundle value raises a local
                // device_version_updated broadcast. The comparison happens before the stored value
                // is replaced below, so listeners see the change only once.
                if((softwareVersion != null) && !softwareVersion.equals(device.slowBundle.softwareVersion)) {
                    Intent intent = new Intent();
                    intent.setAction("device_version_updated");
                    intent.putExtra("com.jalbebex.loop.extra.DEVICE_ID", device.productSpecificId);
                    intent.putExtra("device_version", softwareVersion);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }


                // The stored version comes from the pretty-printed value after the first ']', not
                // from the comma fields.
                String rawVersion = GattIdentifier.prettyValue( val );
                if(BuildConfig.DEBUG) Log.d(TAG, "Got version: " + rawVersion.substring(rawVersion.indexOf("]")+1));
                String tempVer = rawVersion.substring(rawVersion.indexOf("]")+1);

                if ((tempVer != null)) {
                    tempVer = tempVer.trim();
                    //Get appropriate version
                    if(tempVer.length() <= 2){
                        device.slowBundle.softwareVersion = "00."+tempVer;
                    }else if(tempVer.length() > 2){
                        device.slowBundle.softwareVersion = tempVer.substring(0, tempVer.length()-2)+"."+ tempVer.substring(tempVer.length()-2, tempVer.length());
                    }
                    device.save(context, "bundle_slow");

                }
            }

        }else if("com.jalbebex.loop.bluetoothservice.action.GATT_READ".equals(action)) {
            // Reads, as opposed to notifications, of the battery check also gate the transfer. A
            // value other than 1 turns an active TransferInProgress into ReadyLowBattery. Both the
            // fast bundle and the product bundle are saved.
            if (BuildConfig.DEBUG) Log.d(TAG,"Gatt action read completed " + extras.toString());
            if (extras.containsKey(mBatteryLevel.toString())) {
                val = extras.getByteArray(mBatteryLevel.toString());
                if(BuildConfig.DEBUG && val != null) {
                    Log.d(TAG, "battery level:-");
                    Log.d(TAG, Arrays.toString(val));
                }
                // As in the notification branch, only the first byte is checked, and a value of
                // exactly 1 means the check passed.
                if (val[index] == 1) {
                    device.fastBundle.batteryCheck = true;
                    if(device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) {
                        if(BuildConfig.DEBUG) Log.d(TAG,"device state is transfer in progress");
                    }
                } else {
                    device.fastBundle.batteryCheck = false;
                    if(device.productBundle.transferState == DrakeBundle.TransferState.TransferInProgress){
                        // Demoting the state stops the GATT transfer chain above, because every
                        // step there requires TransferInProgress.
                        device.productBundle.transferState = DrakeBundle.TransferState.ReadyLowBattery;
                    }
                }
                device.save(context, "bundle_fast", "bundle_product");
            }
            // A read accepts both forms. A bare 4-character code sets only the active language,
            // and a reply over 10 characters is split as in the notification branch.
            if(extras.containsKey(mLanguage.toString())) {
                val = extras.getByteArray(mLanguage.toString());
                String previousNotificationLanCode = GattIdentifier.byteaToString(val);
                Log.d(TAG,"checking langauge :- "+previousNotificationLanCode);
                // Unlike the notification branch, a supported list whose length is not a multiple
                // of 4 keeps the previous list here, and short replies change nothing.
                if ( (previousNotificationLanCode != null) && (previousNotificationLanCode.length() == 4)) {
                    device.productBundle.activeLanCode = previousNotificationLanCode;
                } else if ((previousNotificationLanCode != null) && (previousNotificationLanCode.length() > 10)) {
                    String languageCode = previousNotificationLanCode.substring(0, 10);
                    device.productBundle.activeLanCode = languageCode.substring(0,4);
                    device.productBundle.model = languageCode.substring(4,6);
                    device.productBundle.currentActiveLanversion =
                            languageCode.substring(6,8)+"."+languageCode.substring(8,10);
                    String supportedLangCode = previousNotificationLanCode.substring(10);

                    supportedLangCode = supportedLangCode.replaceAll(context.getResources().getString(R.string.wrong_spanish), context.getResources().getString(R.string.correct_spanish));
                    if((supportedLangCode!=null) && ((supportedLangCode.length()%4) == 0)){
                        int number = supportedLangCode.length()/4;
                        String[] readCodes = new String[number];
                        for(int i=0; i<number;i++){
                            readCodes[(i)] = supportedLangCode.substring(i*4, i*4+4);
                        }
                        device.productBundle.supportedLanCode =  readCodes;
                    }
                }
            }
        }else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // On an adapter disconnect, both this unit's state and its peer-connection state
            // become DISCONNECTED.
            int connectionState = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    Integer.MIN_VALUE);
            if (BuildConfig.DEBUG) Log.d(TAG,"device "+device.productSpecificId+" state :- "+connectionState);
            // Other adapter states, such as connecting or connected, change nothing here. The
            // parent refresh at the end still runs.
            if(connectionState == BluetoothAdapter.STATE_DISCONNECTED){
                Log.i(TAG,"Disconnected device id : "+device.productSpecificId);
                device.connectionState = ConnectionState.DISCONNECTED;
                Log.i(TAG, "OnDisconnect : "+device.productSpecificId);
                device.productBundle.peerConnectionState = ConnectionState.DISCONNECTED;

                // A unit that is neither a logical parent nor under one is removed entirely by
                // deleteDevice: it is disconnected, unpaired and its record deleted. Members of a
                // pair are kept, and only their connect_state is saved.
                if(!device.isLogicalParent() && !device.hasLogicalParent()){
                    deleteDevice(device, this, context);

                }
                device.save(context, "connect_state");
            }
        }

        // This handles reconnection after a commit. When both units are GATT CONNECTED and both
        // still read UpdateInProgress, the update is treated as finished and all three records
        // move to UpdateDone before the notification. A connect of only one unit leaves the states
        // unchanged.
        if ("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED".equals(action)) {
            DrakePair pair = new DrakePair(context, device);
            if ((pair.getPrimaryDevice() != null) && (pair.getSecondaryDevice() != null)) {
                if(BuildConfig.DEBUG) {
                    Log.d(TAG,"Pri gatt state:- "+pair.getPrimaryDevice().enablerConnectionState.gattState);
                    Log.d(TAG,"Pri Update state:- "+pair.getPrimaryDevice().productBundle.updateState);
                    Log.d(TAG,"sec gatt state:- "+pair.getSecondaryDevice().enablerConnectionState.gattState);
                    Log.d(TAG,"sec update state:- "+pair.getSecondaryDevice().productBundle.updateState);
                }
                // All four conditions must hold. A single unit reconnecting leaves the pair in
                // UpdateInProgress until its peer also reconnects.
                if(pair.getPrimaryDevice().enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                        pair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress &&
                        pair.getSecondaryDevice().enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                        pair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) {
                    if(BuildConfig.DEBUG) Log.d(TAG,"update status as done");
                    pair.getPrimaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    pair.getSecondaryDevice().productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    pair.getPrimaryDevice().save(context, "bundle_product");
                    pair.getSecondaryDevice().save(context, "bundle_product");
                    device.productBundle.updateState = DrakeBundle.UpdateState.UpdateDone;
                    device.save(context, "bundle_product");
                    val = extras.getByteArray(mSoftwareId.toString());
                    String rawVersion = GattIdentifier.prettyValue( val );
                    rawVersion.substring(rawVersion.indexOf("]")+1);
                    sendOtaNotification(context, pair);

                }
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            // A link drop during the transfer phase fails the transfer on both units, notifies
            // OtaService and resets its status to 0. The transfer phase means either unit is
            // TransferInProgress but not yet UpdateInProgress.
            DrakePair pair = new DrakePair(context, device);
            Device<DrakeBundle> primaryDevice = pair.getPrimaryDevice();
            Device<DrakeBundle> secondaryDevice = pair.getSecondaryDevice();
            if ((primaryDevice != null) && (secondaryDevice != null)) {
                // A drop during the commit phase is left alone here, because UpdateInProgress
                // excludes it. The GATT_CONNECTED check above is what later moves such units to
                // UpdateDone.
                boolean isOtaInProgress =
                        ((primaryDevice.productBundle != null && primaryDevice.productBundle.transferState
                                == DrakeBundle.TransferState.TransferInProgress &&  primaryDevice.productBundle.updateState
                                != DrakeBundle.UpdateState.UpdateInProgress)) || ((secondaryDevice.productBundle != null && secondaryDevice.productBundle.transferState
                                == DrakeBundle.TransferState.TransferInProgress &&  secondaryDevice.productBundle.updateState
                                != DrakeBundle.UpdateState.UpdateInProgress));
                Log.d(TAG, "ACL disconnected ota status :- " + isOtaInProgress);
                if (isOtaInProgress) {

                    // Both units are failed even if only one was transferring, because the update
                    // needs both images.
                    primaryDevice.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    primaryDevice.save(context, "bundle_product");
                    secondaryDevice.productBundle.transferState = DrakeBundle.TransferState.Failed;
                    secondaryDevice.save(context, "bundle_product");
                    sendOtaNotification(context, pair);
                    OtaService.setOTAStatus(0);
                }
            }
        } else if("com.jalbebex.loop.bluetoothservice.action.ACTION_OTA_STATE_CHANGE".equals(action)) {
            // This only forwards the pair to OtaService, and only when both units are known.
            DrakePair pair = new DrakePair(context, device);
            Device<DrakeBundle> primaryDevice = pair.getPrimaryDevice();
            Device<DrakeBundle> secondaryDevice = pair.getSecondaryDevice();
            if ((primaryDevice != null) && (secondaryDevice != null)) {
                sendOtaNotification(context, pair);
            }

        }

        DrakePair pair = null;
        // This block tracks transfer progress for one object type. A non-negative progress updates
        // that object's entry in pendingTransfers when one exists, and a negative value fails the
        // transfer. The notification at the end is always sent, and the pair is built there if the
        // 100% path did not build it.
        if("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS".equals(action)) {
            int progress = extras.getInt("progress");
            byte obtype = extras.getByte("object");
            if(BuildConfig.DEBUG) {
                Log.d(TAG, "pendingTransfers :-" + device.productBundle.pendingTransfers.size());
                Log.d(TAG, "object:- " + obtype + " and progress :- " + progress);
                Log.d(TAG, "Object Type:- " + device.productBundle.pendingTransfers.get((int) obtype));
            }
            // Only non-negative values are progress; any negative value takes the else branch and
            // is saved as Failed.
            if(progress >= 0) {
                // The entry is looked up by the object byte widened to int. A type with no entry
                // leaves the progress unchanged, but the overall check below still runs.
                if(device.productBundle.pendingTransfers.get(((int) obtype)) != null){
                    Log.d(TAG,"Assign prgoress status");
                    device.productBundle.pendingTransfers.get(((int) obtype)).currentProgress = progress;
                    device.save(context, "bundle_product");
                }
                // At 100% overall, this unit's transfer is done, and transfers run one unit at a
                // time. If this is the primary and the secondary is Ready, or this is the
                // secondary and the primary is Ready, the other unit is moved to
                // TransferInProgress and sent TRANSFER_OTA, provided its GATT link is not
                // DISCONNECTED.
                if(device.productBundle.getOverallTransferProgress() == 100){
                    Log.d(TAG,"device overall transfer progress is 100 ");
                    device.productBundle.transferState = DrakeBundle.TransferState.TransferDone;
                    device.save(context, "bundle_product");
                    pair = new DrakePair(context, device);

                    Log.d(TAG,"pair.getPrimaryDevice().productBundle.transferState:- "+pair.getPrimaryDevice().productBundle.transferState);
                    Log.d(TAG,"pair.getSecondaryDevice().productBundle.transferState:- "+(pair.getSecondaryDevice() != null ? pair.getSecondaryDevice().productBundle.transferState : null));
                    // The pair is built after TransferDone is saved, so it reflects this unit's
                    // new state as well as the other unit's stored Ready.
                    if ((pair.getPrimaryDevice()._id.equals(device._id)) &&
                            (pair.getSecondaryDevice() != null) &&
                            (pair.getSecondaryDevice().productBundle.transferState ==
                                    DrakeBundle.TransferState.Ready)) {
                        Log.d(TAG, "Initiating transfer on 2nd drake...");
                        // If the other unit is disconnected, nothing is sent and it stays Ready.
                        // Its state then reads as TransferDisconnected through getCurrentState.
                        if(pair.getSecondaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED){
                            pair.getSecondaryDevice().productBundle.transferState =
                                    DrakeBundle.TransferState.TransferInProgress;
                            pair.getSecondaryDevice().save(context);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                    context.startForegroundService(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                context.startService(intent);
                            }
                        }

                    } else if ((!pair.getPrimaryDevice()._id.equals(device._id)) &&
                            (pair.getPrimaryDevice().productBundle.transferState ==
                                    DrakeBundle.TransferState.Ready)) {
                        Log.d(TAG, "Initiating transfer on 1st drake...");
                        if(pair.getPrimaryDevice().enablerConnectionState.gattState != ConnectionState.DISCONNECTED) {
                            pair.getPrimaryDevice().productBundle.transferState =
                                    DrakeBundle.TransferState.TransferInProgress;
                            pair.getPrimaryDevice().save(context);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                    context.startForegroundService(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                context.startService(intent);
                            }
                        }
                    }

                    Log.d(TAG,"Secondary device validation :- "+
                            (pair.getSecondaryDevice() != null ? pair.getSecondaryDevice().productBundle.validationState : null));
                    Log.d(TAG,"primary device validation :- "+
                            pair.getPrimaryDevice().productBundle.validationState);
                    // Next, this unit's own validation starts if its stored transfer state is
                    // TransferDone and its validation is still Unknown. Its in-memory state
                    // becomes InProgress, the full save below persists it, and the service is sent
                    // OTA_VALIDATE_IMAGE.
                    if ((pair.getSecondaryDevice() != null) &&
                            (pair.getSecondaryDevice()._id.equals(device._id)) &&
                            (pair.getSecondaryDevice().productBundle.transferState ==
                                    DrakeBundle.TransferState.TransferDone) &&
                            (pair.getSecondaryDevice().productBundle.validationState ==
                                    DrakeBundle.ValidationState.Unknown)) {
                        Log.d(TAG, "Validation state on secondary device");
                        device.productBundle.validationState = DrakeBundle.ValidationState.InProgress;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                                context.startForegroundService(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getSecondaryDevice().productSpecificId));
                            context.startService(intent);
                        }

                    } else if ((pair.getPrimaryDevice()._id.equals(device._id)) &&
                            (pair.getPrimaryDevice().productBundle.transferState ==
                                    DrakeBundle.TransferState.TransferDone) &&
                            (pair.getPrimaryDevice().productBundle.validationState ==
                                    DrakeBundle.ValidationState.Unknown)) {
                        Log.d(TAG, " Validation state on primary device");
                        device.productBundle.validationState = DrakeBundle.ValidationState.InProgress;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                                context.startForegroundService(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Intent intent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_VALIDATE_IMAGE");
                            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", BluetoothDeviceDelegate.fromAddress(pair.getPrimaryDevice().productSpecificId));
                            context.startService(intent);
                        }
                    }
                    // This full save writes InProgress. The validation notification branch needs
                    // that state before any result arrives.
                    device.save(context);
                }else {
                    Log.d(TAG,"device overall transfer progress is "+
                            device.productBundle.getOverallTransferProgress());
                }
            } else {
                // Reached only for negative progress. This unit alone is marked Failed, and the
                // pair notification below still goes out.
                Log.d(TAG,"device is disconnected so can not transfer data");
                device.productBundle.transferState = DrakeBundle.TransferState.Failed;
                device.save(context, "bundle_product");
            }
            // The pair is built only when the 100% path did not build one, so OtaService always
            // receives a pair.
            if(pair == null) {
                pair = new DrakePair(context, device);
            }
            sendOtaNotification(context, pair);
        }
        // Cleared on every call, whatever the action.
        device.slowBundle.alerting = EnableState.DISABLED;

        // For a unit under a logical parent, the parent's connection state is rebuilt from both
        // units. It is mirrored into the DeviceList singleton as a VerveDevice entry keyed by the
        // primary's address. A parent whose pair has no unit in the Primary role is simply
        // DISCONNECTED, and only the parent's connect_state is saved.
        if(device.hasLogicalParent()){
            Device<DrakeBundle> parent =getDeviceForId(context.getContentResolver(),
                    device.parent_id);
            if (parent == null) {
                Log.d(TAG,"Bad parent id for device "+device.productSpecificId);
            } else {
                DrakePair pairCheck = new DrakePair(context, parent);
                if (pairCheck.hasMaster()) {
                    // Both units connected makes the parent CONNECTED whether or not battery data
                    // exists.
                    if(isConnected(pairCheck.getPrimaryDevice(),context) &&
                            isConnected(pairCheck.getSecondaryDevice(),context)){
                        parent.connectionState = ConnectionState.CONNECTED;

                        // Battery levels are stored as fractions, so 0.5 becomes 50. The primary's
                        // level goes to setBatteryLevelLeft and the secondary's to
                        // setBatteryLevelRight. If either level is unknown, no CONNECTED entry is
                        // published.
                        if ((pairCheck.getPrimaryDevice().fastBundle.batteryLevel != null) &&
                                (pairCheck.getSecondaryDevice().fastBundle.batteryLevel != null)) {
                            Float pribatteryLevel = pairCheck.getPrimaryDevice().fastBundle.batteryLevel * 100;
                            Float secBatteryLevel = pairCheck.getSecondaryDevice().fastBundle.batteryLevel * 100;
                            VerveDevice verveObj = new VerveDevice();
                            verveObj.setBatteryLevelLeft(pribatteryLevel.intValue());
                            verveObj.setBatteryLevelRight(secBatteryLevel.intValue());
                            verveObj.setProductName(device.productSpecificName);
                            verveObj.setProductSpecificId(pairCheck.getPrimaryDevice().productSpecificId);
                            verveObj.setPeerSpecificId(pairCheck.getPrimaryDevice().peerSpecificId);
                            verveObj.setConnectionState(VerveDevice.CONNECTED);
                            DeviceList.getInstance().insertVerveDevice(verveObj);
                        }
                    } else if (!isConnecting(pairCheck.getPrimaryDevice(), context) && !isConnecting(pairCheck.getSecondaryDevice(), context)) {
                        // With neither unit connecting, exactly one connected unit makes the
                        // parent CONNECTING. No connected units make it DISCONNECTED.
                        if(isConnected(pairCheck.getPrimaryDevice(), context) && !isConnected(pairCheck.getSecondaryDevice(),context)
                                || !isConnected(pairCheck.getPrimaryDevice(), context) && isConnected(pairCheck.getSecondaryDevice(),context)){
                            parent.connectionState = ConnectionState.CONNECTING;
                            VerveDevice verveObj = new VerveDevice();
                            verveObj.setProductName(device.productSpecificName);
                            verveObj.setProductSpecificId(pairCheck.getPrimaryDevice().productSpecificId);
                            verveObj.setPeerSpecificId(pairCheck.getPrimaryDevice().peerSpecificId);
                            verveObj.setConnectionState(VerveDevice.CONNECTING);
                            DeviceList.getInstance().insertVerveDevice(verveObj);
                        }else {
                            parent.connectionState = ConnectionState.DISCONNECTED;
                            // Read Device state from globals if available
                            deviceList = DeviceList.getInstance().getVerveDeviceList();
                            if(deviceList!=null) {
                                for (int i = 0; i < deviceList.size(); i++) {
                                    // When the parent is disconnected, one DISCONNECTED entry is
                                    // inserted for each existing entry whose id matches the
                                    // primary's address or its peer address. With no match,
                                    // nothing is inserted.
                                    if (deviceList.get(i).getProductSpecificId().equals(pairCheck.getPrimaryDevice().productSpecificId) ||
                                            deviceList.get(i).getProductSpecificId().equals(pairCheck.getPrimaryDevice().peerSpecificId)) {
                                        VerveDevice verveObj = new VerveDevice();
                                        verveObj.setProductName(device.productSpecificName);
                                        verveObj.setProductSpecificId(pairCheck.getPrimaryDevice().productSpecificId);
                                        verveObj.setPeerSpecificId(pairCheck.getPrimaryDevice().peerSpecificId);
                                        verveObj.setConnectionState(VerveDevice.DISCONNECTED);
                                        DeviceList.getInstance().insertVerveDevice(verveObj);
                                    }
                                }
                            }
                        }
                    } else {
                        // If either unit is still connecting, the parent stays CONNECTING.
                        parent.connectionState = ConnectionState.CONNECTING;
                        VerveDevice verveObj = new VerveDevice();
                        verveObj.setProductName(device.productSpecificName);
                        verveObj.setProductSpecificId(pairCheck.getPrimaryDevice().productSpecificId);
                        verveObj.setPeerSpecificId(pairCheck.getPrimaryDevice().peerSpecificId);
                        verveObj.setConnectionState(VerveDevice.CONNECTING);
                        DeviceList.getInstance().insertVerveDevice(verveObj);
                    }
                }else {
                    parent.connectionState = ConnectionState.DISCONNECTED;
                }
                parent.save(context, "connect_state");
            }
        }
    }

    /**
     * OtaService gets the pair, this product and a DEVICE_TYPE flag of true, and the intent is
     * queued through OtaService.enqueueWork. The pair travels as a Serializable extra holding both
     * units' records as they were when it was built.
     */
    private void sendOtaNotification(Context context, DrakePair pair) {
        Intent intent = new Intent(context, OtaService.class);
        intent.setAction("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION");
        intent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
        intent.putExtra("device_pair", pair);
        intent.putExtra("product", this);
        OtaService.enqueueWork(context, intent);
    }

    @Override
    protected boolean deleteOnUnpair() {
        return false;
    }

    @Override
    public int getBackgroudImageId(Device<?> device) {
        return 0;
    }

    @Override
    protected BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(float oldLevel, float newLevel) {
        return null;
    }

    /**
     * Builds the detail screen's cards in display order: battery, EQ, ear detect, pass-through,
     * language, firmware upgrade, location (subject to the time-zone test) and help.
     */
    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device, final Context appContext) {
        List<BaseDeviceDetailCard> list = new ArrayList<>();

        BatteryCard batteryCard;

        // The battery card lists both units of the pair. Each time it fetches them, it also sets
        // each unit's side from that unit's moto-voice setting and saves it, so the side follows
        // the setting rather than the pair role.
        batteryCard = new BatteryCard(appContext, device._id.intValue(), device){
            @Override
            protected List<Device<?>> fetchChildren(Device device) {
                DrakePair drakePair = new DrakePair(appContext, (Device<DrakeBundle>) device);
                List<Device<?>> devices = new ArrayList<>();
                devices.addAll(drakePair.getDevices());
                if((drakePair.getPrimaryDevice() != null) && (drakePair.getSecondaryDevice() != null)) {
                    // ENABLED, compared ignoring case, gives Left, and any other value gives
                    // Right. The key is the localized resource string, the same key that
                    // SettingsBitFieldSet registers.
                    String motoVoiceSettingState = drakePair.getPrimaryDevice().productBundle.getEnableSetting(appContext.getString(R.string.drake_setting_moto_voice)).toString();
                    if(motoVoiceSettingState.equalsIgnoreCase("ENABLED")){
                        drakePair.getPrimaryDevice().productBundle.setSide(LeftRightPair.Side.Left);
                    }else{
                        drakePair.getPrimaryDevice().productBundle.setSide(LeftRightPair.Side.Right);
                    }
                    drakePair.getPrimaryDevice().save(appContext, "bundle_product");
                    motoVoiceSettingState = drakePair.getSecondaryDevice().productBundle.getEnableSetting(appContext.getString(R.string.drake_setting_moto_voice)).toString();
                    if(motoVoiceSettingState.equalsIgnoreCase("ENABLED")){
                        drakePair.getSecondaryDevice().productBundle.setSide(LeftRightPair.Side.Left);
                    }else{
                        drakePair.getSecondaryDevice().productBundle.setSide(LeftRightPair.Side.Right);
                    }
                    drakePair.getSecondaryDevice().save(appContext, "bundle_product");
                }
                return devices;
            }
        };
        batteryCard.setProduct(this);
        list.add(batteryCard);

        EQSettingFragmentCard eqSettingFragmentCard = new EQSettingFragmentCard(appContext, device);
        eqSettingFragmentCard.setProduct(this);
        list.add(eqSettingFragmentCard);

        SettingFragmentCard earDetectCard = new SettingFragmentCard(appContext,
                device, appContext.getResources().getString(R.string.drake_setting_ear_detect),
                appContext.getResources().getString(R.string.drake_setting_ear_detect_title));
        earDetectCard.setProduct(this);
        list.add(earDetectCard);

        SettingFragmentCard transparencyCard = new SettingFragmentCard(appContext,
                device, appContext.getResources().getString(R.string.drake_setting_pass_through_audio),
                appContext.getResources().getString(R.string.drake_setting_pass_through_title));
        transparencyCard.setProduct(this);
        list.add(transparencyCard);

        LanguageSettingFragmentCard languageSettingFragmentCard = new LanguageSettingFragmentCard(appContext, device);
        languageSettingFragmentCard.setProduct(this);
        list.add(languageSettingFragmentCard);

        list.add(new BaseActionCard(appContext, device,
                appContext.getResources().getString(R.string.firmware_upgrade),
                appContext.getResources().getString(R.string.firmware_upgrade)) {

            // The card's status label. It stays null until getCardContentsView has inflated the
            // view.
            TextView mStatusTv;

            @Override
            public View getCardContentsView(final LayoutInflater inflater) {
                View v = super.getCardContentsView(inflater);
                // The description is always the not-available text. Only the label's enabled flag
                // changes, and isEnabled drives it.
                mDesc = appContext.getResources().getString(R.string.not_available);
                mStatusTv = v.findViewById(android.R.id.text2);
                mStatusTv.setText(mDesc);
                mStatusTv.setEnabled(false);
                return v;
            }

            @Override
            public void updateContentView(Device<?> device) {
                mDesc = appContext.getResources().getString(R.string.not_available);
                if(mStatusTv != null) {
                    mStatusTv.setText(mDesc);
                }
                super.updateContentView(device);
            }

            @Override
            protected boolean isEnabled(Device<?> device) {
                // The card is enabled only when the device is CONNECTED and the pair's primary
                // meets three conditions: it has a non-empty available download version,
                // VersionUtil ranks that version against its software version as newer, and its
                // download is Completed.
                DrakePair pair = new DrakePair(appContext, (Device<DrakeBundle>)device);
                Device<DrakeBundle> primary = pair.getPrimaryDevice();
                pair.getPrimaryDevice();
                // Before the view exists, the result is just this connection test, because the
                // version checks run only when mStatusTv is set.
                boolean result = DrakeProduct.this.isConnected(device, appContext);
                if(mStatusTv != null && result) {
                    // All three parts read the primary's bundle, even when the card was built for
                    // the parent or the secondary.
                    result = (!TextUtils.isEmpty(primary.productBundle.availableDownloadVersion)
                                && VersionUtil.versionIsNewer(primary.slowBundle.softwareVersion,
                                    primary.productBundle.availableDownloadVersion)
                                && (primary.productBundle.downloadInProgress == DrakeBundle.DownloadStatus.Completed));
                    mStatusTv.setEnabled(result);
                }else {
                    if(mStatusTv != null) {
                        mStatusTv.setEnabled(false);
                    }
                }

                return result;
            }

            @Override
            protected void onClicked(Device<?> device) {
            }

        });

        // The location card is left out when the default time zone's display name matches either
        // fixed name, compared ignoring case. Any other zone keeps the card.
        boolean isNotChina = true;
        String currentTimeZone = TimeZone.getDefault().getDisplayName();
        if (currentTimeZone.equalsIgnoreCase("China Standard Time")|| currentTimeZone.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4")) {
            isNotChina = false;
        }
        if(isNotChina) {
            DualDeviceDetailLocationCard locationCard = new DualDeviceDetailLocationCard(appContext,
                    device._id.intValue(), device) {
                // Unlike the battery card, this card lists the pair's units without changing their
                // side.
                @Override
                protected List<Device<?>> fetchChildren(Device device) {
                    DrakePair drakePair = new DrakePair(appContext, (Device<DrakeBundle>) device);
                    List<Device<?>> devices = new ArrayList<>();
                    devices.addAll(drakePair.getDevices());
                    return devices;
                }
            };
            locationCard.setProduct(this);
            locationCard.setPingEnabled(true);
            list.add(locationCard);
        }

        DeviceDetailHelpCard card;
        // The help card comes from DeviceDetailHelpCard.getInstance for this device id and is then
        // given the device and the product.
        card = DeviceDetailHelpCard.getInstance(appContext, device._id.intValue());
        card.setDevice(device);
        card.setProduct(this);
        list.add(card);
        return list;
    }

    @Override
    public boolean requireReindicate() {
        return false;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.drake_friendly_name);
    }

    @Override
    public String getFriendlyName(Context context, Device<?> device) {
        // For a logical parent, the plus name is chosen if any child that is not itself a parent
        // has a productSpecificName ending in "+". For a single unit, its own name decides, and
        // everything else gets the plain name.
        if(device != null && device.isLogicalParent()) {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            List<Pair<Long, String>> devicesIds = device.getChildrenIdForSameParent(resolver, device._id);
            for(Pair<Long, String> deviceId : devicesIds) {
                long id = deviceId.first;
                Device<DrakeBundle> deivceLite = getDeviceForId(resolver, id);
                if((deivceLite != null) && !deivceLite.isLogicalParent()) {
                    if((deivceLite.productSpecificName != null) &&
                            (deivceLite.productSpecificName.endsWith("+"))) {
                        return context.getString(R.string.drake_plus_friendly_name);
                    }
                }
            }
        }else if((device != null) && (device.productSpecificName != null) && (device.productSpecificName .endsWith("+"))) {
            return context.getString(R.string.drake_plus_friendly_name);
        }

        return context.getString(R.string.drake_friendly_name);
    }

    @Override
    public String getSearchTitle(Context context) {
        return context.getString(R.string.ones_search_string);
    }

    @Override
    public String getSearchSubTitle(Context context){
        return context.getString(R.string.ones_search_string2);
    }

    @Override
    public int getImageId(Context context, Device<?> device) {
        // Uses the same parent and child "+" test as getFriendlyName, and each branch returns
        // scan_verveones.
        if(device != null && device.isLogicalParent()) {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            List<Pair<Long, String>> devicesIds = device.getChildrenIdForSameParent(resolver, device._id);
            for(Pair<Long, String> deviceId : devicesIds) {
                long id = deviceId.first;
                Device<DrakeBundle> deivceLite = getDeviceForId(resolver, id);
                if((deivceLite != null) && !deivceLite.isLogicalParent()) {
                    if((deivceLite.productSpecificName != null) &&
                            (deivceLite.productSpecificName.endsWith("+"))) {
                        return R.drawable.scan_verveones;
                    }
                }
            }
        }else if((device != null) && (device.productSpecificName != null) && (device.productSpecificName .endsWith("+"))) {
            return R.drawable.scan_verveones;
        }

        return R.drawable.scan_verveones;
    }

    @Override
    public int getImageId(Context context, String deviceId) {
        return R.drawable.scan_verveones;
    }

    @Override
    public int getDeviceDetailImageId(Context context, String deviceId) {
        return R.drawable.scan_verveones;
    }

    @Override
    public String getHelpLink() {
        return "drake";
    }

    @Override
    public String getDeviceFoundText(Context context, String foundDeviceId) {
        return context.getString( R.string.text_found_verveOnes);
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle onboardBundle = new OnboardBundle();
        onboardBundle.description = context.getString(R.string.drake_product_description);
        onboardBundle.name = context.getString(R.string.drake_product_name);
        onboardBundle.iconResId = R.drawable.scan_verveones;
        onboardBundle.setupImage = R.drawable.drake_setup;
        onboardBundle.setupDescription = context.getString(R.string.drake_setup_description);
        onboardBundle.enabled = true;

        return onboardBundle;
    }

    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device, Activity activity) {
        return new DrakeOptionMenu(device, this, activity);
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // The two classic audio profiles this product asks proxies for: A2DP and HEADSET.
        return Sets.newHashSet(
                BluetoothProfile.A2DP,
                BluetoothProfile.HEADSET
            );
    }

    /**
     * Combines both units' OTA states into one, and a pair with no secondary returns the primary's
     * state as is.
     */
    public OtaState getCurrentState(DrakePair pair) {
        OtaState firstDeviceState = getCurrentState(pair.getPrimaryDevice());

        if (pair.getSecondaryDevice() == null) {
            return firstDeviceState;
        }

        OtaState secondDeviceState;
        // The secondary is evaluated only when the primary's state value is at or above
        // TransferDisconnected's. Otherwise the primary's state stands for both units.
        if(firstDeviceState.getValue() >= OtaState.TransferDisconnected.getValue()) {
            secondDeviceState = getCurrentState(pair.getSecondaryDevice());
        } else {
            secondDeviceState = firstDeviceState;
        }

        if(BuildConfig.DEBUG) Log.d(TAG, "Primary device state :- " + firstDeviceState + " & Second device state :- " + secondDeviceState);

        // Priority order: DownloadInProgress wins over TransferFailed, which wins over
        // TransferInProgress, then UpdateInProgress, then TransferReady. A busy or failed state on
        // either unit therefore decides the result.
        if ((firstDeviceState == OtaState.DownloadInProgress) || (secondDeviceState == OtaState.DownloadInProgress)) {
            return OtaState.DownloadInProgress;
        } else if ((firstDeviceState == OtaState.TransferFailed) || (secondDeviceState == OtaState.TransferFailed)) {
            return OtaState.TransferFailed;
        } else if ((firstDeviceState == OtaState.TransferInProgress) || (secondDeviceState == OtaState.TransferInProgress)) {
            return OtaState.TransferInProgress;
        } else if ((firstDeviceState == OtaState.UpdateInProgress) || (secondDeviceState == OtaState.UpdateInProgress)) {
            return OtaState.UpdateInProgress;
        } else if ((firstDeviceState == OtaState.TransferReady) || (secondDeviceState == OtaState.TransferReady) ||
                (firstDeviceState == OtaState.TransferReady) || (secondDeviceState == OtaState.TransferReady)) {
            return OtaState.TransferReady;
        } else if (secondDeviceState.getValue() < firstDeviceState.getValue()) {
            // When none of those apply, the state with the lower value is returned, and a tie
            // returns the primary's state.
            return secondDeviceState;
        } else {
            return firstDeviceState;
        }
    }

    /**
     * Derives one unit's OTA state from its bundle through an ordered series of checks, where the
     * first that applies decides. Missing software or object versions give Unknown, a failed
     * verification gives DownloadCheckFailed, and no advertised download version gives Idle.
     */
    public OtaState getCurrentState(Device<?> device) {
        DrakeBundle bundle = (DrakeBundle) (device.productBundle);
        if (TextUtils.isEmpty(device.slowBundle.softwareVersion) ||
                (bundle.currentObjectVersions == null) ||
                (bundle.currentObjectVersions.length == 0)) {
            if(BuildConfig.DEBUG) Log.d(TAG,"Don't have Drake's current software versions.");
            return OtaState.Unknown;
        }
        if (bundle.isVerificationFailed) {
            return OtaState.DownloadCheckFailed;
        }
        if(TextUtils.isEmpty(bundle.availableDownloadVersion)) {
            return OtaState.Idle;
        } else if (((DrakeBundle) (device.productBundle)).updateState == DrakeBundle.UpdateState.UpdateDone) {
            // Next, UpdateDone wins. A unit that is not updating, for which
            // VersionUtil.versionIsNewer(software, available) is false, is Idle.
            return OtaState.UpdateDone;
        } else if (((bundle.updateState != DrakeBundle.UpdateState.UpdateInProgress) && (device.slowBundle.softwareVersion != null) &&
                !VersionUtil.versionIsNewer(device.slowBundle.softwareVersion, bundle.availableDownloadVersion))) {
            return OtaState.Idle;
        } else if (TextUtils.isEmpty(bundle.currentDownloadVersion) &&
                VersionUtil.versionIsNewer(device.slowBundle.softwareVersion, bundle.availableDownloadVersion) &&
                (((DrakeBundle) (device.productBundle)).downloadInProgress != DrakeBundle.DownloadStatus.failed)) {
            // This is the download phase, which applies when there is no current download version,
            // the advertised version is newer and the download has not failed. InProgress gives
            // DownloadInProgress, and anything other than Completed gives DownloadAvailable. A
            // Completed download falls through to the transfer checks, and a failed download with
            // progress -2 gives DownloadFailed.
            if (bundle.downloadInProgress == DrakeBundle.DownloadStatus.InProgress) {
                return OtaState.DownloadInProgress;
            } else if (bundle.downloadInProgress != DrakeBundle.DownloadStatus.Completed) {
                 return OtaState.DownloadAvailable;
            }
        } else if ((((DrakeBundle) (device.productBundle)).downloadInProgress == DrakeBundle.DownloadStatus.failed) &&
                (((DrakeBundle) (device.productBundle)).downloadProgress == -2)) {
            if(BuildConfig.DEBUG) Log.d(TAG,"failed to download firmware file");
            return OtaState.DownloadFailed;
        } else if ((((DrakeBundle) (device.productBundle)).downloadInProgress == DrakeBundle.DownloadStatus.failed) &&
                (((DrakeBundle) (device.productBundle)).downloadProgress == -2)) {
            if(BuildConfig.DEBUG) Log.d(TAG,"failed to download firmware file");
            return OtaState.DownloadFailed;
        }

        // In the transfer phase, Failed and TransferInProgress are reported straight from
        // transferState.
        if (bundle.transferState == DrakeBundle.TransferState.Failed) {
            return OtaState.TransferFailed;
        } else if (DrakeBundle.TransferState.TransferInProgress == bundle.transferState) {
            return OtaState.TransferInProgress;
        }
        // A transfer is still pending when the entry at key 0 exists and is below 100. Otherwise
        // it is pending when any entry is below 100.
        boolean transferAvailable = false;
        // A null or empty pendingTransfers leaves transferAvailable false, so the state falls
        // through to the validation and update checks.
        if ((bundle.pendingTransfers != null) && (bundle.pendingTransfers.size() != 0)) {
            if ((bundle.pendingTransfers.get(0) != null) && (bundle.pendingTransfers.get(0).currentProgress != 100)) {
                // We need to perform a special update
                transferAvailable = true;
                if(BuildConfig.DEBUG) Log.d(TAG,"We need to perform a special update.");
            } else {
                for (TransferInfo info : bundle.pendingTransfers.values()) {
                    if (info.currentProgress != 100) {
                        transferAvailable = true;
                        break;
                    }
                }
            }
        } else if (bundle.pendingTransfers != null) {
            if(BuildConfig.DEBUG) Log.d(TAG,"Why empty?");
        }
        if(BuildConfig.DEBUG) {
            Log.d(TAG,"Unknown transfer state: "+bundle.transferState);
            Log.d(TAG,"transferAvailable :- "+transferAvailable);
            Log.d(TAG,"gattState :- "+device.enablerConnectionState.gattState);
            Log.d(TAG,"device battery Level : " + device.fastBundle.batteryLevel);
            Log.d(TAG,"bundle.updateState :- "+bundle.updateState);
            Log.d(TAG,"validation stage :- "+bundle.validationState);
        }
        if (transferAvailable) {
            if (device.enablerConnectionState.gattState == ConnectionState.DISCONNECTED)
                return OtaState.TransferDisconnected;
            if (!device.fastBundle.batteryCheck)
                return OtaState.TransferLowBattery;
            if(bundle.transferState == null)
                return OtaState.Unknown;

            // While a transfer is pending, a DISCONNECTED GATT link gives TransferDisconnected,
            // and a false batteryCheck gives TransferLowBattery, before transferState itself is
            // mapped here.
            switch (bundle.transferState) {
                case NotReady:
                    return OtaState.TransferNotReady;
                case Ready:
                    return OtaState.TransferReady;
                case ReadyLowBattery:
                    return OtaState.TransferLowBattery;
                case TransferInProgress:
                    return OtaState.TransferInProgress;
                default:
                    return OtaState.Unknown;
            }
        }
        // Once the transfer is done, validation decides. Unknown gives TransferDone, failed gives
        // TransferFailed, and any other state except Completed still gives TransferDone. Completed
        // falls through to the update checks.
        if (bundle.transferState == DrakeBundle.TransferState.TransferDone &&
                bundle.validationState == DrakeBundle.ValidationState.Unknown) {
            return OtaState.TransferDone;
        }
        if (bundle.transferState == DrakeBundle.TransferState.TransferDone &&
                bundle.validationState == DrakeBundle.ValidationState.failed) {
            return OtaState.TransferFailed;
        }
        if (bundle.transferState == DrakeBundle.TransferState.TransferDone &&
                bundle.validationState != DrakeBundle.ValidationState.Completed) {
            return OtaState.TransferDone;
        }
        if (bundle.updateState == DrakeBundle.UpdateState.UpdateDone) {
            return OtaState.UpdateDone;
        }
        if (bundle.updateState == DrakeBundle.UpdateState.UpdateParticalDone) {
            return OtaState.UpdatePartialDone;
        }
        if (bundle.updateState == DrakeBundle.UpdateState.UpdateFailed) {
            return OtaState.UpdateFailed;
        }
        // An update counts as available only when a transferred version is known and differs from
        // the software version. For example, a transferred "01.40" over software "01.39" makes an
        // update available.
        String transferredVersion = bundle.getOverallTransferVersion();
        boolean updateAvailable = true;
        if ((transferredVersion == null) || (device.slowBundle.softwareVersion).equals(transferredVersion)) {
            if(BuildConfig.DEBUG) Log.d(TAG, "transferredVersion :- "+transferredVersion);
            updateAvailable = false;
        }
        if (updateAvailable) {
            // A disconnected unit whose updateState value is above UpdateInProgress's reads
            // UpdateDisconnected. Otherwise updateState is mapped, and any state not listed falls
            // through to Idle.
            if ((bundle.updateState != null) && DrakeBundle.UpdateState.UpdateInProgress.getValue() < bundle.updateState.getValue() &&
                    device.enablerConnectionState.gattState == ConnectionState.DISCONNECTED)
                return OtaState.UpdateDisconnected;
            if(bundle.updateState == null)
                return OtaState.Unknown;
            switch (bundle.updateState) {
                case NotReady:
                    return OtaState.UpdateNotReady;
                case PeerNotReady:
                    return OtaState.Unknown;
                case Ready:
                    return OtaState.UpdateReady;
                case ReadyLowBattery:
                    return OtaState.UpdateLowBattery;
                case FailedToStart:
                    return OtaState.UpdateFailed;
                case UpdateInProgress:
                    return OtaState.UpdateInProgress;
                case SpecialUpdateInProgress:
                    return OtaState.UpdateInProgress;
                case UpdateParticalDone:
                    return OtaState.UpdatePartialDone;
                default:
                    break;
            }
        }
        return OtaState.Idle;
    }

    /**
     * Chooses the plus manifest when the unit, or for a logical parent any child that is not
     * itself a parent, has a productSpecificName ending in "+". Otherwise it chooses the standard
     * manifest.
     */
    @Override
    public String getManifestURL(Context context, Device<?> device) {
        if(device != null && device.isLogicalParent()) {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            List<Pair<Long, String>> devicesIds = device.getChildrenIdForSameParent(resolver, device._id);
            for(Pair<Long, String> deviceId : devicesIds) {
                long id = deviceId.first;
                Device<DrakeBundle> deivceLite = getDeviceForId(resolver, id);
                if((deivceLite != null) && !deivceLite.isLogicalParent()) {
                    if((deivceLite.productSpecificName != null) &&
                            (deivceLite.productSpecificName .endsWith("+"))) {
                        return getOTAUrl(true);
                    }
                }
            }
        }else if((device != null) && (device.productSpecificName != null) && (device.productSpecificName .endsWith("+"))) {
            return getOTAUrl(true);
        }
        return getOTAUrl(false);
    }

    /**
     * Returns one of two fixed manifest addresses, picked by the plus flag.
     */
    private String getOTAUrl(boolean isPlus) {
        if(isPlus) {
            return "https://ota.vendor.example/firmware/manifest_plus.json";
        }else {
            return "https://ota.vendor.example/firmware/manifest.json";
        }
    }

    /**
     * Returns null for a missing manifest, a null device, or a product whose name does not contain
     * "VerveOnes". Otherwise the objects of the matching package are returned as a fixed-size list
     * view of the array. The model used for matching comes from the language reply or the software
     * string parsed in populateDevice.
     */
    public List<OtaObject> getOtaObjects(Device<?> device, OtaManifest manifest) {
        if (manifest == null) {
            return null;
        }

        OtaProduct product = manifest.getOtaProduct();
        if(device == null || product == null ||
                (product.getProductName() == null) || !product.getProductName().contains("VerveOnes")) {
            Log.d(TAG, "Wrong product: "+(product != null ? product.getProductName() : null));
            return null;
        }
        DrakeBundle bundle = (DrakeBundle) device.productBundle;
        if(BuildConfig.DEBUG) Log.d(TAG, "device product bundle model:- "+bundle.model);

        OtaObject[] objects = null;
        OtaPackage[] packages = product.getPackages();
        for (OtaPackage pkg : packages) {
            // The first package whose name equals the bundle's model, ignoring case, is used.
            // Later packages with the same name are never read.
            if ((pkg != null) && (pkg.getPackageName() != null) && pkg.getPackageName().equalsIgnoreCase(bundle.model)) {
                objects = pkg.getOtaObject();
                break;
            }
        }

        // No matching package, or a package with no objects, gives null rather than an empty list.
        return objects != null ? Arrays.asList(objects) : null;
    }

    @Override
    public GaiaTransport getTransport() {
        return GaiaTransport.BT_MOTP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        return null;
    }

    /**
     * Reads the record's connectionState field rather than the GATT enabler state. A null device
     * counts as not connected.
     */
    public boolean isConnected(Device<?> device, Context appContext) {
        return (device != null) && (device.connectionState == ConnectionState.CONNECTED);
    }

    /**
     * Returns true when both units are known and either one has a transfer or an update in
     * progress. A lone unit never counts as running.
     */
    public boolean isOTARunning(Device<DrakeBundle> device, Context context) {
        if(device != null) {
            DrakePair drakePair = new DrakePair(context, device);
            if((drakePair.getPrimaryDevice() != null) && (drakePair.getSecondaryDevice() != null)) {
                if((drakePair.getPrimaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) ||
                        (drakePair.getPrimaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress) ||
                        (drakePair.getSecondaryDevice().productBundle.transferState == DrakeBundle.TransferState.TransferInProgress) ||
                        (drakePair.getSecondaryDevice().productBundle.updateState == DrakeBundle.UpdateState.UpdateInProgress)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isConnecting(Device<?> device, Context appContext) {
        return (device != null) && (device.connectionState == ConnectionState.CONNECTING);
    }

    /**
     * DISCONNECTING also counts as disconnected, and a null device counts as neither.
     */
    public boolean isDisconnected(Device<?> device, Context appContext) {
        return device != null && ((device.connectionState == ConnectionState.DISCONNECTED) || (device.connectionState == ConnectionState.DISCONNECTING));
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        return null;
    }

    /**
     * Settings travel over the primary's GATT link, so the primary's GATT state is the pair's
     * settings state.
     */
    public ConnectionState getSettingsConnectionState(Context context, Device<?> device) {
        DrakePair drakePair = new DrakePair(context, (Device<DrakeBundle>) device);
        // A pair with no primary, or with a secondary but no unit in the Primary role, reads
        // DISCONNECTED.
        if ((!drakePair.hasMaster() && (drakePair.getSecondaryDevice() != null)) ||
                (!drakePair.hasMaster() && (drakePair.getSecondaryDevice() != null)) ||
                (drakePair.getPrimaryDevice() == null)){
            return ConnectionState.DISCONNECTED;
        }
        return drakePair.getPrimaryDevice().enablerConnectionState.gattState;
    }

    @Override
    public boolean isSettingsConnected(Context context, Device<?> device) {
        return getSettingsConnectionState(context,device) == ConnectionState.CONNECTED;
    }

    @Override
    public void connectSettings(Context context, Device<?> device) {
        final DrakePair drakePair = new DrakePair(context, (Device<DrakeBundle>) device);
        BluetoothServiceHelper.connect(context,
                drakePair.getPrimaryDevice(), GattEnabled.class);
    }

    public void disconnectSettings(Context context, Device<?> device) {
        DrakePair drakePair = new DrakePair(context, (Device<DrakeBundle>) device);
        // Unlike connectSettings, which connects only the primary, this drops the GATT link on
        // both units.
        BluetoothServiceHelper.disconnect(context, drakePair.getPrimaryDevice(),
                GattEnabled.class);
        BluetoothServiceHelper.disconnect(context, drakePair.getSecondaryDevice(),
                GattEnabled.class);
    }

    /**
     * Loads every stored record whose product_name is "Drake". A null cursor gives an empty list,
     * and the cursor is closed even if parsing throws.
     */
    private List<Device<DrakeBundle>> getDrakeDevices(final Context context) {

        String[] query = new String[]{"Drake"};
        Cursor cursor = context.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                null, "product_name=?", query, null);
        List<Device<DrakeBundle>> devices = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Device<DrakeBundle> device = Device.fromCursor(cursor, DrakeBundle.class);
                    devices.add(device);
                }
            } finally {
                cursor.close();
            }
        }
        return devices;
    }

     /**
      * Joins two units under a new logical parent record, but only when the first unit has no
      * parent yet (null or 0). Otherwise nothing changes, even for the second unit.
      */
     private void mergeDevices(Context context ,Device<DrakeBundle> primaryDevice, Device<DrakeBundle> secondaryDevice) {

        if ((primaryDevice.parent_id == null) || (primaryDevice.parent_id == 0) ) {
            if (primaryDevice.parent_id != null)
                Log.d(TAG,"Merging Drake devices..."+primaryDevice.parent_id.toString());

            // The parent is saved first so that it has a row id. That id is then turned into a
            // MAC-style productSpecificId by BTClassHelper.longToMacAddress.
            Device parentDevice = getOrCreateDeviceForProductSpecificId(context.getContentResolver(), "");
            parentDevice.save(context);
            long parentDeviceId = parentDevice._id;
            // Version, friendly name and product name are copied from the first unit, so
            // getFriendlyName's "+" test and the parent's displayed version follow that unit.
            parentDevice.productSpecificId = BTClassHelper.longToMacAddress(parentDeviceId);

            Log.i(TAG,"LOGICAL PARENT IS : "+ parentDevice.productSpecificId);
            parentDevice.slowBundle.softwareVersion = primaryDevice.slowBundle.softwareVersion;
            parentDevice.friendlyName = primaryDevice.friendlyName;
            parentDevice.productSpecificName = primaryDevice.productSpecificName;
            parentDevice.save(context, new String[]{"product_specific_id", "bundle_slow", "bundle_product", "friendly_name", "product_specific_name"});
            // The children get their parent_id last, secondary before primary. Both saves write
            // only the parent_id column.
            secondaryDevice.parent_id = parentDeviceId;
            secondaryDevice.save(context, "parent_id");

            primaryDevice.parent_id = parentDeviceId;
            primaryDevice.save(context, "parent_id");
        }
    }

    /**
     * A logical parent is removed by removing each of its child records. Anything else is removed
     * as a single physical unit.
     */
    private static void deleteDevice(Device<?> device, Product product, final Context context) {
        ContentResolver resolver = context.getContentResolver();
        if(device.isLogicalParent()) {
            List<Pair<Long, String>> devicesIds = device.getChildrenIdForSameParent(resolver, device._id);
           for(Pair<Long, String> deviceId : devicesIds) {
               long id = deviceId.first;
               Device childDevice = ((BaseProduct) product).getDeviceForId(resolver, id);
               deletePhysicalDevice(childDevice, product, context);
           }
        }else {
            deletePhysicalDevice(device, product, context);
        }
    }

    /**
     * Tears down one unit. It asks the service to disconnect it at priority 50 and to unpair it
     * when the adapter still reports it bonded. It then cancels the unit's battery-low
     * notification, deletes the record and logs a REMOVE check-in. The service requests run after
     * this method returns.
     */
    private static void deletePhysicalDevice(Device<?> device, Product product, final Context context) {
        String mac = device.productSpecificId;
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // colon-separated hardware address, so productSpecificId must have that form.
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                intent.putExtra("priority", 50);
                context.startForegroundService(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
            intent.putExtra("priority", 50);
            context.startService(intent);
        }
        // The bond state is read from the adapter at call time. A unit that is no longer bonded
        // only gets the disconnect request.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            // Unpair the device if it is still bonded
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                    context.startForegroundService(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent();
                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice);
                context.startService(intent);
            }
        }
        // The battery-low notification is cancelled before the record is deleted, while the device
        // object still carries its id.
        BatteryNotif.sendBatteryNotif(context, device, product, BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL);
        device.delete(context);
        CheckinManager.getInstance(context).logDeviceOp("REMOVE", device.productName, "SUCCESS", 0L);
    }

    public static BaseActionCard getCardForCurrentState(Device<?> device) {
        return null;
    }

    /**
     * Field map for the settings characteristic, keyed by localized setting names, so lookups must
     * use the same string resources. The on/off fields take first arguments 0, 1, 2, 4, 6, 7, 8
     * and 9, and the two preset fields use IntBitField(12,4) and IntBitField(16,4). Callers in
     * this class build a fresh map from a Context each time they pack or parse.
     */
    public static class SettingsBitFieldSet extends CharacteristicBitFieldSet {
        public SettingsBitFieldSet(Context context) {
            super(4);
            this.put(context.getString(R.string.drake_setting_reset), new CharacteristicBitFieldSet.EnableStateBitField(0));
            this.put(context.getString(R.string.drake_setting_pass_through_audio), new CharacteristicBitFieldSet.EnableStateBitField(6));
            this.put(context.getString(R.string.drake_setting_moto_voice), new CharacteristicBitFieldSet.EnableStateBitField(7));
            this.put(context.getString(R.string.drake_setting_ear_detect), new CharacteristicBitFieldSet.EnableStateBitField(8));
            this.put(context.getString(R.string.drake_setting_eq_mode), new CharacteristicBitFieldSet.EnableStateBitField(9));
            this.put(context.getString(R.string.drake_setting_video_eq_preset), new CharacteristicBitFieldSet.IntBitField(12,4));
            this.put(context.getString(R.string.drake_setting_eq_preset), new CharacteristicBitFieldSet.IntBitField(16,4));
            this.put(context.getString(R.string.drake_setting_voice_prompt), new CharacteristicBitFieldSet.EnableStateBitField(1));
            this.put(context.getString(R.string.drake_setting_caller_id_alert), new CharacteristicBitFieldSet.EnableStateBitField(2));
            this.put(context.getString(R.string.drake_setting_voice_answer), new CharacteristicBitFieldSet.EnableStateBitField(4));
        }
    }

    /**
     * Rebuilds the two units of a pair from stored records and orders them so the one with role
     * Primary comes first. It is Serializable so it can travel in the OTA notification intent. The
     * held records are snapshots, so callers in this class build a new pair after saving to see
     * fresh states.
     */
    public static class DrakePair implements Serializable {
        private static final long serialVersionUID = 0;
        private List<Device<DrakeBundle>> mDevices = new ArrayList<>();
        private Device<DrakeBundle> mDevicePrimary;
        private Device<DrakeBundle> mDeviceSecondary;
        private boolean mHasMaster = false;

        /**
         * For a child, the peers are all records sharing its parent_id, itself included; for a
         * parent, they are its children. A unit with no association becomes a lone primary.
         */
        public DrakePair(final Context context, Device<DrakeBundle> device) {
            if (device.isLogicalParent() || device.hasLogicalParent()) {
                mDevices = device.hasLogicalParent() ? queryForPeers(context, device)
                        : device.getChildren(context.getContentResolver(), DrakeBundle.class);
                // Zero records, or three or more, leave both slots null and hasMaster false. A
                // single record becomes the primary and is master only if its role is Primary.
                if (mDevices.size() == 0) {
                    Log.d(TAG,"Drake pair with association info and no associated devices. Invalid state");
                } else if (mDevices.size() == 1) {
                    Log.d(TAG,"Drake pair with association info and 1 device. Should only be possible in a very transient state");
                    mDevicePrimary = mDevices.get(0);
                    mHasMaster = (mDevicePrimary.productBundle.role == DrakeBundle.Role.Primary);
                } else if (mDevices.size() == 2) {
                    mDevicePrimary = mDevices.get(0);
                    mDeviceSecondary = mDevices.get(1);

                    // With two records, the one in the Primary role is placed first and mHasMaster
                    // is set. If neither has that role, storage order is kept and hasMaster stays
                    // false.
                    if (mDevicePrimary.productBundle.role == DrakeBundle.Role.Primary) {
                        mHasMaster = true;
                    } else if (mDeviceSecondary.productBundle.role == DrakeBundle.Role.Primary) {
                        mDevicePrimary = mDevices.get(1);
                        mDeviceSecondary = mDevices.get(0);
                        mHasMaster = true;
                    }
                } else {
                    Log.d(TAG,"3 or more Drakes associated, something very weird has happened...");
                }
            } else {
                Log.i(TAG,"DARKE PAIR NO ASSOCIATION in side if "+device.toString());
                mDevices.add(device);
                mDevicePrimary = device;
            }
        }

        /**
         * Orders two given records by role without touching storage. If neither is Primary, the
         * first argument becomes the primary and hasMaster stays false.
         */
        public DrakePair(Device<DrakeBundle> device1, Device<DrakeBundle> device2) {

            Log.i(TAG,"DRAKEPAIRFIRST : "+device1 + "    Second : "+device2);
            if (device1.productBundle.role == DrakeBundle.Role.Primary) {
                mDevicePrimary = device1;
                mDeviceSecondary = device2;
                mHasMaster = true;
            } else if (device2.productBundle.role == DrakeBundle.Role.Primary) {
                mDevicePrimary = device2;
                mDeviceSecondary = device1;
                mHasMaster = true;
            } else {
                mDevicePrimary = device1;
                mDeviceSecondary = device2;
            }
            List<Device<DrakeBundle>> devices = new ArrayList();
            devices.add(mDevicePrimary);
            devices.add(mDeviceSecondary);
            mDevices = devices;
        }

        public List<Device<DrakeBundle>> getDevices() {
            return mDevices;
        }

        public Device<DrakeBundle> getPrimaryDevice() {
            return mDevicePrimary;
        }

        public Device<DrakeBundle> getSecondaryDevice() {
            return mDeviceSecondary;
        }

        public long getParentId() {
            // Returns the parent's row id when the primary is under a parent, otherwise the
            // primary's own id. It requires a primary to be present.
            return mDevicePrimary.hasLogicalParent() ? mDevicePrimary.parent_id : mDevicePrimary._id;
        }

        /**
         * Selection arguments for both ids, with "-1" for a missing unit, so the array always has
         * two entries.
         */
        public String[] getDeviceIdsSelection() {
            return new String[]{
                    mDevicePrimary == null ? String.valueOf(-1) : String.valueOf(mDevicePrimary._id),
                    mDeviceSecondary == null ? String.valueOf(-1) : String.valueOf(mDeviceSecondary._id)
            };
        }

        public boolean hasMaster() {
            return mHasMaster;
        }

        /**
         * Full save of both records, skipping the secondary when it is absent.
         */
        public void save(final Context context) {
            mDevicePrimary.save(context);
            if (mDeviceSecondary != null) {
                mDeviceSecondary.save(context);
            }
        }

        /**
         * Returns every record with the same parent_id in provider order, including the calling
         * unit itself. A null cursor gives an empty list.
         */
        List<Device<DrakeBundle>> queryForPeers(final Context context, Device<DrakeBundle> device) {
            List<Device<DrakeBundle>> devices = new ArrayList();
            String[] query = {String.valueOf(device.parent_id)};
            Cursor cursor = context.getContentResolver().query(DeviceContentProvider.DEVICES_URI,
                    null, "parent_id=?", query, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Device<DrakeBundle> tempDevice = Device.fromCursor(cursor, DrakeBundle.class);
                        devices.add(tempDevice);
                    }
                } finally {
                    cursor.close();
                }
            }
            return devices;
        }
    }
}
