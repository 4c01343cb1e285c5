package com.jalbebex.framework.device;

/**
 * The Class TrackerDevice. This represents trackers.
 * 
 */
public class TrackerDevice extends Device {

	/**
	 * Constructor.
	 */
	public TrackerDevice() {
		// Type code 2, distinct from monitor 1, sensor 4 and audio 8.
		super(2L);
	}

}
