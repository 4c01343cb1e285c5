/*
 * Describes a Bluetooth LE product on top of the classic Bluetooth base. It gates availability on
 * the phone's BLE feature, accepts any scanned device the superclass matches, and builds the
 * device detail cards. Discovery extras are keyed by the toString of the GattIdentifier constants,
 * and populateDevice decodes battery, software version, power cycle, connection count and alert
 * level values from them into the device's fast, slow and product bundles. Subclasses decide
 * low-battery notifications through getBatteryNotification, which populateDevice calls with the
 * new and old levels before storing the new one. The link loss setting is kept in step with the
 * peripheral by writing the alert level characteristic on connect and from the debug switch card.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleScanRecordHelper;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BaseSwitchCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailAdditionalInfoCard;
import com.jalbebex.loop.cards.DeviceDetailBatteryNotifCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.cards.DeviceDetailRingPhoneCard;
import com.jalbebex.loop.cards.DeviceEditFragmentCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.setup.BtEnableFragment;
import com.jalbebex.loop.setup.DrakeOnBoardingFragment;
import com.jalbebex.loop.util.BatteryNotif;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public abstract class BaseBleProduct<T extends BleProductBundle> extends BaseBtProduct<T> implements BleEnabled, GattEnabled {

	private static final String TAG = "LoopUI." + BaseBleProduct.class.getSimpleName();

    /**
     * Each identifier pairs the connect service with one characteristic, and its toString is the
     * key under which populateDevice looks up that characteristic's raw bytes in the extras
     * Bundle.
     */
    protected static final GattIdentifier mBatteryId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Battery_Level);
    protected static final GattIdentifier mSoftwareId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Software_Revision_String);
    protected static final GattIdentifier mPowercyclesId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Motorola_Powercycles_Characteristic);
    protected static final GattIdentifier mConnectionsId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Motorola_Connections_Characteristic);
    protected static final GattIdentifier mLinkLossId = new GattIdentifier(
            BleServiceUuids.Hubble_Connect_Service,
            BleCharacteristicUuids.Alert_Level);

	BaseBleProduct(Class<T> bundleClass, String id,
			HashSet<String> supportedFirmwareIds) {
		super(bundleClass, id, supportedFirmwareIds);
	}
	
	@Override
    public boolean isEnabled(Context context) {
    	// Both checks must pass, so on a phone without the BLE system feature this returns false
    	// whatever the superclass reports.
    	return super.isEnabled(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(
			Device<?> device, Context appContext) {
		super.getDeviceDetailCards(device, appContext);
		
		// Cards are added in a fixed order: battery, location (conditional), ring phone, battery
		// notification, help, then the debug-only cards.
		ArrayList<BaseDeviceDetailCard> deviceDetailCardList = new ArrayList<BaseDeviceDetailCard>();
		
		BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
		batteryCard.setProduct(this);

    	deviceDetailCardList.add(batteryCard);
    	
    	// The location card is left out when the default time zone's display name matches China
    	// Standard Time, case-insensitively; getDisplayName follows the default locale, so both
    	// the English and Chinese spellings are tested.
    	String timezoneId = TimeZone.getDefault().getDisplayName();
		if (!(timezoneId.equalsIgnoreCase("China Standard Time") || timezoneId.equalsIgnoreCase("中国标准时间"))) {
    	
	    	DeviceDetailLocationCard locationCard = DeviceDetailLocationCard
					.getInstance(appContext, (device._id.intValue()));
			locationCard.setDevice(device);
			locationCard.setProduct(this);
			locationCard.setPingEnabled(true);
			deviceDetailCardList.add(locationCard);
    	}
        
    	DeviceDetailRingPhoneCard ringPhoneCard = DeviceDetailRingPhoneCard.getInstance(appContext, 0);
    	ringPhoneCard.setDevice(device);
    	ringPhoneCard.setProduct(this);
    	deviceDetailCardList.add(ringPhoneCard);
    	
        DeviceDetailBatteryNotifCard deviceDetailBatteryNotifCard = DeviceDetailBatteryNotifCard.getInstance(appContext, (device._id.intValue()));
    	deviceDetailBatteryNotifCard.setDevice(device);
    	deviceDetailBatteryNotifCard.setProduct(this);
    	
    	deviceDetailCardList.add(deviceDetailBatteryNotifCard);
    	
    	DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, -1107296255);
    	helpCard.setDevice(device);
    	helpCard.setProduct(this);
    	deviceDetailCardList.add(helpCard);

        // The link loss switch, additional info and raw data editor cards appear only in debug
        // builds.
        if (AppConstants.isDebug()) {
            // Add the link-loss card
            deviceDetailCardList.add(new BaseSwitchCard(appContext, device, "Link loss (debug)", "Enable link loss alerts for your peripheral.") {

                @Override
                protected EnableState getState(Device<?> device) {
                    return ((BleProductBundle) device.productBundle).linkLoss;
                }

                @Override
                protected EnableState setState(Device<?> device, EnableState state, boolean sendNotify) {
                    ((BleProductBundle)device.productBundle).linkLoss = state;
                    device.save(appContext, "bundle_product");

                    if (sendNotify) {
                        BluetoothServiceHelper.writeCharacteristic(
                                appContext, device, BleServiceUuids.Hubble_Connect_Service,
                                BleCharacteristicUuids.Alert_Level, new byte[] {
                                        (byte)((state == EnableState.ENABLING) ? 0x2 : 0x0) });
                    }

                    return state;
                }

                @Override
                protected boolean isEnabled(Device<?> device) {
                    // The switch is usable only while the GATT link is connected, since setState
                    // writes to the peripheral.
                    return device.enablerConnectionState.gattState == ConnectionState.CONNECTED;
                }

            });

            deviceDetailCardList.add(new DeviceDetailAdditionalInfoCard(appContext, device));
            deviceDetailCardList.add(new DeviceEditFragmentCard(appContext, device, mBundleClass, "Device data debug", "Edit device data directly"));
        }
    	return deviceDetailCardList;
	}
	
	@Override
	public BaseAddDeviceFragment getAddDeviceRootFragment() {
		return BtEnableFragment.newInstance(getId());
	}
	
	public BaseAddDeviceFragment getOnBoardingFragment() {
		return DrakeOnBoardingFragment.newInstance(getId());
	}
	
	@Override
	public boolean isDeviceProductMatch(
			BluetoothDeviceDelegate bluetoothDevice, Bundle extras) {
		// Only a superclass rejection returns false; a non-LE device type or a scan record without
		// the moto marker is just logged, and the device still matches.
		if(!super.isDeviceProductMatch(bluetoothDevice, extras))
			return false;
		if (BluetoothDevice.DEVICE_TYPE_LE != bluetoothDevice.getType()) {
			Log.d(TAG, "not le: " + BTClassHelper.deviceTypeToString(bluetoothDevice.getType()));
		}
		byte[] scanRecord = extras.getByteArray("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD");
		if (!BleScanRecordHelper.isMotoDevice(scanRecord)) {
			Log.d(TAG, "No moto record for " + bluetoothDevice.getName() + "...");
		}
		return true;
	}
	
	@Override
	protected void populateDevice(Context context, Device<T> device,
			BluetoothDeviceDelegate bluetoothDevice, Bundle extras) {
		super.populateDevice(context, device, bluetoothDevice, extras);
		
        // The action may be null; the equals test below is called on the literal, so a missing
        // action simply skips the connect branch.
        String action = extras.getString("discovery_action", null);

        if (BluetoothDevice.DEVICE_TYPE_LE != bluetoothDevice.getType()) {
        	Log.d(TAG, "not le: " + BTClassHelper.deviceTypeToString(bluetoothDevice.getType()));
        }

        //
        // Update basic device info
        //
        if (extras.containsKey(mBatteryId.toString())) {
            // The first byte is read as unsigned and clamped to 0..100, then scaled to 0..1; for
            // example 0x4B gives 75 and 0.75, while 0xC8 (200) is clamped to 100 and gives 1.0.
            int newBatteryLevel = Math.max(0, Math.min(extras.getByteArray(mBatteryId.toString())[0] & 0x0ff, 100));
                float fixedNewBatteryLevel = newBatteryLevel / 100.0f;
                // A device with no stored level is compared as if it had been at 0.
                float oldBatteryLevel = device.fastBundle.batteryLevel == null ? 0.0f : device.fastBundle.batteryLevel;
                Log.d(TAG, "old battery level: " +oldBatteryLevel);
            Log.d(TAG, "new battery level: " +fixedNewBatteryLevel);
            // A notification is sent only when notifications are enabled for the device and the
            // subclass returns a type for this pair of levels.
            if (device.fastBundle.isBatteryNotifEnabled) {
                BatteryNotif.BATTERY_LOW_NOTIF_TYPE type = getBatteryNotification(fixedNewBatteryLevel, oldBatteryLevel);

                if (type != null) {
                    BatteryNotif.sendBatteryNotif(context, device, this, type);
                }
            }
                // The new level is stored after the comparison, so getBatteryNotification always
                // sees the level from the previous update as the old value.
                device.fastBundle.batteryLevel = fixedNewBatteryLevel;
        }
        if (extras.containsKey(mSoftwareId.toString())) {
            // The bytes are decoded with the platform default charset.
            device.slowBundle.softwareVersion = new String(extras.getByteArray(mSoftwareId.toString()));
        }
        if (extras.containsKey(mPowercyclesId.toString())) {
            device.slowBundle.powerCycles = extraLittleByteToInt(extras, mPowercyclesId.toString());
        }
        if (extras.containsKey(mConnectionsId.toString())) {
            device.slowBundle.connectAttempts = extraLittleByteToInt(extras, mConnectionsId.toString());
        }

        //
        // On connection, restore the link loss setting; otherwise read it back.
        //
        if ("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED".equals(action)) {
            BluetoothServiceHelper.writeCharacteristic(
                context, device, BleServiceUuids.Hubble_Connect_Service,
                BleCharacteristicUuids.Alert_Level,
                new byte[] { (byte)((device.productBundle.linkLoss == EnableState.ENABLED) ? 0x2 : 0x0) });
        }
        else if (extras.containsKey(mLinkLossId.toString())) {
            // Only zero maps to DISABLED; any nonzero value, such as the 0x2 written above, maps
            // to ENABLED.
            if (extraLittleByteToInt(extras, mLinkLossId.toString()) == 0) {
                device.productBundle.linkLoss = EnableState.DISABLED;
    		} else {
                device.productBundle.linkLoss = EnableState.ENABLED;
    		}
        }

	}

    /**
     * Returns the low-battery notification to send for the level change, or null for none.
     *
     * @param newLevel new battery level, from 0 to 1
     * @param oldLevel previous battery level, from 0 to 1
     */
    protected abstract BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(float newLevel, float oldLevel);

    @Override
    public boolean requireReindicate() {
        return false;
    }

}
