/*
 * Backs the options menu of a device screen, whose remove item deletes the shown device after the
 * user confirms. Confirming sets a deleted flag in preferences and passes the device to
 * deleteDevice, which expands a logical parent into its physical children. A Bluetooth device is
 * disconnected and, if bonded, unpaired through BluetoothService; it is also dropped from
 * DeviceList and its battery notification is cancelled. A wired device is only identified by its
 * product id. Two seconds later a posted task deletes the stored device record, resets its voice
 * login token in preferences, closes the progress dialog and finishes the Activity.
 */
package com.jalbebex.loop.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.VerveDevice;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.BatteryNotif;

import java.util.HashMap;
import java.util.List;

public class BTOptionsMenu implements Product.OptionsMenuCallBack {

    protected Device<?> mDevice;
    protected Product mProduct;
    protected Activity mActivityContext;
    /**
     * Static, so each new instance replaces it with an editor for its own preferences; the static
     * removeDevice dialog writes through whichever editor was set last.
     */
    private static SharedPreferences.Editor editor;
    private SharedPreferences mSharedPreferences;
    public BTOptionsMenu(Device<?> device, Product product, Activity context) {
        this.mDevice = device;
        mProduct = product;
        this.mActivityContext = context;
        // Private preference file that receives the is_device_deleted flag when removal is
        // confirmed.
        mSharedPreferences = context.getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bt_options_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> device, Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the remove item is consumed here; returning false lets other handlers process any
        // other item.
        if (item.getItemId() == R.id.action_remove) {
            removeDevice(mDevice, mProduct, mActivityContext);
            return true;
        }

        return false;
    }
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static void removeDevice(final Device<?> device, final Product product, final Activity activityContext) {
        Resources resources = activityContext.getResources();
        String title = resources.getString(R.string.dialog_title_remove, device.friendlyName);
        String msg = resources.getString(R.string.dialog_text_remove_are_you_sure, device.friendlyName);

        // The dialog is not cancelable, so back or an outside tap cannot dismiss it and the user
        // must pick yes or no.
        new AlertDialog.Builder(activityContext)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is written synchronously with commit before deletion begins, so
                        // it is stored even if a later step throws.
                        editor.putBoolean("is_device_deleted",true).commit();
                        deleteDevice(device, product, activityContext);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    private static void deleteDevice(Device<?> device, Product product, Activity activityContext) {
        ContentResolver contentResolver = activityContext.getContentResolver();

        if (device.isLogicalParent()) {
            // A logical parent is removed by deleting each of its physical children
            List<Pair<Long, String>> childDevices = device.getChildrenIdForSameParent(contentResolver, device._id);
            for (Pair<Long, String> pair : childDevices) {
                long childDeviceId = pair.first;
                // Each child is looked up by id through the product, which must be a BaseProduct
                // or the cast throws ClassCastException.
                Device<?> childDevice = ((BaseProduct) product).getDeviceForId(contentResolver, childDeviceId);
                // Each child gets its own progress dialog and its own delayed task that finishes
                // the Activity.
                deletePhysicalDevice(childDevice, product, activityContext);
            }
        } else {
            deletePhysicalDevice(device, product, activityContext);
        }
    }

    private static void deletePhysicalDevice(final Device<?> device, final Product product, final Activity activityContext) {
        // The spinner stays up until the delayed task below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(activityContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String progress_text = activityContext.getResources().getString(R.string.delete_progress);
        progressDialog.setMessage(progress_text);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        final String macId;

        boolean isWiredDevice = isWiredDevice(product);
        if(!isWiredDevice) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // productSpecificId is used as the Bluetooth hardware address, and getRemoteDevice
            // throws IllegalArgumentException for a string that is not a valid address. macId is
            // the address reported by the returned device object, and it later keys the token map.
            final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.productSpecificId);
            macId = bluetoothDevice.getAddress();
            // On API 26 and above the service is started with startForegroundService, which
            // requires the service to call startForeground soon after. The service class is looked
            // up by name; if the lookup fails, the exception is only printed and no disconnect
            // request is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Intent intent = new Intent(activityContext , Class.forName("com.jalbebex.loop.BluetoothService"));
                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                    intent.putExtra("priority", 50);
                    activityContext.startForegroundService(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Below API 26 the service is addressed through the shared component constant and
                // started as a normal service.
                Intent intent = new Intent();
                intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                intent.setAction("com.jalbebex.loop.bluetoothservice.action.DISCONNECT_DEVICE");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                intent.putExtra("priority", 50);
                activityContext.startService(intent);
            }
            SharedPreferences sh = Util.getPreferences(activityContext);
            // For a product named maskfone, matched case-insensitively, on API 23 and above, voice
            // projection is switched off in preferences and HubbleAlexaManager is told the mask
            // family is disconnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && device.productName.equalsIgnoreCase("maskfone")) {
                sh.edit().putBoolean("is_voice_projection", false).commit();
                HubbleAlexaManager.getInstance().setMaskFamilyConnected(false);
                Log.d("BTOptionsMenu", "delete device and reset voiceProjection = false from BTOptionsMenu");
            }
            // Unpairing is requested only for a device the adapter reports as bonded; an unbonded
            // device is only disconnected.
            if(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Intent intent = new Intent(activityContext , Class.forName("com.jalbebex.loop.BluetoothService"));
                        intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                        activityContext.startForegroundService(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                    activityContext.startService(intent);
                }

            }
            // Devices with battery support are removed as a VerveDevice matched by name and
            // address. Others are removed by a name@address key, so a device named Buds gives
            // Buds@ followed by its address.
            if (DeviceList.getInstance().isDeviceBatterySupport(bluetoothDevice.getName())) {
                VerveDevice verveDevice = new VerveDevice();
                verveDevice.setProductName(bluetoothDevice.getName());
                verveDevice.setProductSpecificId(bluetoothDevice.getAddress());
                DeviceList.getInstance().removeVerveDevice(verveDevice);
            } else {
                DeviceList.getInstance().removeMotoDevice(bluetoothDevice.getName() + "@" + bluetoothDevice.getAddress());
            }

            // Cancels any low-battery notification for this device.
            BatteryNotif.sendBatteryNotif(activityContext, device, product, BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL);
        }
        else
        {
            // A wired device has no Bluetooth address, so its product id serves as the token-map
            // key instead.
            macId = product.getId();
        }
        final String macIdVal = macId;
        final boolean isWiredHeadSet = isWiredDevice;
        // The handler is bound to the calling thread's looper, which is the main thread when
        // reached from the dialog's click listener. The task therefore runs where it can touch the
        // dialog and the Activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 2000 ms after posting: the stored device record is deleted first, then
                // preferences are cleaned up.
                device.delete(activityContext);
                Gson gson = new Gson();
                SharedPreferences sh = Util.getPreferences(activityContext);
                final SharedPreferences.Editor edit = sh.edit();
                String jsonTokens = sh.getString("pref_device_tokens_map", "");
                String audioHeadSetMacId= sh.getString("wired_headphones_macid", "");
                HashMap<String, DeviceToken> tokenMap = new HashMap<>();
                // Gson returns null for the empty default string, so with no saved map the token
                // cleanup is skipped.
                tokenMap = gson.fromJson(jsonTokens, new TypeToken<HashMap<String, DeviceToken>>() {
                }.getType());
                if (tokenMap != null && !TextUtils.isEmpty(macIdVal)) {
                    if (tokenMap.containsKey(macIdVal)) {
                        Log.d("BTOptionsMenu", " Delete macId from Shared pref from BTOptionsMenu");
                        DeviceToken deviceToken = tokenMap.get(macIdVal);
                        // The entry is kept but reset: refresh token and expiry are cleared, and
                        // the logged-in and login-popup flags are set to false.
                        if (null != deviceToken) {
                            deviceToken.setRefreshToken(null);
                            deviceToken.setLoggedInState(false);
                            deviceToken.setLoginPopupShowed(false);
                            deviceToken.setTokenExpires(null);
                            tokenMap.put(macIdVal, deviceToken);
                        }

                        String jsonDeviceToken = gson.toJson(tokenMap);
                        edit.putString("pref_device_tokens_map", jsonDeviceToken);

                        // The stored wired-headphone name and address are cleared only for a wired
                        // product whose id matches the saved one, and only when the token map had
                        // an entry for that id.
                        if (isWiredHeadSet && audioHeadSetMacId != null && audioHeadSetMacId.equals(product.getId())){
                            edit.putString("wired_headphones_macid",null).apply();
                            edit.putString("wired_headphones_name", null).apply();
                        }
                        edit.commit();
                    }
                }
                // Dismissal is skipped once the Activity is finishing or destroyed, since its
                // window may already be gone.
                if ((!activityContext.isDestroyed()) && (!activityContext.isFinishing())) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        Log.d("BTOptionsMenu", "progress dialog.dismiss() activityContext.isDestroy =" + activityContext.isDestroyed() + "finish " + activityContext.isFinishing());
                        progressDialog.dismiss();
                    }
                }
                // The exit uses the fade_out_top animation with no enter animation, and the
                // Activity is finished whether or not the dialog was dismissed.
                activityContext.overridePendingTransition(0, R.anim.fade_out_top);
                activityContext.finish();
            }
        }, 2000);

        // Logged as a success right away, before the delayed deletion runs, and once per physical
        // device.
        CheckinManager.getInstance(activityContext).logDeviceOp("REMOVE", device.productName, "SUCCESS", 0L);
    }

    /**
     * Scans the wired serial-id table for an exact, case-sensitive match of the product id and
     * returns false if no entry matches.
     */
    private static boolean isWiredDevice(Product product) {
        for (int index =0;index<Constants.wiredDeviceSerialID.length;index++){
            if (product.getId().equals(Constants.wiredDeviceSerialID[index])) {
                return true;
            }
        }

        return false;
    }

}
