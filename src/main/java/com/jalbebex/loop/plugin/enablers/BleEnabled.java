/*
 * Empty marker interface; implementers provide no methods for it.
 */
package com.jalbebex.loop.plugin.enablers;

public interface BleEnabled {

}
