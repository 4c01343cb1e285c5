/*
 * A serializable value holder for a paired headset. It stores the product name, the ids, the
 * overall and left/right battery levels, and a connection-state string. The state string is read
 * by comparing it with the three public status constants.
 */
package com.jalbebex.loop;

import android.util.Log;

import java.io.Serializable;

public class VerveDevice implements Serializable{
	
	/**
	 * All three battery levels start at -1 and keep that value until a setter changes them.
	 */
	private int mBatteryLevel = -1;
	private String mProductName;
	private String mConnectionState;
	private String mProductSpecificId;
	private int mBatteryLevelLeft = -1;
	private int mBatteryLevelRight = -1;

    private String mPeerSpecificId = null;

	public String getPeerSpecificId() {
		return mPeerSpecificId;
	}

	public void setPeerSpecificId(String mPeerSpecificId) {
		this.mPeerSpecificId = mPeerSpecificId;
	}

	public String getProductSpecificId() {
		return mProductSpecificId;
	}

	public void setProductSpecificId(String mProductSpecificId) {
		this.mProductSpecificId = mProductSpecificId;
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public String getProductName(){
		return mProductName;
	}

	public int getBatteryLevelLeft() {
		return mBatteryLevelLeft;
	}

	public int getBatteryLevelRight() {
		return mBatteryLevelRight;
	}
	
	public void setBatteryLevel(int mBatteryLevel) {
		this.mBatteryLevel = mBatteryLevel;
	}

	public void setProductName(String mProductName) {
		this.mProductName = mProductName;
	}

	public void setConnectionState(String mConnectionState) {
		this.mConnectionState=mConnectionState;
	}
	
	public void setBatteryLevelLeft(int mBatteryLevelLeft) {
		this.mBatteryLevelLeft = mBatteryLevelLeft;
	}
	
	public void setBatteryLevelRight(int mBatteryLevelRight) {
		this.mBatteryLevelRight = mBatteryLevelRight;
	}
	
	/**
	 * equals is called on the constant, so a null state returns false instead of throwing.
	 */
	public boolean isDeviceConnected(){
		if(CONNECTED.equals(mConnectionState)){
			return true;
		}else
			return false;
	}

	/**
	 * Any state other than CONNECTED or DISCONNECTED, including null, is reported as CONNECTING.
	 * For example, a state of "PAIRING" returns "CONNECTING".
	 */
	public String deviceConnectionStatus(){
		Log.d("VerveDevice", "device connection status ="+mConnectionState);
		if(CONNECTED.equals(mConnectionState)){
			return CONNECTED;
		}else if(DISCONNECTED.equals(mConnectionState)) {
			return DISCONNECTED;
		} else {
			return CONNECTING;
		}
	}

	/**
	 * These are public and not final, so a reassignment anywhere changes what the two checks above
	 * compare against.
	 */
	public static String CONNECTING = "CONNECTING";
	public static String CONNECTED = "CONNECTED";
	public static String DISCONNECTED = "DISCONNECTED";
}
