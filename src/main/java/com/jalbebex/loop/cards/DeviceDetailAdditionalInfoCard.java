/*
 * Debug-style action card whose description is a fixed subtitle followed by the device serialized
 * as pretty-printed JSON. Each update regenerates that text, and clicking logs the same JSON.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;

public class DeviceDetailAdditionalInfoCard extends BaseActionCard {

	private static final String TAG = "LoopUI."
			+ DeviceDetailAdditionalInfoCard.class.getSimpleName();
	
	public DeviceDetailAdditionalInfoCard(Context context, Device<?> device) {
		super(context, device, context
				.getString(R.string.card_additional_information_title),
				contentString(context, device));
	}
	
	/**
	 * A blank line separates the subtitle from the JSON dump of the whole device object.
	 */
	private static String contentString(Context context, Device<?> device) {
		return context
				.getString(R.string.card_additional_information_subtitle) + "\n\n"
				+ new GsonBuilder().setPrettyPrinting().create().toJson(device);		
	}
	
	@Override
	public void updateContentView(Device<?> device) {
		super.updateContentView(device);
		// Runs after the superclass update, which needs the inflated view, so the description text
		// view is refreshed as well.
		setDesc(contentString(mContext, device));
	}
	
	@Override
	protected void onClicked(Device<?> device) {
		// The toast only confirms the click; the JSON goes to the debug log.
		Toast.makeText(mContext, "Print to log", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "Device:\n" + new GsonBuilder().setPrettyPrinting().create().toJson(device));
	}

	@Override
	protected boolean isEnabled(Device<?> device) {
		return true;
	}	
}
