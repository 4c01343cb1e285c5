/*
 * Header card that, on each content update, asks the user to turn Bluetooth on when the adapter is
 * off and the device is not wired, and otherwise dismisses that prompt if it is showing. One
 * dialog is built on first need and reused by later updates, so repeated updates never stack
 * several prompts.
 */
package com.jalbebex.loop.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;

public class BTDeviceHeaderCard extends DeviceHeaderCard {

	private static final String TAG = "LoopUI." + BTDeviceHeaderCard.class.getSimpleName();
	
	private AlertDialog mAlertDialog;
	
	public BTDeviceHeaderCard(Context context) {
		super(context);
	}

	@Override
	public void updateContentView(Device<?> device) {
		super.updateContentView(device);
		// Wired devices never trigger the prompt, even when the Bluetooth adapter is off.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !AppConstants.isWiredDevice(device)) {
			showBTErrorDialog();
		} else if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	private void showBTErrorDialog() {
		// The card view's context is cast to an Activity because the dialog builder needs a
		// window-owning context.
		Activity activity = (Activity) mCardView.getContext();
		if(activity==null || !activity.isFinishing()){
		// The dialog is created only once and kept in mAlertDialog, so later calls just show it
		// again.
		if(mAlertDialog==null){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.dialog_bluetooth_turn_on_title);
		alertBuilder.setMessage(R.string.dialog_bluetooth_turn_on_body)
				.setPositiveButton(R.string.dialog_bluetooth_turn_on_action, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Asks the adapter to switch on and closes the dialog; the next content
						// update dismisses or re-shows it as the adapter state requires.
						BluetoothAdapter.getDefaultAdapter().enable();
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mAlertDialog = alertBuilder.create();
		}
		mAlertDialog.show();
		}
	}
}
