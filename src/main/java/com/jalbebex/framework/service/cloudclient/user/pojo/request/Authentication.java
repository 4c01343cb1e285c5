package com.jalbebex.framework.service.cloudclient.user.pojo.request;

import com.google.gson.annotations.SerializedName;

/**
 * This class will hold login eMail and Password provided by user
 */
public class Authentication {

	/**
	 * Public fields serialized as "login" and "password". This class does not extend
	 * HubbleRequest.
	 */
	@SerializedName("login")
	public String mLogin;

	@SerializedName("password")
	public String mPassword;

	public Authentication(String login, String password) {
		mLogin = login;
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getLogin() {
		return mLogin;
	}
}
