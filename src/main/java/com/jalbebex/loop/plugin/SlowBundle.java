/*
 * Holds a device's serializable status and settings fields, which are public and set directly by
 * whatever code fills them.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public class SlowBundle implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java serialization treating saved objects as this class
	 * version.
	 */
	private static final long serialVersionUID = 6728531690810641296L;

	public int colorType;

	public boolean ownerChanged;

	public String softwareVersion;

	public boolean isMocked = false;

	/**
	 * Boxed types here and below can be null, which a primitive's default value cannot.
	 */
	public Integer powerCycles;

	public Integer connectAttempts;

	public Boolean touchlessControlAllowed;

	public boolean ringPhoneEnabled;

	public EnableState alerting;

	public DeviceLocation lastSeenLocation;

	public Boolean trusted;
}
