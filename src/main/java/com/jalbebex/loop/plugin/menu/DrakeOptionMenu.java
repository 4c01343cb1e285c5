/*
 * Adds Drake-specific factory reset, about and help items on top of the base Bluetooth options
 * menu. onCreateOptionsMenu inflates the items after the base ones, and onPrepareOptionsMenu
 * enables factory reset only while the device is connected, its settings link is up and no
 * firmware update is running. onOptionsItemSelected hands each item to a static helper. Factory
 * reset asks for confirmation, sends a reset setting to the pair's primary device, unpairs every
 * physical device behind it, logs the operation and closes the activity.
 */
package com.jalbebex.loop.plugin.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.menu.BTOptionsMenu;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SettingBundle;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.BatteryNotif;
import com.jalbebex.loop.util.WebViewActivity;

public class DrakeOptionMenu extends BTOptionsMenu {
	private static final String TAG = "LoopUI." + DrakeOptionMenu.class.getSimpleName();

	public DrakeOptionMenu(Device<?> device, Product product, Activity activityContext) {
		super(device, product, activityContext);
	}

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose OK or
     * cancel. Nothing is sent to the device unless OK is pressed.
     */
    private static void factoryReset(final Device<?> onDevice, final Product product,
				     final Activity activityContext) {
		final Resources res = activityContext.getResources();
		String message = res.getString(R.string.drake_dialog_factory_reset_content,
					       product.getFriendlyName(activityContext, onDevice));

		AlertDialog dialog = new AlertDialog.Builder(activityContext)
				.setTitle(res.getString(R.string.drake_dialog_factory_reset_title))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity is finished at the end of this handler, so the reset,
						// unpair and logging calls get the application context instead.
						Context context = activityContext.getApplicationContext();
						// The reset goes to the primary device of the pair built from onDevice,
						// which may not be onDevice itself. Its bundle is then marked with the
						// reset setting enabled.
						Device<?> device = new DrakeProduct.DrakePair(context, (Device) onDevice).getPrimaryDevice();
						((DrakeBundle) device.productBundle).setEnableSetting(res.getString(R.string.drake_setting_reset),
							EnableState.ENABLED);
						// The reset command is sent before unpairDevice starts removing the
						// Bluetooth bonds.
						DrakeProduct.sendSettingCommand(context, device, (SettingBundle) device.productBundle);
						unpairDevice(device, product, context);
						// The result is logged as SUCCESS with a zero value once the command and
						// unpair requests are issued; no reply from the device is awaited here.
						CheckinManager.getInstance(context).logDeviceOp("RESET", onDevice.productName, "SUCCESS", 0L);
						dialog.cancel();
						activityContext.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
		dialog.show();
		// Dialog buttons only exist after show(), so their text colors are set after it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(res.getColor(R.color.verve_black));
	}

    /**
     * A logical parent has no Bluetooth address of its own, so each child row sharing its id is
     * loaded and unpaired. For example, a parent with two child rows leads to two
     * unpairPhysicalDevice calls. Any other device is unpaired directly.
     */
    private static void unpairDevice(Device<?> device, Product product, Context context) {
	ContentResolver resolver = context.getContentResolver();
	if (device.isLogicalParent()) {
	    for (Pair p : device.getChildrenIdForSameParent(resolver, device._id)) {
		// The Pair is raw, so its first element, the child row id, is cast to Long.
		long childId = (Long) p.first;
		Device<?> child = ((BaseProduct) product).getDeviceForId(resolver, childId);
		unpairPhysicalDevice(child, product, context);
	    }
	} else {
	    unpairPhysicalDevice(device, product, context);
	}
    }

    /**
     * productSpecificId is used as the Bluetooth address. The unpair request goes to the Bluetooth
     * service only when the device is currently bonded.
     */
    private static void unpairPhysicalDevice(Device<?> device, Product product,  Context context) {
	BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.productSpecificId);
	if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
	    // From API 26 on, the service is started as a foreground service and its class is looked
	    // up by name. If that class cannot be found, the stack trace is printed and no unpair
	    // request is sent.
	    if (Build.VERSION.SDK_INT>=26) {
		Intent intent = null;
		try {
		    intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
		    intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
		    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
		    context.startForegroundService(intent);
		} catch (ClassNotFoundException ex) {
		    ex.printStackTrace();
		}
	    } else {
		// Before API 26, the service is addressed through the fixed component in
		// BluetoothServiceActions.
		Intent intent = new Intent();
		intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
		intent.setAction("com.jalbebex.loop.bluetoothservice.action.UNPAIR_DEVICE");
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
		context.startService(intent);
	    }
	}
	// The low-battery notification for this device is cancelled whether or not an unpair request
	// was sent.
	BatteryNotif.sendBatteryNotif(context, device, product, BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The base menu inflates first, so the Drake items follow its items.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.drake_options_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item handled here returns true; any other item falls through to the base class.
		if (item.getItemId() == R.id.action_factory_reset) {
			factoryReset(mDevice, mProduct, mActivityContext);
			return true;
		} else if (item.getItemId() == R.id.action_about) {
			about(mDevice, mProduct, mActivityContext);
			return true;
		} else if (item.getItemId() == R.id.action_help) {
			help(mDevice, mProduct, mActivityContext);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The app version comes from the package manager, and the headset firmware version comes from
	 * the primary device's slowBundle. If the package lookup fails, appVersionName stays null.
	 */
	private static void about(Device<?> device, Product product, Activity activity) {
		Resources res = activity.getResources();
		String appVersionName = null;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(activity, (Device) device);
        String headsetFWVersion = null;
        if (pair.getPrimaryDevice() != null && pair.getPrimaryDevice().productBundle != null) {
            headsetFWVersion = pair.getPrimaryDevice().slowBundle.softwareVersion;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(res.getString(R.string.drake_menu_about))
                .setMessage(res.getString(R.string.drake_menu_about_headset) + headsetFWVersion + "\n"
                            + res.getString(R.string.drake_menu_about_app) + appVersionName)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                        }
                })
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(res.getColor(R.color.verve_black));
    }

	private static void help(Device<?> device, Product product, Activity activity) {
		WebViewActivity.startHelpActivity(activity, "Drake", R.string.title_help_topics);
	}

	/**
	 * Nothing is changed while there is no activity context. About and help are always enabled.
	 */
	@Override
	public void onPrepareOptionsMenu(Device<?> device, Menu menu) {
		super.onPrepareOptionsMenu(device, menu);

		if (mActivityContext != null) {
			MenuItem factoryReset = menu.findItem(R.id.action_factory_reset);
			MenuItem about = menu.findItem(R.id.action_about);
			MenuItem help = menu.findItem(R.id.action_help);
			Context context = mActivityContext.getApplicationContext();
			boolean enable = false;
			// Any product that is not a DrakeProduct is handled as a DrakePlusProduct. Both types
			// run the same three checks.
			if (this.mProduct instanceof DrakeProduct) {
			        DrakeProduct product = (DrakeProduct) this.mProduct;
    				// The checks short-circuit, so a disconnected device skips the settings and
    				// update checks.
    				enable = product.isConnected(device, context) &&
    						product.isSettingsConnected(context, device) &&
    						!product.isOTARunning((Device) device, context);
			} else {
			        DrakePlusProduct product = (DrakePlusProduct) this.mProduct;
    			        enable = product.isConnected(device, context) &&
    					product.isSettingsConnected(context, device) &&
    					!product.isOTARunning((Device) device, context);
			}
			factoryReset.setEnabled(enable);
			about.setEnabled(true);
			help.setEnabled(true);
		}
	}
}
