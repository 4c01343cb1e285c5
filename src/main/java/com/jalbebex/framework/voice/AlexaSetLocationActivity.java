/*
 * Setup step that offers a button to open the companion app, or its store listing when it is not
 * installed, and a toolbar item that continues the flow. Continue or home leads to a permissions
 * screen on API 23 and above, or straight to the success screen on older versions, then closes
 * this activity. The back button is ignored.
 */
package com.jalbebex.framework.voice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbebex.framework.voice.utils.Utils;

public class AlexaSetLocationActivity extends AppCompatActivity {
    private Menu mMenu;
    private Button goToAlexaApp;
    Context mContext;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_set_location_activity);
        mContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        goToAlexaApp = (Button) findViewById(R.id.goToAlexaApp);
        goToAlexaApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns null when no package with that name is installed.
                Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
                if (intent == null) {
                    // Alexa app not installed: open its store listing instead
                    intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=com.amazon.dee.app"));
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The skip item is relabelled as Continue in onCreateOptionsMenu, so it and the home
        // button both advance the flow.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.alexa_start_skip) {
            // Runtime permissions exist only from Marshmallow, so older versions skip the
            // permissions screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.showPermissionsPopupActivity(getApplicationContext());
            } else {
                Utils.startAlexaStartSuccessActivity(getApplicationContext());
            }
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alexa, menu);
        mMenu = menu;
        // Only the skip item is shown, titled with the continue string; the continue and login
        // items are hidden.
        mMenu.findItem(R.id.alexa_start_skip).setVisible(true);
        mMenu.findItem(R.id.alexa_start_skip).setTitle(getString(R.string.btn_continue));
        mMenu.findItem(R.id.alexa_start_continue).setVisible(false);
        mMenu.findItem(R.id.alexa_start_login).setVisible(false);
        return true;
    }

    /**
     * The empty body ignores the back button, so the toolbar item is the only way onward.
     */
    @Override
    public void onBackPressed() {
    }
}
