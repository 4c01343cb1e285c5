package com.jalbebex.framework.device;

/**
 * The Class MonitorDevice. This represents monitor devices.
 * 
 */
public class MonitorDevice extends Device {

	/**
	 * Constructor.
	 */
	public MonitorDevice() {
		// Type code 1, distinct from tracker 2, sensor 4 and audio 8.
		super(1L);
	}

}
