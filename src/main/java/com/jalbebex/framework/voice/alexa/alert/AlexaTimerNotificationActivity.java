/*
 * Shows a countdown to an alert's scheduled time over the lock screen and closes itself when the
 * countdown ends or the cancel view is tapped. Both onCreate and onNewIntent wake the screen and
 * then call processDataFromIntent. That method turns the "ALERTITEM" extra into an AlertItem,
 * converts its ISO 8601 scheduled time to a Calendar, and starts a one-second CountDownTimer for
 * the milliseconds still remaining. The timer field is shared: it is cancelled before a new timer
 * replaces it and again in onDestroy, so at most one countdown writes to the text view.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.utility.ISO8601;

import java.util.Calendar;

public class AlexaTimerNotificationActivity extends Activity {

    private AlertItem mAlertItem;

    private AlexaCounterTimer mTimer;
    private TextView mTextViewTimer;
    private ImageView mCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        turnScreenOn();
        // Only API level 26 leaves the orientation unspecified; every other level is locked to
        // portrait.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.alexa_timer_activity);

        mTextViewTimer = findViewById(R.id.alexa_timer_countdown);
        mCancel = findViewById(R.id.alexa_timer_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after the views are bound, so the first tick already has a text view to write to.
        processDataFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        turnScreenOn();
        // Replaces the stored intent, because processDataFromIntent reads getIntent() and would
        // otherwise count down to the alert the activity was first created with.
        setIntent(intent);
        processDataFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so that onTick and onFinish do not run after the activity is gone.
        if(null != mTimer)
            mTimer.cancel();
    }

    private void turnScreenOn()
    {
        // These flags let the window appear above the keyguard and switch the display on;
        // onNewIntent calls this again for each later alert.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void processDataFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Restart the countdown towards the alert's scheduled time.
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            if(null != mTimer)
            {
                // Cancelling first keeps the previous countdown from ticking and finishing
                // alongside the new one.
                mTimer.cancel();
            }
            mAlertItem = AlertItem.getAlertItemObject(extras.getString("ALERTITEM"));
            Calendar calendar = ISO8601.toCalendar(mAlertItem.getScheduledTime());
            // If the scheduled time is 90 seconds ahead, diff is 90000. A time already past gives
            // zero or less, which CountDownTimer treats as done at once, so onFinish closes the
            // activity.
            long diff = calendar.getTimeInMillis() - System.currentTimeMillis();
            mTimer = new AlexaCounterTimer(diff);
            mTimer.start();
        }
    }

    /**
     * Ticks every 1000 ms, formats the remaining time into the countdown text view, and closes the
     * activity when the time runs out.
     */
    private class AlexaCounterTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of milliseconds in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called. Ticks once per second.
         */
        public AlexaCounterTimer(long millisInFuture) {
            super(millisInFuture, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3,725,000 ms gives 5 seconds, 2 minutes and 1 hour, shown as "01H 02M 05S".
            // Hours wrap at 24, so 25 hours shows as 01H.
            long seconds = (millisUntilFinished / 1000) % 60;
            long minutes = (millisUntilFinished / (1000 * 60)) % 60;
            long hours = (millisUntilFinished / (1000 * 60 * 60)) % 24;
            String hms = String.format("%02dH %02dM %02dS", hours, minutes, seconds);
            if(mTextViewTimer != null) {
                mTextViewTimer.setText(hms);
            }
        }

        @Override
        public void onFinish() {
            finish();
        }
    }
}
