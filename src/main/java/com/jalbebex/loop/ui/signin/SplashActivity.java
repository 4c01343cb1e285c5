package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;

/**
 * The launcher entry: a signed-in user goes straight to the device gallery, anyone else to the
 * intro with its log in and register buttons.
 */
public class SplashActivity extends Activity {
    private static final String TAG = "LoopUI." + SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = LoopPreference.get().isSignedIn(this);
        Log.d(TAG, "signed in: " + signedIn);
        Intent next = new Intent(this, signedIn ? LauncherActivity.class : LaunchScreenActivity.class);
        startActivity(next);
        finish();
    }
}
