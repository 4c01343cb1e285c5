/*
 * Defines what each product plugin must provide. It recognises a scanned model name and registers
 * the resulting Device, and rebuilds a Device from a Cursor. It supplies the names, texts and
 * drawable ids shown on the search, onboarding, detail and ring-phone screens, plus detail cards,
 * a summary view and a per-device options-menu callback. Because the interface extends
 * Serializable, non-transient fields of implementations must themselves be serializable for
 * serialization to succeed.
 */
package com.jalbebex.loop.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.setup.BaseSummaryView;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

public interface Product extends Serializable {
	
	/**
	 * Plain mutable holder that getOnboardBundle fills in. In the Pulse products, iconResId and
	 * setupImage hold the same drawable resource id, and enabled is set to true.
	 */
	public static class OnboardBundle {
		public int iconResId;
		public int setupImage;
		public String setupDescription;
		public String name;
		public String description;
		public boolean enabled;
	}

	/**
	 * Holder returned by getRingPhoneBundle; implementations may return null instead, as every
	 * wired Pulse product does.
	 */
	public static class RingPhoneBundle {
		public String title;
		public String description;
		public int iconResId;
	}
	
	boolean isDeviceProductMatch(String modelName, Bundle b);
	Device<?> registerDeviceInfo(Context context, String macId,Bundle b);
	
	String getFriendlyName(Context context);
	String getFriendlyName(Context context, Device<?> device);
	String getSearchTitle(Context context);
	String getSearchSubTitle(Context context);
	int getImageId(Context context, Device<?> device);
	int getImageId(Context context, String modelName);
	int getDeviceDetailImageId(Context context, String modelName);
	int getBackgroudImageId(Device<?> device);
	String getDeviceFoundText(Context context, String modelName);
	OnboardBundle getOnboardBundle(Context context);
	
	Intent getActivityIntentForLaunchIntent(Context context, Intent launchIntent);
	List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device, final Context context);
	BaseDeviceDetailCard getDeviceDetailHeader(final Device<?> device, Context context);
	RingPhoneBundle getRingPhoneBundle(Context context);
	String getId();
	void clearDevices(Context context);
	Device<?> getUniqueDevice(Context context);
	void onSigninCompleted(Context context);
	boolean isEnabled(Context context);
	EnumSet<PrivacyPermission> getPermissions();
	
	BaseSummaryView getDeviceSummary(Context context, Device<?> device);
	
	Device<?> getDevice(Cursor c);
	BaseAddDeviceFragment getAddDeviceRootFragment();
	
	/**
	 * Lets a product handle its own menu items for a device screen; getOptionsMenuCallBack returns
	 * one for a given device and activity.
	 */
	interface OptionsMenuCallBack {
		void onPrepareOptionsMenu(Device<?> device, Menu menu);
		boolean onOptionsItemSelected(MenuItem item);
		void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	}
	
	OptionsMenuCallBack getOptionsMenuCallBack(Device<?> device,Activity activity);
	
	String getHelpLink();
}
