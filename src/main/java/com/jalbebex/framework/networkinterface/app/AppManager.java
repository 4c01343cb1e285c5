package com.jalbebex.framework.networkinterface.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.common.util.HubbleLog;
import com.jalbebex.framework.networkinterface.volley.GsonRequest;
import com.jalbebex.framework.networkinterface.volley.NetworkManager;
import com.jalbebex.framework.service.cloudclient.Config;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.AppID;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.RegNotification;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.Register;
import com.jalbebex.framework.service.cloudclient.app.pojo.response.AppDetails;
import com.jalbebex.framework.service.cloudclient.app.pojo.response.AppReqStatusDetails;
import com.jalbebex.framework.service.configuration.AppSDKConfiguration;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 *
 *         Class AppManager. All app Request should be responded over here
 *         only, and this is singleton.
 */
public class AppManager {

	/**
	 * Keep track of the instance of the AppMangaer object
	 */
	private static AppManager mInstance;

	/**
	 * JSON utility object.
	 */
	private final Gson mGSON;

	/**
	 * Instance of the application context
	 */
	private Context mContext;

	/**
	 * Instance of the NetworkManager
	 */
	private NetworkManager mNetworkManager;

	/**
	 * request header
	 */
	private Map<String, String> mHeaders;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            instance of application context
	 */
	private AppManager(Context context) {
		mGSON = new Gson();
		mContext = context;
		mNetworkManager = NetworkManager.getInstance(mContext);
		// Concurrent map because one header map is shared and changed by every request method.
		mHeaders = new ConcurrentHashMap<String, String>();
		// add the header configuration for app
		Map<String, String> appHeaders = AppSDKConfiguration.getInstance(mContext).getAppHttpHeader();
		if (appHeaders != null)
			mHeaders.putAll(appHeaders);
		// Put after the configured headers, so it replaces any Content-Type they carry.
		mHeaders.put("Content-Type", "application/json; charset=UTF-8");

	}

	/**
	 * Will return the singleton instance of AppManager
	 * 
	 * @param context
	 *            instance of Application Context
	 * @return instance of AppManager
	 */
	public synchronized static AppManager getInstance(Context context) {
		// The context from the first call is kept; later context arguments are ignored.
		if (mInstance == null)
			mInstance = new AppManager(context);
		return mInstance;
	}

	/**
	 * This api is used to register the app related details with the server, and
	 * in response server will send a appID for future api calls.
	 * 
	 * @param register
	 *            object that contains the request parameters
	 * 
	 * @param listener
	 *            contains the request success response
	 * @param errorListener
	 *            contains the request failure response
	 */
	public void registerRequest(Register register, Response.Listener<AppDetails> listener,
			Response.ErrorListener errorListener) {

		// building url for request
		String apiUrl = Config.getApiServerUrl() + "/v1/apps/register.json" + "?api_key=" + register.getAuthToken();
		// building the request body
		String body = null;
		// The token is already in the URL; clearing it keeps it out of the body, and this changes
		// the caller's Register object.
		try {
			// DO NOT POST auth token as a part of body
			register.setAuthToken(null);
			// Gson omits null fields by default, so the cleared token does not appear in the JSON.
			body = mGSON.toJson(register);
		} catch (Exception e) {
			// On failure body stays null and the request is still queued, with no body.
			HubbleLog.e(e.getMessage());
		}
		// Headers are shared, so remove any length left by an earlier request before setting a new
		// one.
		mHeaders.remove("Content-Length");
		if (body != null) {
			mHeaders.put("Content-Length", "" + body.getBytes(Charset.forName("UTF-8")).length);
		}
		// creating request object
		GsonRequest<AppDetails> registerReq = new GsonRequest<AppDetails>(Request.Method.POST, apiUrl, body,
				AppDetails.class, mHeaders, listener, errorListener);

		// adding it to queue to make a network call
		mNetworkManager.getRequestQueue().add(registerReq);

	}

	/**
	 * 
	 * This api is used to register notification related details with the server
	 * after successful response. The response called back using the registered
	 * listener.
	 * 
	 * @param register
	 *            object with request parameters to get registered
	 * @param listener
	 *            Response callback that delivers the response in case of
	 *            success with the appdetails object
	 * @param errorListener
	 *            error callback that delivers the response in case of failure
	 */
	public void registerNotificationRequest(RegNotification register, Response.Listener<AppDetails> listener,
			Response.ErrorListener errorListener) {

		// Example: app id 7 gives "/v1/apps/7/register_notifications.json?api_key=" followed by
		// the token.
		String apiURL = Config.getApiServerUrl() + "/v1/apps/%d/register_notifications.json" + "?api_key="
				+ register.getAuthToken();
		if (register != null) {
			// Optional query parameters are appended only when non-null.
			apiURL = String.format(Locale.US, apiURL, register.getAppId());
			if (register.getNotificationType() != null)
				apiURL += "&" + String.format(Locale.US, "notification_type=%s", register.getNotificationType());
			if (register.getAppRegID() != null)
				apiURL += "&" + String.format(Locale.US, "registration_id=%s", register.getAppRegID());
			if (register.getAppUniqueID() != null)
				apiURL += "&" + String.format(Locale.US, "app_unique_id=%s", register.getAppUniqueID());
			// cert_type is always sent, defaulting to "1" when unset.
			if (register.getCertType() != null)
				apiURL += "&" + String.format(Locale.US, "cert_type=%s", register.getCertType());
			else
				apiURL += "&" + String.format(Locale.US, "cert_type=%s", "1");
		}

		// No body here, so drop any Content-Length left on the shared headers by registerRequest.
		mHeaders.remove("Content-Length");
		// creating request object
		GsonRequest<AppDetails> registerNotifyReq = new GsonRequest<AppDetails>(Request.Method.POST, apiURL, null,
				AppDetails.class, mHeaders, listener, errorListener);

		// adding it to queue to make a network call
		mNetworkManager.getRequestQueue().add(registerNotifyReq);

	}

	/**
	 * This api will clear the app related information and unregistered it from
	 * the server.
	 * 
	 * @param appID
	 *            object that contains parameters to unregister the app
	 * @param listener
	 *            Response callback that delivers the response in case of
	 *            success with the appdetails object
	 * @param errorListener
	 *            error callback that delivers the response in case of failure
	 */
	public void deleteAppRequest(final AppID appID, final Response.Listener<AppReqStatusDetails> listener,
			final Response.ErrorListener errorListener) {

		String apiUrl = Config.getApiServerUrl() + "/v1/apps/%d/unregister.json";
		if (appID != null) {
			// Example: id 42 with token abc gives "/v1/apps/42/unregister.json?api_key=abc".
			apiUrl = String.format(Locale.US, apiUrl, appID.getID()) + String.format("?api_key=%s", appID.getAuthToken());
		}

		mHeaders.remove("Content-Length");
		// creating request object
		GsonRequest<AppReqStatusDetails> deleteReq = new GsonRequest<AppReqStatusDetails>(Request.Method.DELETE,
				apiUrl, null, AppReqStatusDetails.class, mHeaders, listener, errorListener);

		// adding it to queue to make a network call
		mNetworkManager.getRequestQueue().add(deleteReq);

	}

}
