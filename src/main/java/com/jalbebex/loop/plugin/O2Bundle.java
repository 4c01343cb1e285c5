/*
 * Per-device settings bundle adding voice prompt and vibrate states to BtProductBundle, both
 * DISABLED after construction.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public class O2Bundle extends BtProductBundle implements Serializable {

	public EnableState voicePrompt;
	public EnableState vibrate;
	
	public O2Bundle() {
		
		super();
		
		voicePrompt = EnableState.DISABLED;
		vibrate = EnableState.DISABLED;
	}
}
