/*
 * Permission step with one button: if microphone and storage are both granted it goes straight to
 * the success screen, otherwise it asks for both at once. The result handler moves on to the
 * success screen whatever the answer, showing a toast first when any permission is still missing.
 */
package com.jalbebex.framework.voice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalbebex.framework.voice.utils.Utils;

/**
 * Last onboarding step: asks for the microphone and storage permissions Alexa needs, then shows
 * the success screen. A refusal still finishes onboarding; the voice screen asks again later.
 */
public class ShowPermissionsActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 222;
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_permissions_activity);
        ((Button) findViewById(R.id.permissions_allow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grant state is read live on each click, so permissions granted in settings
                // meanwhile skip the system dialog.
                if (allGranted()) {
                    finishOnboarding();
                } else {
                    ActivityCompat.requestPermissions(ShowPermissionsActivity.this, PERMISSIONS, PERMISSION_REQUEST);
                }
            }
        });
    }

    private boolean allGranted() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // allGranted re-reads the grant state instead of trusting grantResults, which is empty
            // when the request is interrupted; either way onboarding finishes.
            if (!allGranted()) {
                Toast.makeText(this, R.string.enable_mic_permission, Toast.LENGTH_SHORT).show();
            }
            finishOnboarding();
        }
    }

    private void finishOnboarding() {
        // The success screen is started before this one finishes, so the permission screen does
        // not stay on the back stack.
        Utils.startAlexaStartSuccessActivity(getApplicationContext());
        finish();
    }
}
