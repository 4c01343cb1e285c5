package com.jalbebex.framework.service.cloudclient.user.pojo.request;

import com.google.gson.annotations.SerializedName;

/**
 * This class will hold forget password eMail
 */
public class ForgetPassword {

	/**
	 * Stays null until setLogin is called.
	 */
	@SerializedName("login")
	public String mLogin;

	public void setLogin(String login) {
		mLogin = login;
	}
}
