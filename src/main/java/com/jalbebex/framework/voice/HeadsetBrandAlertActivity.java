/*
 * One-button notice screen: onCreate shows the alert layout and wires the OK button to finish, so
 * dismissing it returns no result and changes no state.
 */
package com.jalbebex.framework.voice;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the user that a wired headset of another brand cannot use Alexa.
 */
public class HeadsetBrandAlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headset_brand_alert_activity);
        ((Button) findViewById(R.id.headset_brand_alert_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
