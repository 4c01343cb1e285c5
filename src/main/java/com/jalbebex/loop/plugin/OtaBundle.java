/*
 * Exposes a bundle's pending OTA transfers, keyed by Integer.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.plugin.enablers.OtaEnabled;

import java.util.HashMap;

public interface OtaBundle {
	public HashMap<Integer, OtaEnabled.TransferInfo> getPendingTransfers();
}
