/*
 * Maps the "data" object of a login response into AuthenticationResponse, which holds the auth
 * token and the unique registration id. Neither class has getters, so toString is the only member
 * here that reads these values.
 */
package com.jalbebex.framework.service.cloudclient.user.pojo.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleResponse;

/**
 * class will hold authentication deatils returned from server
 */

public class AuthResponse extends HubbleResponse {

    @SerializedName("data")
    private AuthenticationResponse mAuthenticationResponse;

    @Override
    public String toString() {

        if (null != mAuthenticationResponse) {

            return "{ auth-token: " + mAuthenticationResponse.mAuthToken
                    + ", unique_registration_id:"
                    + mAuthenticationResponse.mUniqueRegistrationID + " }";
        } else {
            // Returns null instead of a string when the response had no "data" object, so code
            // that prints this result must allow for null.
            return null;
        }
    }

    public class AuthenticationResponse {

        @SerializedName("authentication_token")
        private String mAuthToken;

        @SerializedName("unique_registration_id")
        private String mUniqueRegistrationID;
    }
}
