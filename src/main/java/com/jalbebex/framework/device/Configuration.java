package com.jalbebex.framework.device;

/**
 * The Class Configuration contains all the possible security type used for the
 * provisioning the wifi accessories
 * 
 */
public class Configuration {

	/**
	 * The security type used by the wifi accessories.
	 */
	public enum SecurityType {
		/**
		 * Declaration order sets ordinal(), so reordering changes any stored ordinal values.
		 */
		WPA, WEP, OPEN;
	}
}
