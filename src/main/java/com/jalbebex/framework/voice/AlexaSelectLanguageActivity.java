/*
 * Lets the user pick a voice-assistant locale from a radio group, sends it to the bound
 * VoiceService and stores it per audio device, then moves the setup flow on to the location
 * screen. On API 21 and above, onCreate binds to VoiceService. When the binding connects, the
 * radio matching the service's default locale is pre-checked. On Continue, the device key comes
 * from shared preferences: the wired-headphone id if a wired headset is on, otherwise the
 * Bluetooth device. The JSON map "pref_device_tokens_map" is parsed with Gson, that key's
 * DeviceToken gets the chosen locale code, and the map is written back.
 */
package com.jalbebex.framework.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.framework.voice.utils.Utils;

import java.util.HashMap;

public class AlexaSelectLanguageActivity extends AppCompatActivity implements ServiceConnection {
    private final static String TAG = AlexaSelectLanguageActivity.class.getSimpleName();
    /**
     * Set from bindService's return value and set true again on connect; nothing here sets it back
     * to false.
     */
    private boolean mIsBound;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private VoiceService mVoiceService;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private RadioGroup mRadioGroup;
    private Toolbar toolbar;
    private Button btnContinue;
    /**
     * Starts empty and is overwritten on each Continue that has a checked radio; unrecognised
     * labels store en-US.
     */
    private String localeCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_select_language_activity);
        mRadioGroup = (RadioGroup) findViewById(R.id.myRadioGroup);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        btnContinue = findViewById(R.id.btn_continue);
        // Below API 21 no binding is made, so the radio group is never pre-checked from the
        // service.
        if ((Build.VERSION.SDK_INT >= 21)) {
            if (mIsBound == false) {
                Intent intent = new Intent(this, VoiceService.class);
                // BIND_AUTO_CREATE starts the service if needed; a false return leaves mIsBound
                // false, so onDestroy does not unbind.
                mIsBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        }
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productMacId;
                Gson gson = new Gson();
                // Preferences and editor are fetched on each click, so both fields stay null until
                // the first click.
                mSharedPreferences = Util.getPreferences(getApplicationContext());
                mEditor = mSharedPreferences.edit();
                // Either key may be absent, giving a null productMacId; HashMap accepts a null
                // key, so the locale is then stored under null.
                if (HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn()) {
                    productMacId = mSharedPreferences.getString("wired_headphones_macid", null);
                } else {
                    productMacId = mSharedPreferences.getString("bt_connected_device", null);
                }
                // The "" default makes Gson return null, which the else branch turns into a fresh
                // empty map.
                String json = mSharedPreferences.getString("pref_device_tokens_map", "");
                HashMap<String, DeviceToken> map = gson.fromJson(json,
                        new TypeToken<HashMap<String, DeviceToken>>() {
                        }.getType());
                DeviceToken deviceToken;
                // An existing token is reused so its other stored fields are kept; only the locale
                // code is replaced.
                if (map != null) {
                    deviceToken = map.get(productMacId);
                    if (deviceToken == null) {
                        deviceToken = new DeviceToken();
                    }
                } else {
                    map = new HashMap<>();
                    deviceToken = new DeviceToken();
                }
                // get selected radio button from radioGroup
                int selectedId = mRadioGroup.getCheckedRadioButtonId();
                // -1 means no radio is checked; the click then saves nothing and stays on this
                // screen.
                if (selectedId != -1) {
                    // find the radio button by returned id
                    RadioButton radioButton = (RadioButton) findViewById(selectedId);
                    String select = radioButton.getText().toString();

                    // Matches the button's visible label text, so layout labels must equal these
                    // strings exactly; e.g. "English-UK" sends "en-GB" to the service and saves
                    // "en-GB".
                    switch (select) {
                        case "English-UK":
                            mVoiceService.setPreferredAlexaLocale("en-GB");
                            localeCode = "en-GB";
                            break;

                        case "English-CA":
                            mVoiceService.setPreferredAlexaLocale("en-CA");
                            localeCode = "en-CA";
                            break;

                        case "English-US":
                            mVoiceService.setPreferredAlexaLocale("en-US");
                            localeCode = "en-US";
                            break;

                        case "Japanese-JP":
                            mVoiceService.setPreferredAlexaLocale("ja-JP");
                            localeCode = "ja-JP";
                            break;

                        case "German-DE":
                            mVoiceService.setPreferredAlexaLocale("de-DE");
                            localeCode = "de-DE";
                            break;

                        case "English-AU":
                            mVoiceService.setPreferredAlexaLocale("en-AU");
                            localeCode = "en-AU";
                            break;

                        case "French-FR":
                            mVoiceService.setPreferredAlexaLocale("fr-FR");
                            localeCode = "fr-FR";
                            break;

                        case "French-CA":
                            mVoiceService.setPreferredAlexaLocale("fr-CA");
                            localeCode = "fr-CA";
                            break;

                        case "Spanish-ES":
                            mVoiceService.setPreferredAlexaLocale("es-ES");
                            localeCode = "es-ES";
                            break;

                        case "Spanish-MX":
                            mVoiceService.setPreferredAlexaLocale("es-MX");
                            localeCode = "es-MX";
                            break;

                        case "Italian":
                            mVoiceService.setPreferredAlexaLocale("it-IT");
                            localeCode = "it-IT";
                            break;

                        case "Portuguese-BR":
                            mVoiceService.setPreferredAlexaLocale("pt-BR");
                            localeCode = "pt-BR";
                            break;

                        case "Hindi-IN":
                            mVoiceService.setPreferredAlexaLocale("hi-IN");
                            localeCode = "hi-IN";
                            break;

                        case "English-IN":
                            mVoiceService.setPreferredAlexaLocale("en-IN");
                            localeCode = "en-IN";
                            break;

                        // An unknown label does not call the service at all, but en-US is still
                        // saved for the device.
                        default:
                            Log.d(TAG, "Selected Radio button =" + select);
                            localeCode = "en-US";
                            break;
                    }
                    deviceToken.setLocaleCode(localeCode);
                    // put replaces any earlier token under the same key, so each device keeps one
                    // entry.
                    map.put(productMacId, deviceToken);
                    String addrokens = gson.toJson(map);
                    mEditor.putString("pref_device_tokens_map", addrokens).apply();
                    mEditor.commit();
                    // The next setup screen is launched before this one finishes, and finishing
                    // removes it from the back stack.
                    Utils.startAlexaSetLocationActivity(getApplicationContext());
                    AlexaSelectLanguageActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be VoiceService.MyBinder; any other binder type throws
        // ClassCastException here.
        mVoiceService = ((VoiceService.MyBinder) iBinder).getService();
        mIsBound = true;
        // Pre-checking waits until connection because the default locale is read from the service.
        restoreSelectedLocale();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // mIsBound stays true, so onDestroy still unbinds.
        mVoiceService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever bindService registered the connection, even before it connects or
        // after it drops.
        if (mIsBound == true)
            unbindService(this);
    }

    /**
     * Reverse of the Continue switch: maps the service's default locale code to a radio id, e.g.
     * "pt-BR" checks R.id.portuguese; an unknown code leaves the group unchanged.
     */
    private void restoreSelectedLocale() {
        switch (mVoiceService.getDefaultAlexaLocale()) {
            case "en-US":
                mRadioGroup.check(R.id.us);
                break;
            case "en-IN":
                mRadioGroup.check(R.id.in);
                break;
            case "en-GB":
                mRadioGroup.check(R.id.uk);
                break;
            case "en-CA":
                mRadioGroup.check(R.id.ca);
                break;
            case "en-AU":
                mRadioGroup.check(R.id.au);
                break;
            case "ja-JP":
                mRadioGroup.check(R.id.jp);
                break;
            case "de-DE":
                mRadioGroup.check(R.id.de);
                break;
            case "fr-FR":
                mRadioGroup.check(R.id.fr);
                break;
            case "fr-CA":
                mRadioGroup.check(R.id.frca);
                break;
            case "es-ES":
                mRadioGroup.check(R.id.es);
                break;
            case "es-MX":
                mRadioGroup.check(R.id.mx);
                break;
            case "it-IT":
                mRadioGroup.check(R.id.it);
                break;
            case "pt-BR":
                mRadioGroup.check(R.id.portuguese);
                break;
            case "hi-IN":
                mRadioGroup.check(R.id.hindi);
                break;
            default:
                break;
        }
    }

    /**
     * The empty body ignores the back button, so Continue is the only way off this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
