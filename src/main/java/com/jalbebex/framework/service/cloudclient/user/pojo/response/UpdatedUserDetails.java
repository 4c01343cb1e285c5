/*
 * Maps the "data" object of a user-update response into UpdateUserResponse, which holds the email
 * and name. toString reports both values, or returns null when "data" was absent.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * class will hold deatils returned from server
 */

public class UpdatedUserDetails extends HubbleResponse {

	@SerializedName("data")
	private UpdateUserResponse mUpdateUserResponse;

	@Override
	public String toString() {

		if (null != mUpdateUserResponse) {

			return "{ email: " + mUpdateUserResponse.mEmail + " Name:- "
					+ mUpdateUserResponse.mName + " }";
		} else {
			return null;
		}
	}

	public class UpdateUserResponse {

		@SerializedName("email")
		private String mEmail;

		@SerializedName("name")
		private String mName;
	}
}
