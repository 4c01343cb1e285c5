/*
 * Holds one device's record as plain strings: identifiers, name, status, manufacturer, UUID, MAC,
 * snapshot URL, firmware version, registration time, model and two API keys. The connectivity type
 * is fixed by the only constructor and has a getter but no setter, while every other field starts
 * null and is filled through its setter. No value is parsed or checked, so callers own the format
 * of each string. Being Serializable, an instance can be written whole through Java serialization,
 * with every field included.
 */
package com.jalbebex.framework.service.device.model;

import java.io.Serializable;

public class Device implements Serializable {


    private String mDeviceID;
    private String mName;
    /**
     * Status is free text; no set of allowed values is enforced here.
     */
    private String mDeviceStatus;
    private String manufacturer;
    private String mUUID;
    private String mMACAddress;
    private String mSnapURL;
    private String mFirmwareVersion;
    /**
     * Kept as the string it was given, not parsed into a date type.
     */
    private String mRegistrationAt;
    private String mDeviceModel;

    /**
     * Assigned only in the constructor; no other method changes it after creation.
     */
    private String mConnectivityType;
    /**
     * Both keys are ordinary fields, so they are part of the serialized form like every other
     * field.
     */
    private String deviceApiKey;
    private String userApiKey;


    /**
     * The only constructor, so a Device cannot be made without stating its connectivity type,
     * though null is accepted.
     */
    public Device(String connectivityType) {
        mConnectivityType = connectivityType;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDeviceStatus(String status) {
        mDeviceStatus = status;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String UUID) {
        mUUID = UUID;
    }

    public String getDeviceStatus() {
        return mDeviceStatus;
    }

    public String getMACAddress() {
        return mMACAddress;
    }

    public void setMACAddress(String mac) {
        mMACAddress = mac;
    }

    public String getSnapURL() {
        return mSnapURL;
    }

    public void setSnapURL(String mSnapURL) {
        this.mSnapURL = mSnapURL;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        mFirmwareVersion = version;
    }

    public String getRegistrationAt() {
        return mRegistrationAt;
    }

    public void setRegistrationAt(String registrationAt) {
        mRegistrationAt = registrationAt;
    }

    public String getConnectivityType() {
        return mConnectivityType;
    }

    public void setDeviceModel(String deviceModel) {
        this.mDeviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public void setDeviceApiKey(String deviceApiKey) {
        this.deviceApiKey = deviceApiKey;
    }

    public String getDeviceApiKey() {
        return deviceApiKey;
    }

    public void setUserApiKey(String userApiKey) {
        this.userApiKey = userApiKey;
    }

    public String getUserApiKey() {
        return userApiKey;
    }


}
