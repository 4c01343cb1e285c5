package com.jalbebex.framework.networkinterface.v1.pojo;

import com.google.gson.annotations.SerializedName;

/** Base class for models used in Hubble.
 *
 */
public class HubbleRequest {


    public HubbleRequest(){

    }

    public HubbleRequest(String auth_token) {
        mAuthToken = auth_token;
    }

    /**
     * Serialized as "api_key". When it is null, Gson leaves the key out of the JSON.
     */
    @SerializedName("api_key")
    private String mAuthToken;

    /**
     * @return the user's auth token.
     */
    public String getAuthToken(){
        return mAuthToken;
    }

    /**
     * @param auth_token to be set.
     */
    public void setAuthToken(String auth_token){
        mAuthToken = auth_token;
    }
}
