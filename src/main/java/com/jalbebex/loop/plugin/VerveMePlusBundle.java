/*
 * Serializable product bundle that adds voice-prompt and vibrate setting states, both starting
 * DISABLED.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public class VerveMePlusBundle extends BtProductBundle implements Serializable {

    public EnableState voicePrompt = EnableState.DISABLED; 
	public EnableState vibrate = EnableState.DISABLED; 
	
}
