/*
 * Shows the voice assistant's current state full-screen and reacts to headset buttons, audio focus
 * and permission results, mostly by calling the HubbleAlexaManager singleton. Each launch or new
 * intent carries an "alexa_state" extra, which processDataFromIntent maps to a GIF in the WebView,
 * the waveform panel, a hint line and logo visibility. When the "is_us" preference is false and
 * display cards are enabled, the manager calls back through DisplayCardInterface to swap card
 * fragments or close the equalizer dialog. Those fragment operations run only between onPostResume
 * and onPause, tracked by isTransactionSafe; otherwise they are deferred through
 * isTransactionPending or isEqCloseDialogCalledInBackground. onDestroy releases receivers, audio
 * focus and the media session, then may open a rating prompt based on counters kept in shared
 * preferences.
 */
package com.jalbebex.framework.voice;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bullhead.equalizer.DialogEqualizerFragment;
import com.bullhead.equalizer.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.BodyTemplate1Fragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.BodyTemplate2Fragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.ListTemplate1Fragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.RenderPlayerInfoFragment;
import com.jalbebex.framework.voice.alexa.interfaces.displaycard.WeatherTemplateFragment;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.manager.TTSManager;
import com.jalbebex.framework.voice.utils.Utils;
import com.newventuresoftware.waveform.WaveformView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implements the focus listener so requestFocus can pass itself, the click listener for the mic
 * button, and DisplayCardInterface so the manager can push cards and close the equalizer dialog.
 */
public class HubbleVoiceMainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, HubbleAlexaManager.DisplayCardInterface {
    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private final String LOG_TAG = this.getClass().getName();
    /**
     * Asset GIFs that processDataFromIntent loads into the transparent WebView, one per assistant
     * state.
     */
    private String mListeningUrl = "file:///android_asset/countdown.gif";
    private String mActiveListeningUrl = "file:///android_asset/listening.gif";
    private String mProcessingUrl = "file:///android_asset/thinking.gif";
    private String mRespondingUrl = "file:///android_asset/speaking.gif";
    private String mMicrophoneOffUrl = "file:///android_asset/micoff.gif";
    private String mSystemErrorUrl = "file:///android_asset/systemerror.gif";
    private String mMediaPaused = "file:///android_asset/mediapaused.gif";
    private WaveformView mRealtimeWaveformView;
    private WebView mWeb;
    private ImageView verveLogo, hubble_alexa_logo, micAlexa;
    private LinearLayout mWebParentLayout;
    private FrameLayout mListeningFrameParent;
    private TextView mAlexaStateTextView, mAlexaUserHint;
    private CloseActivityReceiver mCloseActivityReceiver;
    /**
     * Set in onCreate and used for headset checks, focus requests and the delayed spoken hint in
     * onResume.
     */
    private AudioManager am;
    /**
     * Copied from the "dont_close_sco" extra of the close broadcast; when true, onDestroy leaves
     * the Bluetooth SCO link running, then clears the flag.
     */
    private boolean headsetInitiatedClose;
    /**
     * Built only on API 26 and later in requestFocus; it stays null on older releases and when
     * focus was never requested, which is why onDestroy checks it.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Created by registerForMediaSessionAppCompat; released and set to null on AUDIOFOCUS_LOSS, so
     * onDestroy releases it only if it still exists.
     */
    private MediaSessionCompat audioSession;
    private long startTime = 0, differenceTime = 0; // to check for short period of time between 2 consecutive key up action
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private DialogEqualizerFragment dialogEqualizerFragment;
    private ImageView eqSettings;
    /**
     * isTransactionSafe is true only from onPostResume until onPause. isTransactionPending records
     * a card request that arrived while unsafe, so onPostResume can replay it.
     */
    private boolean isTransactionPending, isTransactionSafe;
    /**
     * mBundle and renderType hold the latest card request so a deferred switchFragment call can be
     * replayed with the same data.
     */
    private Bundle mBundle;
    private Constants.RENDER_TYPE renderType;
    private FrameLayout mDisplayCardLayout;
    /**
     * Kept across PLAYER_INFO cards and reused, unlike the other templates, which get a new
     * fragment each time.
     */
    private RenderPlayerInfoFragment renderPlayerInfoFragment;
    private SharedPreferences.Editor responseEditor;
    private SharedPreferences responsePref;
    /**
     * Set when the equalizer dialog had to close while fragment transactions were unsafe;
     * onPostResume then dismisses the dialog and clears the flag.
     */
    private boolean isEqCloseDialogCalledInBackground;
    private AlexaAudioPlayer alexaAudioPlayer;
    private int responseCount;
    /**
     * Audio session id of the player; showEqualizerDialog opens the dialog only when this is above
     * zero.
     */
    private int audioSessionId = 0;

    /**
     * Makes headset media buttons reach this activity. onCreate calls it for wired headsets and
     * for A2DP devices outside the iBall and Ozwi families, and onAudioFocusChange calls it again
     * after focus is regained.
     */
    private void registerForMediaSessionAppCompat() {


        Log.e(LOG_TAG, "registerForMediaSessionAppCompat");
        audioSession = new MediaSessionCompat(getApplicationContext(), "TAG", null, null);

        audioSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String intentAction = mediaButtonEvent.getAction();
                // Any intent that is not a media button is still reported as handled, so it goes
                // no further.
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return true;
                }
                KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return true;
                }
                int action = event.getAction();
                // Only the ACTION_DOWN of the four listed keys acts; the matching ACTION_UP falls
                // through to return true, so one press triggers once.
                if (action == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ||
                        event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                        event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                        event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)) { //code 127  for pause  code 126 for play  code 85 for play/pause code 79 headsethook
                    // Debounce: a press within 2500 ms of the last accepted one is swallowed.
                    // Example: accepted at 10,000 ms, a press at 11,200 differs by 1,200 and is
                    // ignored; a press at 13,000 differs by 3,000 and is accepted, making 13,000
                    // the new startTime.
                    differenceTime = SystemClock.elapsedRealtime();
                    if (differenceTime - startTime < 2500) {
                        return true;
                    } else {
                        startTime=differenceTime;
                        Log.e(LOG_TAG, "ACTION_UP");
                        // The dialog may only be dismissed while transactions are safe; otherwise
                        // the flag lets onPostResume dismiss it later.
                        if(isTransactionSafe){
                            if(dialogEqualizerFragment != null && dialogEqualizerFragment.isVisible()){
                                dialogEqualizerFragment.dismiss();
                                isEqCloseDialogCalledInBackground = false;
                            }
                        }else{
                            if(dialogEqualizerFragment != null && dialogEqualizerFragment.isVisible()){
                                isEqCloseDialogCalledInBackground = true;
                            }

                        }
                        // Passes false, whereas the on-screen mic button passes true.
                        HubbleAlexaManager.getInstance().interruptAlexa(false);
                    }
                }
                return true;
            }


        });

        // Reporting STATE_PLAYING with ACTION_PLAY_PAUSE, plus the media-button flags and
        // setActive(true), marks this session as the one handling play/pause presses.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, 0)
                .build();

        audioSession.setPlaybackState(state);
        audioSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        audioSession.setActive(true);
    }


    /**
     * Turns raw 16-bit little-endian PCM bytes into samples for the waveform. Integer halving
     * drops an odd trailing byte: 3,201 bytes give 1,600 samples, and get fills exactly that many.
     */
    public void updateWaveFormView(byte[] buf) {

        short[] shorts = new short[buf.length/2];
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        // The view may be missing if this runs before onCreate binds it; the samples are then
        // discarded.
        if(mRealtimeWaveformView != null) {
            mRealtimeWaveformView.setSamples(shorts);
        }
    }

    /**
     * Order matters: window flags and content view come first, then the views are bound. The close
     * receiver, audio focus, media session and display-card wiring follow, and last the optional
     * immediate start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets the screen wake and show over the lock screen when launched from the background;
        // onNewIntent applies the same flags again.
        this.turnScreenOn();
        // Sticky immersive mode hides the status and navigation bars while keeping the layout
        // stable when they briefly reappear.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.hubble_voice_main_activity);

        // The manager keeps this activity as its context until onDestroy sets it back to null.
        HubbleAlexaManager.getInstance().setActivityContext(HubbleVoiceMainActivity.this);
        mWebParentLayout = (LinearLayout) findViewById(R.id.web_parent_layout);
        verveLogo = (ImageView) findViewById(R.id.verve_logo_imv);
        hubble_alexa_logo = (ImageView) findViewById(R.id.hubble_alexa_logo);
        mWeb = (WebView) findViewById(R.id.web);
        // A transparent background lets the GIFs sit over the layout; wide viewport plus overview
        // mode scale each GIF to the screen width.
        mWeb.setBackgroundColor(Color.TRANSPARENT);
        mWeb.getSettings().setBuiltInZoomControls(false);
        mWeb.getSettings().setUseWideViewPort(true);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setLoadWithOverviewMode(true);
        mWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        micAlexa = (ImageView) findViewById(R.id.mic_alexa);
        micAlexa.setOnClickListener(this);
        mRealtimeWaveformView = (WaveformView) findViewById(R.id.waveformView);
        mListeningFrameParent = (FrameLayout) findViewById(R.id.listening_frame_parent);
        mDisplayCardLayout = (FrameLayout) findViewById(R.id.layout_display_cards);
        mAlexaStateTextView = (TextView) findViewById(R.id.alexa_state_tv);
        mAlexaUserHint = (TextView) findViewById(R.id.alexa_user_hint);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Other components can close this screen by broadcasting "close_hubble_voice_activity";
        // onDestroy unregisters the receiver.
        mCloseActivityReceiver = new CloseActivityReceiver();

        IntentFilter intentFilterCloseActivity = new IntentFilter("close_hubble_voice_activity");
        Utils.registerAppReceiver(this, mCloseActivityReceiver, intentFilterCloseActivity);

        // Focus and the media session are taken only for a wired headset or a non-iBall, non-Ozwi
        // A2DP device. For iBall and Ozwi devices, the manager's gainFocus is called instead, and
        // only while music is active.
        if (am.isWiredHeadsetOn() || (am.isBluetoothA2dpOn() && !HubbleAlexaManager.getInstance().isiBallFamilyConnected()
                && !HubbleAlexaManager.getInstance().isOzwiFamilyConnected())) {

            requestFocus();
            registerForMediaSessionAppCompat();
        }

        if ((am.isMusicActive()) && (HubbleAlexaManager.getInstance().isiBallFamilyConnected() || HubbleAlexaManager.getInstance().isOzwiFamilyConnected())) {
            HubbleAlexaManager.getInstance().gainFocus();
        }

        alexaAudioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();

        // Loaded once here; every later method reads responsePref without a null check, so
        // onCreate must run first.
        if (responsePref == null) {
            responsePref = Util.getPreferences(getApplicationContext());
            responseEditor = responsePref.edit();
        }

        // With "is_us" true or cards disabled, none of this runs and eqSettings and
        // fragmentManager stay null. Every later use repeats the same two checks for that reason.
        if (!responsePref.getBoolean("is_us", false)) {
            if (Constants.isDisplayCardsEnable()) {
                HubbleAlexaManager.getInstance().setDisplayCardInterface(this);

                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                /**
                 * Equalizer button
                 */
                eqSettings = (ImageView) findViewById(R.id.setEqualizer);

                // The button is disabled while the dialog opens to block repeated taps. The
                // dismiss listener or showEqualizerDialog's no-session branch enables it again.
                eqSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Equalizer changes need a playing session, so without playback only a
                        // toast appears.
                        if (HubbleAlexaManager.getInstance().getAlexaAudioPlayer().isPlaying()) {
                            eqSettings.setEnabled(false);
                            showEqualizerDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("eq_changed", "change_eq_settings");
                            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("change_eq_settings", bundle);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.play_song_to_change_eq), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        // A launch caused by a headset play/pause press starts listening right away, but only when
        // the connected Bluetooth device passes Constants.invokeAlexaWithPlayPause.
        String intentExtra = getIntent().getStringExtra("voice_initiation_play_pause"); // invoking alexa with play or pause
        if (intentExtra != null && (intentExtra.equalsIgnoreCase("voice_initiation_play_pause"))) {
            if ((HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice() != null) &&
                    Constants.invokeAlexaWithPlayPause(HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice())) {
                HubbleAlexaManager.getInstance().interruptAlexa(false);
            }
        }
    }

    /**
     * The state UI is drawn only once both permissions are granted; otherwise onResume requests
     * them and onRequestPermissionsResult starts the interaction.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            processDataFromIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both branches request the two permissions with code 222, which
            // onRequestPermissionsResult matches. The else branch also stops the manager and, 2 s
            // later, speaks a hint if audio goes to SCO, A2DP or a wired headset.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        222);
            } else {
                HubbleAlexaManager.getInstance().stopAlexa();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        222);


                final String enableMicPermission = getResources().getString(R.string.enable_mic_permission);
                // Created in onResume on the main thread, so the Handler and the delayed speak run
                // on the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (am.isBluetoothScoOn() || am.isBluetoothA2dpOn() || am.isWiredHeadsetOn()) {
                            TTSManager.getInstance().speak(enableMicPermission, null);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * A reused instance receives later state changes here. setIntent must come before
     * processDataFromIntent because that method reads getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        turnScreenOn();
        // The state is read only for logging.
        Constants.ALEXA_STATES state = HubbleAlexaManager.getInstance().getHubbleMgrState();
        Log.e(LOG_TAG, "onNewIntent for:" + state);
        setIntent(intent);
        processDataFromIntent();
    }

    /**
     * Returns the manager to an idle state: context cleared, speech stopped, foreground channel
     * reset and state set to STATE_INIT. It then stops the manager and releases the receiver,
     * focus, session and player resources before the rating check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        HubbleAlexaManager.getInstance().setActivityContext(null);
        TTSManager.getInstance().stopSpeaking();
        HubbleAlexaManager.getInstance().setAlexaForegroundChannel(Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_NONE_CHANNEL);
        // The SCO link is kept only when the close came from the receiver with "dont_close_sco"
        // set to true.
        if (am.isBluetoothScoOn() && (!headsetInitiatedClose)){
            AudioFocusManager.getInstance().getmBluetoothHelper().stop();
        }
        HubbleAlexaManager.getInstance().setStateSynchronous(Constants.ALEXA_STATES.STATE_INIT);
        headsetInitiatedClose = false;
        Log.e(LOG_TAG, "HubbleVoiceMainActivity - onDestroy");
        HubbleAlexaManager.getInstance().stopAlexa();

        // Set to null after unregistering so the receiver is never unregistered twice.
        if (mCloseActivityReceiver != null) {
            unregisterReceiver(mCloseActivityReceiver);
            mCloseActivityReceiver = null;
        }
        // Also closes the assistant's error screen, which listens for
        // "close_alexa_error_activity".
        Intent closeAlexaErrorIntent = new Intent("close_alexa_error_activity");
        sendBroadcast(closeAlexaErrorIntent);
        if (am != null) {
            // Focus is abandoned the same way it was requested: with the AudioFocusRequest on API
            // 26 and later, with this listener on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    am.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                am.abandonAudioFocus(this);
            }
        }
        if (audioSession != null) {
            audioSession.setActive(false);
            audioSession.setCallback(null);
            audioSession.release();

        }
        HubbleAlexaManager.getInstance().releaseAudioPlayerResources();
        // Mirrors the condition in onCreate, so the interface and equalizer are released only
        // where they were set up.
        if (!responsePref.getBoolean("is_us", false)) {
            if (Constants.isDisplayCardsEnable()) {
                HubbleAlexaManager.getInstance().setDisplayCardInterface(null);
                HubbleAlexaManager.getInstance().releaseEqualizer();
            }
        }

        showRatingPopup();
    }


    /*
   Shows the rating popup when the conditions are met.
    */
    private void showRatingPopup() {
        responseCount = responsePref.getInt("alexa_success_response_count", 0);
        boolean isLowRatingProvided = responsePref.getBoolean("is_low_rating_by_user", false);
        boolean isRatingSubmitted = responsePref.getBoolean("is_rating_submited", false);
        String mVersionName = null;
        String savedVersionName = responsePref.getString("saved_app_version", null);
        try {
            // If the package lookup fails, mVersionName stays null and isVersionChanged stays
            // false.
            mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean isVersionChanged = false;
        if (mVersionName != null) {
            // A change counts only when an earlier version was saved. Example: saved "1.2" and
            // current "1.3" give true; no saved version gives false.
            isVersionChanged = !mVersionName.equalsIgnoreCase(savedVersionName) & (savedVersionName != null);
        }
        // show rating popup after every 3 alexa interactions/5days from last popup prompted.
        long lastShownTime = responsePref.getLong("last_rating_popup_showed_time", 0);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // -1 means the popup was never shown. Otherwise the value is whole days rounded down, so
        // 5.9 days counts as 5.
        long noOfDays = -1;
        if (lastShownTime > 0)
            noOfDays = TimeUnit.MILLISECONDS.toDays(currentTime - lastShownTime);
        // Once a rating is submitted, the popup never appears again.
        if (isRatingSubmitted) {
            return;
        }

        Log.d(LOG_TAG, " isRatingSubmitted = " + isRatingSubmitted + "  responseCount =" + responseCount + "  noOfDays =" + noOfDays + "  isLowRatingProvided =" + isLowRatingProvided + "   isVersionChanged =" + isVersionChanged);
        // Three triggers. First, at least 3 successful responses with no earlier popup. Second, a
        // low rating plus a new app version plus 5 or more days. Third, no low rating and 5 or
        // more days, whatever the count. Example: shown 6 days ago with no low rating, so it opens
        // again.
        if (((responseCount >= 3) && !isRatingSubmitted && (noOfDays == -1))               // initial case
                || (isLowRatingProvided && isVersionChanged && (noOfDays >= 5))            // previous rating is low and different app version
                || (!isLowRatingProvided && (noOfDays >= 5))) {                            // every 5 days from last popup prompted.
            Utils.showAppFeedbackActivity(getApplicationContext());
        }

    }

    /**
     * A failed beep is logged and ignored, so the state change that asked for it still completes.
     */
    private void playAlexaStateSounds(Constants.BEEP b) {
        try {
            Utils.playBeep(HubbleVoiceMainActivity.this, b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from onPostCreate (with permissions granted) and from onNewIntent. An "alexa_state"
     * value not listed here falls to default and leaves the screen as it was.
     */
    private void processDataFromIntent() {
        Intent mIntent = getIntent();

        if (mIntent != null) {
            Bundle bundle = mIntent.getExtras();

            if (bundle != null) {

                switch (bundle.getString("alexa_state")) {
                    case "listening": {
                        // Hides the waveform panel and hint and plays the countdown GIF.
                        mListeningFrameParent.setVisibility(View.GONE);
                        mAlexaUserHint.setVisibility(View.GONE);
                        mWeb.loadUrl(mListeningUrl);
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                eqSettings.setVisibility(View.GONE);
                            }
                        }

                    }
                    break;

                    case "activelistening": {

                        // Clears the previous samples before the new capture feeds
                        // updateWaveFormView.
                        mRealtimeWaveformView.cleanup();

                        mListeningFrameParent.setVisibility(View.VISIBLE);
                        mAlexaStateTextView.setText(R.string.alexa_state_listening);
                        mAlexaUserHint.setVisibility(View.VISIBLE);
                        Random rand = new Random();
                        // The index is in [0, length) and is drawn even when the locale check
                        // below skips the hint.
                        int randomIndex = rand.nextInt(HubbleAlexaManager.alexaUserHint.length);
                        String locale = HubbleAlexaManager.getInstance().getAlexaLocale();

                        // The hint text is set only for a known locale outside this list; for a
                        // listed locale the hint stays visible with whatever text it had before.
                        if ((locale != null) && (!(locale.equals("fr-FR"))) && (!(locale.equals("fr-CA"))) && (!(locale.equals("de-DE")))
                                && (!(locale.equals("ja-JP"))) && (!(locale.equals("es-ES"))) && (!(locale.equals("es-MX"))) && (!(locale.equals("it-IT")))
                                && (!(locale.equals("hi-IN"))) && (!(locale.equals("pt-BR")))) {
                            mAlexaUserHint.setText(HubbleAlexaManager.alexaUserHint[randomIndex]);
                        }
                        mWebParentLayout.setVisibility(View.GONE);

                        // Touch-initiated without A2DP: start recording right away and play the listening beep.
                        boolean touchMode = bundle.getBoolean("alexa_interaction_mode", false);
                        Log.d(LOG_TAG, "touchMode:" + touchMode);
                        if (touchMode && !(am.isBluetoothA2dpOn())) {
                            HubbleAlexaManager.getInstance().startRecording();
                            playAlexaStateSounds(Constants.BEEP.ALEXA_TOUCH_INITIATED_START_LISTENING_BEEP);

                        }
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mDisplayCardLayout.setVisibility(View.GONE);
                                mAlexaStateTextView.setVisibility(View.VISIBLE);
                                verveLogo.setVisibility(View.VISIBLE);
                                hubble_alexa_logo.setVisibility(View.VISIBLE);
                                if (!responsePref.getBoolean("is_us", false)) {
                                    if (Constants.isDisplayCardsEnable()) {
                                        eqSettings.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    break;

                    // Hides the display-card area so an earlier card does not cover the thinking
                    // animation.
                    case "thinking": {
                        mListeningFrameParent.setVisibility(View.GONE);
                        mWebParentLayout.setVisibility(View.VISIBLE);
                        mAlexaUserHint.setVisibility(View.GONE);
                        mAlexaStateTextView.setText(R.string.alexa_state_thinking);
                        mWeb.loadUrl(mProcessingUrl);
                        mWeb.setVisibility(View.VISIBLE);

                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mDisplayCardLayout.setVisibility(View.GONE);
                                verveLogo.setVisibility(View.VISIBLE);
                                mAlexaStateTextView.setVisibility(View.VISIBLE);
                                hubble_alexa_logo.setVisibility(View.VISIBLE);
                                eqSettings.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

                    // The card layout is not hidden here, so a card pushed during the response
                    // stays on screen.
                    case "responding": {
                        mListeningFrameParent.setVisibility(View.GONE);
                        mWebParentLayout.setVisibility(View.VISIBLE);
                        mAlexaUserHint.setVisibility(View.GONE);
                        mAlexaStateTextView.setText(R.string.alexa_state_speaking);
                        mWeb.loadUrl(mRespondingUrl);
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mWeb.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    // After the visibility updates, finish() closes the screen and onDestroy runs
                    // its full teardown.
                    case "microphoneoff": {
                        mListeningFrameParent.setVisibility(View.GONE);
                        mAlexaUserHint.setVisibility(View.GONE);
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mDisplayCardLayout.setVisibility(View.GONE);
                                hubble_alexa_logo.setVisibility(View.VISIBLE);
                                verveLogo.setVisibility(View.VISIBLE);
                                eqSettings.setVisibility(View.GONE);
                            }
                        }

                        finish();

                    }
                    break;

                    case "systemerror": {
                        mListeningFrameParent.setVisibility(View.GONE);
                        mWebParentLayout.setVisibility(View.VISIBLE);
                        mAlexaStateTextView.setText(R.string.alexa_state_system_error);
                        mWeb.loadUrl(mSystemErrorUrl);
                        mAlexaUserHint.setVisibility(View.GONE);
                        // Plays the error beep along with the error animation.
                        playAlexaStateSounds(Constants.BEEP.SYSTEM_ERROR_BEEP);
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mAlexaStateTextView.setVisibility(View.VISIBLE);
                                mDisplayCardLayout.setVisibility(View.GONE);
                                hubble_alexa_logo.setVisibility(View.VISIBLE);
                                eqSettings.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

                    case "media_paused": {
                        mListeningFrameParent.setVisibility(View.GONE);
                        mWebParentLayout.setVisibility(View.VISIBLE);
                        mAlexaStateTextView.setText(R.string.alexa_state_media_paused);
                        mAlexaUserHint.setVisibility(View.GONE);

                        mWeb.loadUrl(mMediaPaused);
                        // Sends the whole task to the background instead of finishing, so the
                        // activity still exists when a later intent brings it back.
                        moveTaskToBack(true);
                        if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                mAlexaStateTextView.setVisibility(View.VISIBLE);
                                mDisplayCardLayout.setVisibility(View.GONE);
                                hubble_alexa_logo.setVisibility(View.VISIBLE);
                                eqSettings.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }

            }
        }

    }


    /**
     * A tap passes true to interruptAlexa, the same flag onRequestPermissionsResult passes for a
     * touch-started session.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mic_alexa) {
            HubbleAlexaManager.getInstance().interruptAlexa(true);
        }
    }

    /**
     * Stores the request before switching so a deferred switch can be replayed. Unlike player
     * info, no display-card check happens here.
     */
    @Override
    public void showRenderTemplate(Bundle bundle, Constants.RENDER_TYPE renderType) {
        this.mBundle = bundle;
        this.renderType = renderType;
        switchFragment(mBundle, renderType);
    }

    @Override
    public void showRenderPlayerInfoTemplate(Bundle bundle, Constants.RENDER_TYPE renderType) {
        this.renderType = renderType;
        this.mBundle = bundle;
        if (!responsePref.getBoolean("is_us", false)) {
            if (Constants.isDisplayCardsEnable()) {
                switchFragment(mBundle, renderType);
            }
        }
    }

    /**
     * Closes the equalizer dialog, or defers closing it until the activity is resumed.
     */
    @Override
    public void closeEqDialog() {
        if (isTransactionSafe) {
            if (dialogEqualizerFragment != null && dialogEqualizerFragment.isVisible()) {
                dialogEqualizerFragment.dismiss();
                isEqCloseDialogCalledInBackground = false;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.exception_ineq), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (dialogEqualizerFragment != null && dialogEqualizerFragment.isVisible()) {
                isEqCloseDialogCalledInBackground = true;
            }
        }
    }

    /**
     * Wakes the display, dismisses a non-secure keyguard and lets the window show over the lock
     * screen.
     */
    private void turnScreenOn(){
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(LOG_TAG,"HubbleVoiceMainActivity - onStop" );
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; finishing from here leads to
     * onDestroy's teardown.
     */
    private class CloseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("close_hubble_voice_activity")) {
                Log.e(LOG_TAG, "finishing HubbleVoiceActivity");
                // Read before finish() so onDestroy sees it when deciding whether to stop SCO.
                headsetInitiatedClose = intent.getBooleanExtra("dont_close_sco", false);

                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the manager's state before the default back handling finishes the activity.
        HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_INIT);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults follows the order of the request array: [0] is RECORD_AUDIO and [1] is
        // WRITE_EXTERNAL_STORAGE.
        if (requestCode == 222) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Intent mIntent = getIntent();
                boolean touchMode = false;
                if (mIntent != null) {
                    Bundle mBundle = mIntent.getExtras();
                    // Reads the launch intent's touch flag so a session started by touch begins as
                    // one after the grant.
                    touchMode = mBundle.getBoolean("alexa_interaction_mode", false);
                    Log.d(LOG_TAG, "onRequestPermissionsResult, touchMode:" + touchMode);
                }
                HubbleAlexaManager.getInstance().interruptAlexa(touchMode);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    try {
                        Intent in = new Intent(HubbleVoiceMainActivity.this, Class.forName("com.jalbebex.loop.ShowPermissionPopupActivity"));
                        in.putExtra("PERMISSION_TYPE", 222);
                        startActivity(in);
                        finish();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        Intent in = new Intent(HubbleVoiceMainActivity.this, Class.forName("com.jalbebex.loop.ShowPermissionPopupActivity"));
                        in.putExtra("PERMISSION_TYPE", 222);
                        startActivity(in);
                        finish();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Go to settings and enable mic,storage and phone permission to access Alexa", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * Requests full, long-term media focus. On API 26 and later, willPauseWhenDucked(true) makes
     * the system call onAudioFocusChange instead of ducking automatically, and delayed grants are
     * refused. Returns true only when focus was granted immediately.
     */
    private boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.media.AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(this)
                            .setAcceptsDelayedFocusGain(false)
                            .setWillPauseWhenDucked(true)
                            .setAudioAttributes(mAudioAttributes)
                            .build();
            result = am.requestAudioFocus(audioFocusRequest);
        } else {
            result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(LOG_TAG, "Audio focus received");
            return true;
        } else {
            Log.e(LOG_TAG, "Audio focus NOT received");
            return false;
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only GAIN and LOSS change anything; the transient cases only log.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.e(LOG_TAG, "AUDIOFOCUS_GAIN");
                // On regaining focus with a paused channel, the manager's queue is checked again,
                // the media session is re-registered and the ALEXA_HACK_SILENCE beep is played.
                if ((HubbleAlexaManager.getInstance().isContentChannelPaused()) ||
                        (HubbleAlexaManager.getInstance().isDialogChannelPaused())) {
                    HubbleAlexaManager.getInstance().checkQueue();

                    registerForMediaSessionAppCompat();     // Re-register for media buttons after regaining focus.
                    try {
                        Utils.playBeep(HubbleVoiceMainActivity.this, Constants.BEEP.ALEXA_HACK_SILENCE);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.e(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.e(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e(LOG_TAG, "AUDIOFOCUS_LOSS");
                // Nulling the session after release lets onDestroy skip releasing it again.
                if (audioSession != null) {
                    audioSession.setActive(false);
                    audioSession.setCallback(null);
                    audioSession.release();
                    audioSession = null;


                }
                Constants.ALEXA_STATES state = HubbleAlexaManager.getInstance().getHubbleMgrState();
                // While speaking with the player active, the state becomes STATE_MEDIA_PAUSED and
                // only the foreground channel (content or dialog) is paused. In any other state,
                // Utils.stopActivityForListeningState is called.
                if (state == Constants.ALEXA_STATES.STATE_SPEAKING) {
                    AlexaAudioPlayer audioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
                    Constants.ALEXA_FOREGROUND_CHANNEL_TYPE type = HubbleAlexaManager.getInstance().getActiveAlexaForegroundChannel();
                    if (audioPlayer.isPlaying()) {
                        HubbleAlexaManager.getInstance().setState(Constants.ALEXA_STATES.STATE_MEDIA_PAUSED);
                        if (type == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_CONTENT_CHANNEL) {
                            HubbleAlexaManager.getInstance().pauseContentChannel();
                        } else if (type == Constants.ALEXA_FOREGROUND_CHANNEL_TYPE.ALEXA_DIALOG_CHANNEL) {
                            HubbleAlexaManager.getInstance().pauseDialogChannel();
                        }
                    }
                }else{
                    Utils.stopActivityForListeningState(this);
                }

                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.e(LOG_TAG, "AUDIOFOCUS_REQUEST_FAILED");
                break;
        }

    }

    /**
     * Runs only while transactions are safe; otherwise it just marks the request pending for
     * onPostResume. The manager's latest bundle becomes the new fragment's arguments.
     */
    private void switchFragment(Bundle bundle, Constants.RENDER_TYPE renderType) {
        if (isTransactionSafe) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("display_card", "enabled_display_card");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("enabled_display_card", bundle2);

            switch (renderType) {
                case BODY_TEMPLATE1:
                    BodyTemplate1Fragment bodyTemplate1Fragment = new BodyTemplate1Fragment();
                    bodyTemplate1Fragment.setArguments(bundle);
                    // replace puts the card in the container, and the second detach/attach
                    // transaction rebuilds the fragment's view. Both commits are queued and run in
                    // order.
                    fragmentManager.beginTransaction().replace(R.id.layout_display_cards, bodyTemplate1Fragment).commit();
                    fragmentManager.beginTransaction().detach(bodyTemplate1Fragment).attach(bodyTemplate1Fragment).commit();
                    break;
                case BODY_TEMPLATE2:
                    BodyTemplate2Fragment bodyTemplate2Fragment = new BodyTemplate2Fragment();
                    bodyTemplate2Fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.layout_display_cards, bodyTemplate2Fragment).commit();
                    fragmentManager.beginTransaction().detach(bodyTemplate2Fragment).attach(bodyTemplate2Fragment).commit();
                    break;
                case LIST_TEMPLATE1:
                    ListTemplate1Fragment listTemplate1Fragment = new ListTemplate1Fragment();
                    listTemplate1Fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.layout_display_cards, listTemplate1Fragment).commit();
                    fragmentManager.beginTransaction().detach(listTemplate1Fragment).attach(listTemplate1Fragment).commit();
                    break;
                case WEATHER_TEMPLATE:
                    WeatherTemplateFragment weatherTemplateFragment = new WeatherTemplateFragment();
                    weatherTemplateFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.layout_display_cards, weatherTemplateFragment).commit();
                    fragmentManager.beginTransaction().detach(weatherTemplateFragment).attach(weatherTemplateFragment).commit();
                    break;
                // The reused player-info fragment receives new arguments each time; any exception
                // is logged and that card is skipped.
                case PLAYER_INFO:
                    try {
                        if (renderPlayerInfoFragment == null) {
                            renderPlayerInfoFragment = new RenderPlayerInfoFragment();
                        }
                        renderPlayerInfoFragment.setArguments(bundle);
                        fragmentManager.beginTransaction().replace(R.id.layout_display_cards, renderPlayerInfoFragment).commit();
                        fragmentManager.beginTransaction().detach(renderPlayerInfoFragment).attach(renderPlayerInfoFragment).commit();
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Failed to show player info card", ex);
                    }
                    break;
                default:
                    break;
            }

            // runOnUiThread keeps these view changes on the main thread whichever thread delivered
            // the card.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verveLogo.setVisibility(View.GONE);
                    mWebParentLayout.setVisibility(View.GONE);
                    hubble_alexa_logo.setVisibility(View.GONE);
                    mDisplayCardLayout.setVisibility(View.VISIBLE);
                    mAlexaStateTextView.setVisibility(View.GONE);
                    if (!responsePref.getBoolean("is_us", false)) {
                        // The equalizer button shows only with a player-info card; every other
                        // card hides it.
                        if (Constants.isDisplayCardsEnable() && renderType.equals(Constants.RENDER_TYPE.PLAYER_INFO)) {
                            eqSettings.setVisibility(View.VISIBLE);
                        } else if (!responsePref.getBoolean("is_us", false)) {
                            if (Constants.isDisplayCardsEnable()) {
                                eqSettings.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            // Cleared here, so a pending request replays only once.
            isTransactionPending = false;
            Log.d(LOG_TAG, " isTransactionpending = false switchfragment in if");
        } else {
            isTransactionPending = true;
            Log.d("TAG", "isTransactionPending = true  switchfragment in else");
        }
    }

    /**
     * Transactions become safe again here, after the state is restored. A pending card is replayed
     * and a close requested in the background is carried out.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(LOG_TAG, " isTransactionSafe = true onPostResume called");
        isTransactionSafe = true;
        if ((isTransactionPending) && !responsePref.getBoolean("is_us", false)) {
            if (Constants.isDisplayCardsEnable()) {
                switchFragment(mBundle, renderType);
            }
        }
        if (!responsePref.getBoolean("is_us", false)) {
            if (Constants.isDisplayCardsEnable()) {
                if (isEqCloseDialogCalledInBackground) {
                    if (dialogEqualizerFragment != null && dialogEqualizerFragment.isVisible()) {
                        dialogEqualizerFragment.dismiss();
                        isEqCloseDialogCalledInBackground = false;
                        Log.d(LOG_TAG, " Eq dilaog closed from onPostResume = false");
                    }
                }
            }
        }

    }

    /**
     * Fragment transactions after this point could lose state, so card switches and dialog closes
     * are deferred until onPostResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isTransactionSafe = false;
        Log.d(LOG_TAG, " isTransactionSafe = false onPause called");
    }

    /**
     * Needs a session id above zero. Without one, the button is simply enabled again. The dialog
     * is built on the manager's equalizer, bass boost and loudness enhancer.
     */
    private void showEqualizerDialog() {
        audioSessionId = AlexaAudioPlayer.getInstance(getApplicationContext()).getExoplayerAudiosessionId();
        Log.d("TAG", "exoplayer sessionID= :: " + audioSessionId);
        if (audioSessionId > 0) {
            dialogEqualizerFragment = DialogEqualizerFragment.newBuilder(HubbleAlexaManager.getInstance().getEqualizer(), HubbleAlexaManager.getInstance().getBassBoost(), HubbleAlexaManager.getInstance().getLoudnessEnhancer())
                    .setAudioSessionId(audioSessionId)
                    .themeColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                    .textColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor))
                    .accentAlpha(ContextCompat.getColor(getApplicationContext(), R.color.playingCardColor))
                    .darkColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryDarkColor))
                    .setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                    .build();
            dialogEqualizerFragment.show(this.getSupportFragmentManager(), "eq");

            // executePendingTransactions runs the show at once so getDialog() is non-null before
            // the dismiss listener is attached; a failure is only logged.
            try {
                if (dialogEqualizerFragment != null) {
                    // Run the show transaction now so the dialog exists
                    getSupportFragmentManager().executePendingTransactions();
                    dialogEqualizerFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // Settings are saved on every dismissal, but the button is enabled
                            // again only when dismissal happens while transactions are safe.
                            saveEqualizerSettings();
                            Log.d(LOG_TAG, " Saving the eq in OnDismissListener");
                            if (isTransactionSafe) {
                                dialogEqualizerFragment.dismiss();
                                eqSettings.setEnabled(true);
                            }
                        }
                    });

                }
            } catch (Exception ex) {
                Log.d(LOG_TAG, "inException ");
            }
        } else {
            eqSettings.setEnabled(true);
        }

    }



    /**
     * Copies the equalizer model into an EqualizerSettings object and stores it as JSON under
     * "save_eq". Nothing is written when Settings.equalizerModel is null.
     */
    private void saveEqualizerSettings() {

        if (Settings.equalizerModel != null) {
            if (responsePref == null) {
                responsePref = Util.getPreferences(getApplicationContext());
            }
            EqualizerSettings settings = new EqualizerSettings();
            settings.bassStrength = Settings.equalizerModel.getBassStrength();
            settings.presetPos = Settings.equalizerModel.getPresetPos();
            settings.seekbarpos = Settings.equalizerModel.getSeekbarpos();
            settings.bassPosition = Settings.equalizerModel.getBassPosition();
            // The loudness fields are copied only when "loudness_enhancer_supported" is true;
            // otherwise they keep their defaults in the JSON.
            if (responsePref.getBoolean("loudness_enhancer_supported", false)) {
                settings.loudness = Settings.equalizerModel.getLoudEnhance();
                settings.loudPosition = Settings.equalizerModel.getLoudPosition();
            }
            Gson gson = new Gson();
            responseEditor.putString("save_eq", gson.toJson(settings)).apply();
            responseEditor.commit();

        }
    }


}
