/*
 * Settings bundle for O2PlusProduct adding voice prompt and vibrate states, both DISABLED after
 * construction.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public class O2PlusBundle extends BtProductBundle implements Serializable {

	public EnableState voicePrompt;
	public EnableState vibrate;
	
	public O2PlusBundle() {
		
		super();
		
		voicePrompt = EnableState.DISABLED;
		vibrate = EnableState.DISABLED;
	}
}
