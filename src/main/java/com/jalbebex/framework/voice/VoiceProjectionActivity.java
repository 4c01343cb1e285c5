/*
 * Screen with one toggle that starts and stops an AudioStream. mAudioStream is the only state:
 * non-null means projection is running, and updateViews derives both the button label and the
 * status text from it. Starting needs RECORD_AUDIO, requested on first use; stopping and leaving
 * the screen both stop the stream and drop it.
 */
package com.jalbebex.framework.voice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Voice projection: the headset microphone is played straight out of the phone's speaker while
 * the screen is open and projection is on.
 */
public class VoiceProjectionActivity extends AppCompatActivity {

    private static final int RECORD_REQUEST = 223;
    /**
     * Null while stopped; a new AudioStream is made for every start rather than restarting the old
     * one.
     */
    private AudioStream mAudioStream;
    private Button mToggle;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_projection_activity);
        mToggle = (Button) findViewById(R.id.voice_projection_toggle);
        mStatus = (TextView) findViewById(R.id.voice_projection_status);
        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioStream == null) {
                    if (ContextCompat.checkSelfPermission(VoiceProjectionActivity.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        startProjection();
                    } else {
                        ActivityCompat.requestPermissions(VoiceProjectionActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST);
                    }
                } else {
                    stopProjection();
                }
            }
        });
        updateViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first and only requested permission starts projection; a denial or
        // an empty result from an interrupted request leaves it off with no message.
        if (requestCode == RECORD_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startProjection();
        }
    }

    private void startProjection() {
        mAudioStream = new AudioStream(this);
        mAudioStream.start();
        updateViews();
    }

    private void stopProjection() {
        // The null check lets stop run whether or not projection is on, so onDestroy can call it
        // unconditionally.
        if (mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream = null;
        }
        updateViews();
    }

    private void updateViews() {
        boolean on = mAudioStream != null;
        mToggle.setText(on ? R.string.voice_projection_stop : R.string.voice_projection_start);
        mStatus.setText(on ? R.string.voice_projection_on : R.string.voice_projection_off);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running stream so it does not continue after the screen is gone.
        stopProjection();
    }
}
