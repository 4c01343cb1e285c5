package com.jalbebex.framework.device;

import java.io.Serializable;

/**
 * The base device entity, this keeps track of the basic properties (id, name,
 * MAC address, UUID, snapshot, firmware version and registration) of any device
 * <p>
 * Sub-classes may be created for device specific type.
 * 
 */
public abstract class Device implements Serializable {

	/** The device id. */
	private int mID;

	/** The device name. */
	private String mName;

	/** The mac address. */
	private String mMACAddress;

	/** The universally unique identifier(UUID). */
	private String mUUID;

	/** The device photo taken at registration. */
	private String mSnapURL;

	/** The firmware version. */
	private String mFirmwareVersion;

	/** The registered at. */
	private String mRegistrationAt;

	/** type of the device */
	private long mDeviceType;

	/**
	 * Instantiates a new device.
	 * 
	 * @param deviceType
	 *            the device type
	 */
	public Device(long deviceType) {
		// Type is fixed at construction; there is no setter for it.
		mDeviceType = deviceType;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public int getID() {
		// 0 until setID is called.
		return mID;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            the new id
	 */
	public void setID(int id) {
		mID = id;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		// Null until setName is called; the setters store the given reference unchanged, null
		// included.
		return mName;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Gets the uuid.
	 * 
	 * @return the uuid
	 */
	public String getUUID() {
		// Null until setUUID is called.
		return mUUID;
	}

	/**
	 * Sets the uuid.
	 * 
	 * @param uUID
	 *            the new uuid
	 */
	public void setUUID(String uUID) {
		mUUID = uUID;
	}

	/**
	 * Gets the mAC address.
	 * 
	 * @return the mAC address
	 */
	public String getMACAddress() {
		return mMACAddress;
	}

	/**
	 * Sets the mAC address.
	 * 
	 * @param mACAddress
	 *            the new mAC address
	 */
	public void setMACAddress(String mACAddress) {
		mMACAddress = mACAddress;
	}

	/**
	 * Gets the photo url.
	 * 
	 * @return the photo url
	 */
	public String getSnapURL() {
		return mSnapURL;
	}

	/**
	 * Sets the photo url.
	 * 
	 * @param snapURL
	 *            the photo url to set
	 */
	public void setSnapURL(String snapURL) {
		mSnapURL = snapURL;
	}

	/**
	 * Gets the firmware version.
	 * 
	 * @return the firmware version
	 */
	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	/**
	 * Sets the firmware version.
	 * 
	 * @param firmwareVersion
	 *            the new firmware version
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		mFirmwareVersion = firmwareVersion;
	}

	/**
	 * Gets when registered at.
	 * 
	 * @return the registration at
	 */
	public String getRegistrationAt() {
		// Kept as a string exactly as set; no date parsing is done here.
		return mRegistrationAt;
	}

	/**
	 * Sets the registered at.
	 * 
	 * @param registrationAt
	 *            the registration date at
	 */
	public void setRegistrationAt(String registrationAt) {
		mRegistrationAt = registrationAt;
	}

	/**
	 * Gets the device type.
	 * 
	 * @return the device type
	 */
	public long getDeviceType() {
		// Set only by the constructor; the subclasses shown pass 1, 2, 4 or 8.
		return mDeviceType;
	}

}
