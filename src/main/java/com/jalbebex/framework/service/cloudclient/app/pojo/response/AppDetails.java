/*
 * Gson maps the response's JSON "data" object into an AppResponse. toString flattens that object's
 * fields into one line.
 */
package com.jalbebex.framework.service.cloudclient.app.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * class will hold the deatils returned from server
 */

public class AppDetails extends HubbleResponse {

	@SerializedName("data")
	AppResponse mAppResponse;

	public AppResponse getAppResponse() {
		return mAppResponse;
	}

	@Override
	public String toString() {

		// Each value is read through an AppResponse getter, so a key missing from the JSON prints
		// as "null". The numeric id is left out of this string.
		return "{ name : " + mAppResponse.getAppName()
				+ " , software version:-"
				+ mAppResponse.getSoftwareVersion() + " , notification type:-"
				+ mAppResponse.getNotificationType() + " , app regId :- "
				+ mAppResponse.getAppRegID() + " , sns endpoint :-"
				+ mAppResponse.getSNSEndpoint() + " , device code:- "
				+ mAppResponse.getDeviceCode() + "}";
	}
}
