/*
 * Full-screen alarm that rings the phone until it is dismissed. Every intent arriving through
 * onCreate or onNewIntent goes to handleIntent, which stops and finishes on CANCEL and otherwise
 * starts the ring. mPlayer holds at most one MediaPlayer: startRinging returns early while one
 * exists, and stopRinging releases and clears it, so both can be called repeatedly and in any
 * order. Only the stop button sends FIND_FINISHED; CANCEL and onDestroy end the sound without it.
 */
package com.jalbebex.loop.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.jalbebex.loop.R;
import com.jalbebex.loop.util.Log;

/**
 * Started by FindPhoneLauncher when a headset asks for the phone. SHOW rings the phone's alarm
 * sound in a loop until the user presses stop, which sends FIND_FINISHED so the launcher and the
 * headset link can reset. CANCEL (the headset stopped the search) ends the ring without it.
 */
public class FindActivity extends Activity {
    private static final String TAG = "LoopUI." + FindActivity.class.getSimpleName();
    public static final String ACTION_SHOW = "com.jalbebex.findphone.action.SHOW";
    public static final String ACTION_CANCEL = "com.jalbebex.findphone.action.CANCEL";
    public static final String ACTION_FIND_FINISHED = "com.jalbebex.findphone.action.FIND_FINISHED";
    private static final String PERMISSION_FIND_FINISHED = "com.hubbleconnected.vervelife.permission.ACTION_FIND_FINISHED";

    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window appear over the lock screen, switch the screen on, and keep
        // it on while the ring plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_find_phone);
        findViewById(R.id.find_phone_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRinging();
                // Only receivers holding the given permission get this broadcast.
                sendBroadcast(new Intent(ACTION_FIND_FINISHED), PERMISSION_FIND_FINISHED);
                finish();
            }
        });
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest request rather than the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "Action: " + action);
        // Any other action, null included, rings. A second SHOW while ringing changes nothing,
        // because startRinging returns early.
        if (ACTION_CANCEL.equals(action)) {
            stopRinging();
            finish();
        } else {
            startRinging();
        }
    }

    private void startRinging() {
        if (mPlayer != null) {
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            // Alarm usage plays the sound on the alarm stream, so the alarm volume applies instead
            // of the media volume.
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mPlayer.setDataSource(this, Settings.System.DEFAULT_ALARM_ALERT_URI);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            // A failure anywhere, for example when the default alarm sound cannot be opened,
            // releases the half-built player so a later request can try again.
            Log.e(TAG, "Cannot ring: " + e);
            stopRinging();
        }
    }

    private void stopRinging() {
        if (mPlayer != null) {
            try {
                // stop() throws IllegalStateException when the player never reached the prepared
                // state, as after a failed setDataSource or prepare; release still runs
                // afterwards.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Ring already stopped");
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers the activity being destroyed without the stop button being pressed, which would
        // otherwise leave the player looping.
        stopRinging();
        super.onDestroy();
    }
}
