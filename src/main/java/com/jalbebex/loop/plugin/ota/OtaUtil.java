/*
 * Gives out one shared OtaUtil, created lazily on the first call to get() and returned by every
 * later call.
 */
package com.jalbebex.loop.plugin.ota;

import com.jalbebex.loop.util.Log;

public class OtaUtil {
	private static final String TAG = "LoopUI." + OtaUtil.class.getSimpleName();

	private static OtaUtil sInstance;

	private OtaUtil() {
	}

	public static OtaUtil get() {
		if (sInstance == null) {
			sInstance = new OtaUtil();
		}
		return sInstance;
	}

	public void connectOtaService() {
		Log.d(TAG, "stub");
	}

	public void disconnectOtaService() {
		Log.d(TAG, "stub");
	}
}
