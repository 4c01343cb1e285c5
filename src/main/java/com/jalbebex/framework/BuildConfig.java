package com.jalbebex.framework;

/**
 * The Class BuildConfig controls the debug mode for log statements.
 *
 */
public final class BuildConfig {
	/**
	 * The Constant DEBUG_MODE. Turn it to on to see debug/verbose statements in console. It should be turned of in
	 * production build check in.
	 */
	public final static Boolean DEBUG_MODE = false;
}
