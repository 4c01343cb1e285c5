/*
 * Builds the JSON body for registering an app for notifications. The constructor fills the app id,
 * notification type, registration id and device id, and Gson writes each under the key in its
 * @SerializedName. The cert type is the one field the constructor leaves unset. It stays null
 * until setCertType is called, and Gson by default leaves null fields out of its output.
 */
package com.jalbebex.framework.service.cloudclient.app.pojo.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleRequest;

/**
 * This class will hold the json request sent to the server.
 */
public class RegNotification extends HubbleRequest {

    @SerializedName("app_unique_id")
    private String mAppUniqueID;

    @SerializedName("registration_id")
    private String mAppRegID;

    @SerializedName("id")
    private int appId;

    @SerializedName("notification_type")
    private String mNotificationType;

    @SerializedName("cert_type")
    private String mCertType;


    /**
     * We can provide all paramers required for
     * Registration Notification.
     *
     * @param requestID
     * @param appId
     * @param notificationType
     * @param registrationID
     * @param deviceUniqueID
     */
    public RegNotification(String requestID, int appId, String notificationType,
                           String registrationID, String deviceUniqueID) {

        super(requestID);

        // The "this." qualifier is required because the appId parameter shadows the field of the
        // same name.
        this.appId = appId;
        mNotificationType = notificationType;
        mAppRegID = registrationID;
        mAppUniqueID = deviceUniqueID;
    }

    public String getNotificationType() {

        return mNotificationType;
    }

    public String getAppRegID() {
        return mAppRegID;
    }

    public String getCertType() {
        return mCertType;
    }

    public void setCertType(String mCertType) {
        this.mCertType = mCertType;
    }

    public String getAppUniqueID() {
        return mAppUniqueID;
    }

    public int getAppId() {
        return appId;
    }
}
