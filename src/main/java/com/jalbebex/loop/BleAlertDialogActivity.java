package com.jalbebex.loop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Opened from the battery widget's "connect" prompt when the headset's BLE link is down. It tells
 * the user to reconnect from the app and offers to open it (the splash screen, as the widget's own
 * tap does). Closing the dialog finishes the activity.
 */
public class BleAlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View layout = getLayoutInflater().inflate(R.layout.verve_alert_dialog, null);
        ((TextView) layout.findViewById(R.id.verve_alert_title)).setText(R.string.ble_alert_title);
        ((TextView) layout.findViewById(R.id.verve_alert_desc)).setText(R.string.ble_alert_description);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(R.string.ble_alert_open_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent open = new Intent();
                        open.setClassName(BleAlertDialogActivity.this, "com.jalbebex.loop.ui.signin.SplashActivity");
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(open);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
