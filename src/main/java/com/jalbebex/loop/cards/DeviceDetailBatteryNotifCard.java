/*
 * Card with a switch for a device's battery notification setting, shown with a subtitle built from
 * the product's friendly name. Before the view is inflated, the device must be set with setDevice
 * and the product with setProduct, because inflation runs updateContentView, which reads both.
 * Each toggle writes the flag into the device's fast bundle, saves it and logs a check-in event,
 * and turning it on may open a one-time explanation popup.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalbebex.loop.NotificationPopupActivity;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;

public class DeviceDetailBatteryNotifCard extends BaseDeviceDetailCard {

	private static final String TAG = "LoopUI."
			+ DeviceDetailBatteryNotifCard.class.getSimpleName();
	private View mCardView;

	private DeviceDetailBatteryNotifCard(Context context) {
		super(context);
		setType(CardType.INFO);
	}

	/**
	 * The constructor is private, so cards are made only through this factory, which also assigns
	 * the id.
	 */
	public static DeviceDetailBatteryNotifCard getInstance(Context context,
			int id) {
		DeviceDetailBatteryNotifCard instance = new DeviceDetailBatteryNotifCard(
				context);

		instance.setId(id);
		return instance;
	}

	@Override
	public void updateContentView(Device<?> device) {
		super.updateContentView(device);

		// Fails if no product was set, since getProduct() is dereferenced directly.
		String subtitle = String
				.format(mContext
						.getResources()
						.getString(
								R.string.card_device_detail_battery_notification_subtitle),
						getProduct().getFriendlyName(mContext, device));

		((TextView) mCardView.findViewById(R.id.subtitle)).setText(subtitle);

		SwitchCompat switchCmp = (SwitchCompat) mCardView
				.findViewById(R.id.battery_notification_switch);
		// On the first update no listener is attached yet, so loading the stored value does not
		// write it back.
		switchCmp.setChecked(readNotifyValue());
		if (switchCmp != null) {
			switchCmp
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean switchState) {
							storeNotifyValue(switchState);
							// The popup opens only when enabling and the shared preference flag is
							// still false, which is its default when absent.
							if (switchState && !mContext.getSharedPreferences("sharedPreference_verve",
									Context.MODE_PRIVATE).getBoolean("is_battery_notification_shown", false)) {
								// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
								// Activity.
								mContext.startActivity(new Intent(mContext, NotificationPopupActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}

						}
					});
		}
	}

	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		mCardView = getViewForLayout(inflater,
				R.layout.card_device_battery_notification);
		updateContentView(getDevice());
		return mCardView;
	}

	private boolean readNotifyValue() {
		return getDevice().fastBundle.isBatteryNotifEnabled;
	}

	/**
	 * Saves the fast bundle under "bundle_fast" and records the change as a NOTIFICATION_SETTING
	 * event with value ON or OFF.
	 */
	private void storeNotifyValue(boolean isBatteryEnable) {
		getDevice().fastBundle.isBatteryNotifEnabled = isBatteryEnable;
		getDevice().save(mContext, "bundle_fast");
		CheckinManager
				.getInstance(mContext)
				.logDeviceOp(
						"NOTIFICATION_SETTING",
						isBatteryEnable ? "ON"
								: "OFF",
						null, 0L);

	}
}
