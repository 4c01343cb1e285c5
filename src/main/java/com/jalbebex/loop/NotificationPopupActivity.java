/*
 * Shows a one-time popup that asks for notification access. On creation it records in the shared
 * preferences that the battery notification prompt has been shown. Tapping the proceed view opens
 * the system notification-listener settings and closes the popup.
 */
package com.jalbebex.loop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class NotificationPopupActivity extends Activity {
    private TextView allowNotificationAccess;
    private TextView descNotification;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is left free to rotate only on API level 26. Every other level is locked to
        // portrait.
        if(Build.VERSION.SDK_INT == 26){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_permission_popup);
        allowNotificationAccess = (TextView) findViewById(R.id.proceed_menu);
        descNotification = (TextView) findViewById(R.id.desc_notification_popup);
        // The flag is committed as soon as the popup is created, before the user taps anything, so
        // simply opening the screen counts as having shown it.
        mSharedPreferences = getApplicationContext().getSharedPreferences("sharedPreference_verve", MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("is_battery_notification_shown", true);
        mEditor.commit();
        // The description text needs a link movement method, or any links inside it cannot be
        // tapped.
        descNotification.setMovementMethod(LinkMovementMethod.getInstance());
        allowNotificationAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings screen is started from the application context, and that context
                // has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required. finish() then
                // removes the popup, so returning from settings does not show it again.
                getApplicationContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });
    }

}
