package com.jalbebex.loop.ui.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.R;

/**
 * Shown after repeated GATT 133 failures: the phone's Bluetooth stack needs a restart. The user can
 * open the Bluetooth settings to turn it off and on, or dismiss. Either way the activity finishes.
 */
public class ShowBluetoothErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View layout = getLayoutInflater().inflate(R.layout.verve_alert_dialog, null);
        ((TextView) layout.findViewById(R.id.verve_alert_title)).setText(R.string.bluetooth_error_title);
        ((TextView) layout.findViewById(R.id.verve_alert_desc)).setText(R.string.bluetooth_error_description);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(R.string.bluetooth_error_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.ok, null)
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
