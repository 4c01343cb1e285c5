package com.jalbebex.framework.service.configuration;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A pojo class which will contain all of the tokens related to this SDK and it
 * will be cached in memory.
 */
public class AppSDKConfiguration {

	/**
	 * An instance of {@link AppSDKConfiguration} class which will load
	 * lazy.This instance can be use across application only one object of this
	 * will be created which will ensure by {@code getInstance} method of this
	 * class.
	 */
	private static AppSDKConfiguration mInstance;

	/**
	 * A {@link Context} object using to perform context operation.
	 */
	private Context mContext;

	/**
	 * {@code true} if user EMail verification is required else
	 * {@code false}.
	 */
	private boolean isEmailVerificationRequired = false;

	/**
	 * {@code true} if API-Token refresh required else
	 * {@code false}.
	 */
	private boolean isAPIKeyRefreshRequired = false;

	// for staging set to false, for prod set to true
	private boolean isProductionServer = true;
	
	/**
	 * Null until setConfigurationHeader runs, and getAppHttpHeader returns that null.
	 */
	private Map<String, String> mHeaders = null;
	
	/**
	 * A Private constructor of {@link AppSDKConfiguration} to ensure only one
	 * object of this class hence its work as singleton.
	 */
	private AppSDKConfiguration() {

	}

	/**
	 * A Private constructor of {@link AppSDKConfiguration} to ensure only one
	 * object of this class hence its work as singleton.
	 * 
	 * @param context
	 *            A {@link Context} object using to perform context operation.
	 */
	private AppSDKConfiguration(Context context) {

		// Keeps the application context so the singleton does not hold on to the caller's
		// component.
		mContext = context.getApplicationContext();
	}

	
	public void setConfigurationHeader(final String tenant,
			final String appId, final String appSecret, final String appVersion) {
		// Each call builds a new map, so headers from an earlier call are dropped.
		mHeaders = new HashMap<>();
		mHeaders.put("X-Application-Platform", "android");
		// Only a null tenant is skipped. An empty string is still sent.
		if (tenant != null) {
			mHeaders.put("X-Auth-Tenant", tenant );
		}
		// Sent only when both parts are non-null. For example, id "a1" and secret "s9" give
		// "a1:s9".
		if (appId != null && appSecret !=  null) {
			mHeaders.put("X-Application-Id",
					appId + ":" + appSecret );							
		}
		// Skipped for both null and empty values.
		if (!TextUtils.isEmpty(appVersion)) {
			mHeaders.put("User-Agent", appVersion);
		}
	}
	
	public Map<String, String> getAppHttpHeader() {
		// Returns the live map, so a caller's changes affect every later request.
		return mHeaders;
	}
	/**
	 * A public static method (Provide only one thread to access this method a
	 * t same time) used to get the single {@link AppSDKConfiguration} of the
	 * application.
	 * 
	 * @return An instance of {@link AppSDKConfiguration}
	 */
	public synchronized static AppSDKConfiguration getInstance(Context context) {

		// Only the first caller's context is kept. Later context arguments are ignored.
		if (null == mInstance) {
			mInstance = new AppSDKConfiguration(context);
		}
		return mInstance;
	}

	/**
	 * A getter method which is used to provide an information that whether the
	 * application uses refreshable API-Token or not.
	 * 
	 * @return {@code true} if API-Token refresh required else {@code false}.
	 */
	public boolean getAPITokenRefresh() {

		return isAPIKeyRefreshRequired;
	}

	/**
	 * A getter method which is used to provide an information about EMail
	 * verification process for this SDK with its server is required or not.
	 * 
	 * @return {@code true} if EMail verification required else {@code false}.
	 */
	public boolean getEmailVerificationStatus() {

		return isEmailVerificationRequired;
	}

	/**
	 * Defaults to true. Nothing shown here changes it.
	 */
	public boolean isProductionServer() {
		return isProductionServer;
	}
}
