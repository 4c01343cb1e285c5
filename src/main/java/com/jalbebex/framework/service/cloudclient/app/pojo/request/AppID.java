/*
 * Wraps a request id, passed on to HubbleRequest, with a numeric app id that a Gson built to
 * honour @Expose never writes to or reads from JSON.
 */
package com.jalbebex.framework.service.cloudclient.app.pojo.request;

import com.google.gson.annotations.Expose;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleRequest;

public class AppID extends HubbleRequest {
	@Expose(deserialize = false, serialize = false)
	private int mID;

	public AppID(String requestID, int id) {
		super(requestID);
		mID = id;
	}
	
	public int getID() {
		return mID;
	}
}
