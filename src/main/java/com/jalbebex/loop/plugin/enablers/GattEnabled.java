/*
 * Declares one flag that reports whether the product requires re-indication.
 */
package com.jalbebex.loop.plugin.enablers;

public interface GattEnabled {
    public boolean requireReindicate();
}
