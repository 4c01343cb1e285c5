/*
 * Product bundle that adds voice-prompt and vibrate settings, both starting as DISABLED.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public class SwiftLiteBundle extends BtProductBundle implements Serializable {

	public EnableState voicePrompt = EnableState.DISABLED;
	public EnableState vibrate = EnableState.DISABLED;
}
