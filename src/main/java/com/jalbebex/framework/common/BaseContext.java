package com.jalbebex.framework.common;

import android.content.Context;

/**
 * 
 * This class will return a base context for the application. It holds the
 * refrence to context throughout the application use.
 * 
 */

public class BaseContext {

	/**
	 * Stays null until setBaseContext is called; WiFITransportMgr and WiFINetworkCallback
	 * dereference it, so set it first.
	 */
	private static Context sContext;

	/**
	 * Instantiates a new base context.
	 * 
	 * @param baseContext
	 *            the base context
	 */
	public static void setBaseContext(Context baseContext) {
		BaseContext.sContext = baseContext;
	}

	/**
	 * Gets the base context.
	 * 
	 * @return the base context
	 */
	public static Context getBaseContext() {
		return BaseContext.sContext;
	}
}
