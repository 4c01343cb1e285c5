/*
 * Listens for a registration result broadcast. When the action is registrationComplete, it saves
 * the app id carried in the intent into the shared preferences used by the popup activity.
 */
package com.jalbebex.loop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver{
    private static final String TAG = NotificationReceiver.class.getSimpleName();
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "notification received");
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();

        // Intents with a null action are only logged and write nothing.
        if(null != intent && null != intent.getAction()){
            Log.d(TAG, "Action Received :- "+intent.getAction());
        // The action is matched ignoring case. For example, "REGISTRATIONCOMPLETE" is stored,
        // while "registrationFailed" or any other action writes nothing.
        if(intent.getAction().compareToIgnoreCase("registrationFailed") != 0
                && intent.getAction().compareToIgnoreCase("registrationComplete") == 0){
            // If the extra is absent, -1 is saved. That -1 overwrites any id stored earlier.
            int appId = intent.getIntExtra("gcm_mananger_app_id", -1);
            editor.putInt("long_push_notification_app_id", appId).commit();
        }
        }


    }
    private Context mContext;
}
