/*
 * Keeps one process-wide instance that turns register and unregister calls into Intents for two
 * IntentServices, so the network work runs on those services' worker threads. The Context from the
 * first getInstance call is kept and used to start both services.
 */
package com.jalbebex.framework.service.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMManager {
    private static GCMManager gcmManager;
    private Context context;
    private boolean isReceiverRegistered = false;

    private GCMManager(Context context){
        this.context = context;
    }

    /**
     * Only the first call's context is stored; contexts passed on later calls are ignored.
     */
    public static GCMManager getInstance(Context context){
        if (gcmManager == null)
            gcmManager = new GCMManager(context);
        return gcmManager;
    }

    public void registerGCM(String accessToken, String appName, String deviceUniqueId, String appVersion, String appUniqueId, String projectID){
        AppInfo appInfo = new AppInfo();
        appInfo.setAccessToken(accessToken);
        appInfo.setAppName(appName);
        appInfo.setDeviceUniqueId(deviceUniqueId);
        appInfo.setAppVersion(appVersion);
        appInfo.setAppUniqueId(appUniqueId);
        appInfo.setProjectID(projectID);

        Intent intent = new Intent(context, RegistrationIntentService.class);
        // The key must match the one RegistrationIntentService reads, spelled exactly as it
        // stands.
        intent.putExtra("gcm_mananger_app_info", appInfo);
        context.startService(intent);
    }

    public void unregisterGCM(String accessToken, int appID){
        Log.i("debug", "un register gcm");
        Intent intent = new Intent(context, UnregistrationIntentService.class);
        // UnregistrationIntentService reads these two keys and does nothing if the app ID is -1 or
        // the token is null.
        intent.putExtra("gcm_mananger_app_id", appID);
        intent.putExtra("gcm_mananger_access_token", accessToken);
        context.startService(intent);
    }
}
