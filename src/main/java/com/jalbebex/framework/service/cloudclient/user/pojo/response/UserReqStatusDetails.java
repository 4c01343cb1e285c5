/*
 * The "data" value is one status string. toString wraps it as "{ status: ... }", or prints "null"
 * when the key was absent.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * This class will hold status details
 */

public class UserReqStatusDetails extends HubbleResponse {

	@SerializedName("data")
	private String mStatusMessage;

	@Override
	public String toString() {
		return "{ status: " + mStatusMessage + "}";
	}
}
