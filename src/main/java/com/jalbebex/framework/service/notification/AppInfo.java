/*
 * Bundles what push-notification registration needs: an access token, app name and version, app
 * and device unique IDs, and a project ID. GCMManager fills one and passes it as an Intent extra,
 * which is why it is Parcelable; RegistrationIntentService reads it back. Five setters return this
 * so calls can chain, but setProjectID returns nothing and must be a separate statement.
 */
package com.jalbebex.framework.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    private String accessToken;
    private String appName;
    private String appVersion;
    private String appUniqueId;
    private String deviceUniqueId;
    private String mProjectID;

    public String getAccessToken() {
        return accessToken;
    }

    public AppInfo setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public AppInfo setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public AppInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getAppUniqueId() {
        return appUniqueId;
    }

    public AppInfo setAppUniqueId(String appUniqueId) {
        this.appUniqueId = appUniqueId;
        return this;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public AppInfo setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
        return this;
    }

    /**
     * Returns void unlike the other setters, so it cannot sit inside a chain of set calls.
     */
    public void setProjectID(String pID) {
        this.mProjectID = pID;
    }

    public String getProjectID() {
        return mProjectID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six strings in a fixed order that the Parcel constructor must read back
        // identically.
        dest.writeString(this.accessToken);
        dest.writeString(this.appName);
        dest.writeString(this.appVersion);
        dest.writeString(this.appUniqueId);
        dest.writeString(this.deviceUniqueId);
        dest.writeString(this.mProjectID);

    }

    /**
     * Leaves every field null until the setters run.
     */
    public AppInfo() {
    }

    /**
     * Each read matches the write at the same position in writeToParcel; the parcel carries no
     * field names.
     */
    protected AppInfo(Parcel in) {
        this.accessToken = in.readString();
        this.appName = in.readString();
        this.appVersion = in.readString();
        this.appUniqueId = in.readString();
        this.deviceUniqueId = in.readString();
        this.mProjectID = in.readString();
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
