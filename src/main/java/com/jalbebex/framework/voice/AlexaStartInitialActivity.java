/*
 * Shows the first setup screen: a button starts login through HubbleAlexaManager and, once a user
 * switch is reported, opens the next start screen and closes itself. Before the login starts, an
 * active Bluetooth SCO link is stopped and connectivity is checked. The button stays disabled
 * while a login request is in flight and is re-enabled in every callback outcome. The toolbar
 * shows only a skip action, which finishes the screen just as the up arrow does.
 */
package com.jalbebex.framework.voice;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbebex.framework.voice.alexa.callbacks.AuthorizationCallback;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.NetworkUtil;
import com.jalbebex.framework.voice.utils.Utils;

public class AlexaStartInitialActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Menu mMenu;
    private Button mAmazonLogin;
    private AudioManager am;
    /**
     * Holds this activity so the anonymous listener and callback can reach resources and show
     * Toasts.
     */
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_start_initial_activity);
        mContext = this;
        am=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAmazonLogin = (Button) findViewById(R.id.alexa_login_amazon);
        mAmazonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This runs before the network check, so the SCO link is stopped even when the
                // login is then refused for being offline.
                if (am.isBluetoothScoOn()){
                    AudioFocusManager.getInstance().getmBluetoothHelper().stop();
                }
                if (!NetworkUtil.getInstance().isOnline()) {
                    String message = mContext.getResources().getString(R.string.internet_error);
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // The button is disabled here to block repeated taps. Every callback below turns
                // it back on, so it stays disabled only while a request is pending.
                mAmazonLogin.setEnabled(false);
                HubbleAlexaManager.getInstance().login(new AuthorizationCallback() {
                    @Override
                    public void onSuccess(boolean userSwitched) {

                        // A false userSwitched keeps the user on this screen with the button
                        // usable again.
                        if (userSwitched) {
                            mAmazonLogin.setEnabled(true);
                            Utils.startAlexaStartActivity(getApplicationContext(),"launch_alexa_start_final");
                            AlexaStartInitialActivity.this.finish();
                        } else {
                            mAmazonLogin.setEnabled(true);
                        }
                    }

                    @Override
                    public void onCancel() {
                        mAmazonLogin.setEnabled(true);
                    }

                    @Override
                    public void onError(Exception error) {
                        mAmazonLogin.setEnabled(true);
                    }
                });
            }
        });

        Typeface fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/Ember-Regular.ttf");
        ((TextView) findViewById(R.id.alexa_start_initial_texttop)).setTypeface(fontTypeface);

        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/Ember-Regular.ttf");
        ((TextView) findViewById(R.id.alexa_start_initial_texttop)).setTypeface(fontTypeface);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skip and the up arrow have the same result: the screen closes without a login.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.alexa_start_skip) {
            AlexaStartInitialActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alexa, menu);
        mMenu = menu;
        // Only the skip action is shown on this first screen.
        mMenu.findItem(R.id.alexa_start_skip).setVisible(true);
        mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
        mMenu.findItem(R.id.alexa_start_login).setVisible(false);
        return true;
    }

}
