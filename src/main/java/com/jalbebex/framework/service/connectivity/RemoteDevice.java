/*
 * Carries a remote device's name, address, integer type, security type and MAC value between
 * Android components as a Parcelable. The Parcel constructor reads the five fields in exactly the
 * order writeToParcel writes them, so any added or reordered field must change both methods
 * together. Equality looks at the name alone, ignoring case.
 */
package com.jalbebex.framework.service.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteDevice implements Parcelable {
    private String name;

    private String address;

    private int type;

    private String securityType;

    private String mMAC;


    public RemoteDevice() {

    }


    /**
     * Field order here is the parcel format: a string read in the wrong slot would silently take
     * another field's value.
     */
    protected RemoteDevice(Parcel in) {
        name = in.readString();
        address = in.readString();
        type = in.readInt();
        securityType = in.readString();
        mMAC = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(type);
        dest.writeString(securityType);
        dest.writeString(mMAC);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return new RemoteDevice(in);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };

    @Override
    public String toString() {
        // Returns only the name, so a device with no name set prints as null.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteDevice)) {
            return false;
        }
        RemoteDevice other = (RemoteDevice) o;
        // Only names are compared, ignoring case, so "Cam" equals "CAM" whatever the addresses; a
        // null name on this side makes the result false.
        return (name != null && name.compareToIgnoreCase(other.name) == 0);
    }
}
