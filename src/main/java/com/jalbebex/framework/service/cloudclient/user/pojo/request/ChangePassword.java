/*
 * Request body for a password change. The constructor takes the current password, the new one and
 * its confirmation. Gson sends them as current_password, password and password_confirmation.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleRequest;

/**
 * This class will hold the changed password
 */
public class ChangePassword extends HubbleRequest {

	@SerializedName("current_password")
	public String mCurrentPWD;

	@SerializedName("password")
	public String mPassword;

	@SerializedName("password_confirmation")
	public String mConfirmPassword;

	public ChangePassword(String requestID, String currentPwd, String password,
			String confirmkey) {

		super(requestID);
		mCurrentPWD = currentPwd;
		mPassword = password;
		mConfirmPassword = confirmkey;
	}
}
