package com.jalbebex.framework.service.cloudclient.app.pojo.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleRequest;

/**
 * This class will hold the json request sent to the server.
 */
public class Register extends HubbleRequest {

	/**
	 * Sent as JSON keys name, device_code and software_version. Each is null unless passed to the
	 * constructor.
	 */
	@SerializedName("name")
	private String mAppName;

	@SerializedName("device_code")
	private String mDeviceCode;

	@SerializedName("software_version")
	private String mSoftwareVersion;

	/**
	 * We can provide all paramers required for Register.
	 * 
	 * @param requestID
	 * @param appName
	 * @param deviceCode
	 * @param softwareVersionName
	 */
	public Register(String requestID, String appName, String deviceCode,
			String softwareVersionName) {

		// HubbleRequest keeps the request id. It is not part of this JSON body.
		super(requestID);

		mAppName = appName;
		mDeviceCode = deviceCode;
		mSoftwareVersion = softwareVersionName;
	}

}
