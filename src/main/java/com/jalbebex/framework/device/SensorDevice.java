package com.jalbebex.framework.device;

/**
 * 
 *         The Class SensorDevice. This represents the sensors.
 */
public class SensorDevice extends Device {

	/**
	 * Constructor for the Sensor Device class
	 * 
	 */

	public SensorDevice() {
		// Type code 4, distinct from monitor 1, tracker 2 and audio 8.
		super(4L);
	}
}
