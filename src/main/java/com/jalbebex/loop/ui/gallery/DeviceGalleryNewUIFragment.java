/*
 * Shows the user's top-level devices as swipeable pages fed by a CursorLoader over the device
 * content provider, and runs a voice-assistant button beside them. onCreate starts the loader and
 * opens the preference stores, and onCreateView builds the views and binds VoiceService. Each
 * onLoadFinished stores the cursor and device count, then showViewPager either builds
 * ScreenSlidePagerAdapter or reattaches it; every page reads its device from that same shared
 * cursor by position. Page changes go through updateDeviceDescription, which sets the connect
 * button and the voice icon and may open a one-time colour dialog; that dialog saves the device
 * and refreshes the pages. onResume keeps a Gson-serialized map of device tokens in preferences,
 * which drives a one-time login prompt and one-time analytics events for each device.
 */
package com.jalbebex.loop.ui.gallery;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.AlexaProductID;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.AudioFocusManager;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.ShowPermissionPopupActivity;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.MaskfoneProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SonicBoost210Product;
import com.jalbebex.loop.plugin.SphereHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusProduct;
import com.jalbebex.loop.plugin.SphereProduct;
import com.jalbebex.loop.plugin.Squads300Product;
import com.jalbebex.loop.plugin.VerveBuds200Product;
import com.jalbebex.loop.plugin.VerveBuds300Product;
import com.jalbebex.loop.plugin.VerveBuds400Product;
import com.jalbebex.loop.plugin.VerveBuds500Product;
import com.jalbebex.loop.plugin.VerveMePlusProduct;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.ui.adddevice.AddDeviceActivity;
import com.jalbebex.loop.ui.adddevice.SonicBoostAdapter;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fragment showing the user's devices in a pager, with the voice assistant button.
 */
public class DeviceGalleryNewUIFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ServiceConnection {

    private static final String TAG = "LoopUI." + DeviceGalleryNewUIFragment.class
            .getSimpleName();
    /**
     * Static, so the last page the user swiped to outlives this fragment being recreated within
     * the same process. onLoadFinished resets it to 0 when the deletion flag is set, and
     * showViewPager returns the pager to it on later loads.
     */
    private static int selectedDevice;
    /**
     * Location dialog, created on first need and reused afterwards. The colour dialog classes
     * below keep their own dialogs in separate fields.
     */
    private AlertDialog mAlertDialog;
    /**
     * Turns cursor rows into Device objects and maps each device to its Product plugin. The pages,
     * the description and the device logging all use it.
     */
    private final PluginManager mPluginManager =
            PluginManager.get();
    /**
     * When true, a load that finds no devices, or exactly one fewer than before, switches the
     * screen to the failed-to-add view and resets this flag.
     */
    private boolean isAddingDevice = false;
    /**
     * Device count from the previous load. onLoadFinished compares it with the new count before
     * overwriting it, and the pager adapter reports it as its page count.
     */
    private int mNumDevices;
    /**
     * Cursor from the latest load. updateDeviceDescription, getDevice and logDeviceInfo all move
     * its position, so every reader positions it first rather than relying on where the last one
     * left it.
     */
    private Cursor mCursor;
    private View mFragmentView;
    private ViewGroup mPagerContainer;
    /**
     * Main-looper handler, so the delayed pager refreshes posted by the colour dialogs run on the
     * UI thread.
     */
    private Handler mHandler;
    /**
     * Product plugin of the device most recently described. updateDeviceDescription sets it; the
     * colour dialogs read it to choose labels, and the failed-to-add view reads it for its
     * illustration.
     */
    private Product mProduct;
    private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Editor for the "sharedPreference_verve" file. It clears the one-shot "is_device_deleted" and
     * "is_device_added" flags once they have been acted on.
     */
    private SharedPreferences.Editor mEditor;

    private Button mConnectDevice;
    private View mFailedToAddDeviceView;

    /**
     * Pending colour dialog. While it is non-null, updateDeviceDescription will not open a second
     * one; each colour choice sets it back to null.
     */
    private SelectDeviceColor selectViewClass;
    private ViewPager pager = null;
    private SharedPreferences mSharedPreferences;
    /**
     * Same role as selectViewClass, but for SonicBoost210Product devices and their preset grid
     * dialog.
     */
    private SelectSonicBoostDeviceColor selectSonicBoostDeviceColor;
    private ImageView mButtonAlexaStart;
    /**
     * Set when the bound VoiceService connects and cleared on disconnect. Callers check it for
     * null, because the bind completes some time after onCreateView.
     */
    private VoiceService mVoiceService;
    /**
     * System audio manager. It tells whether a wired headset or Bluetooth A2DP route is active,
     * which gates both the voice button and the login prompt.
     */
    private AudioManager am;
    /**
     * True from a successful bindService in onCreateView until unbindService in onDestroyView.
     * Each view therefore binds at most once, and only a bind that succeeded is undone.
     */
    private boolean mIsBound;
    private TextView alexaSpeakTip;
    private TextView myDevices;
    /**
     * Same store as devicePref (both come from Util.getPreferences). It holds the
     * "is_voice_projection" flag and the stored wired-headphone name.
     */
    private SharedPreferences preferences;
    private AlertDialog mAlexaLoginDialog;
    /**
     * Last value read from "is_voice_projection". It is refreshed each time the voice button's
     * animation ends.
     */
    private boolean isVoiceEnable;
    /**
     * Add-device menu item. It is null until the options menu is created, which is why
     * onLoadFinished checks it before toggling.
     */
    private MenuItem addProduct;
    /**
     * Holds the JSON device-token map and the identifiers of the last Bluetooth or wired device,
     * all read in onResume.
     */
    private SharedPreferences devicePref;
    private SharedPreferences.Editor devicePrefEditor;

    /**
     * The handler is given the main looper explicitly rather than the constructing thread's
     * looper.
     */
    public DeviceGalleryNewUIFragment() {

        Log.d(TAG, "new Device Gallery");
        isAddingDevice = false;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Loader id 0, with this fragment as the callbacks. onLoadFinished receives every cursor
        // this loader delivers.
        getLoaderManager().initLoader(0, null, this);
        // Lets onCreateOptionsMenu and onOptionsItemSelected take part in the activity's menu.
        setHasOptionsMenu(true);

        // Mode 0 is Context.MODE_PRIVATE. This file holds the one-shot flags that onLoadFinished
        // and showViewPager consume and then clear.
        mSharedPreferences = getActivity().getSharedPreferences(
                "sharedPreference_verve", 0);
        mEditor = mSharedPreferences.edit();
        // devicePref and devicePrefEditor use the same store as preferences. onResume reads the
        // token map through them and writes it back.
        devicePref = Util.getPreferences(getActivity());
        devicePrefEditor = Util.getPreferences(getActivity()).edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The title is blanked while the gallery builds; onResume later sets the real action bar
        // title.
        mFragmentView = inflater.inflate(R.layout.fragment_gallery_new_ui, container, false);
        ((LauncherActivity) getActivity()).setTitle("",
                false, android.R.color.transparent);

        myDevices = (TextView) mFragmentView.findViewById(R.id.my_devices);

        mPagerContainer = (ViewGroup) mFragmentView.findViewById(R.id.pager_container);

        mButtonAlexaStart = (ImageView) mFragmentView.findViewById(R.id.button_alexa_start);
        alexaSpeakTip = (TextView) mFragmentView.findViewById(R.id.alexa_speak_tip);
        preferences = Util.getPreferences(getActivity());
        // Binding happens only on API 21 and up, matching the voice button, which is hidden below
        // that level. BIND_AUTO_CREATE starts the service if it is not running. The result is kept
        // so that onDestroyView unbinds only after a successful bind.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() != null && !mIsBound)
                mIsBound = getActivity().bindService(new Intent(getActivity(),
                        VoiceService.class), this, Context.BIND_AUTO_CREATE);
        }

        mConnectDevice = (Button) mFragmentView.findViewById(R.id.connect_device);
        //onclick of connect Device button.Show Dialog with action to Connect button in DevicesList Screen
        mConnectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.drake_troubleshooting))
                        .setCancelable(false).setTitle(R.string.scan_notice)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent btIntent = new Intent();
                                btIntent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
                                btIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                // From API 26 the platform restricts background service starts, so
                                // the foreground-service call is used there and the plain start
                                // below that level.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getActivity().startForegroundService(btIntent);
                                } else {
                                    getActivity().startService(btIntent);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // These transition names must match the names that goToDetail pairs with the same views,
        // or the shared-element transition into DeviceDetailActivity cannot match them. Below API
        // 21 there are no such transitions or elevation, and the voice button is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mFragmentView.findViewById(R.id.top_background).setTransitionName("TOP_BG");
            mFragmentView.findViewById(R.id.bottom_background).setTransitionName("BOTTOM_BG");
            mFragmentView.findViewById(R.id.header_container).setTransitionName("HEADER_BG");
            mButtonAlexaStart.setElevation(getResources().
                    getDimension(com.jalbebex.loop.plugininterface.R.dimen.elevation_3));
            mFragmentView.findViewById(R.id.top_background).setTransitionName("TOP_BG");
            mFragmentView.findViewById(R.id.bottom_background).setTransitionName("BOTTOM_BG");
            mFragmentView.findViewById(R.id.header_container).setTransitionName("HEADER_BG");
        } else {
            mButtonAlexaStart.setVisibility(View.GONE);

        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // The tap runs in three stages. On API 23+ the mic and storage permissions are checked
            // first. Then a wired headset or A2DP route is required. Finally a scale-down
            // animation plays, and onAnimationEnd picks the assistant path.
            mButtonAlexaStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!checkAudioPermission()) {
                            // Missing permissions are requested, and the tap stops, unless the
                            // connected Bluetooth device is "maskfone" with voice projection on.
                            // In that case the tap continues without the permissions.
                            if (!(HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().equalsIgnoreCase("maskfone") && preferences.getBoolean("is_voice_projection", false))) {
                                requestAudioPermission();
                                return;
                            }
                        }
                    }

                    // With neither a wired headset nor A2DP audio, no animation plays and a toast
                    // asks the user to connect a headset.
                    if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
                        if (mVoiceService != null) {
                            // Cached for invokeAlexaorGoogle. If the service is not bound yet, the
                            // value from an earlier tap stays.
                            voiceAssistant = mVoiceService.getVoiceAssistant();
                        }
                        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                                com.jalbebex.loop.plugininterface.R.anim.scale_down);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                isVoiceEnable = preferences.getBoolean("is_voice_projection", false);
                                // Voice-projection path. It needs API 23+, a Verve device named
                                // "maskfone", projection turned on, and not both wired and
                                // Bluetooth connected. The Bluetooth helper starts only when SCO
                                // is not already on, so a tap while SCO is up does nothing more
                                // here.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                        Constants.isVerveDevice(HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice()) &&
                                        (HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice().equalsIgnoreCase("maskfone")) &&
                                        isVoiceEnable && !HubbleAlexaManager.getInstance().isBothWiredAndBTConnected()) {
                                    if (!am.isBluetoothScoOn()) {
                                        Log.d(TAG, " Voice projection from GalleryNewUiFragment ");
                                        AudioFocusManager.getInstance().getmBluetoothHelper().start();
                                    }
                                } else {
                                    // Otherwise, A2DP with a Verve device invokes the assistant
                                    // directly, whether or not a wired headset is also plugged in.
                                    if (am.isBluetoothA2dpOn() && Constants.isVerveDevice(HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice())) {
                                        invokeAlexaorGoogle();
                                    } else {
                                        if (am.isWiredHeadsetOn()) {
                                            // For wired headsets the stored name decides. An empty
                                            // name or "Wired HeadSet" shows the wired-headset
                                            // alert, and "Others" shows a not-authorised toast.
                                            // Any other name invokes the assistant; for example, a
                                            // stored "Others" never reaches invokeAlexaorGoogle.
                                            String wiredHeadPhones = preferences.getString("wired_headphones_name",
                                                    null);
                                            if (!TextUtils.isEmpty(wiredHeadPhones)
                                                    && !wiredHeadPhones
                                                    .equalsIgnoreCase("Wired HeadSet")) {

                                                if (!TextUtils.isEmpty(wiredHeadPhones)
                                                        && wiredHeadPhones
                                                        .equalsIgnoreCase("Others")) {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            com.jalbebex.framework.voice.R.string.wired_headset_not_authoriezed_to_access_alexa,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                } else {
                                                    invokeAlexaorGoogle();
                                                }
                                            } else {
                                                Utils.showWiredHeadsetAlert(getActivity());
                                            }

                                        } else {
                                            // Reached when A2DP is on but the Bluetooth device is
                                            // not a Verve device and no wired headset is plugged
                                            // in.
                                            Toast.makeText(
                                                    getActivity(),
                                                    com.jalbebex.loop.plugininterface.R.string.please_connect_verve_btheadset,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        mButtonAlexaStart.startAnimation(anim);
                    } else {
                        Toast.makeText(
                                getActivity(),
                                com.jalbebex.loop.plugininterface.R.string.please_connect_verve_btheadset,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The button fades in each time the view is created, after its click handler is
            // attached.
            mButtonAlexaStart.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mButtonAlexaStart.startAnimation(fadeIn);
        }

        mFailedToAddDeviceView = mFragmentView
                .findViewById(R.id.failed_to_add_device_view);
        Button failedToAddDeviceButton = (Button) mFragmentView
                .findViewById(R.id.button_empty_retry);
        // Retry clears the adding flag, hides the failure view and restores the voice button that
        // onLoadFinished hid when it showed this view.
        failedToAddDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddingDevice = false;
                mFailedToAddDeviceView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mButtonAlexaStart.setVisibility(View.VISIBLE);
                }
            }
        });
        // Hidden at first; onLoadFinished shows it only after an add attempt fails.
        mFailedToAddDeviceView.setVisibility(View.GONE);
        return mFragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((LauncherActivity) getActivity()).setTitle(getResources().getString(
                R.string.action_bar_title), false, android.R.color.transparent);

        // Logs a screen view each time the gallery resumes, including returns from detail screens.
        CheckinManager.getInstance(getActivity()).logScreenView(DeviceGalleryNewUIFragment.class.getSimpleName());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // Focus is requested only when A2DP is on and nothing is playing, so resuming the
            // gallery does not cut into music that is already playing.
            if (am.isBluetoothA2dpOn() && !am.isMusicActive()) {
                HubbleAlexaManager.getInstance().gainFocus();
            }

            // An empty string is the default when no map has been saved yet.
            String pref_device_tokens_map = devicePref.getString("pref_device_tokens_map", "");
            Gson gson = new Gson();
            // The device key comes from the Bluetooth pair when A2DP is on, otherwise from the
            // wired headset. With neither, macId and mbtDeviceName keep values from an earlier
            // resume because they are fields.
            if (am.isBluetoothA2dpOn()) {
                macId = devicePref.getString("bt_connected_device", "");
                mbtDeviceName = devicePref.getString("bt_device_name", "");

            } else if (am.isWiredHeadsetOn()) {
                macId = devicePref.getString("wired_headphones_macid", "");
                mbtDeviceName = devicePref.getString("wired_headphones_name", "");

            }


            Type mapType = new TypeToken<HashMap<String, DeviceToken>>() {
            }.getType();
            // With the empty default, Gson yields null. The else branch below then starts a fresh
            // map.
            HashMap<String, DeviceToken> deviceTokenHashMap = gson.fromJson(pref_device_tokens_map, mapType);
            // A device entry is only looked up or created while A2DP is on, so a wired-only
            // session never gets a login prompt.
            if (!TextUtils.isEmpty(macId) && am != null && am.isBluetoothA2dpOn()) {
                DeviceToken displayDeviceToken;
                if (deviceTokenHashMap != null) {
                    displayDeviceToken = deviceTokenHashMap.get(macId);

                    // An unknown MAC gets a new token named after the current Bluetooth device. A
                    // known token without a name takes the current name, so later analytics events
                    // have one.
                    if (displayDeviceToken == null) {
                        displayDeviceToken = new DeviceToken();
                        displayDeviceToken.setBtDeviceName(mbtDeviceName);
                    } else if (displayDeviceToken.getBtDeviceName() == null) {
                        displayDeviceToken.setBtDeviceName(mbtDeviceName);
                    }
                } else {
                    deviceTokenHashMap = new HashMap<>();
                    displayDeviceToken = new DeviceToken();
                    displayDeviceToken.setBtDeviceName(mbtDeviceName);
                }

                // Show the Alexa login popup only once per device
                if (displayDeviceToken != null && Constants.isVerveDevice(mbtDeviceName)) {
                    // The flag is set before the activity starts and is saved with the map below,
                    // so the popup appears once per MAC address. For example, the first resume
                    // with a Verve device at MAC A shows the popup and stores true; the next
                    // resume skips it. Entries are added only for Verve devices.
                    if (!displayDeviceToken.isLoginPopupShowed()
                            && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        displayDeviceToken.setLoginPopupShowed(true);
                        Intent intent = new Intent(getActivity(), LoginAlexaDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    deviceTokenHashMap.put(macId, displayDeviceToken);
                }
            }

            // Each stored device whose amazonReg is still null, and that has a key and a name,
            // sends "added_device". It also sends "amazon_registration" if logged in. Setting
            // amazonReg afterwards means a saved device is skipped on later resumes. A logged-out
            // device becomes "not_registered" and never sends the registration event here, even
            // after a later login.
            if (deviceTokenHashMap != null && deviceTokenHashMap.size() > 0) {
                Set<String> deviceSet = deviceTokenHashMap.keySet();
                for (String key : deviceSet) {
                    DeviceToken deviceToken = deviceTokenHashMap.get(key);
                    String deviceName = deviceToken.getBtDeviceName();

                    if (deviceToken.getAmazonReg() == null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(deviceName)) {
                        sendEvent(getActivity(), key, deviceName, "added_device");
                        Log.d(TAG, " sent Device add event" + "added_device");
                        if (deviceToken.isLoggedInState()) {
                            Log.d(TAG, " sent Device add event" + "amazon_registration");
                            sendEvent(getActivity(), key, deviceName, "amazon_registration");
                            deviceToken.setAmazonReg("registered");
                        } else {
                            deviceToken.setAmazonReg("not_registered");
                        }
                        // Putting to an existing key only replaces its value, which is not a
                        // structural change, so the keySet iteration is not disturbed.
                        deviceTokenHashMap.put(key, deviceToken);
                    }
                }
                // The whole map is written back on every resume where it has entries, including
                // the popup flags set above.
                String deviceTokenMap = gson.toJson(deviceTokenHashMap);
                devicePrefEditor.putString("pref_device_tokens_map", deviceTokenMap).apply();
                devicePrefEditor.commit();
            }

            // A plugged-in wired headset with no stored name brings up the same wired-headset
            // alert the voice button shows for a missing name.
            String wiredHeadPhones = devicePref.getString("wired_headphones_name", null);
            if (am.isWiredHeadsetOn() && TextUtils.isEmpty(wiredHeadPhones)) {
                Utils.showWiredHeadsetAlert(getActivity());
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Queries only top-level device rows, those whose parent_id is NULL or 0, with every column
     * and no selection arguments. The sort argument passed is null, so rows come in the provider's
     * default order, and pager positions follow that order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        final Uri cDevicesUri = DeviceContentProvider.DEVICES_URI;
        String cSelection = "parent_id IS NULL OR parent_id = 0";
        String[] sSelectionArgs = {};

        StringBuilder builder = new StringBuilder();
        builder.append("(").append("product_name")
                .append(" = 'moto360')").append(" DESC, ");
        builder.append("setup_required").append(" ASC, ");
        String cSortOrder = builder.toString();

        return new CursorLoader(getActivity(), cDevicesUri, null, cSelection, sSelectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // When the deletion flag is set, the remembered page goes back to the first one, because
        // the old index may now be past the end. The flag is cleared with commit, so it is used
        // only once.
        if (mSharedPreferences.getBoolean("is_device_deleted", false)) {
            mEditor.putBoolean("is_device_deleted", false).commit();
            selectedDevice = 0;
        }

        // Logs the product names before the cursor is stored, and leaves its position after the
        // last row.
        logDeviceInfo(cursor);

        final int numDevicesFound = cursor.getCount();
        // True when exactly one device fewer is found than in the last load. For example, 3 before
        // and 2 now gives 3 - 2 = 1, so true. 3 then 3 gives 0 and 3 then 1 gives 2, so both are
        // false. The first load starts from 0 and can never give 1.
        final boolean isWaitingForUpgradedDevice = (mNumDevices - numDevicesFound) == 1;
        Util.getPreferences(getActivity()).edit();
        // Count and cursor are stored before showViewPager, which reads both.
        mNumDevices = numDevicesFound;
        mCursor = cursor;
        // The add-device menu item appears as soon as any device exists. The empty branch below
        // hides it again when there are none.
        if (numDevicesFound > 0 && addProduct != null) {
            addProduct.setVisible(true);
        }
        if ((numDevicesFound == 0 || isWaitingForUpgradedDevice) && isAddingDevice) {
            // switch back to the 'failed to add device' view because
            // 1. no devices were found
            // OR 2. one device fewer than before was found while a device was being added
            mFailedToAddDeviceView.setVisibility(View.VISIBLE);
            mButtonAlexaStart.setVisibility(View.GONE);
            isAddingDevice = false;
            // update the illustration with an image representing new device
            ImageView productAssistImage = (ImageView) mFragmentView
                    .findViewById(R.id.product_assist_image);
            // With no product described yet, the layout's default illustration and text stay in
            // place.
            if (mProduct != null) {
                productAssistImage.setImageResource(mProduct.getOnboardBundle(
                        getActivity()).setupImage);
            }
            if (mProduct != null) {
                ((TextView) mFragmentView.findViewById(R.id.product_assist_text))
                        .setText(mProduct.getOnboardBundle(getActivity()).setupDescription);

            }
        }

        // Also runs with zero devices; then it only finds the pager, and the container is hidden
        // just after.
        showViewPager();
        if (mPagerContainer != null) {
            mPagerContainer.setVisibility(mNumDevices > 0 ? View.VISIBLE : View.GONE);
        }

        // The list should now be shown.
        if (getView() != null) {
            // When getView() is null the view is gone, and the progress and empty views are left
            // alone.
            getView().findViewById(R.id.progress_container).setVisibility(View.GONE);

            View emptyView = getView().findViewById(R.id.empty_container);
            if (emptyView != null) {
                // The empty view is visible exactly when the cursor has no rows. In that case the
                // connect button, heading, speak tip and add item are hidden, and the empty text
                // becomes the way to add a device.
                emptyView.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);

                if (emptyView.getVisibility() == View.VISIBLE) {
                    TextView emptyView1 = (TextView) emptyView.findViewById(R.id.empty);

                    mConnectDevice.setVisibility(View.GONE);
                    myDevices.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alexaSpeakTip.setVisibility(View.GONE);
                    }
                    if (addProduct != null) {
                        addProduct.setVisible(false);
                    }

                    // On API 23+ the empty text first needs fine location permission. Without it,
                    // the permission is requested and the add screen does not open, so the user
                    // must tap again after granting.
                    emptyView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!checkLocationPermission()) {
                                    requestLocationPermission();
                                    return;
                                }
                            }

                            startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                            CheckinManager.getInstance(getActivity()).logDeviceOp("ADD_DEVICE", null, "SUCCESS", 0L);
                        }
                    });
                } else {
                    myDevices.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // With devices present, the speak tip shows unless the service reports
                        // "google". If the service is not bound yet, the tip keeps its current
                        // visibility.
                        if (mVoiceService != null && !mVoiceService.getVoiceAssistant().equals("google")) {
                            alexaSpeakTip.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Matches the add item to the empty view's current visibility. It keeps the item in addProduct
     * so that later loads can update it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        View emptyView = getView().findViewById(R.id.empty_container);
        addProduct = menu.findItem(R.id.action_add_device);
        if (emptyView.getVisibility() == View.VISIBLE) {
            addProduct.setVisible(false);
        } else {
            addProduct.setVisible(true);
        }
    }

    /**
     * When location permission must be requested, this returns false and the add screen is not
     * opened. The permission result handler does not open it either, so the user taps again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_add_device) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!checkLocationPermission()) {
                    requestLocationPermission();
                    return false;
                }
            }

            Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the product name of every row in cursor order and passes the names with the count
     * to CheckinManager. With zero rows the array stays null and the count is 0.
     */
    private void logDeviceInfo(final Cursor cursor) {
        final int numDevicesFound = cursor.getCount();
        String[] deviceIds = null;
        if (numDevicesFound > 0) {
            deviceIds = new String[numDevicesFound];
            int i = 0;
            // moveToNext walks from the cursor's current position, so the cursor is first moved
            // before the first row and the array is filled with exactly count product names.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                deviceIds[i++] = mPluginManager.getDeviceForCursor(
                        cursor).productName;
            }
        }
        CheckinManager.getInstance(getActivity()).logDevices(deviceIds, numDevicesFound);
    }

    /**
     * The pager is found once and kept. The adapter is created on the first load that has at least
     * one device; later loads reattach that same adapter and choose which page to show.
     */
    private void showViewPager() {
        if (pager == null) {
            pager = (ViewPager) mPagerContainer.findViewById(R.id.pager);
            pager.setPageTransformer(false, new CustPagerTransformer(getActivity()));
        }

        if (mPagerAdapter == null) {
            // The first time devices appear on API 23+, location permission is requested if it is
            // missing. Otherwise the turn-on dialog appears if neither the GPS nor the network
            // provider is enabled.
            if (mNumDevices > 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!checkLocationPermission()) {
                        requestLocationPermission();
                    } else if (!isLocationServiceOn()) {
                        showLocationTurnOnDialog();
                    }
                }

                if ((!isLocationServiceOn()) && Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 23) {
                    showLocationTurnOnDialog();
                }

                // Pages are added through the same FragmentManager that holds this fragment.
                mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
                pager.setAdapter(mPagerAdapter);
                pager.setClipToPadding(false);
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Each swipe is recorded in the static selectedDevice, so a later reload
                        // can return to this page.
                        selectedDevice = position;
                        updateDeviceDescription(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // The pager does not report the initial page through onPageSelected, so the first
                // device's description is set directly.
                updateDeviceDescription(0);
            }
        } else {
            pager.setPageTransformer(false, new CustPagerTransformer(getActivity()));
            // Setting the adapter again makes the pager rebuild its pages from the current cursor
            // and count.
            pager.setAdapter(mPagerAdapter);
            if (mNumDevices > 0) {
                // The added-device flag sends the pager to the last index and then clears the
                // flag. With 4 devices that is page 3. Otherwise the pager returns to
                // selectedDevice.
                if (mSharedPreferences.getBoolean("is_device_added", false)) {
                    pager.setCurrentItem(mNumDevices - 1);
                    mEditor.putBoolean("is_device_added", false).commit();
                } else {
                    pager.setCurrentItem(selectedDevice);
                }
                // Reads back getCurrentItem, because the pager clamps the requested index to its
                // page count. For example, selectedDevice 5 with 3 devices shows page 2.
                updateDeviceDescription(pager.getCurrentItem());
            }
        }
    }

    /**
     * Opens the system location settings in a new task.
     */
    private void turnOnLocation() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Shared by both branches of showLocationTurnOnDialog: it opens location settings, then
     * cancels the dialog.
     */
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            turnOnLocation();
            dialog.cancel();
        }


    };

    /**
     * On reuse, the title, message and positive button are set again. The negative "not now"
     * button from first creation stays.
     */
    private void showLocationTurnOnDialog() {

        if (mAlertDialog != null) {


            mAlertDialog.setTitle(com.jalbebex.loop.plugininterface.R.string.enable_location_title_txt);
            mAlertDialog.setMessage(getActivity().getResources().getString(com.jalbebex.loop.plugininterface.R.string.enable_location_txt));

            mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.card_location_dialog_location_action),
                    positiveListener);

        } else {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setTitle(com.jalbebex.loop.plugininterface.R.string.enable_location_title_txt);
            builder.setMessage(com.jalbebex.loop.plugininterface.R.string.enable_location_txt)
                    .setPositiveButton(R.string.card_location_dialog_location_action, positiveListener)
                    .setNegativeButton(R.string.button_not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            mAlertDialog = builder.create();
        }

        mAlertDialog.show();
    }

    private boolean isLocationServiceOn() {

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        // Location counts as on only when the enabled providers include GPS or network; any other
        // enabled provider alone does not count.
        return providers != null && (providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The index must be a valid row of mCursor. The cursor is left on that row.
     */
    private void updateDeviceDescription(int index) {
        mCursor.moveToPosition(index);
        Device device = mPluginManager.getDeviceForCursor(
                mCursor);

        // Debug builds show the device's productSpecificId under the pager.
        if (AppConstants.isDebug()) {
            final TextView deviceAddressView = (TextView) mPagerContainer
                    .findViewById(R.id.device_address);
            deviceAddressView.setText(device.productSpecificId);
        }
        // With an empty friendly name, the product plugin's getFriendlyName is called for this
        // device.
        if (TextUtils.isEmpty(device.friendlyName)) {
            // get it for it from the plugin
            final Product product = mPluginManager.getProductForDevice(
                    device);
            product.getFriendlyName(getActivity(), device);
        }

        mProduct = PluginManager.get().getProductForDevice(device);

        // The connect button is hidden when the device is connected. When it is connecting or
        // disconnected, the button shows only for DrakeProduct and DrakePlusProduct. Any other
        // state leaves the button as it was.
        if (device.connectionState == ConnectionState.CONNECTED) {
            mConnectDevice.setVisibility(View.GONE);
            // Only a connected logical parent clears the adding flag.
            if (device.isLogicalParent())
                isAddingDevice = false;
        } else if (device.connectionState == ConnectionState.CONNECTING) {
            if (mProduct instanceof DrakePlusProduct || mProduct instanceof DrakeProduct) {
                mConnectDevice.setVisibility(View.VISIBLE);
            } else {
                mConnectDevice.setVisibility(View.GONE);
            }
        } else if (device.connectionState == ConnectionState.DISCONNECTED) {
            if (mProduct instanceof DrakePlusProduct || mProduct instanceof DrakeProduct) {
                mConnectDevice.setVisibility(View.VISIBLE);
            } else {
                mConnectDevice.setVisibility(View.GONE);
            }
        }

        // Ask for the device colour once if it is not known yet
        if (mProduct instanceof VerveMePlusProduct || mProduct instanceof SphereProduct
                || mProduct instanceof SphereHeadPhonesProduct
                || mProduct instanceof SpherePlusProduct
                || mProduct instanceof SpherePlusHeadPhonesProduct
                || mProduct instanceof VerveBuds200Product || mProduct instanceof VerveBuds400Product
                || mProduct instanceof VerveBuds500Product || mProduct instanceof VerveBuds300Product
                || mProduct instanceof Squads300Product) {
            // colorType 0 means no colour has been chosen. The dialog opens only if none is
            // pending, and because it cannot be cancelled it stays until a colour is picked.
            if (device.slowBundle.colorType == 0 && selectViewClass == null) {
                selectViewClass = new SelectDeviceColor(getActivity(), device);
                selectViewClass.show();
            }

        } else if (mProduct instanceof SonicBoost210Product) {
            if (device.slowBundle.colorType == 0 && selectSonicBoostDeviceColor == null) {
                selectSonicBoostDeviceColor = new SelectSonicBoostDeviceColor(getActivity(), device);
                selectSonicBoostDeviceColor.show();
            }
        }

        // Skipped until the service is bound, and onServiceConnected then applies the same rules.
        // Maskfone with voice projection on API 23+ shows the Google mic and tip. The "alexa"
        // assistant shows its mic and tip. Anything else shows the plain Bluetooth mic and hides
        // the tip.
        if (mVoiceService != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mProduct instanceof MaskfoneProduct && preferences.getBoolean("is_voice_projection", false)) {
                mButtonAlexaStart.setImageResource(R.drawable.mic_google);
                alexaSpeakTip.setVisibility(View.VISIBLE);
                alexaSpeakTip.setText(getResources().getString(R.string.speak_google));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mVoiceService.getVoiceAssistant().equals("alexa")) {
                    mButtonAlexaStart.setImageResource(com.jalbebex.framework.voice.R.drawable.mic_hubble_alexa);
                    alexaSpeakTip.setVisibility(View.VISIBLE);
                    alexaSpeakTip.setText(getResources().getString(R.string.speak_alexa));
                } else {
                    mButtonAlexaStart.setImageResource(R.drawable.mic_bt_icon);
                    alexaSpeakTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Positions the shared cursor and then builds the Device from that row. The pager adapter
     * calls this for every page it creates.
     */
    private Device<?> getDevice(int index) {
        Cursor cursor = mCursor;
        cursor.moveToPosition(index);
        return mPluginManager.getDeviceForCursor(cursor);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mVoiceService = ((VoiceService.MyBinder) service).getService();
        // Marks the binding as live, so onDestroyView unbinds it.
        mIsBound = true;
        // Only a signed-in user reaches the gallery, so the voice key may now open an assistant.
        mVoiceService.setHubbleUserLoginStatus(true);

        // Views are touched only while the fragment is attached. The icon rules match
        // updateDeviceDescription, with voice projection read through devicePref, the same store.
        // If no page has been described yet, mProduct is null and the Maskfone branch is skipped.
        if (getActivity() != null && isAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mProduct instanceof MaskfoneProduct && devicePref.getBoolean("is_voice_projection", false)) {
                alexaSpeakTip.setVisibility(View.VISIBLE);
                alexaSpeakTip.setText(getResources().getString(R.string.speak_google));
                mButtonAlexaStart.setImageResource(R.drawable.mic_google);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mVoiceService.getVoiceAssistant().equals("alexa")) {
                    alexaSpeakTip.setVisibility(View.VISIBLE);
                    mButtonAlexaStart.setImageResource(com.jalbebex.framework.voice.R.drawable.mic_hubble_alexa);
                    alexaSpeakTip.setText(getResources().getString(R.string.speak_alexa));
                } else {
                    alexaSpeakTip.setVisibility(View.GONE);
                    mButtonAlexaStart.setImageResource(R.drawable.mic_bt_icon);
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only drops the reference. mIsBound stays true, so onDestroyView still unbinds.
        mVoiceService = null;
    }


    /**
     * Builds a non-cancelable dialog whose labels and images depend on mProduct at construction
     * time. Each option sets a colorType from 1 to 4 and the matching friendly name, saves the
     * device, dismisses, clears selectViewClass, and refreshes the pages one second later.
     */
    private class SelectDeviceColor {
        /**
         * Separate from the fragment's field of the same name; this one holds only the colour
         * dialog.
         */
        private AlertDialog mAlertDialog;

        public SelectDeviceColor(final Context context, final Device<?> device) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.select_device_color, null);

            LinearLayout first_row, second_row;
            ImageView color_one, color_two, color_three, color_four;
            TextView color_one_name, color_two_name, color_three_name, color_four_name;
            first_row = (LinearLayout) dialogView.findViewById(R.id.first_row);
            second_row = (LinearLayout) dialogView.findViewById(R.id.second_row);

            color_one = (ImageView) dialogView.findViewById(R.id.color_one);
            color_two = (ImageView) dialogView.findViewById(R.id.color_two);
            color_three = (ImageView) dialogView.findViewById(R.id.color_three);
            color_four = (ImageView) dialogView.findViewById(R.id.color_four);

            color_one_name = (TextView) dialogView.findViewById(R.id.color_one_name);
            color_two_name = (TextView) dialogView.findViewById(R.id.color_two_name);
            color_three_name = (TextView) dialogView.findViewById(R.id.color_three_name);
            color_four_name = (TextView) dialogView.findViewById(R.id.color_four_name);


            // first_row is made visible for VerveBuds400, VerveBuds200 and VerveBuds300, and
            // second_row only for VerveBuds300. Other products leave both rows as the layout
            // defines them.
            if (mProduct != null) {

                if (mProduct instanceof VerveMePlusProduct) {

                    color_one_name.setText(R.string.verve_me_plus_grey);
                    color_two_name.setText(R.string.verve_me_plus_black);
                    color_one.setImageResource(R.drawable.verve_colour_one);
                    color_two.setImageResource(R.drawable.verve_colour_two);

                } else if (mProduct instanceof SphereProduct) {

                    color_one_name.setText(R.string.sphere_black);
                    color_two_name.setText(R.string.sphere_grey);
                    color_one.setImageResource(R.drawable.sphere_color_one);
                    color_two.setImageResource(R.drawable.sphere_color_two);

                } else if (mProduct instanceof SphereHeadPhonesProduct) {

                    color_one_name.setText(R.string.sphere_black_headphns);
                    color_two_name.setText(R.string.sphere_grey_headphns);
                    color_one.setImageResource(R.drawable.sphere_headphns_color_one);
                    color_two.setImageResource(R.drawable.sphere_headphns_color_two);

                } else if (mProduct instanceof SpherePlusProduct) {
                    color_one_name.setText(R.string.sphere_charcoal_grey);
                    color_two_name.setText(R.string.sphere_dark_charcoal);
                    color_one.setImageResource(R.drawable.sphere_color_one);
                    color_two.setImageResource(R.drawable.sphere_color_two);
                } else if (mProduct instanceof SpherePlusHeadPhonesProduct) {
                    color_one_name.setText(R.string.sphere_plus_agate_grey);
                    color_two_name.setText(R.string.sphere_plus_black_pearl);
                    color_one.setImageResource(R.drawable.sphere_headphns_color_one);
                    color_two.setImageResource(R.drawable.sphere_headphns_color_two);
                } else if (mProduct instanceof VerveBuds500Product) {
                    color_one_name.setText(R.string.verve_buds_500_black);
                    color_two_name.setText(R.string.verve_buds_500_graphite_yellow);
                    color_one.setImageResource(R.drawable.verve_buds_color_one);
                    color_two.setImageResource(R.drawable.verve_buds_color_two);
                } else if (mProduct instanceof VerveBuds400Product) {
                    first_row.setVisibility(View.VISIBLE);
                    color_one_name.setText(R.string.verve_buds_400_slate_grey);
                    color_two_name.setText(R.string.verve_buds_400_caramel_cream);
                    color_three_name.setText(R.string.verve_buds_400_powder_pink);
                    color_one.setImageResource(R.drawable.verve_buds_400_color_one);
                    color_two.setImageResource(R.drawable.verve_buds_400_color_two);
                    color_three.setImageResource(R.drawable.verve_buds_400_color_three);
                } else if (mProduct instanceof VerveBuds200Product) {
                    first_row.setVisibility(View.VISIBLE);
                    color_one_name.setText(R.string.verve_buds_200_black_bg);
                    color_two_name.setText(R.string.verve_buds_200_orange);
                    color_three_name.setText(R.string.verve_buds_200_grey_bg);
                    color_one.setImageResource(R.drawable.verve_buds_200_color_one);
                    color_two.setImageResource(R.drawable.verve_buds_200_color_three);
                    color_three.setImageResource(R.drawable.verve_buds_200_color_two);
                } else if (mProduct instanceof VerveBuds300Product) {
                    first_row.setVisibility(View.VISIBLE);
                    second_row.setVisibility(View.VISIBLE);
                    color_one_name.setText(R.string.verve_buds_300_grey_bg);
                    color_two_name.setText(R.string.verve_buds_300_grey_bg_2);
                    color_three_name.setText(R.string.verve_buds_300_negro);
                    color_four_name.setText(R.string.verve_buds_300_storm_green);
                    color_one.setImageResource(R.drawable.verve_buds_300_color_one);
                    color_two.setImageResource(R.drawable.verve_buds_300_color_two);
                    color_three.setImageResource(R.drawable.verve_buds_300_color_three);
                    color_four.setImageResource(R.drawable.verve_buds_300_color_four);
                } else if (mProduct instanceof Squads300Product) {
                    color_one_name.setText(R.string.drake_squads_300_dark_grey);
                    color_two_name.setText(R.string.drake_squads_300_dark_grey_2);
                    color_one.setImageResource(R.drawable.drake_squads_300_1);
                    color_two.setImageResource(R.drawable.drake_squads_300_2);
                }
            }

            // The option for colorType 1 takes each product's first label, the same string shown
            // in color_one_name. For example, a SphereProduct is named with sphere_black.
            dialogView.findViewById(2131297267).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    device.slowBundle.colorType = 1;

                    if (mProduct != null) {
                        if (mProduct instanceof VerveMePlusProduct) {

                            device.friendlyName = context.getString(R.string.verve_me_plus_grey);
                        } else if (mProduct instanceof SphereProduct) {
                            device.friendlyName = context.getString(R.string.sphere_black);
                        } else if (mProduct instanceof SphereHeadPhonesProduct) {
                            device.friendlyName = context.getString(R.string.sphere_black_headphns);
                        } else if (mProduct instanceof SpherePlusProduct) {
                            device.friendlyName = context.getString(R.string.sphere_charcoal_grey);
                        } else if (mProduct instanceof SpherePlusHeadPhonesProduct) {
                            device.friendlyName = context.getString(R.string.sphere_plus_agate_grey);
                        } else if (mProduct instanceof VerveBuds500Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_500_black);
                        } else if (mProduct instanceof VerveBuds400Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_400_slate_grey);
                        } else if (mProduct instanceof VerveBuds200Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_200_black_bg);
                        } else if (mProduct instanceof VerveBuds300Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_300_grey_bg);
                        } else if (mProduct instanceof Squads300Product) {
                            device.friendlyName = context.getString(R.string.drake_squads_300_dark_grey);
                        }

                    }
                    // The device is saved before the dialog closes. The refresh waits 1000 ms on
                    // the main handler, and notifyDataSetChanged then rebuilds every page because
                    // getItemPosition returns POSITION_NONE.
                    device.save(context);
                    mAlertDialog.dismiss();
                    selectViewClass = null;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            });

            // The option for colorType 2 takes each product's second label, as in color_two_name.
            dialogView.findViewById(2131297266).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    device.slowBundle.colorType = 2;

                    if (mProduct != null) {
                        if (mProduct instanceof VerveMePlusProduct) {

                            device.friendlyName = context.getString(R.string.verve_me_plus_black);
                        } else if (mProduct instanceof SphereProduct) {
                            device.friendlyName = context.getString(R.string.sphere_grey);
                        } else if (mProduct instanceof SphereHeadPhonesProduct) {
                            device.friendlyName = context.getString(R.string.sphere_grey_headphns);
                        } else if (mProduct instanceof SpherePlusProduct) {
                            device.friendlyName = context.getString(R.string.sphere_dark_charcoal);
                        } else if (mProduct instanceof SpherePlusHeadPhonesProduct) {
                            device.friendlyName = context.getString(R.string.sphere_plus_black_pearl);
                        } else if (mProduct instanceof VerveBuds500Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_500_graphite_yellow);
                        } else if (mProduct instanceof VerveBuds400Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_400_caramel_cream);
                        } else if (mProduct instanceof VerveBuds200Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_200_orange);
                        } else if (mProduct instanceof VerveBuds300Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_300_grey_bg_2);
                        } else if (mProduct instanceof Squads300Product) {
                            device.friendlyName = context.getString(R.string.drake_squads_300_dark_grey_2);
                        }
                    }
                    device.save(context);
                    mAlertDialog.dismiss();
                    selectViewClass = null;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            });

            // The first_row view is itself the option for colorType 3. Only VerveBuds400,
            // VerveBuds200 and VerveBuds300 get a new name; any other product keeps its friendly
            // name but still saves type 3.
            dialogView.findViewById(R.id.first_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    device.slowBundle.colorType = 3;

                    if (mProduct != null) {
                        if (mProduct instanceof VerveBuds400Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_400_powder_pink);
                        } else if (mProduct instanceof VerveBuds200Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_200_grey_bg);
                        } else if (mProduct instanceof VerveBuds300Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_300_negro);
                        }
                    }
                    device.save(context);
                    mAlertDialog.dismiss();
                    selectViewClass = null;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            });

            // The second_row view is the option for colorType 4, and only VerveBuds300 gets a new
            // name from it.
            dialogView.findViewById(R.id.second_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    device.slowBundle.colorType = 4;

                    if (mProduct != null) {
                        if (mProduct instanceof VerveBuds300Product) {
                            device.friendlyName = context.getString(R.string.verve_buds_300_storm_green);
                        }
                    }

                    device.save(context);
                    mAlertDialog.dismiss();
                    selectViewClass = null;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
            });

            builder.setView(dialogView);
            builder.setCancelable(false);
            mAlertDialog = builder.create();
            // The dialog window is widened to the full screen width before it is shown.
            mAlertDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void show() {
            if (mAlertDialog != null)
                mAlertDialog.show();
        }
    }

    /**
     * Shows the SonicBoostAdapter presets in a grid, inside a non-cancelable dialog. Choosing a
     * preset stores it as the device's colorType and friendly name.
     */
    private class SelectSonicBoostDeviceColor {
        private AlertDialog mSonicBoostDialog;


        public SelectSonicBoostDeviceColor(final Context context, final Device<?> device) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.dialog_sonic_boost, null);
            GridView userPresetGridView = (GridView) dialogView
                    .findViewById(R.id.user_preset_grid);
            if (mProduct != null) {
                SonicBoostAdapter adapter = new SonicBoostAdapter(getActivity());
                userPresetGridView.setAdapter(adapter);
                userPresetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Grid positions start at 0 and colorType at 1. Position 0 gives type 1
                        // (bass), 2 gives type 3 (music) and 4 gives type 5 (video call). A
                        // position past 4 sets the type but keeps the old friendly name.
                        device.slowBundle.colorType = position + 1;

                        if (device.slowBundle.colorType == 1) {
                            device.friendlyName = context.getString(R.string.super_loud_bass);
                        } else if (device.slowBundle.colorType == 2) {
                            device.friendlyName = context.getString(R.string.super_loud_treble);
                        } else if (device.slowBundle.colorType == 3) {
                            device.friendlyName = context.getString(R.string.best_for_music);
                        } else if (device.slowBundle.colorType == 4) {
                            device.friendlyName = context.getString(R.string.best_for_gaming);
                        } else if (device.slowBundle.colorType == 5) {
                            device.friendlyName = context.getString(R.string.best_for_video_call);
                        }

                        // After the choice, the pending field is cleared and the pages refresh
                        // after one second, as in the other colour dialog.
                        mSonicBoostDialog.dismiss();
                        device.save(context);
                        selectSonicBoostDeviceColor = null;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPagerAdapter.notifyDataSetChanged();
                            }
                        }, 1000);
                    }
                });
            }
            builder.setView(dialogView);
            builder.setCancelable(false);
            mSonicBoostDialog = builder.create();
            mSonicBoostDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void show() {
            if (mSonicBoostDialog != null)
                mSonicBoostDialog.show();
        }
    }

    /**
     * Page fragments are built from the shared cursor, one per device, and their count is
     * mNumDevices. It also receives goToDetail from each page.
     */
    private class ScreenSlidePagerAdapter extends
            FragmentStatePagerAdapter implements ScreenSlidePageFragment.ScreenSlidePageListener {

        /**
         * Live page fragments keyed by position. instantiateItem adds them and destroyItem removes
         * them.
         */
        SparseArray<ScreenSlidePageFragment> mFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getDevice moves mCursor, so creating a page changes the position that
            // updateDeviceDescription also relies on.
            return ScreenSlidePageFragment.create(getDevice(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScreenSlidePageFragment fragment = (ScreenSlidePageFragment) super
                    .instantiateItem(container, position);
            // The listener is set on every instantiation, including fragments the state adapter
            // restores, so taps on any page reach goToDetail.
            fragment.setListener(this);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void goToDetail(Device device,
                               View productImageView,
                               View profilePicView) {
            // Opening a detail screen ends any add attempt. The pair names match the transition
            // names set in onCreateView, and the product image name includes the device _id, so
            // each device's image is distinct.
            isAddingDevice = false;
            View topBgView = mFragmentView
                    .findViewById(R.id.top_background);
            View bottomBgView = mFragmentView
                    .findViewById(R.id.bottom_background);
            View headerView = mFragmentView
                    .findViewById(R.id.header_container);
            DeviceDetailActivity.doDeviceDetailFlow(
                    getActivity(), device,
                    Pair.create(productImageView,
                            "PRODUCT_IMAGE" + device._id),
                    Pair.create(topBgView, "TOP_BG"),
                    Pair.create(bottomBgView, "BOTTOM_BG"),
                    Pair.create(headerView, "HEADER_BG"));
        }

        /**
         * Each time the pager asks for the count, the activity title is also set back to the
         * action bar title.
         */
        @Override
        public int getCount() {
            ((LauncherActivity) getActivity()).setTitle(getResources()
                    .getString(R.string.action_bar_title), false, android.R.color.transparent);
            return mNumDevices;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages. That
            // is how a saved colour or name shows after the delayed refresh.
            return POSITION_NONE;
        }
    }

    // ----google assistant code--------------------------------------

    private String voiceAssistant;
    /**
     * macId and mbtDeviceName hold the device key and name chosen in onResume. They keep their
     * values between resumes.
     */
    private String macId;
    private String mbtDeviceName;

    /**
     * Starts listening through the voice manager with true. positiveAlexaListener calls this.
     */
    private void loginToAlexa() {
        HubbleAlexaManager.getInstance().startListening(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unbinding here pairs with the bind in onCreateView, so each new view binds afresh.
        super.onDestroyView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (getActivity() != null && mIsBound) {
                getActivity().unbindService(this);
                mIsBound = false;
            }

    }

    private boolean checkLocationPermission() {
        // Only fine location is checked, which is exactly what requestLocationPermission asks for
        // under request code 200.
        int fineLocationPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }
    }

    private boolean checkAudioPermission() {
        int micPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO);
        int writeExtPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both record-audio and write-external-storage must be granted. requestAudioPermission
        // asks for them in that order under code 222, and onRequestPermissionsResult reads the
        // results at indexes 0 and 1 in that order.
        return micPermission == PackageManager.PERMISSION_GRANTED && writeExtPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = true;
        // Code 200 is the location request and 222 the mic-plus-storage request. An empty
        // grantResults array does nothing for either.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0) {
                    permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // After a grant, the turn-on dialog appears if location is off. After a denial
                    // with a rationale available, ShowPermissionPopupActivity opens with type 200;
                    // otherwise a toast explains the need.
                    if (permissionGranted) {
                        Log.d(TAG, "onRequest  location permision DeviceGalleryNewUIFragment");
                        if ((!isLocationServiceOn())) {
                            showLocationTurnOnDialog();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Intent intent = new Intent(getActivity(), ShowPermissionPopupActivity.class);
                            intent.putExtra("PERMISSION_TYPE", 200);
                            startActivity(intent);
                        } else
                            Toast.makeText(getActivity(), R.string.location_access_needed_to_show_wi_fi_strength, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 222: {
                if (grantResults.length > 0) {
                    boolean micAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean storageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // The assistant starts only when both permissions are granted and a wired or
                    // A2DP route exists. Both granted with no headset falls into the denial
                    // branch. There the rationale checks return false for granted permissions, so
                    // the toast is shown.
                    if (micAccepted && storageAccepted
                            && (HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn() ||
                            HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn())) {
                        Log.d(TAG, "onRequest  Audio + mic permision DeviceGalleryNewUIFragment");
                        HubbleAlexaManager.getInstance().interruptAlexa(true);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The mic rationale is checked first and the storage rationale second.
                        // Either one opens the same popup, with type 222.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            Intent intent = new Intent(getActivity(), ShowPermissionPopupActivity.class);
                            intent.putExtra("PERMISSION_TYPE", 222);
                            startActivity(intent);
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent(getActivity(), ShowPermissionPopupActivity.class);
                                intent.putExtra("PERMISSION_TYPE", 222);
                                startActivity(intent);
                            } else
                                Toast.makeText(getActivity(), R.string.storage_and_audio_recording_access_needed_to_allow_use_alexa, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            break;
        }

    }

    /**
     * Runs the Alexa login, closes the dialog and clears mAlexaLoginDialog, so a later prompt
     * builds a new one.
     */
    DialogInterface.OnClickListener positiveAlexaListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            loginToAlexa();
            dialog.cancel();
            mAlexaLoginDialog = null;
        }


    };

    private void sendEvent(Context context, String macId, String btDeviceName, String eventType) {
        // The time zone's long display name in English, rather than its ID.
        String tz = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
        String productName = Constants.getProductName(btDeviceName);
        // Nothing is sent when the product name or MAC is empty, or when the product name contains
        // "AppVerveOnes".
        if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(macId)
                && !productName.contains("AppVerveOnes")) {
            Bundle args = new Bundle();

            args.putString("device_name", productName);
            args.putString("device_mac_id", macId);
            args.putString("device_product_id", AlexaProductID.getInstance().getProductID(btDeviceName));
            args.putString("system_time_zone", tz);
            // The configuration locale is turned into a string by concatenation.
            args.putString("system_locale", context.getResources().getConfiguration().locale + "");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Log.d(TAG, " Firebase Event bundle DeviceGalleryNewUiFragment=" + args + "EventType ==" + eventType);
            mFirebaseAnalytics.logEvent(eventType, args);
        }

    }

    /**
     * An empty voiceAssistant, or any value other than "google", interrupts Alexa with true.
     * "google" fetches the service's voice command and opens the Google assistant only when that
     * command is not empty.
     */
    private void invokeAlexaorGoogle() {
        if (TextUtils.isEmpty(voiceAssistant) || !voiceAssistant.equals("google")) {
            HubbleAlexaManager.getInstance().interruptAlexa(true);
        } else {
            String cmd = mVoiceService.getVoiceCommand();
            if (!TextUtils.isEmpty(cmd)) {
                mVoiceService.openDefaultGoogleAssistant(cmd);
            }
        }
    }
}
