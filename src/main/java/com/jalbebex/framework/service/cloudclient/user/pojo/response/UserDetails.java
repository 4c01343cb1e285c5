/*
 * Maps the "data" object of a registration or login response into RegisterResponse and exposes
 * parts of it through getters. Each getter first checks that "data" was present. A response
 * without it yields -1 for the id and null for the strings instead of throwing. toString prints
 * every field, including the policy and other values that have no getter.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * class will hold details returned from server
 */

public class UserDetails extends HubbleResponse {

	@SerializedName("data")
	private RegisterResponse mRegisterResponse;

	public int getId() {
		if (null != mRegisterResponse) {
			return mRegisterResponse.id;
		}
		// -1 stands for "no data object". An id of 0 means "data" was present but its "id" was 0
		// or missing, because the int field then keeps its default.
		return -1;
	}

	public String getName() {
		if (null != mRegisterResponse) {
			return mRegisterResponse.mName;
		}
		return null;
	}

	public String getAuthToken() {
		if (null != mRegisterResponse) {
			return mRegisterResponse.authToken;
		}
		return null;
	}

	public String getUniqueRegistrationNumber() {
		if (null != mRegisterResponse
				&& null != mRegisterResponse.mUserRegistrationId) {
			return mRegisterResponse.mUserRegistrationId;
		}
		return null;
	}

	@Override
	public String toString() {

		// With no "data", this returns null instead of a string, as the other response classes do.
		if (null != mRegisterResponse) {

			return "{ id: " + mRegisterResponse.id + ", Email:- "
					+ mRegisterResponse.mEmail + ", Name:-"
					+ mRegisterResponse.mName + ", Policy:-"
					+ mRegisterResponse.mAcceptedPolicy
					+ ", registration id:- "
					+ mRegisterResponse.mUserRegistrationId + ", recurly id:- "
					+ mRegisterResponse.mRecurlyId + "}";
		} else {
			return null;
		}
	}

	public class RegisterResponse {

		@SerializedName("id")
		private int id;

		@SerializedName("email")
		private String mEmail;

		@SerializedName("name")
		private String mName;

		@SerializedName("accepted_policy")
		private String mAcceptedPolicy;

		@SerializedName("authentication_token")
		private String authToken;

		@SerializedName("unique_registration_id")
		private String mUserRegistrationId;

		@SerializedName("recurly_id")
		private String mRecurlyId;
	}
}
