/*
 * Registers the app for push messages in three chained steps on the IntentService worker thread
 * and in Volley callbacks. It fetches a GCM token for the project ID, registers an app profile
 * with the server, then attaches the token to the app ID the server returned. The outcome leaves
 * as a local broadcast: "registrationComplete" carrying the app ID, or "registrationFailed" from
 * any step. A "sentTokenToServer" preference is also written, set true once the first request is
 * handed off.
 */
package com.jalbebex.framework.service.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.jalbebex.framework.networkinterface.app.AppManager;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.RegNotification;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.Register;
import com.jalbebex.framework.service.cloudclient.app.pojo.response.AppDetails;
import com.jalbebex.framework.service.configuration.AppSDKConfiguration;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "gcm";
    private static final String[] TOPICS = {"global"};
    /**
     * Kept in a field for the intent being handled. The Volley callbacks below use the copy
     * taken when the request was built, since they run after onHandleIntent has returned.
     */
    private AppInfo appInfo;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            // A missing extra leaves appInfo null, so the next call throws and the catch below
            // broadcasts failure.
            appInfo = intent.getParcelableExtra("gcm_mananger_app_info");

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks while it fetches the token, which is acceptable here because
            // onHandleIntent runs off the main thread.
            token = instanceID.getToken(appInfo.getProjectID(), "GCM", (Bundle) null);


            Log.d(TAG, "GCM Registration Token received");

            // Returns once the request is queued; the server's answer arrives later in the
            // listeners below.
            sendRegistrationToServer(token);

            // True means the request was handed off, not that the server accepted it; failures in
            // the callbacks leave the flag as it is.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any failure in fetching the token or building the request clears the flag and
            // broadcasts the failure.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            Intent registrationFailed = new Intent("registrationFailed");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationFailed);
        }
    }

    private void sendRegistrationToServer(final String token) {
        Log.i(TAG, "Send register app profile to server");
        // The callbacks capture this local copy, so replacing the appInfo field for a later intent
        // does not change what they use.
        final AppInfo info = appInfo;
        Register appRequest = new Register(info.getAccessToken(), info.getAppName(), info.getDeviceUniqueId(), info.getAppVersion());

        AppManager.getInstance(this).registerRequest(appRequest, new Response.Listener<AppDetails>() {
            @Override
            public void onResponse(AppDetails appDetails) {
                // Both a success flag and a non-null app response are needed, since the app ID
                // comes from that response.
                if (appDetails.isSucceed() && appDetails.getAppResponse() != null) {
                    // This server-assigned ID feeds the token request and is also the value sent
                    // in the completion broadcast.
                    int appID = appDetails.getAppResponse().getID();
                    addGCMTokenToApp(appID, token, info);

                } else {
                    Log.e(TAG, "Register app profile on server failed: " + appDetails.getMessage());
                    Log.e(TAG, new Gson().toJson(appDetails.getAppResponse()));
                    Intent registrationFailed = new Intent("registrationFailed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationFailed);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP errors give the same failure broadcast as a rejected response,
                // so listeners cannot tell them apart.
                Intent registrationFailed = new Intent("registrationFailed");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationFailed);
            }
        });
    }

    private void addGCMTokenToApp(final int appID, String token, AppInfo info) {
        Log.d(TAG, "Add gcm registration id to app profile one server");
        // The app unique ID travels with the token, the type "gcm" and the server-assigned app ID.
        RegNotification regNotification = new RegNotification(info.getAccessToken(), appID, "gcm", token, info.getAppUniqueId());

        // Cert type "0" goes with the production server and "1" with any other configuration.
        if (AppSDKConfiguration.getInstance(this).isProductionServer()) {
            regNotification.setCertType("0");
        } else {
            regNotification.setCertType("1");
        }

        AppManager.getInstance(getApplicationContext()).registerNotificationRequest(regNotification, new Response.Listener<AppDetails>() {
            @Override
            public void onResponse(AppDetails appDetails) {
                // The code is logged before the success check, so it is logged for failed answers
                // too.
                Log.d(TAG, "Add gcm registration id to app profile http code: " + appDetails.getCode());

                if (appDetails.isSucceed()) {
                    Intent registrationComplete = new Intent("registrationComplete");
                    // The same key GCMManager.unregisterGCM uses for the app ID it sends to
                    // UnregistrationIntentService.
                    registrationComplete.putExtra("gcm_mananger_app_id", appID);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationComplete);

                } else {
                    Log.e(TAG, "Add gcm registration id to app profile failed");
                    Intent registrationFailed = new Intent("registrationFailed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationFailed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Intent registrationFailed = new Intent("registrationFailed");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationFailed);
            }
        });
    }


}
