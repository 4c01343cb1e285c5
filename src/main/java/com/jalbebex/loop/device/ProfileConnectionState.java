/*
 * Profile connection states that each carry a fixed int code from 0 to 3, read through the public
 * field or getValue.
 */
package com.jalbebex.loop.device;

public enum ProfileConnectionState {
	DISCONNECTED(0),
	CONNECTING(1),
	CONNECTED(2),
	DISCONNECTING(3);
	
	public final int value;
	
	private ProfileConnectionState(int value)
	{
		this.value = value;
	}
	
	public  int getValue()
	{
		return value;
	}
}
