package com.jalbebex.loop.ui.settings;

import android.app.Activity;
import android.os.Bundle;

import com.jalbebex.loop.R;

/**
 * The "About Alexa" row of Settings: what the assistant on the headset does and what to try
 * saying to it.
 */
public class AlexaInformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.alexa_info_title);
        setContentView(R.layout.activity_alexa_information);
    }
}
