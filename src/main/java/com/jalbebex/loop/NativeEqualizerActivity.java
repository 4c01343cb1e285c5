/*
 * Opens the system audio-effect control panel for music, limited to the package named in the
 * launching intent's package_name extra. It closes itself when that panel returns or when no panel
 * can be found.
 */
package com.jalbebex.loop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.util.Log;

public class NativeEqualizerActivity extends Activity {

    private static final String TAG = NativeEqualizerActivity.class.getSimpleName();


    /**
     * The request code for startActivityForResult; onActivityResult finishes the activity whatever
     * code comes back.
     */
    private int REQUEST_EQ_SETTINGS = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String music_package_name = intent.getStringExtra("package_name");
        openEqualizer(music_package_name);
    }

    private void openEqualizer(String music_package_name) {
        try {
            Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // EXTRA_PACKAGE_NAME names this app as the caller, while setPackage below picks the
            // app that shows the panel.
            equalizerIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getApplicationContext().getPackageName());
            equalizerIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            // If the extra is missing, null is passed here and no package restriction applies.
            equalizerIntent.setPackage(music_package_name);
            startActivityForResult(equalizerIntent, REQUEST_EQ_SETTINGS);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "No equalizer exist in the device");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any result, so this activity only serves as a short-lived bridge to the
        // panel.
        finish();
    }
}
