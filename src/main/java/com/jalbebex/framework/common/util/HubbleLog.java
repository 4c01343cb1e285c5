package com.jalbebex.framework.common.util;

import android.util.Log;

import com.jalbebex.framework.BuildConfig;

import java.util.Locale;

/**
 * The Class HubbleLog. This will be wrapper class for {@link Log} statements.
 * {@link BuildConfig} provides the debug mode turn on/off check for debug
 * statements.
 * 
 */
public class HubbleLog {
	/** The TAG. */
	public static String TAG = "HubbleSDK";

	/**
	 * Verbose when DEBUG_MODE is on, otherwise info; DEBUG reads isLoggable once, at class load.
	 */
	private static final int LOG_LEVEL =  BuildConfig.DEBUG_MODE ? Log.VERBOSE : Log.INFO;
	/** DEBUG member to be used in conjunction with BuildConfig.DEBUG_MODE. */
	public static boolean DEBUG = Log.isLoggable(TAG, LOG_LEVEL);


	public static void e(String format, Object... args) {
		Log.e(TAG, buildMessage(format, args));
	}

	/**
	 * Any exception while building is logged and yields an empty string instead of propagating.
	 */
	private static String buildMessage(String format, Object... args) {
		try {
			// A varargs call with no arguments passes an empty array, not null, so formatting
			// runs only when there are arguments.
			if (args != null && args.length > 0) {
				format = String.format(Locale.US, format, args);
			}

			StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

			String caller = "<unknown>";
			// Walk up the stack looking for the first caller outside of HubbleLog.
			// It will be at least two invocations up (beyond buildMessage and HubbleLog.e).
			for (int i = 2; i < trace.length; i++) {
				Class<?> clazz = trace[i].getClass();
				if (!clazz.equals(HubbleLog.class)) {
					String callingClass = trace[i].getClassName();
					// Keeps the simple name: "com.a.Foo$Bar" becomes "Foo$Bar", then "Bar" below.
					callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
					callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

					caller = callingClass + "." + trace[i].getMethodName();
					break;
				}
			}

			// pattern to match and replace sensitive information on the logs
			format = format.replaceAll("api_key=[\\w[+-_]]+", "api_key=xxxxxx");
			// Example: thread 12 calling from Foo.run gives "[12] Foo.run: message".
			return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, format);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return "";
		}
	}

}
