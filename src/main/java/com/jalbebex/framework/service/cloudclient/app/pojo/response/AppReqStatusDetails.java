/*
 * The "data" value is a single status string. toString wraps it as "{ status: ... }", or prints
 * "null" when the key was absent.
 */
package com.jalbebex.framework.service.cloudclient.app.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * This class will hold status details 
 */
public class AppReqStatusDetails extends HubbleResponse {

	@SerializedName("data")
	private String mStatusMessage;

	@Override
	public String toString() {
		return "{ status: " + mStatusMessage + "}";
	}
}
