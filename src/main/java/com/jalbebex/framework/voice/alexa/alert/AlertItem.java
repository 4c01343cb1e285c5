/*
 * Holds one scheduled alert as six fields: request code, token, type, scheduled time string, MAC
 * id and device name. It also converts the alert to and from a single string. getJsonString joins
 * the fields with "///" in constructor order, and getAlertItemObject reads them back in that same
 * order, so the two methods must change together.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;

public class AlertItem
{
    private int mRequestCode;
    private String mToken;
    private String mType;
    private String mScheduledTime;
    private String macId;
    private String deviceName;
    /**
     * Shared by both conversions. split treats it as a regex, but it has no special characters, so
     * it matches literally. A field that contains "///" would shift every later field when the
     * string is read back.
     */
    private static String mDelimiter = "///";

    public AlertItem(int mRequestCode, String mToken, String mType, String mScheduledTime, String macId, String deviceName)
    {
        this.mRequestCode = mRequestCode;
        this.mToken = mToken;
        this.mType = mType;
        this.mScheduledTime = mScheduledTime;
        this.macId = macId;
        this.deviceName = deviceName;
    }

    public int getRequestCode() {
        return mRequestCode;
    }
    public String getToken() {
        return mToken;
    }
    public String getType() {
        return mType;
    }
    public String getScheduledTime() {
        return mScheduledTime;
    }

    public String getMacId() {
        return macId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Builds "code///token///type///time///mac///name". A null field is written as the text "null"
     * and is read back as the string "null", not as null. A null item throws NullPointerException.
     */
    public static String getJsonString(AlertItem i)
    {
        Log.d("AlexaAlert", "getJsonString()");
        return i.getRequestCode()+mDelimiter+
               i.getToken()+mDelimiter+
               i.getType()+mDelimiter+
               i.getScheduledTime()+mDelimiter+
                i.getMacId()+mDelimiter+
                i.getDeviceName();
    }

    public static AlertItem getAlertItemObject(String s)
    {
        Log.d("AlexaAlert", "getAlertItemObject()");
        // Split on the whole "///" delimiter, so a field may itself contain '/'. Missing trailing
        // fields stay null, and requestCode stays 0.
        Iterator<String> tok = Arrays.asList(s.split(mDelimiter, -1)).iterator();
        int requestCode = 0;
        String token = null;
        String type = null;
        String scheduledTime = null;
        String mac = null;
        String devicename = null;
        if(tok.hasNext())
            requestCode = Integer.valueOf(tok.next());
        if(tok.hasNext())
            token = tok.next();
        if(tok.hasNext())
            type = tok.next();
        if(tok.hasNext())
            scheduledTime = tok.next();
        if(tok.hasNext())
            mac = tok.next();
        if(tok.hasNext())
            devicename = tok.next();
        return new AlertItem(requestCode, token, type, scheduledTime, mac, devicename);

    }

    @Override
    public String toString() {
        return "AlertItem{" +
                "mRequestCode=" + mRequestCode +
                ", mToken='" + mToken + '\'' +
                ", mType='" + mType + '\'' +
                ", mScheduledTime='" + mScheduledTime + '\'' +
                ", macId='" + macId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
