/*
 * Shows a confirmation screen whose single button resets the stored alerts through
 * AlexaAlarmSharedPreferenceHelper and then closes the screen.
 */
package com.jalbebex.framework.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;

public class AlexaStartSuccessActivity extends Activity {
    private Button mAlexaGotItButton;
    private AudioManager am;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.alexa_start_success_activity);
        mAlexaGotItButton = (Button) findViewById(R.id.alexa_start_success_got_it_button);
        mAlexaGotItButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The alerts are reset only when the user confirms with the button, and always
                // before the screen closes.
                AlexaAlarmSharedPreferenceHelper.resetAlerts();
                AlexaStartSuccessActivity.this.finish();
            }
        });
    }

    /**
     * Left empty so the back key does nothing; the button is the only way to leave this screen.
     */
    @Override
    public void onBackPressed() {


    }
}
