package com.jalbebex.framework.device;

/**
 * 
 *         The Class AudioDevice. Represents audio sensors.
 */

public class AudioDevice extends Device {

	/**
	 * Constructor for the audio device class.
	 * 
	 */
	public AudioDevice() {
		// Type code 8; the subclasses use 1, 2, 4 and 8, each a single bit.
		super(8L);
	}
}
