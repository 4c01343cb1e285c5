package com.jalbebex.framework.device.registration;

import java.io.Serializable;

/**
 * The Class LocalDevice.
 * 
 */
public class LocalDevice implements Serializable {

	/** The device name. */
	private String mDeviceName;

	/** The device id. */
	private String mDeviceID;

	/**
	 * Instantiates a new local device.
	 * 
	 * @param deviceName
	 *            the device name
	 * @param deviceId
	 *            the device id
	 */
	public LocalDevice(String deviceName, String deviceId) {
		// No setters, so both values stay fixed; this is a separate class from
		// com.jalbebex.tls.LocalDevice.
		mDeviceName = deviceName;
		mDeviceID = deviceId;
	}

	/**
	 * Gets the device name.
	 * 
	 * @return the device name
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Gets the device id.
	 * 
	 * @return the device id
	 */
	public String getDeviceId() {
		return mDeviceID;
	}
}
