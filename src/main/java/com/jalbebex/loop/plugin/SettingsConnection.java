package com.jalbebex.loop.plugin;

import android.content.Context;

public interface SettingsConnection {

	/**
	 * Is the product connected to the settings.
	 */
	public boolean isSettingsConnected(Context context, Device<?> device);

	/**
	 * Both methods take the device, so one instance can serve many devices.
	 */
	public void connectSettings(Context context, Device<?> device);
}
