/*
 * Full-screen alarm screen that wakes the display, shows over the lock screen and plays the alarm
 * sound for one alert. processDataFromIntent decodes the alert from the ALERTITEM extra and
 * registers it as active with the HubbleAlexaManager singleton. From the foreground channel found
 * at that moment, it picks the sound, the channel switch and whether to move behind, then prepares
 * a MediaPlayer. A once-per-second main-thread runnable starts the player after the scheduled time
 * and pauses it before that time. onResume and onPause take and release audio focus and a media
 * session, and onDestroy or a new alert intent reports the old alert stopped.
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
import com.jalbebex.framework.voice.alexa.utility.ISO8601;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.global.Constants.ALEXA_BACKGROUND_ALERT_TYPE;
import com.jalbebex.framework.voice.global.Constants.ALEXA_FOREGROUND_CHANNEL_TYPE;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;

import java.io.IOException;

public class AlexaAlarmActivity extends Activity implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Set by processDataFromIntent and set back to null once the alert has been reported stopped.
     * onDestroy and onNewIntent both test it to know whether that stop report is still owed.
     */
    private AlertItem mAlertItem;
    private int mRequestCode;
    private TextView mTimeText, mDateText, deviceName;
    private ImageView mCancelAlarm;
    private AudioManager mAudioManager;
    private final String LOG_TAG = this.getClass().getName();

    private MediaSessionCompat audioSession;
    /**
     * Scheduled time in epoch milliseconds. The tick runnable compares it with the wall clock to
     * decide between start and pause.
     */
    private long mTargetTime;
    private Uri mUri = null;
    private String mRawDir;
    private MediaPlayer mPlayer;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Foreground channel sampled in processDataFromIntent. While it is the dialog channel,
     * onResume and onPause leave audio focus and the media session alone.
     */
    private Constants.ALEXA_FOREGROUND_CHANNEL_TYPE activeChannel;

    /**
     * Holds the same audio service as mAudioManager. This one is used only for focus requests,
     * while mAudioManager handles mode changes and abandoning focus.
     */
    private AudioManager am;

    /**
     * True when the system relaunched this activity from Recents, which it marks with
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
     */
    private boolean wasLaunchedFromRecents() {
        return (getIntent().getFlags() &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        turnScreenOn();
        // Bail out if we were launched from Recents
        if (wasLaunchedFromRecents()) {
            Log.e(LOG_TAG,"Activity is launched from Recent apps");
            // finishAffinity closes this task's activities, so a stale alarm is not reopened from
            // history. The return skips registering both receivers, and onDestroy then finds their
            // fields null and skips unregistering them.
            finishAffinity();
            return;
        }
        // Only API 26 gets an unspecified orientation; every other level is locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.alexa_alarm_actvity);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Base URI for raw resources. Appending a name such as alarm_default gives the
        // android.resource URI that MediaPlayer.setDataSource accepts.
        mRawDir = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
        mDateText = (TextView) findViewById(R.id.alexa_alarm_time_date);
        mTimeText = (TextView) findViewById(R.id.alexa_alarm_time);
        mCancelAlarm = (ImageView) findViewById(R.id.alexa_alarm_cancel);
        deviceName = (TextView)findViewById(R.id.alexa_alarm_devicename);
        // Must run after the views are bound, because it writes the device name and the date and
        // time labels. An IOException from setDataSource or prepare is only printed, and the rest
        // of onCreate still runs.
        try {
            processDataFromIntent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Built once here and reused by requestFocus and onPause. Below API 26 it stays null, and
        // the listener-based focus calls are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Asks for full, non-transient focus without delayed gain. If focus is not granted at
            // once, the request fails and requestFocus returns false.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(attr)
                    .build();
        }
        mCancelAlarm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Lets Home, Recents or global actions close the alarm through the reason on
        // ACTION_CLOSE_SYSTEM_DIALOGS. It is unregistered in onDestroy.
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(finishReceiver, filter);

        mCloseActivityReceiver = new CloseActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("close_alexa_alarm");
        intentFilter.addAction("move_alarm_back");
        // These two actions let other parts of the app close the alarm or push it behind without
        // finishing it.
        Utils.registerAppReceiver(this, mCloseActivityReceiver,
                intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(LOG_TAG,"onResume");


        // When the dialog channel owned audio as the alert arrived, this screen takes neither
        // focus nor the media session.
        if (this.activeChannel == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL)
        {
            Log.e(LOG_TAG,"Dialog Channel is active so dont take focus");
            return ;
        }
        // Focus and the session are taken only when neither device family is connected. onPause
        // applies the same test before it releases them.
        if (!HubbleAlexaManager.getInstance().isiBallFamilyConnected()
                && !HubbleAlexaManager.getInstance().isOzwiFamilyConnected()) {
            requestFocus();
            registerForMediaSessionAppCompat();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(LOG_TAG,"onPause");
        if (this.activeChannel == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL)
        {
            Log.e(LOG_TAG,"Dialog Channel is active so return");
            return ;
        }
        if (!HubbleAlexaManager.getInstance().isiBallFamilyConnected()
                && !HubbleAlexaManager.getInstance().isOzwiFamilyConnected()) {
            // Abandons focus through the API that matches the request: the stored
            // AudioFocusRequest on API 26 and above, the listener below that.
            if (mAudioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (audioFocusRequest != null)
                        mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else
                    mAudioManager.abandonAudioFocus(this);
            }
            unRegisterForMediaSessionAppCompat();
        }
    }

    private void unRegisterForMediaSessionAppCompat() {
        Log.e(LOG_TAG,"unRegisterForMediaSessionAppCompat");
        // The null check turns a second call into a no-op. The session is deactivated and its
        // callback dropped before release, so no button event reaches a released session.
        if(audioSession != null) {
            audioSession.setActive(false);
            audioSession.setCallback(null);
            audioSession.release();
            audioSession = null;
        }

    }

    private void registerForMediaSessionAppCompat() {
        // A fresh session is created on each qualifying resume and released in onPause through
        // unRegisterForMediaSessionAppCompat.
        audioSession = new MediaSessionCompat(getApplicationContext(),"TAG", null, null);

        audioSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Acts only on key-up of media button intents, but returns true for every event,
                // key-down included, so each one counts as handled.
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        differenceTime = SystemClock.elapsedRealtime();
                        // Debounce: a key-up within 2500 ms of the last accepted one is dropped.
                        // For example, after a press accepted at 10000 ms elapsed, one at 11500
                        // gives 1500 and is ignored, while one at 13000 gives 3000 and calls
                        // interruptAlexa(false). startTime starts at 0, so the first press is
                        // accepted once uptime passes 2.5 s.
                        if ((differenceTime - startTime) < 2500) {
                            return true;
                        }
                        startTime = differenceTime;
                        Log.e(LOG_TAG,"ACTION_UP");
                        HubbleAlexaManager.getInstance().interruptAlexa(false);
                    }
                }
                return true;
            }
        });
        // Reports a playing state with play/pause, so the system treats this session as the active
        // player when it routes media buttons.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, 0)
                .build();
        audioSession.setPlaybackState(state);

        audioSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        audioSession.setActive(true);
    }

    private boolean requestFocus() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On API 26 and above this uses the request built in onCreate; requestFocus is called
            // only from onResume, which runs after it.
            result = am.requestAudioFocus(audioFocusRequest);
        } else
            result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        turnScreenOn();
        // Must come before processDataFromIntent, because that method reads getIntent() and not
        // the parameter.
        setIntent(intent);
        // A new alarm intent replaces the current alert: the old one is reported stopped and
        // removed from the background and active lists before the new one is processed. An intent
        // with backgroundToForeground keeps mAlertItem, so processing can reuse it when that
        // intent has no ALERTITEM extra.
        if(!intent.hasExtra("backgroundToForeground"))
        {
            if(mAlertItem != null)
            {
                AlexaAlert.getInstance().setAlertStopped(mAlertItem);
                if (HubbleAlexaManager.getInstance().isAlertTypeInList(Constants.ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM))
                    HubbleAlexaManager.getInstance().removeAlertTypeFromBackgroundList(Constants.ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);
                if(HubbleAlexaManager.getInstance().isAlertIteminActiveAlertList(mAlertItem))
                    HubbleAlexaManager.getInstance().removeAlertFromActiveAlertList(mAlertItem);
                // Cleared so that onDestroy does not report this alert stopped a second time.
                mAlertItem = null;
            }

        }

        try {
            processDataFromIntent();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void turnScreenOn() {
        // API 27 added show-when-locked and turn-screen-on at activity level. Older levels use the
        // window flags for the same effect.
        if (Build.VERSION.SDK_INT>= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager =
                    (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // Asks the system to dismiss the keyguard. A secure keyguard still asks for
                // credentials first.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }


    private void processDataFromIntent() throws IOException
    {
        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle b = intent.getExtras();
            if(b!=null)
            {
                String item = b.getString("ALERTITEM");
                // Without ALERTITEM, the previous mAlertItem is kept and played again. If there is
                // none either, the method returns before any player is made.
                if(item != null) {
                    mAlertItem = AlertItem.getAlertItemObject(item);
                    deviceName.setText(mAlertItem.getDeviceName());
                    // Registers the alert as active and pushes the new state with sendSyncState
                    // before any sound is prepared.
                    HubbleAlexaManager.getInstance().addAlertToActiveAlertList(mAlertItem);
                    HubbleAlexaManager.getInstance().sendSyncState();
                }

                if(mAlertItem == null)
                {
                    Log.e(LOG_TAG, "Error : mAlertItem is null");
                    return;
                }
                // Releases any player left from an earlier intent, so only the new MediaPlayer
                // exists.
                resetMediaPlayer();

                mPlayer = new MediaPlayer();

                activeChannel = HubbleAlexaManager.getInstance().getActiveAlexaForegroundChannel();
                // The dialog channel gets alarm_short, played without looping, and a task moved
                // behind; the foreground channel is left as it is. The content, alarm, timer and
                // none channels all switch the foreground channel to the alarm channel and loop
                // alarm_default. In those branches, backgroundToForeground skips recording the
                // background alert type.
                if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL)
                {
                    HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);
                    AlexaAlert.getInstance().alertEnterBackground(mAlertItem);
                    // Dialog is active: use the short alert sound and move to the background.
                    mUri = Uri.parse(mRawDir+"alarm_short");
                    mPlayer.setDataSource(getApplicationContext(), mUri);

                    // Passing true moves the whole task behind even when this activity is not the
                    // task's root.
                    moveTaskToBack(true);
                }
                else if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL || activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL)
                {
                    // Pause the music so that you can play the alarm.
                    if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL)
                    {
                        Log.e(LOG_TAG,"Pausing the content channel");
                        HubbleAlexaManager.getInstance().pauseContentChannel();
                    }

                    HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL);
                    if(!intent.hasExtra("backgroundToForeground"))
                        HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);

                    AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
                    mUri = Uri.parse(mRawDir+"alarm_default");
                    mPlayer.setDataSource(getApplicationContext(), mUri);
                    mPlayer.setLooping(true);

                }
                else if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_TIMER_CHANNEL)
                {
                    // Move the timer to the background and play the alarm.
                    HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL);
                    if(!intent.hasExtra("backgroundToForeground"))
                        HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);
                    AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
                    mUri = Uri.parse(mRawDir + "alarm_default");
                    mPlayer.setDataSource(getApplicationContext(), mUri);
                    mPlayer.setLooping(true);
                    // Sent after the channel switch, so the timer's screen can move behind this
                    // one.
                    sendBroadcast(new Intent("move_timer_back"));
                }
                else if(activeChannel == ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL)
                {
                    HubbleAlexaManager.getInstance().setAlexaForegroundChannel(ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_ALERT_ALARM_CHANNEL);
                    if(!intent.hasExtra("backgroundToForeground"))
                        HubbleAlexaManager.getInstance().setActiveBackgroundAlertType(ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);

                    AlexaAlert.getInstance().alertEnterForeground(mAlertItem);
                    mUri = Uri.parse(mRawDir + "alarm_default");
                    mPlayer.setDataSource(getApplicationContext(), mUri);
                    mPlayer.setLooping(true);
                }
                // With Bluetooth SCO on, the mode becomes in-call and the player uses voice-call
                // routing, so the alarm goes out over the SCO link. Otherwise the mode is normal
                // and the player uses music. onDestroy sets the mode back to normal.
                if (mAudioManager.isBluetoothScoOn()) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                    else
                        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                    else
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                }
                // Runs synchronously on the raw resource; a failure reaches the caller as
                // IOException.
                mPlayer.prepare();
                // Starts at once only while mIsAlexaBusy returns true; the tick loop skips such
                // ticks. Otherwise the tick loop starts playback after the scheduled time.
                if (HubbleAlexaManager.getInstance().mIsAlexaBusy())
                    mPlayer.start();
                // A backgroundToForeground intent stops here: the labels, target time and running
                // tick loop keep their values from the first pass. The extra is removed so that a
                // later reprocess of this intent runs to the end.
                if(intent.hasExtra("backgroundToForeground")){intent.removeExtra("backgroundToForeground"); return;}
                // The scheduled string is parsed as ISO 8601 into epoch milliseconds for
                // mTargetTime and for both labels.
                mTargetTime = ISO8601.toCalendar(mAlertItem.getScheduledTime()).getTimeInMillis();
                mRequestCode = mAlertItem.getRequestCode();

                mDateText.setText(Utils.getDateMonthYear(ISO8601.toCalendar(mAlertItem.getScheduledTime()).getTimeInMillis()));
                mTimeText.setText(Utils.getAMPMTime(ISO8601.toCalendar(mAlertItem.getScheduledTime()).getTimeInMillis()));

                // Removes any earlier tick loop before posting, so a repeated intent does not
                // start a second loop.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(mTimerRunnable);
            }
        }
    }



    /**
     * Reschedules itself first, so the early return while busy does not end the loop. For a time
     * of 07:00:00, a tick at 06:59:59 pauses a playing player and a tick at 07:00:01 starts a
     * stopped one. The non-looping short sound finishes and is started again on the next tick.
     */
    private Runnable mTimerRunnable = new Runnable()
    {
        @Override
        public void run() {

            mHandler.postDelayed(mTimerRunnable, 1000);

            if(HubbleAlexaManager.getInstance().mIsAlexaBusy())
            {
                // Audio or Dialog channel speaking, do nothing.
                return;
            }
            // mPlayer is null after resetMediaPlayer, for example after move_alarm_back, and the
            // loop then keeps ticking without sound.
            if(mPlayer != null) {
                if (mTargetTime < System.currentTimeMillis()) {
                    if (!mPlayer.isPlaying())
                        mPlayer.start();
                } else {
                    if (mPlayer.isPlaying())
                        mPlayer.pause();
                }
            }
        }
    };
    /**
     * Declared after mTimerRunnable, but the runnable reads it only when it runs, after all field
     * initialisers have finished.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick loop first, so it cannot start the player that is released just below.
        mHandler.removeCallbacksAndMessages(null);

        resetMediaPlayer();
        // Only an alert that onNewIntent has not already cleared is reported here. The manager is
        // then told to sync state and to run any expired alerts or resume content.
        if(mAlertItem != null) {
            // The alarm may have rung in in-call mode for Bluetooth SCO; the mode goes back to
            // normal.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            AlexaAlert.getInstance().setAlertStopped(mAlertItem);
            if (HubbleAlexaManager.getInstance().isAlertTypeInList(Constants.ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM))
                HubbleAlexaManager.getInstance().removeAlertTypeFromBackgroundList(Constants.ALEXA_BACKGROUND_ALERT_TYPE.ALEXA_ALERT_ALARM);
            if (HubbleAlexaManager.getInstance().isAlertIteminActiveAlertList(mAlertItem))
                HubbleAlexaManager.getInstance().removeAlertFromActiveAlertList(mAlertItem);
            HubbleAlexaManager.getInstance().sendSyncState();
            HubbleAlexaManager.getInstance().invokeAnyExpiredAlertsOrResumeContentChannel();
            mAlertItem = null;
        }
        // Null when onCreate returned early for a Recents launch, so nothing is unregistered in
        // that case.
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


    /**
     * Focus changes are only logged; losing focus neither pauses nor stops the player.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.e(LOG_TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e(LOG_TAG,"AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.e(LOG_TAG,"AUDIOFOCUS_REQUEST_FAILED");
                break;
            default:
                break;
        }
    }

    /**
     * Stops the player before reset and release. Setting the field to null makes the tick loop and
     * later calls skip the player.
     */
    private void resetMediaPlayer() {
        if(mPlayer!=null)
        {
            if(mPlayer.isPlaying())
                mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }
    /**
     * Elapsed-realtime stamps for the media button debounce: startTime is the last accepted key-up
     * and differenceTime is the current one.
     */
    private long startTime = 0;
    private long differenceTime = 0;

    private class CloseActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.e(LOG_TAG,"CloseAlarmActivityReceiver:"+action);
            if(action.equals("close_alexa_alarm"))
            {
                // Finishes the task's activities, and this activity's onDestroy then does the
                // stop-and-sync cleanup.
                finishAffinity();
            }
            else if(action.equals("move_alarm_back"))
            {
                Log.e(LOG_TAG,"pausing the alarm:"+action);
                // Silences the alarm by releasing the player, but keeps mAlertItem, so the alert
                // stays active. Only a new intent through onNewIntent builds a player again.
                resetMediaPlayer();
                moveTaskToBack(true);
            }
        }
    }

    private FinishReceiver finishReceiver;
    private CloseActivityReceiver mCloseActivityReceiver;
    private class FinishReceiver extends BroadcastReceiver
    {
        /**
         * Key of the reason extra on ACTION_CLOSE_SYSTEM_DIALOGS and the three reason values that
         * close the alarm.
         */
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A broadcast without a reason, or with any other reason, leaves the alarm open.
                if (reason != null) {
                    Log.i(LOG_TAG,"action:"+action+",reason:"+reason);
                    // Close the alarm when the user leaves it via Home, Recents or global actions.
                    if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS) || reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS) || reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        finishAffinity();
                    }
                }
            }
        }
    }


}
