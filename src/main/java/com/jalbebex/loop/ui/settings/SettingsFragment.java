/*
 * Builds and refreshes a settings screen with general links and toggles, a privacy opt-out and, on
 * API 21 and above, a panel for the connected headset with its Alexa login, language and assistant
 * choice. onCreateView inflates one of two layouts by API level, wires the click handlers and
 * binds to VoiceService. onServiceConnected then installs the spinner listeners that need the
 * service, and onDestroyView unbinds. onResume reads the active audio route from AudioManager and
 * the stored device name and id from shared preferences, then picks a headset image. It then asks
 * the Alexa manager whether the user is logged in, which decides between the login button and the
 * language spinner. Per-device tokens are kept as one Gson-encoded map in the preference
 * pref_device_tokens_map, keyed by device id, and the login check, the locale restore and the
 * locale picker all read or rewrite it.
 */
package com.jalbebex.loop.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.HeadsetInfoActivity;
import com.jalbebex.framework.voice.WiredHeadsetInfoActivity;
import com.jalbebex.framework.voice.alexa.TokenManager;
import com.jalbebex.framework.voice.alexa.callbacks.AsyncCallback;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.ui.signin.ChangePasswordActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.ui.signin.SignInUtil;
import com.jalbebex.loop.util.Privacy;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;

/**
 * Implements ServiceConnection itself, so the same instance is passed to bindService in
 * onCreateView and to unbindService in onDestroyView, and the two calls match.
 */
public class SettingsFragment extends Fragment implements ServiceConnection {


    /**
     * Log tag for the service connection messages and for the unmatched device name in onResume.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * Assigned only in onServiceConnected and null until the bind completes. The spinner listeners
     * that call it are therefore installed there and not in onCreateView.
     */
    private VoiceService mVoiceService;

    /**
     * Assistant picker whose positions 0, 1 and 2 stand for the three assistant strings, in the
     * same order in restoreSelectedVoiceService and in the listener set in onServiceConnected.
     */
    private Spinner mServiceSpinner;
    /**
     * Panel holding the device image and name. Each visibility change in this class shows it while
     * hiding noConnectedDevice, or hides it while showing noConnectedDevice.
     */
    private RelativeLayout rl_connectdDevice;

    /**
     * A single editor created once in onCreateView and reused by the locale listener for every
     * write of the token map.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Message shown in place of the device panel, set to either the one-route-only text or the
     * no-device text depending on the branch.
     */
    private TextView noConnectedDevice;
    /**
     * Login button, shown when a route is active but checkLoggedIn reports logged out. It is
     * swapped with spinnerAlexaLang: when one is visible the other is gone.
     */
    private TextView btLoginToAmazaon;

    private Cursor mCursor;

    /**
     * Image in the device panel. onResume replaces it only when the model name matches a known
     * case, so an unmatched name leaves the earlier image in place.
     */
    private ImageView mDeviceImage;
    private TextView mDeviceName;

    /**
     * Preferences from Util.getPreferences that hold the connected device names and ids for each
     * route and the JSON map of device tokens.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Language picker. Positions 0 to 13 are tied to locale codes both in restoreSelectedLocale
     * and in the listener set in onServiceConnected, so both lists must follow the spinner's entry
     * order.
     */
    private Spinner spinnerAlexaLang;
    /**
     * Queried on every refresh and click for whether Bluetooth A2DP and the wired headset are on;
     * these two flags decide which stored device is current.
     */
    private AudioManager am;
    private Spinner mLocaleSpinner;
    /**
     * Bound to the main looper so the logout callbacks, which arrive on an unknown thread, can
     * touch views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LinearLayout mEditDeviceName;

    /**
     * Last locale chosen in the picker. restoreSelectedLocale declares a local of the same name
     * and does not read this field.
     */
    private String localeCode = "";
    /**
     * Key into the token map for the active device, loaded in onResume. When neither route is on,
     * it keeps the value from the previous resume.
     */
    private String macId = "";
    private CheckBox mPrivacyCheck;
    /**
     * Model name of the active device, which drives the image switch in onResume. Like macId, it
     * keeps its old value when no route is on.
     */
    private String btDeviceName ="";

    /**
     * Logout row label, shown in onResume only when at least one stored token has an access token.
     */
    private TextView loginLogOut;
    /**
     * Row that opens the wired headset info screen.
     */
    private LinearLayout wiredTriggetInfo;
    /**
     * Row that opens the headset info screen.
     */
    private LinearLayout headsetTriggerInfo;
    private LinearLayout localeView;


    /**
     * Shows the opt-out confirmation with this fragment as its target, so the dialog's buttons
     * report back through onActivityResult under REQUEST_CODE. Being non-cancelable forces the
     * user to press a button, which keeps the checkbox in step with whether sign-out ran.
     */
    private void showPrivacyDialog() {
        DialogFragment dialog = new PrivacyDialogFragment();
        dialog.setCancelable(false);
        dialog.setTargetFragment(this, PrivacyDialogFragment.REQUEST_CODE);

        dialog.show(getFragmentManager(), PrivacyDialogFragment.TAG);
    }

    /**
     * Only a cancel from the privacy dialog is acted on here: the checkbox is ticked again. That
     * tick fires the checkbox listener with isChecked true, so no second dialog opens. RESULT_OK
     * needs no work here because the dialog's positive button signs out by itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PrivacyDialogFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED)
            setPrivacyCheck(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null only until one of the two branches below inflates a layout; it is returned at
        // the end as the fragment's root.
        View view =null;
        // Only API 21 and above get the full layout and the device and Alexa views. On older
        // versions these fields stay null, so every use of them here, in onResume and in
        // onDestroyView sits behind the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view = inflater.inflate(R.layout.fragment_settings, null);

            // Preferences and the shared editor must be set before setLoginLogout and the click
            // handlers below, which read them.
            mSharedPreferences = Util.getPreferences(getActivity());
            mEditor = mSharedPreferences.edit();

            rl_connectdDevice = (RelativeLayout) view.findViewById(R.id.rl_connectdDevice);
            noConnectedDevice = (TextView) view.findViewById(R.id.tv_noConnectedDevice);
            btLoginToAmazaon = (TextView) view.findViewById(R.id.txt_login_to_amazon);
            spinnerAlexaLang = (Spinner) view.findViewById(R.id.spinner_AlexaLang);

            mDeviceName = (TextView) view.findViewById(R.id.txt_device_name);
            mDeviceImage = (ImageView) view.findViewById(R.id.img_device_image);
            mEditDeviceName = (LinearLayout)view.findViewById(R.id.ll_editDeviceName);

        }else {
            // The older layout must still contain every view looked up outside the version checks,
            // such as the privacy checkbox, the version text and the debug rows.
            view = inflater.inflate(R.layout.fragment_miscsettings, null);

        }

        // Fetched for both layouts, although only the API 21 and above paths query the audio
        // routes.
        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);


        ((LauncherActivity) getActivity()).setTitle(getString(R.string.app_name_plugin_misc), false);

        // Opens the privacy policy screen through the Privacy helper, using the hosting activity.
        view.findViewById(R.id.txt_pref_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.startPrivacyActivity(getActivity());
            }
        });

        // Two-line label made of the app version, a line break, then "@ " and the build time in
        // the short date-time format of the default locale from SimpleDateFormat.getInstance.
        String version = AppConstants.getAppVersion() + "\n@ " +
                SimpleDateFormat.getInstance().format(AppConstants.getBuildTime());

        ((TextView) view.findViewById(R.id.txt_app_version)).setText(version);

        // Unticking opens the confirmation dialog and ticking does nothing. This is why the
        // programmatic re-tick after a cancel passes silently.
        mPrivacyCheck = (CheckBox) view.findViewById(R.id.check_box_privacy);
        mPrivacyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    showPrivacyDialog();
            }
        });

        // Opens the system Bluetooth settings. The check-in event is logged with status SUCCESS
        // right after startActivity returns, whatever the user then does.
        view.findViewById(R.id.bluetooth_connection_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                CheckinManager.getInstance(getActivity()).logDeviceOp("BT_SETTINGS", null, "SUCCESS", 0L);

            }
        });

        // Starts the password change screen from this fragment, so it runs on top of the hosting
        // activity.
        view.findViewById(R.id.txt_change_Pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
                SettingsFragment.this.startActivity(i);

            }
        });


        // Opens the terms page with ACTION_VIEW, which lets the system choose a browser.
        view.findViewById(R.id.txt_pref_tou).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/geo_redirect/terms.php"));
                startActivity(launchBrowser);
            }
        });
        // The licence row is wired only when login is enabled. Otherwise the licence row and the
        // separators around it and the change-password row are hidden.
        if (AppConstants.isLoginEnabled()) {
            view.findViewById(R.id.txt_pref_oss_licence).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenSourceLicencesFragment dialog = new OpenSourceLicencesFragment();
                    dialog.show(getFragmentManager(), OpenSourceLicencesFragment.TAG);
                }
            });
        } else {
            view.findViewById(R.id.change_Pass_seprator).setVisibility(View.GONE);
            view.findViewById(R.id.txt_pref_oss_licence).setVisibility(View.GONE);
            view.findViewById(R.id.txt_pref_oss_seprator).setVisibility(View.GONE);
        }
        // The whitelist row is visible only in debuggable builds, and its checkbox shows and sets
        // the isDebug flag.
        int visibility = View.GONE;
        if (AppConstants.isDebuggable()) {
            visibility = View.VISIBLE;
        }
        view.findViewById(R.id.dbg_WHITELIST_layout).setVisibility(visibility);
        // The null checks let either layout leave out a checkbox without failing here.
        CheckBox check = (CheckBox) view.findViewById(R.id.check_box_whitelist);
        if (check != null) {
            check.setChecked(AppConstants.isDebug());
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes only the flag. The visibility of layout_debug below is computed once
                    // when the view is built, so it follows a new value only after the view is
                    // recreated.
                    AppConstants.setDebug(isChecked);
                }
            });
        }
        // The debug-logging row depends on the isDebug flag as it stands when the view is built.
        visibility = View.GONE;
        if (AppConstants.isDebug()) {
            visibility = View.VISIBLE;
        }
        view.findViewById(R.id.layout_debug).setVisibility(visibility);
        // Shows the current debug-logging flag, and each toggle writes the new value straight back
        // through AppConstants.
        check = (CheckBox) view.findViewById(R.id.checkbox_debug);
        if (check != null) {
            check.setChecked(AppConstants.isDebugLogging());
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConstants.setDebugLogging(isChecked);
                }
            });
        }


        // Wiring for the device and Alexa views that exist only in the API 21 and above layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loginLogOut = (TextView) view.findViewById(R.id.txt_logout);

            view.findViewById(R.id.rl_alezaInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Started from the application context, which is not an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP reuses an existing instance
                    // instead of stacking another.
                    final Intent i = new Intent(getActivity().getApplicationContext(), AlexaInformationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().getApplicationContext().startActivity(i);


                }
            });
            view.findViewById(R.id.rl_alexaPrefrence).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the companion app for the package named in the string when it is
                    // installed. If it is not, getLaunchIntentForPackage returns null and a
                    // market: URI opens that package's store listing instead.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
                    if (launchIntent == null) {
                        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.amazon.dee.app"));
                    }

                    getActivity().startActivity(launchIntent);
                }
            });

            view.findViewById(R.id.rl_alexaAlarm).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the alarm screen through the manager singleton, with no checks on the
                    // audio route.
                    HubbleAlexaManager.getInstance().launchAlexaAlarmScreen();

                }
            });


            // Looked up so the locale row can be referenced; no handler is attached here.
            localeView = (LinearLayout) view.findViewById(R.id.rl_alexaLocale);

            // Called once while building the view so that the login-dependent views start in a
            // known state before onResume refreshes them again.
            setLoginLogout();
            // Asks for confirmation before logout. The negative button only dismisses, and the
            // positive button starts the asynchronous logout.
            view.findViewById(R.id.rl_logout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.logout));
                    builder.setMessage(getString(R.string.are_u_sure_u_want_to_logout));
                    builder.setPositiveButton(getString(R.string.yes_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The manager's logout reports success or failure through
                            // TokenCallback. Both paths post to mHandler, because the callback
                            // thread is not known and the views may only change on the main
                            // thread.
                            HubbleAlexaManager.getInstance().logout(new TokenManager.TokenCallback() {
                                @Override
                                public void onSuccess(String res) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Settings may have been left before the result came.
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            // After a successful logout the logout row is hidden
                                            // at once, without waiting for the next onResume.
                                            loginLogOut.setVisibility(View.GONE);
                                            // If both routes are on, the one-route-only message is
                                            // shown and the method returns early, so no success
                                            // toast is shown in that case.
                                            if (HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {
                                                rl_connectdDevice.setVisibility(View.GONE);
                                                noConnectedDevice.setVisibility(View.VISIBLE);
                                                noConnectedDevice.setText(R.string.supports_only_one_type);
                                                return;
                                            }else if (!am.isBluetoothA2dpOn() && !am.isWiredHeadsetOn()) {
                                                rl_connectdDevice.setVisibility(View.GONE);
                                                noConnectedDevice.setVisibility(View.VISIBLE);
                                                noConnectedDevice.setText(com.jalbebex.loop.plugin.miscplugin.R.string.no_device_connected);
                                            } else {
                                                setLoginLogout();
                                            }
                                            // Uses the application context so the toast does not
                                            // hold on to the activity.
                                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.logout_success_msg), Toast.LENGTH_SHORT).show();

                                        }
                                    });

                                }

                                @Override
                                public void onFailure(final Throwable throwable) {
                                    // Same activity check as the success path. On failure the
                                    // views are left unchanged and only an error toast is shown.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.logout_error_msg), Toast.LENGTH_SHORT).show();                                        }
                                    });

                                }

                            });



                        }
                    });
                    // Dismisses the dialog without contacting the manager, so the login state is
                    // left as it was.
                    builder.setNegativeButton(getString(R.string.no_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Decides, from the active route and the stored model name, whether to start the Alexa
            // login through interruptAlexa(true), show the wired headset alert, or refuse with a
            // toast.
            btLoginToAmazaon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                // Two routes at once are refused outright, before any preference is read.
                if (HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {
                    Toast.makeText(getActivity(), R.string.supports_only_one_type, Toast.LENGTH_SHORT).show();

                }else {
                    // The name comes from the Bluetooth preference when A2DP is on, otherwise from
                    // the wired one when a wired headset is on. With neither, it stays null and
                    // falls through to the last toast.
                    String btDevice = null;
                    if (am.isBluetoothA2dpOn()) {
                        btDevice = mSharedPreferences.getString("bt_device_name", null);
                    }else if (am.isWiredHeadsetOn()) {
                        btDevice = mSharedPreferences.getString("wired_headphones_name", null);
                    }
                    // Bluetooth login needs a non-empty name that Constants.isVerveDevice accepts.
                    // A Bluetooth name that fails this check moves on to the wired branch only if
                    // a wired headset is also on.
                    if (am.isBluetoothA2dpOn() && !TextUtils.isEmpty(btDevice) && Constants.isVerveDevice(btDevice)) {
                        HubbleAlexaManager.getInstance().interruptAlexa(true);

                    } else if (am.isWiredHeadsetOn()){
                        // An empty wired name, or the literal "Wired HeadSet" (case-insensitive)
                        // that onResume shows for an unnamed wired headset, means no model has
                        // been chosen yet, so the wired headset alert is shown instead of a login.
                        if (!TextUtils.isEmpty(btDevice) && !btDevice.equalsIgnoreCase("Wired HeadSet")) {
                            // The stored choice "Others" is refused with a toast. Any other named
                            // wired model goes on to login.
                            if (!TextUtils.isEmpty(btDevice) && btDevice.equalsIgnoreCase("Others")) {
                                Toast.makeText(getActivity(), "This wired headset is not authorized to access Alexa", Toast.LENGTH_SHORT).show();
                            }else {
                                HubbleAlexaManager.getInstance().interruptAlexa(true);
                            }
                        }else {
                            Utils.showWiredHeadsetAlert(getActivity());

                        }
                    }else {
                        // Reached when no route is on, or when Bluetooth is on with an unaccepted
                        // name and no wired headset.
                        Toast.makeText(getActivity(), R.string.please_connect_verve_btheadset, Toast.LENGTH_SHORT).show();
                    }
                }
                }
            });


            // The service spinner's listener is installed only in onServiceConnected, because it
            // calls mVoiceService.
            mServiceSpinner = (Spinner) view.findViewById(R.id.spinner_service);
            mLocaleSpinner = (Spinner) view.findViewById(R.id.spinner_locale);

            // BIND_AUTO_CREATE starts the service if needed. The connection result arrives later
            // in onServiceConnected, after this method has returned the view.
            if (getActivity() != null) {
                getActivity().bindService(new Intent(getActivity(), VoiceService.class), SettingsFragment.this, Context.BIND_AUTO_CREATE);
            }

            headsetTriggerInfo = (LinearLayout)view.findViewById(R.id.ll_headsetTugInfo);
            // Opens the headset info screen on top of the hosting activity.
            headsetTriggerInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsFragment.this.getActivity(), HeadsetInfoActivity.class);
                    SettingsFragment.this.startActivity(i);
                }
            });

            wiredTriggetInfo = (LinearLayout)view.findViewById(R.id.ll_wiredTugInfo);
            // Opens the wired headset info screen on top of the hosting activity.
            wiredTriggetInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsFragment.this.getActivity(), WiredHeadsetInfoActivity.class);
                    SettingsFragment.this.startActivity(i);
                }
            });


            // Editing the device name reuses the same wired headset alert as the login button.
            // onResume shows this row only for the wired route.
            mEditDeviceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.showWiredHeadsetAlert(getActivity());
                }
            });

        }


        return view;
    }

    /**
     * Public so the privacy dialog path can restore the tick. It needs onCreateView to have run
     * first, because mPrivacyCheck is assigned there.
     */
    public void setPrivacyCheck(boolean checked) {
        mPrivacyCheck.setChecked(checked);
    }

    /**
     * Refreshes the device panel each time the screen returns to the foreground, since a headset
     * may have connected, disconnected or been renamed while it was away.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The logout row follows the stored tokens read by isAnyDeviceLoggedIn, not the
            // manager's asynchronous check, so it updates immediately.
            if (isAnyDeviceLoggedIn()) {
                loginLogOut.setVisibility(View.VISIBLE);

            }else {
                loginLogOut.setVisibility(View.GONE);

            }
            // With both routes on, the panel is replaced by the one-route-only message and the
            // method returns before the locale restore and setLoginLogout.
            if (HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {
                rl_connectdDevice.setVisibility(View.GONE);
                noConnectedDevice.setVisibility(View.VISIBLE);
                noConnectedDevice.setText(R.string.supports_only_one_type);
                return;
            }


            // A2DP is checked first, so if AudioManager reports both routes, the Bluetooth
            // preferences win. The device name can be edited only for the wired route.
            if (am.isBluetoothA2dpOn()) {
                macId = mSharedPreferences.getString("bt_connected_device", null);
                btDeviceName = mSharedPreferences.getString("bt_device_name", null);
                mEditDeviceName.setVisibility(View.GONE);

            }else if (am.isWiredHeadsetOn()) {
                macId = mSharedPreferences.getString("wired_headphones_macid", null);
                btDeviceName = mSharedPreferences.getString("wired_headphones_name", null);
                mEditDeviceName.setVisibility(View.VISIBLE);

            }

            // Runs after macId is refreshed above, because it looks up the token for that id.
            restoreSelectedLocale();
            // Cleared on each resume; no query result is kept between refreshes.
            mCursor = null;
            // Sentinel for "no matching image". For example, an unknown model leaves it at -1, the
            // check after the switch skips setImageResource, and the previous image stays.
            int drawableImage = -1;


            // Either value missing means no usable device record. This guard also keeps null away
            // from the string switch below, which would throw on null.
            if (TextUtils.isEmpty(btDeviceName) || TextUtils.isEmpty(macId)) {
                if (am.isWiredHeadsetOn()) {
                    rl_connectdDevice.setVisibility(View.VISIBLE);
                    noConnectedDevice.setVisibility(View.GONE);
                    spinnerAlexaLang.setVisibility(View.GONE);
                    btLoginToAmazaon.setVisibility(View.VISIBLE);
                    mDeviceImage.setImageResource(R.drawable.wired_headset);
                    // The same literal is treated by the login button handler as an unnamed wired
                    // headset.
                    mDeviceName.setText("Wired HeadSet");

                }else {

                    // No route, or Bluetooth without stored values, so the panel gives way to the
                    // no-device message.
                    rl_connectdDevice.setVisibility(View.GONE);
                    noConnectedDevice.setVisibility(View.VISIBLE);
                    noConnectedDevice.setText(com.jalbebex.loop.plugin.miscplugin.R.string.no_device_connected);
                }

                // Returning here skips the model switch and setLoginLogout, so the login button
                // shown above stays visible for an unnamed wired headset.
                return;

            }

            // Picks the image shown for the connected headset from its model name
            switch (btDeviceName) {

                // Matching is exact and case-sensitive. Each spelling a device may report needs
                // its own case label, and every matched case also copies the name into the panel.
                case "Maskfone":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_maskfone;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 100":
                case "Vervebuds 100":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_100;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 110":
                case "Vervebuds 110":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_110;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 120":
                case "Vervebuds 120":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_120;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 150":
                case "Vervebuds 150":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_150;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 250":
                case "Vervebuds 250":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_250;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 200":
                case "Vervebuds 200":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds200;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 300":
                case "Vervebuds 300":
                // Spacing variants, with a doubled space and a trailing space, are listed
                // separately because only exact strings match.
                case "VerveBuds  300":
                case "Vervebuds  300":
                case "VerveBuds  300 ":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds300;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 400":
                case "Vervebuds 400":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds400;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 500":
                case "Vervebuds 500":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds500;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveBuds 800":
                case "Vervebuds 800":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_vervebuds_800;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveRap 100":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_ververap100;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveRap 105":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_ververap_105;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveRap 200":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_ververap200;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Verve Rap 250":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_ververap_250;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Tech3":
                case "TECH3":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_tech3;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "VerveOnes":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveones;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveOnes+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveonesplus;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveOnes+ ME":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_flame;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveOnes ME":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_me;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveLoop":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_loop;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "VerveRider+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_riderplus;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveLoop+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_loopplus;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "VerveLoop2+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveloop2plus;
                    mDeviceName.setText(btDeviceName);
                    break;

                // The label contains a doubled space and must match the stored name character for
                // character.
                case "Sphere  Headphones":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sphere+ Headphones":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_headphoneswhite;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sphere+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_spherewhite;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Stream Mono":
                case "Stream":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_stream;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Stream Sport":
                case "Stream Sport Mono":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_streamsport;
                    mDeviceName.setText(btDeviceName);
                    break;

                // The image comes from the framework voice resource class, not from the miscplugin
                // resources that most cases use.
                case "Earbuds Sport":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.earbuds_sports;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Earbuds 2":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.earbuds_two;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Earbuds Metal":
                case "Earbuds Metal 2":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.earbuds_metal;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Earbuds 3":
                    // R here is com.jalbebex.loop.plugininterface.R, from the imports. The other
                    // cases draw from the miscplugin and framework voice resource classes.
                    drawableImage = R.drawable.earbuds_three;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sphere":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sphere;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Boom2+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_boom2plus;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Boom2":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_boom2;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Boom3":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_boom3;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "HK105":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_hk105;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "HK125":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_hk125;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "HK255":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_hk255;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "HK275":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_hk275;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "HK375":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_hk375;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse 2":
                case "Pulse 200 Bass":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_two;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse 3":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_three;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse 3 Max":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_three_max;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse Max":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_max;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "Pulse Escape+":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escapeplus;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse Escape":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Verveloop 200":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveloop200;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Verveloop 500 ANC-EP":
                case "Verveloop 500 ANC":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveloop500_anc;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Escape 800 ANC":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape_800_anc;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Escape 200":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape_200;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Escape 210":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape_210;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Escape 220":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape220;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Escape 500 ANC":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_escape_500_anc;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Motobuds Charge":
                case "Motobuds ANC":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_motobuds_charge;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Verve Loop 105":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_verveloop_105;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "SonicBoost 210":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_boost_210;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "Sonic Boost 220":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_boost_220;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Boost 230":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_boost_230;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Boost 100":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_boost_100;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 240":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_sub_240;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 340":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_sub_340;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 530":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_sub_530;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 630":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonic_sub_630;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 500":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonicsub_500;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Sonic Sub 520":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sonicsub_520;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iBall Decibel":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_decibel;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "Musi Sporty":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_sporty;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iBall EW Sporty":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_earwear_sporty;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iBall Musi Boom":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_musi_boom;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iBall Breathe-M":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_breathem;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iB Decibel BE":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_decibel_black;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iB EW Base Pro":
                // The second label differs only by two trailing spaces.
                case "iB EW Base Pro  ":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_earwear_basepro;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "iB Earwear Base":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_iball_earwear_base;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "Tech3 Wired":
                    // Resolved through the imported plugininterface R class, like the earbuds and
                    // Pulse 120 cases.
                    drawableImage = R.drawable.widget_tech3_wired;
                    mDeviceName.setText(btDeviceName);
                    break;


                case "Pace 100":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_100;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pace 110":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_110;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pace 120":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_120;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pace 130":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_130;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Motorola H725":
                case "H725":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_h725;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Motorola H730":
                case "H730":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_h730;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "SP422B":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sp422b;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "OBTH3003":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sh731;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "OBTE2003":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_sh823b;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Pulse 100":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_100;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pulse 110":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pulse_110;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pulse 120":
                    drawableImage = R.drawable.widget_pulse120;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 105":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_105;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 106":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_106;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 115":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_115;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 125":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_125;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 145":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_145;
                    mDeviceName.setText(btDeviceName);
                    break;
                case "Pace 200":
                    drawableImage = com.jalbebex.framework.voice.R.drawable.pace_200;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Squads 300 Wired":
                    drawableImage = R.drawable.widget_squads_300_wired;
                    mDeviceName.setText(btDeviceName);
                    break;

                case "Squads 300":
                    drawableImage = com.jalbebex.loop.plugin.miscplugin.R.drawable.widget_squads_300;
                    mDeviceName.setText(btDeviceName);
                    break;

                // "Others", the wired choice that the login handler refuses, still gets the
                // generic wired headset image and its name is shown.
                case "Others":
                    drawableImage = R.drawable.wired_headset;
                    mDeviceName.setText(btDeviceName);
                    break;
                // An unmatched name changes neither the image nor the name text; it is only
                // logged.
                default:
                    Log.d(TAG, "No Device added");
                    break;
            }
            // Applies the image only when a case matched. For example, a matched model sets a
            // resource id, which replaces the -1 sentinel.
            if (drawableImage != -1) {
                mDeviceImage.setImageResource(drawableImage);
            }

            // Reached only for a named, identified device. It chooses between the login button and
            // the language spinner.
            setLoginLogout();
        }
    }

    /**
     * Returns true as soon as any stored token has a non-empty access token, whatever the device
     * id. An empty or missing preference gives false without parsing.
     */
    private boolean isAnyDeviceLoggedIn() {
        boolean isLoggedIn = false;
        String tokenJsonString = mSharedPreferences.getString("pref_device_tokens_map", "");
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(tokenJsonString)) {

            // The TypeToken keeps the generic key and value types so Gson builds DeviceToken
            // values. Malformed JSON would make Gson throw here.
            HashMap<String, DeviceToken> tokenMap = gson.fromJson(tokenJsonString, new TypeToken<HashMap<String, DeviceToken>>() {
            }.getType());
            if (tokenMap != null) {
                Collection<DeviceToken> tokens = tokenMap.values();
                for (DeviceToken token : tokens) {
                    // Null entries and tokens with an empty access token are skipped. For example,
                    // a map with one empty token and one filled token returns true on reaching the
                    // filled one.
                    if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                        isLoggedIn = true;
                        return isLoggedIn;
                    }
                }
            }
        }
        return isLoggedIn;
    }

    /**
     * Asks the manager asynchronously whether the user is logged in, then sets the device panel,
     * the language spinner and the login button to match. It only changes visibility, never the
     * image or name.
     */
    private void setLoginLogout() {

        HubbleAlexaManager.getInstance().checkLoggedIn(new AsyncCallback<Boolean, Throwable>() {

            @Override
            public void start() {
            }

            @Override
            public void complete() {
            }

            @Override
            public void success(Boolean res) {

                // Two routes at once always give the one-route-only message, whatever the login
                // result.
                if (HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {

                    noConnectedDevice.setVisibility(View.VISIBLE);
                    noConnectedDevice.setText(R.string.supports_only_one_type);
                    rl_connectdDevice.setVisibility(View.GONE);

                }else {
                    // Logged in with a route on shows the language spinner and hides the login
                    // button; logged out shows the reverse. With no route on, both cases show the
                    // no-device message.
                    if (res) {

                        if (!am.isBluetoothA2dpOn() && !am.isWiredHeadsetOn()) {
                            rl_connectdDevice.setVisibility(View.GONE);
                            noConnectedDevice.setVisibility(View.VISIBLE);
                            noConnectedDevice.setText(com.jalbebex.loop.plugin.miscplugin.R.string.no_device_connected);
                        } else {
                            rl_connectdDevice.setVisibility(View.VISIBLE);
                            noConnectedDevice.setVisibility(View.GONE);
                            spinnerAlexaLang.setVisibility(View.VISIBLE);
                            btLoginToAmazaon.setVisibility(View.GONE);
                        }

                    }else {
                        if (!am.isBluetoothA2dpOn() && !am.isWiredHeadsetOn()) {
                            rl_connectdDevice.setVisibility(View.GONE);
                            noConnectedDevice.setVisibility(View.VISIBLE);
                            noConnectedDevice.setText(com.jalbebex.loop.plugin.miscplugin.R.string.no_device_connected);
                        } else {
                            rl_connectdDevice.setVisibility(View.VISIBLE);
                            noConnectedDevice.setVisibility(View.GONE);
                            spinnerAlexaLang.setVisibility(View.GONE);
                            btLoginToAmazaon.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
            // Errors are ignored, so the views keep whatever state the last successful check or
            // onResume gave them.
            @Override
            public void failure(Throwable errorBody) {

            }
        });
    }


    /**
     * Selects the spinner position for the service's current default assistant. A value outside
     * the three known strings leaves the selection unchanged.
     */
    private void restoreSelectedVoiceService() {
        switch (mVoiceService.getDefaultVoiceAssistant()) {
            case "alexa":
                mServiceSpinner.setSelection(0);
                break;
            case "google":
                mServiceSpinner.setSelection(1);
                break;
            case "none":
                mServiceSpinner.setSelection(2);
                break;
        }
    }


    /**
     * Selects the language spinner entry for the locale stored in the token of the current macId.
     * A missing map, a missing token, an empty code or an unknown code all leave the selection
     * unchanged.
     */
    private void restoreSelectedLocale() {

        Gson gson = new Gson();

        String tokenJsonString = mSharedPreferences.getString("pref_device_tokens_map", "");
        if (!TextUtils.isEmpty(tokenJsonString)) {
            // The empty map is replaced straight away by Gson's result, which may be null, hence
            // the check that follows.
            HashMap<String, DeviceToken> tokenMap = new HashMap<>();
            tokenMap = gson.fromJson(tokenJsonString, new TypeToken<HashMap<String, DeviceToken>>() {
            }.getType());
            if (tokenMap != null) {

                // Keyed by the macId loaded in onResume, so this must run after that field is
                // refreshed.
                DeviceToken deviceStoredToken = tokenMap.get(macId);
                if (deviceStoredToken != null) {
                    String localeCode = deviceStoredToken.getLocaleCode();
                    if (!TextUtils.isEmpty(localeCode)) {
                        switch (localeCode) {
                            case "en-US":
                                // The second argument turns off the selection animation. The index
                                // must match position 0 in the listener set in onServiceConnected.
                                spinnerAlexaLang.setSelection(0, false);
                                break;

                            case "en-IN":
                                spinnerAlexaLang.setSelection(1, false);
                                break;

                            case "en-GB":
                                spinnerAlexaLang.setSelection(2, false);
                                break;

                            case "en-CA":
                                spinnerAlexaLang.setSelection(3, false);
                                break;
                            case "en-AU":
                                spinnerAlexaLang.setSelection(4, false);
                                break;
                            case "ja-JP":
                                spinnerAlexaLang.setSelection(5, false);
                                break;
                            case "de-DE":
                                spinnerAlexaLang.setSelection(6, false);
                                break;
                            case "fr-FR":
                                spinnerAlexaLang.setSelection(7, false);
                                break;
                            case "fr-CA":
                                spinnerAlexaLang.setSelection(8, false);
                                break;
                            case "es-ES":
                                spinnerAlexaLang.setSelection(9, false);
                                break;
                            case "es-MX":
                                spinnerAlexaLang.setSelection(10, false);
                                break;
                            case "it-IT":
                                spinnerAlexaLang.setSelection(11, false);
                                break;
                            case "pt-BR":
                                spinnerAlexaLang.setSelection(12, false);
                                break;
                            case "hi-IN":
                                spinnerAlexaLang.setSelection(13, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Unbinds under the same version check as the bind in onCreateView. Unbinding a connection
     * that was never bound throws, so the two checks must stay the same.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() != null) {
                getActivity().unbindService(SettingsFragment.this);

            }
        }
    }

    /**
     * Runs once the bind succeeds. It keeps the service, installs the listeners that need it, and
     * then restores both spinner selections from stored state.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "onServiceConnected()");

        // The binder must be VoiceService's MyBinder, which holds for a local bind to that
        // service.
        mVoiceService = ((VoiceService.MyBinder) service).getService();

        // Maps positions 0, 1 and 2 to the three assistant strings, the reverse of
        // restoreSelectedVoiceService. Other positions do nothing.
        mServiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                switch (position) {
                    case 0:
                        mVoiceService.setPreferredVoiceAssistant("alexa");
                        break;
                    case 1:
                        mVoiceService.setPreferredVoiceAssistant("google");
                        break;
                    case 2:
                        mVoiceService.setPreferredVoiceAssistant("none");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // On release, if AudioManager reports both routes, a toast is shown and the event is
        // consumed, which stops the click that would open the dropdown. All other touches go
        // through unchanged.
        spinnerAlexaLang.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (am.isBluetoothA2dpOn() && am.isWiredHeadsetOn() ) {
                        Toast.makeText(getActivity(), R.string.supports_only_one_type, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                return false;
            }
        });

        // Saves the chosen language to the service and into the current device's token, then
        // rewrites the whole token map. Without a map or a token for macId, neither the service
        // nor the preferences are touched.
        spinnerAlexaLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Gson gson = new Gson();

                // Reads the map again on every selection, so it picks up writes made elsewhere
                // since the screen opened.
                String tokenJsonString = mSharedPreferences.getString("pref_device_tokens_map", "");
                if (!TextUtils.isEmpty(tokenJsonString)) {
                    HashMap<String, DeviceToken> tokenMap = new HashMap<>();
                    tokenMap = gson.fromJson(tokenJsonString, new TypeToken<HashMap<String, DeviceToken>>() {
                    }.getType());
                    DeviceToken deviceStoredToken = tokenMap != null ? tokenMap.get(macId) : null;
                    // No stored token for the current device, nothing to update
                    if (deviceStoredToken == null) {
                        return;
                    }
                    // Each position sets the service locale, the field and the token to the same
                    // code. For example, position 5 stores "ja-JP" in all three, and
                    // restoreSelectedLocale maps "ja-JP" back to 5.
                    switch (position) {


                        case 0:
                            mVoiceService.setPreferredAlexaLocale("en-US");
                            localeCode = "en-US";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 1:
                            mVoiceService.setPreferredAlexaLocale("en-IN");
                            localeCode = "en-IN";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 2:
                            mVoiceService.setPreferredAlexaLocale("en-GB");
                            localeCode = "en-GB";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 3:
                            mVoiceService.setPreferredAlexaLocale("en-CA");
                            localeCode = "en-CA";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 4:
                            mVoiceService.setPreferredAlexaLocale("en-AU");
                            localeCode = "en-AU";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 5:
                            mVoiceService.setPreferredAlexaLocale("ja-JP");
                            localeCode = "ja-JP";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 6:
                            mVoiceService.setPreferredAlexaLocale("de-DE");
                            localeCode = "de-DE";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 7:
                            mVoiceService.setPreferredAlexaLocale("fr-FR");
                            localeCode = "fr-FR";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 8:
                            mVoiceService.setPreferredAlexaLocale("fr-CA");
                            localeCode = "fr-CA";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 9:
                            mVoiceService.setPreferredAlexaLocale("es-ES");
                            localeCode = "es-ES";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 10:
                            mVoiceService.setPreferredAlexaLocale("es-MX");
                            localeCode = "es-MX";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 11:
                            mVoiceService.setPreferredAlexaLocale("it-IT");
                            localeCode = "it-IT";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 12:
                            mVoiceService.setPreferredAlexaLocale("pt-BR");
                            localeCode = "pt-BR";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                        case 13:
                            mVoiceService.setPreferredAlexaLocale("hi-IN");
                            localeCode = "hi-IN";
                            deviceStoredToken.setLocaleCode(localeCode);
                            break;

                    }

                    // The token is written back under the same key, so the map keeps one entry per
                    // device id.
                    tokenMap.put(macId, deviceStoredToken);
                    String tokenJsonStr = gson.toJson(tokenMap);
                    // apply() queues the write, and commit() then writes the editor's state
                    // synchronously on this thread.
                    mEditor.putString("pref_device_tokens_map", tokenJsonStr).apply();
                    mEditor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Restores the assistant choice after its listener is installed, so the selection and the
        // stored value agree.
        restoreSelectedVoiceService();
        // Restores the language only if the manager reports a login. Errors are ignored and the
        // spinner keeps its current position.
        HubbleAlexaManager.getInstance().checkLoggedIn(new AsyncCallback<Boolean, Throwable>() {

            @Override
            public void start() {
            }

            @Override
            public void complete() {
            }

            @Override
            public void success(Boolean res) {

                if (res) {
                    restoreSelectedLocale();
                }

            }

            @Override
            public void failure(final Throwable error) {

            }
        });

    }


    /**
     * Only logs. mVoiceService keeps the old reference and the listeners stay installed.
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Log.d(TAG, "onServiceDisconnected()");
    }


    /**
     * Confirms the privacy opt-out. The target fragment set in showPrivacyDialog must be present,
     * because both buttons call getTargetFragment() without a null check.
     */
    public static class PrivacyDialogFragment extends DialogFragment {
        public static final String TAG = PrivacyDialogFragment.class.getSimpleName();
        /**
         * Built from the class's identity hash, so it is not a fixed number. It is only compared
         * against itself within the running process.
         */
        public static final int REQUEST_CODE = PrivacyDialogFragment.class.hashCode();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_privacy_policy);

            // Content comes from privacy_dialog_view. Being non-cancelable means back and outside
            // taps do nothing, so only the two buttons close the dialog.
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.privacy_dialog_view, null))
                    .setCancelable(false)

                    .setPositiveButton(R.string.yes_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reports OK first, which the target ignores, and then signs out and
                            // clears devices through SignInUtil with the hosting activity.
                            getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                            SignInUtil.signOutAndClearDevices(getActivity(), true);
                            dialog.cancel();

                            // Logged after the dialog is cancelled. The check-in manager is looked
                            // up with getActivity() on each call.
                            CheckinManager.getInstance(getActivity()).logDeviceOp("PRIVACY_UNCHECK", null, "SUCCESS", 0L);

                        }
                    })


                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reports the cancel so the target re-ticks the privacy checkbox, then
                            // closes the dialog.
                            getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Shows the open source licence text from string resources in a non-cancelable alert. It is
     * reachable only when login is enabled.
     */
    public static class OpenSourceLicencesFragment extends DialogFragment {
        public static String TAG = OpenSourceLicencesFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only the OK button closes the dialog, because setCancelable(false) blocks back and
            // outside taps.
            return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.pref_oss_licence))
                    .setMessage(getString(R.string.opensource_licenses))
                    .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();
        }
    }

}
