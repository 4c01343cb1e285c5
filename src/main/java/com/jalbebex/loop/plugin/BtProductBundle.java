/*
 * Empty serializable type, used as the bundle class by the Boom products and extended by
 * BleProductBundle.
 */
package com.jalbebex.loop.plugin;

import java.io.Serializable;

public class BtProductBundle implements Serializable {
}
