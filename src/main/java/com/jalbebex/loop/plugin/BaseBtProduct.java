/*
 * Turns Bluetooth discovery and connection broadcasts, delivered as Bundle extras, into stored
 * Device records for a Bluetooth product, and builds the detail cards, menus and setup fragment
 * shown for such a device. registerDeviceInfo is the main path. It loads or creates the device
 * row, copies name and bond state from the adapter, and fills per-profile connection states from
 * the app's Bluetooth service. It then resolves the product's own connection state, applies the
 * alert characteristics in populateDevice and saves. Subclasses supply model names and can
 * override matching, connection resolution, population and deleteOnUnpair.
 */
package com.jalbebex.loop.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.ILoopAppHack;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.cards.BTDeviceHeaderCard;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailAdditionalInfoCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.cards.DeviceEditFragmentCard;
import com.jalbebex.loop.cards.NativeEqSettingCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.device.PairState;
import com.jalbebex.loop.menu.BTOptionsMenu;
import com.jalbebex.loop.plugin.bluetooth.BluetoothSummaryView;
import com.jalbebex.loop.plugin.enablers.A2dpEnabled;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.HandsfreeEnabled;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.setup.BaseSummaryView;
import com.jalbebex.loop.setup.BtEnableFragment;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public abstract class BaseBtProduct<T> extends BaseProduct<T> implements BluetoothEnabled {
    private static final String TAG = "LoopUI." + BaseBtProduct.class.getSimpleName();

    //extra constants for decoding properties from bluetooth
    protected static final GattIdentifier mNotifId =
            new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Motorola_Notification_Characteristic);
    protected static final GattIdentifier mAlertId =
            new GattIdentifier(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Alert_Level);

    protected static final GattIdentifier mDrakeNotifId =
            new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
                    BleCharacteristicUuids.Motorola_Powercycles_Characteristic);

    /**
     * Advertised device names that count as this product; isDeviceProductMatch compares them
     * case-insensitively, and a null set means nothing matches.
     */
    protected final HashSet<String> mModelNames;

    public BaseBtProduct(Class<T> aBundleClass, String aId, HashSet<String> aModelNames) {
        super(aBundleClass, aId);
        mModelNames = aModelNames;
    }


    public static int extraLittleByteToInt(Bundle aExtras, String aExtra) {
        return littleByteToInt(aExtras.getByteArray(aExtra));
    }

    /**
     * Reads the array as an unsigned little-endian integer by walking from the last byte to the
     * first and shifting each earlier byte in below it. For {0x01, 0x02} the result is 0x02 after
     * the first pass, then 0x0201 = 513. An empty array gives 0. Only the lowest four bytes can
     * survive in an int, because higher ones are shifted out.
     */
    public static int littleByteToInt(byte[] aValue) {
        int result = 0;
        for (int i = (aValue.length - 1); i >= 0; i--) {
            result = result << 8;
            result |= aValue[i] & 0xFF;
        }
        return result;
    }

    @Override
    public boolean isEnabled(Context aContext) {
        // Requires both the platform feature and a default adapter, so devices that declare
        // Bluetooth but expose no adapter are treated as unsupported.
        return (aContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
                && BluetoothAdapter.getDefaultAdapter() != null);
    }

    @Override
    public EnumSet<PrivacyPermission> getPermissions() {
        return EnumSet.of(PrivacyPermission.ACCOUNTS, PrivacyPermission.BLUETOOTH, PrivacyPermission.LOCATION);
    }

    @Override
    public boolean isDeviceProductMatch(String aPlugin, Bundle aExtras) {
        // Extras that carry no Bluetooth device never match, so the name comparison below is only
        // reached with a real delegate.
        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(aExtras);
        if(null == device) {
            Log.d(TAG, "null device");
            return false;
        }
        return isDeviceProductMatch(device, aExtras);
    }

    @Override
    public Device<?> registerDeviceInfo(Context aContext, String aPlugin, Bundle aExtras) {

        BluetoothDeviceDelegate bluetoothDevice = BluetoothDeviceDelegate.get(aExtras);
        // A mocked device may arrive without a Bluetooth device; any other extras lacking one
        // produce no record.
        if(bluetoothDevice == null && !aExtras.containsKey("com.jalbebex.loop.extra.FAKE_DEVICE")) {
            return null;
        }

        Device<T> device = getOrCreateDeviceForProductSpecificId(aContext.getContentResolver(), aPlugin);
        // Mocked devices get an empty location and return at once, without adapter data,
        // connection states or a save.
        if (aExtras.containsKey("com.jalbebex.loop.extra.FAKE_DEVICE")) {
            device.slowBundle.isMocked = true;
            device.slowBundle.lastSeenLocation = new DeviceLocation();
            return device;
        }
        // Name and bond state are refreshed only while the adapter is on, so a disabled adapter
        // leaves the stored values untouched.
        if(BluetoothAdapterDelegate.getDefaultAdapter().isEnabled() && bluetoothDevice != null) {
            device.productSpecificName = bluetoothDevice.getName();
            device.pairState = PairState.fromBluetoothBond(bluetoothDevice.getBondState());
        }

        String action = aExtras.getString("discovery_action");
        // Integer.MIN_VALUE marks a missing bond-state extra, so it cannot be mistaken for
        // BOND_NONE below.
        int bondState =
                aExtras.getInt(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
        Short rssi = aExtras.containsKey(BluetoothDevice.EXTRA_RSSI)
                ? aExtras.getShort(BluetoothDevice.EXTRA_RSSI) : null;

        DeviceLocation loc = aExtras.containsKey("phone_location")
                ? ((DeviceLocation)aExtras.getSerializable("phone_location")) : null;

        // An unpair event returns null without saving when the product deletes on unpair, or when
        // the device was never stored (no _id), so no new row is made for a device that is going
        // away.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (BluetoothDevice.BOND_NONE == bondState) {
                if (deleteOnUnpair()) {
                    return null;
                } else if (device._id == null) {
                    return null;
                }
            }
        }

        /*
         * Update the Connection state for different Enablers
         */
        ILoopAppHack.IBluetoothService btService =
                ((ILoopAppHack) aContext.getApplicationContext()).getBluetoothService();
        // With no service and the adapter on, the per-profile states keep their stored values;
        // only an off adapter forces them all to DISCONNECTED.
        if (btService != null) {
            device.enablerConnectionState.a2dpState =
                    btService.getConnectionState(bluetoothDevice, A2dpEnabled.class);
            device.enablerConnectionState.hfpState =
                    btService.getConnectionState(bluetoothDevice, HandsfreeEnabled.class);
            device.enablerConnectionState.gattState =
                    btService.getConnectionState(bluetoothDevice, GattEnabled.class);
            device.enablerConnectionState.gaiaState =
                    btService.getConnectionState(bluetoothDevice, GaiaEnabled.class);
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            device.enablerConnectionState.a2dpState = ConnectionState.DISCONNECTED;
            device.enablerConnectionState.hfpState = ConnectionState.DISCONNECTED;
            device.enablerConnectionState.gattState = ConnectionState.DISCONNECTED;
            device.enablerConnectionState.gaiaState = ConnectionState.DISCONNECTED;
        }
        // An RSSI extra means the device was just heard in a scan, so it marks the device seen and
        // stamps the last-seen time.
        if (rssi != null) {
            device.lastSeenDate = new Date();
            device.fastBundle.seen = true;
            device.fastBundle.rssi = rssi;
        }

        ConnectionState connectionState =
                getConnectionState(bluetoothDevice, btService, aExtras, device);
        // A null state leaves the stored connection state as it was.
        if (connectionState != null) {
            // The phone location is copied only when the connection state changes or an ACL
            // connect or disconnect arrives. Plain scan results therefore do not move the
            // last-seen location.
            if ((device.connectionState != connectionState)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (loc != null) {
                    Log.d(TAG, "updating the location");
                    device.slowBundle.lastSeenLocation = loc;
                    device.lastSeenDate = new Date();
                }
            }

            device.connectionState = connectionState;
        }

        // Runs after connectionState is assigned, because populateDevice reads it to decide
        // whether alert values apply.
        populateDevice(aContext, device, bluetoothDevice, aExtras);

        device.save(aContext);
        return device;
    }

    @Override
    public BaseSummaryView getDeviceSummary(Context aContext, Device<?> aDevice) {
        return new BluetoothSummaryView(aContext, aDevice, this);
    }

    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> aDevice, Context aContext) {
        BaseDeviceDetailCard header = new BTDeviceHeaderCard(aContext);
        // The Long row id is unboxed and narrowed to int for use as the card's view id.
        header.setId((int) (long) aDevice._id);
        header.setDevice(aDevice);
        header.setProduct(this);
        return header;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> aDevice, Context aContext) {
        // On the first detail view after setup, the flag is cleared and a friendly name is
        // assigned. Only those two columns are saved.
        if (aDevice.setupRequired) {
            aDevice.setupRequired = false;
            setNewName(aContext, aDevice);
            aDevice.save(aContext, "setup_required", "friendly_name");
        }
        List<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();
        BatteryCard batteryCard = new BatteryCard(aContext, -1107296254, aDevice);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        // Compares the default time zone's display name against the English and Chinese names of
        // China Standard Time; when either matches, the location card is skipped.
        String timeZoneName = TimeZone.getDefault().getDisplayName();
        //Location card is not for China users
        if (!(timeZoneName.equalsIgnoreCase("China Standard Time")
                || timeZoneName.equalsIgnoreCase("中国标准时间"))) {	//chn
            DeviceDetailLocationCard locationCard = DeviceDetailLocationCard
                   .getInstance(aContext, (int) (long) aDevice._id);
            locationCard.setDevice(aDevice);
            locationCard.setProduct(this);
            cards.add(locationCard);
        }
        // The equalizer card is added only when some system app can show the audio effect control
        // panel.
        if(isEqualizerAvailable(aContext)){
            NativeEqSettingCard card = new NativeEqSettingCard(aContext,aDevice);
            card.setDevice(aDevice);
            card.setProduct(this);
            cards.add(card);
        }

        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(aContext, -1107296255);
        helpCard.setDevice(aDevice);
        helpCard.setProduct(this);
        cards.add(helpCard);

        if (AppConstants.isDebug()) {
            cards.add(new DeviceDetailAdditionalInfoCard(aContext, aDevice));
            cards.add(new DeviceEditFragmentCard(aContext, aDevice, mBundleClass, "Device data debug",
                    "Edit device data directly"));
        }
        return cards;
    }

    @Override
    public BaseAddDeviceFragment getAddDeviceRootFragment() {
        return BtEnableFragment.newInstance(getId());
    }
    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> aDevice, Activity aActivity) {
        return new BTOptionsMenu(aDevice, this, aActivity);
    }
    @Override
    public boolean shouldPair() {
        return true;
    }
    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return null;
    }
    @Override
    public String getPairingPin() {
        return null;
    }

    /**
     * True when the device name equals any non-null model name ignoring case, so "Loop" matches a
     * model listed as "LOOP". A missing name, or a missing name set, returns false.
     */
    protected boolean isDeviceProductMatch(BluetoothDeviceDelegate aDevice, Bundle aExtras) {
        if(aDevice == null || aDevice.getName() == null || mModelNames == null) {
            return false;
        }

        for (String modelName : mModelNames) {
            String deviceName = aDevice.getName();
            if (modelName != null && deviceName != null) {
                if (deviceName.toLowerCase().equals(modelName.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the Bluetooth service for this product's state first. With no service and the adapter
     * off, it reports DISCONNECTED. Otherwise, for a connection-state broadcast, it falls back to
     * the state in the extras. Null means no answer, and the caller keeps the stored state.
     */
    protected ConnectionState getConnectionState(BluetoothDeviceDelegate aDevice,
            ILoopAppHack.IBluetoothService aBtService, Bundle aExtras, Device<?> aSlowDevice) {
        ConnectionState state = null;
        if (aBtService != null) {
            state = aBtService.getConnectionState(aDevice, this);
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return ConnectionState.DISCONNECTED;
        }
        String action = aExtras.getString("discovery_action");
        if (state == null &&
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            state = ConnectionState.fromBluetoothConnected(aExtras.getInt(
                    BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    Integer.MIN_VALUE));
        }
        return state;
    }

    protected void populateDevice(Context aContext, Device<T> aDevice, BluetoothDeviceDelegate aDelegate,
            Bundle aExtras) {
        // A device that is not connected is always shown with alerting disabled, whatever
        // characteristic values the extras carry.
        if (aDevice.connectionState != ConnectionState.CONNECTED) {
            Log.d(TAG, "Alert off, disconnected");
            aDevice.slowBundle.alerting = EnableState.DISABLED;
        } else if (aExtras.containsKey(mNotifId.toString())) {
            // Tests bit 2 (mask 4): a value of 0x05 gives 5 & 4 = 4, so alerting is ENABLED, while
            // 0x03 gives 0 and DISABLED.
            if ((extraLittleByteToInt(aExtras, mNotifId.toString()) & 1 << 2) != 0) {
                aDevice.slowBundle.alerting = EnableState.ENABLED;
            } else {
                aDevice.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (aExtras.containsKey(mDrakeNotifId.toString())) {
            if ((extraLittleByteToInt(aExtras, mDrakeNotifId.toString()) & (1 << 2)) != 0) {
                aDevice.slowBundle.alerting = EnableState.ENABLED;
            } else {
                aDevice.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (aExtras.containsKey(mAlertId.toString())) {
            // An alert-level value sets only the transitional states: ENABLING for any non-zero
            // level and DISABLING for zero.
            if (extraLittleByteToInt(aExtras, mAlertId.toString()) != 0) {
                aDevice.slowBundle.alerting = EnableState.ENABLING;
            } else {
                aDevice.slowBundle.alerting = EnableState.DISABLING;
            }
        }
    }

    protected void setNewName(Context aContext, Device<?> aDevice) {
        // Keeps a non-empty friendly name and only fills in getFriendlyName when the name is null
        // or empty.
        aDevice.friendlyName = (TextUtils.isEmpty(aDevice.friendlyName)) ? getFriendlyName(aContext, aDevice)
                : aDevice.friendlyName;
    }

    /**
     * Subclasses returning true make an unpair broadcast end registerDeviceInfo with null, even
     * for a stored device.
     */
    protected boolean deleteOnUnpair() {
        return false;
    }
    private boolean isEqualizerAvailable(Context aContext) {
        // Looks up every activity that handles the audio effect control panel intent. It stops at
        // the first one whose app has the system flag, so third-party equalizers do not count.
        final Intent extACIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        boolean isEqAvailable = false;
        List<ResolveInfo> effectControlPanels = aContext.getPackageManager().queryIntentActivities(extACIntent, 0);
        for (int i = 0; i < effectControlPanels.size(); i++) {
            ResolveInfo info = effectControlPanels.get(i);
            boolean isSystem;
            try {
                isSystem = isSystemPackage(aContext.getPackageManager().getApplicationInfo(info.activityInfo.packageName, 0));
                if (isSystem) {
                    isEqAvailable = isSystem;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return isEqAvailable;
    }
    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ;
    }

    @Override
    public void onSigninCompleted(Context aContext) {
    }

    @Override
    public Device<?> getUniqueDevice(Context aContext) {
        return null;
    }
}
