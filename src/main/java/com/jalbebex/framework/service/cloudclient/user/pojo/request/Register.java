/*
 * Gson request body for registration: the four public fields are serialized under the JSON keys in
 * their SerializedName annotations, and the setters just fill them.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.request;

import com.google.gson.annotations.SerializedName;

/**
 * This class will hold the new user's name, eMail and password
 */
public class Register {

	@SerializedName("name")
	public String mName;

	@SerializedName("email")
	public String mEmail;

	@SerializedName("password")
	public String mPassword;

	/**
	 * Sent as password_confirmation next to password; nothing here compares the two.
	 */
	@SerializedName("password_confirmation")
	public String mConfirmPassword;

	public void setName(String name) {
		mName = name;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setConfirmPassword(String confirmPassword) {
		mConfirmPassword = confirmPassword;
	}
}
