/*
 * The message comes from the launching intent and is refreshed by onNewIntent when the activity is
 * reused. The OK button and the close broadcast both just finish it, and onDestroy unregisters
 * that receiver and, unless the Alexa manager is still in its initial state, moves it to
 * microphone-off.
 */
package com.jalbebex.framework.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;

/**
 * Shows why an Alexa request failed (the "error" extra). Closing it ends the interaction; the
 * voice screen also closes it with "close_alexa_error_activity".
 */
public class AlexaErrorActivity extends AppCompatActivity {

    private BroadcastReceiver mCloseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_error_activity);
        showError(getIntent());
        ((Button) findViewById(R.id.alexa_error_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        Utils.registerAppReceiver(this, mCloseReceiver, new IntentFilter("close_alexa_error_activity"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the first launch's intent
        // and its old error.
        setIntent(intent);
        showError(intent);
    }

    private void showError(Intent intent) {
        // A missing error extra shows the generic system error string instead of nothing.
        String error = intent.getStringExtra("error");
        ((TextView) findViewById(R.id.alexa_error_text)).setText(error != null ? error : getString(R.string.alexa_state_system_error));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCloseReceiver);
        // A manager still in STATE_INIT is left alone, so closing this screen never moves it out
        // of its initial state.
        if (HubbleAlexaManager.getInstance().getHubbleMgrState() != Constants.ALEXA_STATES.STATE_INIT) {
            HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_MICROPHONE_OFF);
        }
    }
}
