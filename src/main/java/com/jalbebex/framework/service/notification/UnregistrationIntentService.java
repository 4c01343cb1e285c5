/*
 * Deletes an app profile on the server: it reads an app ID and access token from the Intent and,
 * only when both are present, sends a delete request through AppManager. The outcome is only
 * logged, with no broadcast or stored state, so callers learn nothing of success or failure.
 */
package com.jalbebex.framework.service.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.networkinterface.app.AppManager;
import com.jalbebex.framework.service.cloudclient.app.pojo.request.AppID;
import com.jalbebex.framework.service.cloudclient.app.pojo.response.AppReqStatusDetails;

public class UnregistrationIntentService extends IntentService {
    private static final String TAG = UnregistrationIntentService.class.getSimpleName();
    public UnregistrationIntentService() {
        super("UnregistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Unregister called");
        // IntentService may hand a null Intent here, in which case nothing is sent.
        if (intent != null){
            // The -1 default marks a missing extra, so a real app ID of -1 could never be
            // unregistered.
            int appID = intent.getIntExtra("gcm_mananger_app_id", -1);
            String token = intent.getStringExtra("gcm_mananger_access_token");

            // If either value is missing the request is skipped without a log line.
            if (appID != -1 && token != null){
                AppID appIDReq = new AppID(token, appID);
                AppManager.getInstance(this).deleteAppRequest(appIDReq, new Response.Listener<AppReqStatusDetails>() {
                    @Override
                    public void onResponse(AppReqStatusDetails appReqStatusDetails) {
                        // A response with the success flag false logs nothing.
                        if(appReqStatusDetails.isSucceed()) {
                            Log.i(TAG, "Unregister gcm ok");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are logged with the stack trace but not retried.
                        Log.e(TAG, "Unregister gcm error");
                        error.printStackTrace();
                    }
                });
            }
        }
    }

}
