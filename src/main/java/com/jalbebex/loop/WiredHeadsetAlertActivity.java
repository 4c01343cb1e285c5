/*
 * Shows a list of wired headsets over the lock screen and records which product the user picks.
 * The picked product's id and name go into shared preferences as the current wired headset.
 * onCreate filters the plugin manager's supported products by id substrings into wiredHeadsetList,
 * which backs both the adapter and the click handler, so a row position means the same product in
 * both. Tapping a row marks any previously stored headset as disconnected, registers the chosen
 * one with setupRequired and updates a per-product token map kept as JSON. It then restarts the
 * launcher task or opens the Alexa login dialog, and restarts the Alexa downchannel. The ignore
 * button and the back key store an "others" entry when nothing is stored yet; a bound
 * VoiceService, once connected, supplies the login status read on click.
 */
package com.jalbebex.loop;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.common.BaseContext;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.HeadsetBrandAlertActivity;
import com.jalbebex.framework.voice.WiredHeadsetInfoActivity;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.service.VoiceService;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.ui.gallery.LoginAlexaDialogActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WiredHeadsetAlertActivity extends Activity implements ServiceConnection {
    /**
     * Log lines are tagged with WiredHeadsetInfoActivity's simple name rather than this class's,
     * so filter by that tag when reading them.
     */
    private static final String TAG = WiredHeadsetInfoActivity.class.getSimpleName();
    private List<Product> supportedProducts;
    /**
     * Rows in display order; the adapter holds this same list object, and the click handler treats
     * its last entry as a special case.
     */
    private List<Product> wiredHeadsetList;
    private ListView wiredList;
    private Button btnIgnore;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the bind
     * completes, so a tap before then reads no login status.
     */
    private VoiceService mVoiceService;
    private boolean mIsBound;
    private boolean mBindRequested;
    /**
     * Starts false and keeps its last value whenever mVoiceService is null at click time.
     */
    private boolean isHubbleLogin;

    /**
     * Static, so every instance in the process shares one preferences object and one editor; both
     * are created on the first onCreate and reused afterwards.
     */
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;

    /**
     * getView picks an entry by row position, so the order here must follow wiredHeadsetList's
     * order, and the list must not have more rows than this array has entries.
     */
    private int[] headsetImages = {2131231354, 2131231351, 2131231308, 2131231309, 2131231310, 2131231311, 2131231312,
            2131231313, 2131231314, 2131231315, 2131231316, 2131231317, 2131231275, 2131231276, 2131231279, 2131231277,
            2131231277, 2131231322, 2131231324, 2131231319, 2131231320, 2131231320, 2131231323, 2131231326, 2131231325,
            R.drawable.wired_headset
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on API 26 exactly is orientation left unspecified; every other level locks to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(2131492918);
        PluginManager pluginManager = PluginManager.get();
        turnScreenOn();
        wiredList = (ListView) findViewById(R.id.wired_headset_listview);
        if (mSharedPreferences == null) {
            mSharedPreferences = Util.getPreferences(getApplicationContext());
            mEditor = mSharedPreferences.edit();
        }
        // The voice service is bound only on Lollipop and later; below that mVoiceService stays
        // null and isHubbleLogin stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!mIsBound) {
                mBindRequested = bindService(new Intent(this, VoiceService.class), this, BIND_AUTO_CREATE);

            }
        }
        // Copied into a new list so the filter below reads a list independent of the one the
        // plugin manager returns.
        supportedProducts = new ArrayList<>(pluginManager.getSupportedProducts());

        wiredHeadsetList = new ArrayList<>();
        for (int i = 0; i < supportedProducts.size(); i++) {
            // contains matches substrings, so one id can match several patterns (an id containing
            // earbuds_metal_2 also matches earbuds_metal); the OR still adds each product at most
            // once, in supported-products order.
            if (supportedProducts.get(i).getId().contains("tech3_wired") ||
                    supportedProducts.get(i).getId().contains("squads300_wired") ||
                    supportedProducts.get(i).getId().contains("pace_100") ||
                    supportedProducts.get(i).getId().contains("pace_105") ||
                    supportedProducts.get(i).getId().contains("pace_106") ||
                    supportedProducts.get(i).getId().contains("pace_110") ||
                    supportedProducts.get(i).getId().contains("pace_115") ||
                    supportedProducts.get(i).getId().contains("pace_120") ||
                    supportedProducts.get(i).getId().contains("pace_125") ||
                    supportedProducts.get(i).getId().contains("pace_130") ||
                    supportedProducts.get(i).getId().contains("pace_145") ||
                    supportedProducts.get(i).getId().contains("pace_200") ||
                    supportedProducts.get(i).getId().contains("earbuds_2") ||
                    supportedProducts.get(i).getId().contains("earbuds_3") ||
                    supportedProducts.get(i).getId().contains("earbuds_sport") ||
                    supportedProducts.get(i).getId().contains("earbuds_metal") ||
                    supportedProducts.get(i).getId().contains("earbuds_metal_2") ||
                    supportedProducts.get(i).getId().contains("pulse_2") ||
                    supportedProducts.get(i).getId().contains("pulse_3") ||
                    supportedProducts.get(i).getId().contains("pulse_100") ||
                    supportedProducts.get(i).getId().contains("pulse_110") ||
                    supportedProducts.get(i).getId().contains("pulse_120") ||
                    supportedProducts.get(i).getId().contains("pulse_200_bass") ||
                    supportedProducts.get(i).getId().contains("pulse_max") ||
                    supportedProducts.get(i).getId().contains("pulse_3_max") ||
                    supportedProducts.get(i).getId().contains("others")) {
                wiredHeadsetList.add(supportedProducts.get(i));
            }
        }
        final WiredHeadsetAdapter wiredHeadsetAdapter = new WiredHeadsetAdapter(getApplicationContext(), wiredHeadsetList);
        wiredList.setAdapter(wiredHeadsetAdapter);
        wiredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row takes its own path: it opens the brand picker and stores that row's
                // id and name instead of registering a device here.
                if (position == wiredHeadsetList.size() - 1) {
                    String selectedWiredDevice = mSharedPreferences.getString("wired_headphones_macid", null);
                    String selectedWiredDeviceName = mSharedPreferences.getString("wired_headphones_name", null);
                    // When the stored name passes Constants.isVerveDevice, the stored headset is
                    // first marked disconnected, the same way the main path below retires a
                    // replaced headset.
                    if (!TextUtils.isEmpty(selectedWiredDeviceName) && Constants.isVerveDevice(selectedWiredDeviceName)) {
                        Bundle bundle = new Bundle();
                        Device device = PluginManager.get().getDeviceForProductSpecificId(selectedWiredDevice);
                        if (device != null) {
                            Product product = PluginManager.get().getProductForDevice(device);
                            if (product != null) {
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("discovery_action", "wired_headset_disconnected");
                                PluginManager.get().registerDeviceUpdate(product.getId(), bundle1);
                                bundle.putString("DEVICENAME", product.getFriendlyName(getApplicationContext()));
                                bundle.putBoolean("DISCONNECT", true);
                                Device device1 = product.registerDeviceInfo(getApplicationContext(), product.getId(), bundle);
                                device1.setupRequired = true;
                                device1.save(getApplicationContext(), "setup_required", "friendly_name");
                            }
                        }
                    }

                    Intent intent = new Intent(getApplicationContext(), HeadsetBrandAlertActivity.class);
                    startActivity(intent);
                    // Written after the brand picker is started but before finish; commit writes
                    // synchronously.
                    mEditor.putString("wired_headphones_macid", wiredHeadsetList.get(position).getId());
                    mEditor.putString("wired_headphones_name", wiredHeadsetList.get(position).getFriendlyName(getApplicationContext()));
                    mEditor.commit();
                    finish();
                    return;
                }
                HashMap<String, DeviceToken> deviceTokenHashMap;
                DeviceToken deviceToken;
                // The token map is a JSON object keyed by product id; a missing or empty string
                // starts an empty map.
                String deviceTokenMapJsonString = mSharedPreferences.getString("pref_device_tokens_map", "");
                Gson gson = new Gson();
                String friendlyName = wiredHeadsetList.get(position).getFriendlyName(getApplicationContext());
                String containerKey = wiredHeadsetList.get(position).getId();
                if (!TextUtils.isEmpty(deviceTokenMapJsonString)) {
                    Type type = new TypeToken<HashMap<String, DeviceToken>>() {
                    }.getType();
                    deviceTokenHashMap = gson.fromJson(deviceTokenMapJsonString, type);
                    deviceToken = deviceTokenHashMap.get(containerKey);
                    // A product with no saved token gets a new one named after the row and marked
                    // not_registered.
                    if (deviceToken == null) {
                        deviceToken = new DeviceToken();
                        deviceToken.setBtDeviceName(friendlyName);
                        deviceToken.setAmazonReg("not_registered");
                    }
                } else {
                    deviceTokenHashMap = new HashMap<>();
                    deviceToken = new DeviceToken();
                    deviceToken.setBtDeviceName(friendlyName);
                    deviceToken.setAmazonReg("not_registered");
                }
                String connectedWiredDevice = mSharedPreferences.getString("wired_headphones_macid", null);
                Log.d(TAG, "check connectedWiredDevice =" + connectedWiredDevice);
                Log.d(TAG, "check selectedWiredDevice =" + wiredHeadsetList.get(position).getId());
                // Only a different, real stored headset is retired: nothing stored, the same id as
                // the tapped row, or "others" all skip this. For example, a stored id that differs
                // from the tapped row's id gets a wired_headset_disconnected update and is
                // re-registered with DISCONNECT set.
                if (!TextUtils.isEmpty(connectedWiredDevice) && !connectedWiredDevice.equals(wiredHeadsetList.get(position).getId()) && !connectedWiredDevice.equals("others")) {
                    Bundle bundle = new Bundle();
                    Device device = PluginManager.get().getDeviceForProductSpecificId(connectedWiredDevice);
                    if (device != null) {
                        Product product = PluginManager.get().getProductForDevice(device);
                        if (product != null) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("discovery_action", "wired_headset_disconnected");
                            PluginManager.get().registerDeviceUpdate(product.getId(), bundle1);
                            bundle.putString("DEVICENAME", product.getFriendlyName(getApplicationContext()));
                            bundle.putBoolean("DISCONNECT", true);
                            Device device1 = product.registerDeviceInfo(getApplicationContext(), product.getId(), bundle);
                            device1.setupRequired = true;
                            device1.save(getApplicationContext(), "setup_required", "friendly_name");
                        }
                    }
                    Log.d(TAG, "check selectedWiredDevice =" + wiredHeadsetList.get(position).getId());

                }
                // The same Product as wiredHeadsetList.get(position), since the adapter wraps that
                // list.
                Product product = (Product) wiredList.getAdapter().getItem(position);
                Bundle bundle = new Bundle();
                bundle.putString("DEVICENAME", product.getFriendlyName(getApplicationContext()));
                // Registered under the product id. The save is deferred two seconds on a handler
                // for the click's thread, so it runs after finish() below has been called.
                Device device = product.registerDeviceInfo(getApplicationContext(), wiredHeadsetList.get(position).getId(), bundle);

                device.setupRequired = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        device.save(getApplicationContext(), "setup_required",
                                "friendly_name");
                    }
                }, 2000);

                // The name is refreshed even for tokens loaded from the map.
                deviceToken.setBtDeviceName(friendlyName);
                if (mVoiceService != null) {
                    isHubbleLogin = mVoiceService.getHubbleUserLoginStatus();
                }
                // When logged in, the token records that the login popup was shown.
                if (isHubbleLogin) {
                    deviceToken.setLoginPopupShowed(true);
                }

                // The whole map is serialized and written back, so tokens for other products are
                // kept.
                deviceTokenHashMap.put(containerKey, deviceToken);
                String json = gson.toJson(deviceTokenHashMap);
                mEditor.putString("pref_device_tokens_map", json).apply();

                // These keys are what the receiver, the ignore button and the back key read as the
                // current headset.
                mEditor.putString("wired_headphones_macid", containerKey).apply();
                mEditor.putString("wired_headphones_name", friendlyName).apply();

                mEditor.commit();
                Log.d(TAG, "  isHubbleLogin =" + isHubbleLogin);
                // If not logged in, the app's launcher task is restarted. If logged in but the
                // token is not in logged-in state, the Alexa login dialog opens. If logged in and
                // the token is logged in, nothing opens.
                if (!isHubbleLogin) {
                    startLauncherActivity(getApplicationContext());
                } else if (!deviceToken.isLoggedInState()) {
                    Intent loginAlexaIntent = new Intent(getApplicationContext(), LoginAlexaDialogActivity.class);
                    startActivity(loginAlexaIntent);


                }

                // The downchannel is closed now and restarted two seconds later through
                // HubbleAlexaManager.
                AlexaManager.getInstance(getApplicationContext(), "hubble_alexa").closeOpenDownchannel();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);
                    }
                }, 2000);


                // Reached on every row choice except the last row, which returned earlier.
                AlexaAlarmSharedPreferenceHelper.resetAlerts();

                finish();
            }
        });

        btnIgnore = findViewById(R.id.btnIgnore);
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored name, the "others" placeholder becomes the current headset. With
                // a stored real id, that headset is re-registered with setupRequired, but unlike
                // the disconnect path it gets no DISCONNECT flag or discovery update.
                String selectedWiredDeviceName = mSharedPreferences.getString("wired_headphones_name", null);
                String mAddress = mSharedPreferences.getString("wired_headphones_macid", null);

                if (TextUtils.isEmpty(selectedWiredDeviceName)) {
                    mEditor.putString("wired_headphones_name", "Others");
                    mEditor.putString("wired_headphones_macid", "others");
                    mEditor.commit();
                } else if (!TextUtils.isEmpty(mAddress) && !mAddress.equals("others")) {
                    Bundle bundle = new Bundle();
                    Device device = PluginManager.get().getDeviceForProductSpecificId(mAddress);
                    if (device != null) {
                        Product product = PluginManager.get().getProductForDevice(device);
                        if (product != null) {
                            bundle.putString("DEVICENAME", product.getFriendlyName(getApplicationContext()));
                            Device device1 = product.registerDeviceInfo(getApplicationContext(), product.getId(), bundle);
                            device1.setupRequired = true;
                            device1.save(getApplicationContext(), "setup_required",
                                    "friendly_name");
                        }
                    }
                }
                finish();
            }
        });


    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mVoiceService = ((VoiceService.MyBinder) service).getService();
        mIsBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mVoiceService = null;
        mIsBound = false;
    }

    @Override
    public void onBackPressed() {
        // super runs first and finishes the activity; the preferences work below matches the
        // ignore button, except the friendly name is read through BaseContext.
        super.onBackPressed();
        String selectedWiredDeviceName = mSharedPreferences.getString("wired_headphones_name", null);
        String mAddress = mSharedPreferences.getString("wired_headphones_macid", null);

        if (TextUtils.isEmpty(selectedWiredDeviceName)) {
            mEditor.putString("wired_headphones_name", "Others");
            mEditor.putString("wired_headphones_macid", "others");
            mEditor.commit();
        } else if (!TextUtils.isEmpty(mAddress) && !mAddress.equals("others")) {
            Bundle bundle = new Bundle();
            Device device = PluginManager.get().getDeviceForProductSpecificId(mAddress);
            if (device != null) {
                Product product = PluginManager.get().getProductForDevice(device);
                if (product != null) {
                    bundle.putString("DEVICENAME", product.getFriendlyName(BaseContext.getBaseContext()));
                    Device device1 = product.registerDeviceInfo(getApplicationContext(), product.getId(), bundle);
                    device1.setupRequired = true;
                    device1.save(getApplicationContext(), "setup_required",
                            "friendly_name");
                }
            }
        }

    }

    private void startLauncherActivity(Context context) {
        // makeRestartActivityTask builds an intent that clears the task and starts the launcher
        // activity as its new root.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent = Intent
                .makeRestartActivityTask(intent.getComponent());
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindService succeeded for this instance.
        if (mBindRequested) {
            unbindService(this);
        }
    }

    /**
     * The adapter keeps the list passed in without copying it, so changes to wiredHeadsetList show
     * on the next getView.
     */
    private class WiredHeadsetAdapter extends BaseAdapter {
        private Context mContext;
        private List<Product> wiredHeadset;
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return wiredHeadset.size();
        }

        @Override
        public Product getItem(int position) {
            return wiredHeadset.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public WiredHeadsetAdapter(Context context, List<Product> wiredHeadsetList) {
            this.mContext = context;
            wiredHeadset = wiredHeadsetList;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse the holder, and only the text and image are set again.
            if (convertView == null) {
                convertView = mInflater.inflate(com.jalbebex.framework.voice.R.layout.item_wired_headset, parent, false);
                holder = new ViewHolder();
                holder.deviceName = convertView.findViewById(com.jalbebex.framework.voice.R.id.wiredHeadsetName);
                holder.wiredHeadsetImage = convertView.findViewById(com.jalbebex.framework.voice.R.id.wiredImage);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.deviceName.setText(wiredHeadset.get(position).getFriendlyName(getApplicationContext()));
            holder.wiredHeadsetImage.setImageResource(headsetImages[position]);
            return convertView;
        }
    }

    static class ViewHolder {
        private TextView deviceName;
        private android.widget.ImageView wiredHeadsetImage;

    }

    /**
     * Turn the screen on when the display pops up, so you don't have to turn the
     * screen on manually when it is needed.
     */
    private void turnScreenOn() {
        // API 27 and later use the activity methods and ask the keyguard to dismiss; older levels
        // set the matching window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardMgr = (KeyguardManager)
                    getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardMgr != null) {
                keyguardMgr.requestDismissKeyguard(this, null);
            }
        } else {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
