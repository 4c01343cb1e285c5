package com.jalbebex.framework.networkinterface.v1.pojo;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Base class for models used in Hubble.
 *
 */
public class HubbleResponse {

    /**
     * Stays 0 when the JSON has no "status", which makes isSucceed false.
     */
    @SerializedName("status")
    public int mStatus;

    @SerializedName("message")
    public String mMessage;

    @SerializedName("code")
    public int mCode;

    /**
     * 'Z' is quoted, so it is matched as literal text and not read as a zone offset.
     */
    protected SimpleDateFormat mSimpleDateFormatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    public HubbleResponse() {
    }

    /**
     * Was the API call succeeded? status = 200.
     * @return true if it succeeded.
     */
    public boolean isSucceed() {
        // Only exactly 200 counts; 201 or 204 report failure.
        return mStatus == 200;
    }

    /**
     * Get the succeed or failure message.
     * @return message.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Get the succeed or failure code.
     * @return code.
     */
    public int getCode() {
        return mCode;
    }
}
