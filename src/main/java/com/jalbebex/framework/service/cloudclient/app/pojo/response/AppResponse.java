/*
 * Holds the app record found under "data" in an app response. Gson fills each field from the JSON
 * key named in its @SerializedName, and the getters only read the values back.
 */
package com.jalbebex.framework.service.cloudclient.app.pojo.response;

import com.google.gson.annotations.SerializedName;

public class AppResponse {
	
	/**
	 * Because this is a primitive int, a missing "id" key leaves it at 0.
	 */
	@SerializedName("id")
	private int mID;
	
	@SerializedName("name")
	private String mName;

	@SerializedName("registration_id")
	private String mAppRegID;

	@SerializedName("device_code")
	private String mDeviceCode;

	@SerializedName("notification_type")
	private String mNotificationType;

	@SerializedName("sns_endpoint")
	private String mSNSEndpoint;

	@SerializedName("software_version")
	private String mSoftwareVersion;

	public String getSoftwareVersion() {
		return mSoftwareVersion;
	}

	public String getDeviceCode() {
		return mDeviceCode;
	}

	public String getAppName() {
		return mName;
	}
	public int getID() {
		return mID;
	}

	public String getAppRegID() {
		return mAppRegID;
	}

	public String getNotificationType() {
		return mNotificationType;
	}

	public String getSNSEndpoint() {
		return mSNSEndpoint;
	}
}
