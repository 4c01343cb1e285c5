/*
 * Shows a full-screen countdown for an Alexa timer alert, wakes the screen over the lock screen,
 * and rings once the scheduled time has passed. The alert arrives as JSON in the "ALERTITEM"
 * intent extra. processDataFromIntent registers it with the HubbleAlexaManager singleton, picks
 * the sound and foreground or background behaviour from the active Alexa foreground channel, and
 * starts a CountDownTimer whose finish hands over to a one-second main-thread Runnable. Audio
 * focus and a media session are taken in onResume and dropped in onPause. onDestroy stops the
 * alert, clears it from the manager's lists and unregisters both receivers, while broadcasts can
 * close the screen or send it to the back.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.utility.ISO8601;
import com.jalbebex.framework.voice.global.Constants.ALEXA_BACKGROUND_ALERT_TYPE;
import com.jalbebex.framework.voice.global.Constants.ALEXA_FOREGROUND_CHANNEL_TYPE;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;

import java.io.IOException;

public class AlexaTimerActivity extends Activity implements AudioManager.OnAudioFocusChangeListener
{

    private final String LOG_TAG = getClass().getName();
    private AudioManager mAudioManager;
    private MediaPlayer mPlayer;
    private String mRawDir;
    private Uri mUri = null;
    private AlertItem mAlertItem;
    private TextView mTimerText;
    private ImageView mCancelImage;
    private int mRequestCode;
    /**
     * Scheduled ring time in epoch milliseconds, parsed from the alert's ISO8601 time; it is only
     * set when the intent lacks "backgroundToForeground".
     */
    private long mTargetTime;
    private AlexaCountDownTimer mCounter;
    private BroadcastReceiver mCloseActivityReceiver;
    /**
     * Snapshot of the manager's foreground channel, taken in processDataFromIntent before this
     * screen claims the timer channel, so it stays ALEXA_DIALOG_CHANNEL when the timer was sent to
     * the background; onResume, onPause and the runnable all read this snapshot.
     */
    private ALEXA_FOREGROUND_CHANNEL_TYPE activeChannel;
    private TextView deviceName;
    private AudioFocusRequest audioFocusRequest;
    private AlexaAudioPlayer audioPlayer;
    /**
     * Runs only after the countdown finishes and re-posts itself before anything else, so the
     * one-second loop keeps going even on the early dialog-channel return; only
     * removeCallbacksAndMessages stops it.
     */
    private Runnable mTimerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.postDelayed(mTimerRunnable, 1000);
            if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL)
                return;
            if(mTimerText != null)
            {
                // Goes negative once due, e.g. 3000 ms past the target gives -3000, which is
                // passed to Utils.getTimerString as is.
                long remaining_time = mTargetTime - System.currentTimeMillis();
                if(mPlayer != null)
                {
                    // Starts the ring once the target has passed; if a newer alert loaded through
                    // onNewIntent has a target still ahead, a playing sound is paused instead.
                    if(mTargetTime < System.currentTimeMillis()) {
                        if (!mPlayer.isPlaying())
                            mPlayer.start();
                    } else {
                        if (mPlayer.isPlaying())
                            mPlayer.pause();
                    }
                }
                mTimerText.setText(Utils.getTimerString(remaining_time));
            }
        }
    };
    /**
     * Bound to the main looper so the runnable's view updates and player calls happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver finishReceiver;
    private MediaSessionCompat audioSession;
    /**
     * startTime and differenceTime hold SystemClock.elapsedRealtime values for the media-button
     * debounce.
     */
    private long startTime = 0l;
    private long differenceTime = 0l;

    /**
     * Reuses the running instance for a new alert or for a return from the background; setIntent
     * must come before processDataFromIntent, which reads getIntent().
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        turnScreenOn();
        setIntent(i);


        // Unless the intent only brings the current alert back to the front, the previous alert is
        // stopped and removed from both manager lists before the new one is loaded. Clearing
        // mAlertItem means an intent without ALERTITEM makes processDataFromIntent log and return.
        if(!i.hasExtra("backgroundToForeground") && mAlertItem != null){
            AlexaAlert.getInstance().setAlertStopped(mAlertItem);
            //Remove from Background Alert Type List
            if(HubbleAlexaManager.getInstance().isAlertTypeInList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER))
                HubbleAlexaManager.getInstance().removeAlertTypeFromBackgroundList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);
            //Remove the timer from the active alert list
            if (HubbleAlexaManager.getInstance().isAlertIteminActiveAlertList(mAlertItem)) {
                HubbleAlexaManager.getInstance().removeAlertFromActiveAlertList(mAlertItem);
            }

            mAlertItem = null;
        }

        // An IOException from setDataSource or prepare is only printed, so the screen stays up
        // with no sound.
        try {
            processDataFromIntent();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the system relaunched the activity from the recents list, where the intent is a
     * stale copy of an old alert.
     */
    private boolean wasLaunchedFromRecents()
    {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        turnScreenOn();
        // Leaves before the layout, player and receivers are created; onDestroy still runs
        // afterwards and skips everything through its null checks.
        if(wasLaunchedFromRecents()) {
            Log.e(LOG_TAG, "Activity is launched from Recent apps");
            finishAffinity();
            return;
        }

        //Orientation is left unspecified on Oreo, portrait otherwise
        if(Build.VERSION.SDK_INT == 26){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.alexa_timer_activity);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Base for android.resource URIs; "timer_short" or "timer_default" is appended in
        // processDataFromIntent.
        mRawDir = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
        mTimerText = findViewById(R.id.alexa_timer_countdown);
        mCancelImage = findViewById(R.id.alexa_timer_cancel);
        deviceName = findViewById(R.id.alexa_timer_devicename);
        audioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
        try {
            processDataFromIntent();
        }catch (IOException e) {
            e.printStackTrace();
        }

        // The focus request is built only on API 26 and up, matching the branch in requestFocus
        // that uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            // With setWillPauseWhenDucked(true) the system reports ducking to onAudioFocusChange
            // instead of lowering the volume itself.
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(this)
                            .setAcceptsDelayedFocusGain(false)
                            .setWillPauseWhenDucked(true)
                            .setAudioAttributes(audioAttributes)
                            .build();
        }

        // Finishing leads to onDestroy, which stops the alert and tells the manager.
        mCancelImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        finishReceiver = new FinishReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent for the home key, recents and the power menu;
        // FinishReceiver closes the timer on these.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(finishReceiver , intentFilter);

        mCloseActivityReceiver = new CloseActivityReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("close_alexa_timer");
        intentFilter.addAction("move_timer_back");
        Utils.registerAppReceiver(this, mCloseActivityReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(LOG_TAG,"onResume");

        // When the timer went straight to the background behind a dialog, no focus or media
        // session is taken. onPause checks the same conditions so the request and release stay
        // paired.
        if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL){
            Log.e(LOG_TAG,"Dialog Channel is active so dont take focus");
            return;
        }
        // Focus and the media session are handled here only when neither device family reported by
        // the manager is connected.
        if(!HubbleAlexaManager.getInstance().isiBallFamilyConnected() && !HubbleAlexaManager.getInstance().isOzwiFamilyConnected()) {
            requestFocus();
            registerForMediaSessionAppCompat();
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        Log.e(LOG_TAG,"onPause");

        if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL){
            Log.e(LOG_TAG,"Dialog Channel is active so return");
            return;
        }

        if(!HubbleAlexaManager.getInstance().isiBallFamilyConnected() && !HubbleAlexaManager.getInstance().isOzwiFamilyConnected()) {
            if (mAudioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                    if(audioFocusRequest!=null)
                        mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
                }else{
                    mAudioManager.abandonAudioFocus(this);
                }
            }
            unRegisterForMediaSessionAppCompat();

        }
    }

    /**
     * Deactivates the session and drops its callback before releasing it, then nulls the field so
     * the next onResume builds a fresh session.
     */
    private void unRegisterForMediaSessionAppCompat(){
        Log.e(LOG_TAG,"unRegisterForMediaSessionAppCompat");
        if(audioSession!=null) {
            audioSession.setActive(false);
            audioSession.setCallback(null);
            audioSession.release();
            audioSession = null;
        }
    }

    /**
     * A new session is made on every onResume, and media-button presses on it call
     * interruptAlexa(false).
     */
    private void registerForMediaSessionAppCompat(){
        audioSession = new MediaSessionCompat( getApplicationContext(), "TAG", null, null);
        audioSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        // Key events are always reported as handled, so the buttons never reach
                        // other media sessions while this one is active.
                        return true;
                    }
                    int action = event.getAction();
                    if (action == KeyEvent.ACTION_UP) {
                        differenceTime = SystemClock.elapsedRealtime();

                        //Ignore button presses within 2.5 seconds of the last one
                        if (differenceTime - startTime < 2500) {
                            return true;
                        }
                        startTime = differenceTime;
                        Log.e(LOG_TAG, "ACTION_UP");
                        HubbleAlexaManager.getInstance().interruptAlexa(false);
                    }
                }
                return true;
            }
        });
        // The PLAYING state with a play/pause action makes this session the one the system routes
        // media buttons to.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING,
                        0, 0.0f, 0)
                .build();
        audioSession.setPlaybackState(state);
        audioSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        audioSession.setActive(true);
    }

    /**
     * Uses the prebuilt request object on API 26+ and the older listener form on STREAM_MUSIC
     * below it. Delayed gain is off, so only GRANTED returns true.
     */
    private boolean requestFocus(){
        int result = 0;
        if (Build.VERSION.SDK_INT >= 26){
            result = mAudioManager.requestAudioFocus(audioFocusRequest);
        }else{
            result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(LOG_TAG,"Audio focus received");
            return true;
        }
        else {
            Log.e(LOG_TAG,"Audio focus NOT received");
            return false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.e(LOG_TAG,"onDestroy AlexaTimerActivity");
        // Clears the finished-countdown runnable before the player is released, so no later tick
        // touches a released player.
        mHandler.removeCallbacksAndMessages(null);
        resetMediaPlayer();
        if (null != mCounter)
            mCounter.cancel();


        // mAlertItem is non-null only if this alert was not already stopped by onNewIntent. The
        // mode is reset because processDataFromIntent may have set MODE_IN_CALL for Bluetooth SCO.
        if(mAlertItem != null) {
            // The timer may have rung in in-call mode for Bluetooth SCO; the mode goes back to
            // normal.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            AlexaAlert.getInstance().setAlertStopped(mAlertItem);
            //Remove from Background Alert Type List
            if(HubbleAlexaManager.getInstance().isAlertTypeInList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER))
                HubbleAlexaManager.getInstance().removeAlertTypeFromBackgroundList(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);
            //Remove the timer from the active alert list
                if (HubbleAlexaManager.getInstance().isAlertIteminActiveAlertList(mAlertItem)) {
                    HubbleAlexaManager.getInstance().removeAlertFromActiveAlertList(mAlertItem);
                }

            // After the timer is removed, the manager syncs its state and may ring expired alerts
            // or resume the paused content channel.
            HubbleAlexaManager.getInstance().sendSyncState();
            HubbleAlexaManager.getInstance().invokeAnyExpiredAlertsOrResumeContentChannel();
            mAlertItem = null;
        }
        if(finishReceiver != null)
        {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }

        if(mCloseActivityReceiver != null)
        {
            unregisterReceiver(mCloseActivityReceiver);
            mCloseActivityReceiver = null;
        }
    }

    private void processDataFromIntent() throws IOException {
        Intent i = getIntent();
        if(i == null){
            return;
        }
        Bundle extras = i.getExtras();
        if(extras == null){
            return;
        }
        // Without ALERTITEM the current mAlertItem is kept, as when a backgroundToForeground
        // intent brings back the same alert.
        String json = extras.getString("ALERTITEM");
        if(json != null) {
            mAlertItem = AlertItem.getAlertItemObject(json);
            deviceName.setText(mAlertItem.getDeviceName());
            HubbleAlexaManager.getInstance().addAlertToActiveAlertList(mAlertItem);
            HubbleAlexaManager.getInstance().sendSyncState();
        }
        if (mAlertItem == null) {
            Log.e(LOG_TAG, "Error : mAlertItem is null");
            return;
        }

        // Releases any earlier player before a new one is made, because this method also runs from
        // onNewIntent.
        resetMediaPlayer();

        mPlayer = new MediaPlayer();
        activeChannel = HubbleAlexaManager.getInstance().getActiveAlexaForegroundChannel();
        // Behind an active dialog the timer becomes a background alert: it plays the short sound
        // once, without looping, and the task moves back so the dialog stays in front.
        if( activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL ){
            //Add timer to active alert type list
            HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);
            //Send Alert Background Notification
            AlexaAlert.getInstance().alertEnterBackground(mAlertItem);
            mUri = Uri.parse(mRawDir + "timer_short");
            mPlayer.setDataSource(getApplicationContext(), mUri);
            moveTaskToBack(true);
        }else if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL || activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL ) {
            //If media(music etc) is being played then pause the media
            if(activeChannel ==  ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL) {
                Log.e(LOG_TAG, "Pausing the content channel");
                HubbleAlexaManager.getInstance().pauseContentChannel();
            }
            HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL);

            // A return from the background does not add the timer to the background type list
            // again.
            if(!i.hasExtra("backgroundToForeground"))
                HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);

            AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
            mUri = Uri.parse(mRawDir + "timer_default");
            mPlayer.setDataSource(getApplicationContext(), mUri);
            mPlayer.setLooping(true);
        }else if( activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL){
            //If alarm is being played then move the alarm to the background
            HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL);
            if(!i.hasExtra("backgroundToForeground"))
                HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);

            AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
            mUri = Uri.parse(mRawDir + "timer_default");
            mPlayer.setDataSource(getApplicationContext(), mUri);
            mPlayer.setLooping(true);
            // Asks the alarm screen, through "move_alarm_back", to yield now that the timer holds
            // the foreground.
            Intent closeTimerIntent = new Intent("move_alarm_back");
            sendBroadcast(closeTimerIntent);
        }else if( activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL){
            HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL);
            if(!i.hasExtra("backgroundToForeground"))
                HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_TIMER);

            AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
            mUri = Uri.parse(mRawDir + "timer_default");
            mPlayer.setDataSource(getApplicationContext(), mUri);
            mPlayer.setLooping(true);
        }
        // With Bluetooth SCO on, the audio mode and voice-call attributes send the ring over the
        // SCO link; otherwise the mode is normal and music attributes are used.
        if(mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            if (Build.VERSION.SDK_INT >= 26) {
                mPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            } else {
                mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
        }
        else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= 26) {
                mPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            } else {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        // prepare is synchronous and its IOException reaches the callers, which print it.
        mPlayer.prepare();
        // The sound starts at once only when the manager's mIsAlexaBusy() is true; otherwise the
        // runnable starts it after the target time.
        if(HubbleAlexaManager.getInstance().mIsAlexaBusy())
            mPlayer.start();
        // The extra is removed so it is acted on once, and the return keeps the existing countdown
        // and target time.
        if(i.hasExtra("backgroundToForeground")){
            i.removeExtra("backgroundToForeground");
            return;
        }

        mTargetTime = ISO8601.toCalendar(mAlertItem.getScheduledTime()).getTimeInMillis();
        mRequestCode  = mAlertItem.getRequestCode();
        if (null != mCounter)
            mCounter.cancel();
        // For a target 90 s ahead this gives 90000 ms ticking every second; a past target gives
        // zero or less, and CountDownTimer then calls onFinish at once.
        mCounter = new AlexaCountDownTimer(mTargetTime - System.currentTimeMillis());
        mCounter.start();
    }


    /**
     * API 27+ uses the activity-level lock-screen methods and asks the keyguard to dismiss; older
     * versions set the equivalent window flags.
     */
    private void turnScreenOn() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);


            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }


    /**
     * Shows the remaining time each second until the target, then hands over to mTimerRunnable.
     */
    private class AlexaCountDownTimer extends CountDownTimer
    {
        public AlexaCountDownTimer(long millisInFuture)
        {
            super(millisInFuture, 1000);
        }

        public void onTick(long millisUntilFinished)
        {
            if(mTimerText != null)
            {
                mTimerText.setText(Utils.getTimerString(millisUntilFinished));
            }
        }

        public void onFinish()
        {
            // Clears the handler first so only one runnable chain runs, even when a new countdown
            // finishes while an older chain is posted.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(mTimerRunnable);
        }
    }

    private class FinishReceiver extends BroadcastReceiver
    {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts with no reason are ignored; home, recents or the power menu close
                // every activity in the task, and onDestroy then stops the alert.
                if (reason != null)
                {
                    Log.i(LOG_TAG, "action:" + action + ",reason:" + reason);

                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) || reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS) || reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS))
                    {
                        finishAffinity();
                    }
                }
            }
        }
    }

    /**
     * "close_alexa_timer" closes the task. "move_timer_back" silences the timer and hides it but
     * keeps mAlertItem; the runnable then finds no player until processDataFromIntent makes one.
     */
    private class CloseActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.e(LOG_TAG, "CloseTimerActivityReceiver:" + action);
            if(action.equals("close_alexa_timer"))
            {
                finishAffinity();
            }
            else if(action.equals("move_timer_back"))
            {
                Log.e(LOG_TAG,"pausing the timer");
                resetMediaPlayer();
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Focus changes are only logged; playback is not paused or stopped on loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.e(LOG_TAG,"AUDIOFOCUS_REQUEST_FAILED");
                break;
        }
    }

    /**
     * Stops only a playing player, then resets and releases it; a null player is skipped, so
     * repeated calls do nothing more.
     */
    private void resetMediaPlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

}
