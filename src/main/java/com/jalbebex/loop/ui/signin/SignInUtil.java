package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;

import com.jalbebex.framework.service.notification.GCMManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.R;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;

/**
 * What signing in and out change across the app: the api key the cloud requests use, the
 * "SignInCfg" flag the launcher checks, the products' devices and the push registration.
 */
public class SignInUtil {
    private static final String TAG = "LoopUI." + SignInUtil.class.getSimpleName();
    private static final String PREFS = "sharedPreference_verve";

    /**
     * Called after a successful log-in or registration with the api key the server returned.
     */
    public static void signInCompleted(Context context, String apiKey) {
        Log.d(TAG, "signInCompleted");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("api_key", apiKey).commit();
        LoopPreference.get().setupCfg(context, "SignInCfg", true);
        PluginManager.get().notifySigninCompleted();

        // The app registers itself for push with the account; NotificationReceiver keeps the app
        // id the server gives back.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        GCMManager.getInstance(context.getApplicationContext()).registerGCM(apiKey,
                context.getString(R.string.app_name), deviceId, AppConstants.getAppVersion(),
                context.getPackageName() + "." + deviceId, context.getString(R.string.gcm_project_id));
    }

    /**
     * Signs the user out: the push registration is dropped, the api key and signed-in flag are
     * cleared and every product forgets its devices. With showIntro the app returns to the intro
     * and the calling activity finishes.
     */
    public static void signOutAndClearDevices(Activity activity, boolean showIntro) {
        Log.d(TAG, "signOutAndClearDevices");
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String apiKey = sp.getString("api_key", null);
        int appId = sp.getInt("long_push_notification_app_id", -1);
        GCMManager.getInstance(activity.getApplicationContext()).unregisterGCM(apiKey, appId);
        sp.edit().remove("api_key").remove("long_push_notification_app_id").commit();
        LoopPreference.get().setupCfg(activity, "SignInCfg", false);
        PluginManager.get().clearDevices();
        // The voice service learns of the sign-out as the gallery told it of the sign-in, so the
        // headset's voice key stops reaching an assistant.
        final Context app = activity.getApplicationContext();
        app.bindService(new Intent(app, VoiceService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((VoiceService.MyBinder) service).getService().setHubbleUserLoginStatus(false);
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        if (showIntro) {
            Intent intro = new Intent(activity, LaunchScreenActivity.class);
            intro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intro);
            activity.finish();
        }
    }
}
