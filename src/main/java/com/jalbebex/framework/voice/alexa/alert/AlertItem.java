package com.jalbebex.framework.voice.alexa.alert;

import android.util.Log;

import java.util.StringTokenizer;

/**
 * One alert, flattened to a single string so it can travel as the "ALERTITEM" intent extra.
 */
public class AlertItem
{
    private int mRequestCode;
    private String mToken;
    private String mType;
    private String mScheduledTime;
    private String macId;
    private String deviceName;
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

    public static String getJsonString(AlertItem i)
    {
        Log.d("AlexaAlert", "getJsonString()");
        // Fields are joined in a fixed order that getAlertItemObject reads back, so the two
        // methods must change together. Null fields become the text "null". Example: 7, "abc",
        // "ALARM", "T1", "m1", "Den" gives "7///abc///ALARM///T1///m1///Den".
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
        // StringTokenizer treats each character of the delimiter as a separator and skips empty
        // tokens. A field that contains '/' or is empty therefore shifts every later field by one.
        // Missing trailing fields stay null, and requestCode stays 0.
        StringTokenizer tok = new StringTokenizer(s, mDelimiter);
        int requestCode = 0;
        String token = null;
        String type = null;
        String scheduledTime = null;
        String mac = null;
        String devicename = null;
        if(tok.hasMoreTokens())
            requestCode = Integer.valueOf(tok.nextToken());
        if(tok.hasMoreTokens())
            token = tok.nextToken();
        if(tok.hasMoreTokens())
            type = tok.nextToken();
        if(tok.hasMoreTokens())
            scheduledTime = tok.nextToken();
        if(tok.hasMoreTokens())
            mac = tok.nextToken();
        if(tok.hasMoreTokens())
            devicename = tok.nextToken();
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
