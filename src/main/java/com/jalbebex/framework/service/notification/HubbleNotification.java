/*
 * Holds the fields of one notification, from device and registration identifiers and names to the
 * message, two URLs, an integer event type, alert time, codes, subscription name, trial-expiry
 * text and an alert value. Only a Parcel constructor exists, so instances are rebuilt through
 * CREATOR from data written by writeToParcel. All fields go into the parcel as strings except the
 * event type, an int, and the alert time, which is passed as a Serializable Joda DateTime and cast
 * back on reading.
 */
package com.jalbebex.framework.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HubbleNotification implements Parcelable {
    /**
     * Not written to the parcel; each instance builds its own formatter through this initializer,
     * including those made by CREATOR.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private String deviceRegistrationId;
    private String deviceName;
    private String tagName;
    private String message;
    private String ftpUrl;
    private String serverUrl;
    private int eventType;
    private DateTime alertTime;
    private String eventCode;
    private String messageType;
    private String subscriptionName;
    private String registrationId;
    /**
     * Kept as text, so no number of days is parsed or checked here.
     */
    private String freeTrialExpiresInXDays;
    private String alertVal;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceRegistrationId);
        dest.writeString(deviceName);
        dest.writeString(tagName);
        dest.writeString(message);
        dest.writeString(ftpUrl);
        dest.writeString(serverUrl);
        dest.writeInt(eventType);
        // Relies on Joda DateTime being Serializable; the matching read casts the result back to
        // DateTime.
        dest.writeSerializable(alertTime);
        dest.writeString(eventCode);
        dest.writeString(messageType);
        dest.writeString(subscriptionName);
        dest.writeString(registrationId);
        dest.writeString(freeTrialExpiresInXDays);
        dest.writeString(alertVal);
    }

    /**
     * Reads in the same order writeToParcel writes, the alert time in eighth place between the
     * event type and event code.
     */
    protected HubbleNotification(Parcel in) {
        this.deviceRegistrationId = in.readString();
        this.deviceName = in.readString();
        this.tagName = in.readString();
        this.message = in.readString();
        this.ftpUrl = in.readString();
        this.serverUrl = in.readString();
        this.eventType = in.readInt();
        this.alertTime = (DateTime) in.readSerializable();
        this.eventCode = in.readString();
        this.messageType = in.readString();
        this.subscriptionName = in.readString();
        this.registrationId = in.readString();
        this.freeTrialExpiresInXDays = in.readString();
        this.alertVal = in.readString();
    }

    public static final Creator<HubbleNotification> CREATOR = new Creator<HubbleNotification>() {
        @Override
        public HubbleNotification createFromParcel(Parcel source) {
            return new HubbleNotification(source);
        }

        @Override
        public HubbleNotification[] newArray(int size) {
            return new HubbleNotification[size];
        }
    };
}
