/*
 * Sets up process-wide state when the app starts and tracks whether any of its activities is on
 * screen. onCreate publishes the application context to several static holders, builds the
 * database config and wraps the default uncaught-exception handler. It also registers local and
 * system broadcast receivers, creates notification channels and records whether a loudness
 * enhancer effect exists. The lifecycle callbacks keep a map of started activities plus a
 * 10-second cool-down flag, which hasActiveActivity reads; when an activity starts with nothing
 * active, they ask the Bluetooth service for a heartbeat. AndroidModule, added through getModules,
 * supplies the services and managers that the dependency graph injects.
 */
package com.jalbebex.loop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braneno.kupoo.tool.util.ApplicationHelper;
import com.fizzbuzz.android.dagger.InjectingApplication;
import com.jalbebex.framework.common.BaseContext;
import com.jalbebex.framework.service.configuration.AppSDKConfiguration;
import com.jalbebex.framework.voice.HubbleVoice;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothManagerDelegate;
import com.jalbebex.loop.bluetooth.BluetoothReceiver;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.MiscPluginApplication;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.util.CommonContext;
import com.jalbebex.loop.util.LoopPreference;

import dagger.Provides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

import me.weishu.reflection.Reflection;

import org.xutils.DbManager;

public class LoopApplication extends InjectingApplication implements ActivityLifecycleCallbacks, ILoopAppHack {

    private static LoopApplication instance;
    /**
     * This handler is created during construction, on the thread that builds the application, so
     * cool-down runnables run on that thread's looper. Only onActivityStarted and
     * onActivityStopped post to it or clear it.
     */
    private Handler mActivityTracker = new Handler();
    private static final String TAG = "LoopUI." + LoopApplication.class.getSimpleName();

    private static BluetoothService sBluetoothService;
    /**
     * Maps each live activity to started (true) or stopped (false). Entries are removed on destroy
     * so finished activities are not held.
     */
    private static final HashMap<Activity, Boolean> activityStates = new HashMap<>();

    /**
     * Becomes true once 10 s pass after a stop with no start in between. It starts true, so a cold
     * launch counts as inactive.
     */
    private static boolean mActivitiesCooledDown = true;
    public static AppConstants.deviceType deviceType;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private static DbManager.DaoConfig daoConfig;

    /**
     * The application context for static callers; it is null until onCreate reaches setAppContext.
     */
    private static Context sAppContext;
    private NotificationReceiver mNotificationReceiver;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public static DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }

    /**
     * Iterates a copy of the map's values, so changes to the map during the loop do not affect it.
     * It returns true if any activity is started; otherwise it is true only while a cool-down is
     * pending. Example: after a stop at t = 0 with nothing else started, it stays true until the
     * runnable posted at t = 0 fires about 10,000 ms later.
     */
    public static boolean hasActiveActivity() {
        for (boolean value : new ArrayList<>(activityStates.values())) {
            if (value) {
                return true;
            }
        }

        return !mActivitiesCooledDown;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, which is before onCreate.
        Reflection.unseal(base);
    }

    public static Context getContext() {
        return sAppContext;
    }

    public static void setAppContext(Context appContext) {
        sAppContext = appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppConstants.init(this);
        BaseContext.setBaseContext(getApplicationContext());
        Log.d(TAG, "onCreate LoopApplication");

        this.registerActivityLifecycleCallbacks(this);

        // sAppContext is set before the exception handler and getLauncherIntent below, because
        // both read it. instance is set before ApplicationHelper.init, which receives it.
        LoopApplication.setAppContext(getApplicationContext());

        LoopApplication.instance = this;

        // Initialize the ApplicationHelper Tool
        ApplicationHelper.init(instance);

        // Database "drabenia_db" at version 1. The upgrade listener has an empty body, so raising
        // setDbVersion runs no migration code here.
        daoConfig = new DbManager.DaoConfig().setDbName("drabenia_db").setDbVersion(1)
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {

                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                    }
                });

        CommonContext.setCommonContext(getApplicationContext());
        // The previous default handler is kept so the wrapper can pass each crash on after
        // CheckinManager has logged it. The crash therefore still reaches whatever handler was
        // installed before.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CheckinManager.getInstance(sAppContext).logException(t, e, true);
                mDefaultHandler.uncaughtException(t, e);
            }
        });

        // The result is discarded. The call only ensures that PluginManager.get() has run before
        // the receivers and the plugin application are set up.
        PluginManager.get();
        registerLocalBroadcastReceivers();

        // getLauncherIntent builds its Intent on sAppContext, which is why setAppContext must come
        // before this call.
        MiscPluginApplication.getInstance().initialize(this, this.getLauncherIntent());

        // Notification channels exist only from API 26. Each creating method repeats the version
        // check, so it does nothing if called on an older version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            createNoificationChannelForAlarm();
            createNotificationChannelQ();
        }

        // Voice support and the wired-headset receiver are set up only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            HubbleVoice.initializeHubbleVoice(getApplicationContext());

            WiredReceiver broadcastReceiver = new WiredReceiver();
            // App-defined wired-headset actions and the headset plug. The receiver is registered on the application
            // context and is never unregistered here.
            IntentFilter intentFilter = new IntentFilter("com.jalbebex.loop.WiredReceiver.WIRED_HEADSET_ACTIONS");
            intentFilter.addAction("com.jalbebex.loop.WiredReceiver.ADD_WIRED_HEADSET");
            intentFilter.addAction(android.media.AudioManager.ACTION_HEADSET_PLUG);
            getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
        }

        // The density class is stored in a public static field for other code to read.
        LoopApplication.deviceType = AppConstants.getDeviceDensity(getApplicationContext());


        registerNotification();

        // The header values are a scheme name, an app identifier, a version string and the user
        // agent built by getUserAgentHeader.
        AppSDKConfiguration.getInstance(getApplicationContext()).setConfigurationHeader("basic",
                "com.hubbleconnected.vervelife", "2.00.83", getUserAgentHeader());


        // The action is given as a literal string. Any exception during registration is only
        // logged, so start-up continues without the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                IntentFilter filter = new IntentFilter(
                        "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
                registerReceiver(btBatteryLevelReceiver, filter);
            } catch (Exception ex) {
                Log.d(TAG, "Exception during btBatteryLevelReceiver =");
            }

        }

        // The preferences come from the voice utility class, and the editor is reused for the
        // loudness flag below.
        if(mSharedPreferences == null) {
            mSharedPreferences = Util.getPreferences(getApplicationContext());
            mEditor = mSharedPreferences.edit();
        }

        // Stores loudness_enhancer_supported = true at the first effect whose uuid or type equals
        // the loudness enhancer type, then stops searching. If no effect matches, nothing is
        // written, so any earlier stored value is kept. commit writes synchronously on this
        // thread.
        if(AudioEffect.queryEffects() != null && AudioEffect.queryEffects().length > 0) {
            for(AudioEffect.Descriptor effect : AudioEffect.queryEffects()) {
                if (effect.uuid.equals(LoudnessEnhancer.EFFECT_TYPE_LOUDNESS_ENHANCER) ||
                        effect.type.equals(LoudnessEnhancer.EFFECT_TYPE_LOUDNESS_ENHANCER)) {
                    mEditor.putBoolean("loudness_enhancer_supported", true);
                    mEditor.commit();
                    break;
                }
            }
        }

    }

    /**
     * Stores the battery level in product_pref under battery_value and, if a widget is added,
     * queues UpdateWidgetService work carrying the level. A missing extra yields -1, which skips
     * the stored value and the extra but still queues the widget update. Any exception is only
     * logged.
     */
    private BroadcastReceiver btBatteryLevelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")) {
                try {
                    // get the battery level
                    int batLvl = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
                    Log.d(TAG, "Bluetooth batterylevel = " + batLvl);
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
                            "product_pref", Context.MODE_PRIVATE).edit();
                    if (batLvl != -1) {
                        editor.putInt("battery_value", batLvl).commit();
                    }

                    if (DeviceList.getInstance().isWidgetAdded()) {
                        Intent batteryIntent = new Intent(getApplicationContext(), UpdateWidgetService.class);
                        if (batLvl != -1) {
                            batteryIntent.putExtra("battery_level", batLvl);
                        }
                        UpdateWidgetService.enqueueWork(getApplicationContext(), batteryIntent);
                        Log.d(TAG, " Bluetooth batterylevel = " + batLvl);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Exception in onReceive of btBatteryLevelReceiver");
                }
            }
        }
    };

    /**
     * Creates the default channel with low importance, a blue light and private lock-screen
     * visibility. Its visible name comes from a string resource.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("com.hubbleconnected.vervelife",
                    getResources().getString(2131821360), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * Creates a high-importance channel with a fixed name and a blue light.
     */
    private void createNotificationChannelQ() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel notificationChannel = new NotificationChannel("com.hubbleconnected.vervelife_q",
                    "AndroidQ", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            NotificationManager notificationManager = getApplicationContext()
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    private void createNoificationChannelForAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes mAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel("com.hubbleconnected.vervelife_alarm",
                    "Alarm", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() +"/raw/alarm_default"), mAudioAttributes);
            notificationChannel.setLightColor(Color.BLUE);

            NotificationManager notificationManager = getApplicationContext()
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    /**
     * Appends AndroidModule to the superclass's module list so that its bindings, registered by
     * the generated adapter, join the graph.
     */
    @Override
    protected List<Object> getModules() {
        List<Object> result = super.getModules();
        result.add(new AndroidModule(this));
        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {
        Log.v(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        // This check runs before the activity is recorded. So the heartbeat is sent only when
        // nothing was started and the cool-down had finished, that is, on a return from the
        // background rather than on a move between screens.
        if (!hasActiveActivity()) {
            Intent intent = new Intent();
            intent.setAction("com.jalbebex.loop.bluetoothservice.action.BLE_HEARTBEAT");
            intent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            startService(intent);
        }

        // Cancel any pending cool-down
        mActivityTracker.removeCallbacksAndMessages(null);
        // Passing null cleared every runnable queued on the handler, so a stop posted moments
        // earlier cannot set the flag back to cooled down after this start.
        mActivitiesCooledDown = false;
        activityStates.put(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        activityStates.put(activity, false);
        // Each stop posts its own runnable, and only a later start clears them. The runnable sets
        // the flag even if other activities are started, but those still make hasActiveActivity
        // true through the map.
        mActivityTracker.postDelayed(new Runnable() {

            @Override
            public void run() {
                mActivitiesCooledDown = true;
            }
        }, 10000);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing the entry drops the destroyed activity from the map; its stop has already
        // recorded it as false.
        activityStates.remove(activity);
    }

    private void registerLocalBroadcastReceivers() {
        // The receiver supplies its own filter. It is registered with the local broadcast manager,
        // so it only sees broadcasts sent within this process.
        BluetoothReceiver.Local receiver = new BluetoothReceiver.Local();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getFilter());
    }

    /**
     * A non-static inner class, so it can only be created with an enclosing LoopApplication, as
     * getModules does. library = true matches the flag passed by the generated adapter.
     */
    @dagger.Module(injects = {LoopApplication.class}, library = true)
    public class AndroidModule {

        private final LoopApplication mApplication;

        public AndroidModule(LoopApplication application) {
            mApplication = application;
        }

        // The graph calls each @Singleton method once and caches the result. provideCheckinManager
        // and providePluginManager lack the annotation, so they are called for every injection.
        @Provides
        @Singleton
        BluetoothAdapterDelegate provideBluetoothAdapter() {
            // getDefaultAdapter returns null on a device without Bluetooth, in which case the
            // delegate wraps null.
            return new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());
        }

        @Provides
        @Singleton
        BluetoothManagerDelegate provideBluetoothManager() {
            return new BluetoothManagerDelegate(
                    (BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE));
        }

        @Provides
        @Singleton
        AlarmManager provideAlarmManager() {
            return (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        }

        @Provides
        @Singleton
        LocalBroadcastManager provideLocalBroadcastManager() {
            return LocalBroadcastManager.getInstance(mApplication);
        }

        @Provides
        @Singleton
        LoopPreference provideLoopPrefs() {
            return LoopPreference.get();
        }

        @Provides
        CheckinManager provideCheckinManager() {
            return CheckinManager.getInstance(mApplication);
        }

        @Provides
        PluginManager providePluginManager() {
            return PluginManager.get();
        }
    }

    @Override
    public DeviceLocation getLocation() {
        return PluginManager.get().getLocation();
    }

    @Override
    public IBluetoothService getBluetoothService() {
        return sBluetoothService;
    }

    /**
     * A package-private setter; getBluetoothService returns null until it is called.
     */
    static void setBluetoothService(BluetoothService bluetoothService) {
        LoopApplication.sBluetoothService = bluetoothService;
    }

    @Override
    public Device<?> getDeviceForCursor(Cursor data) {
        return PluginManager.get().getDeviceForCursor(data);
    }

    /**
     * Built on sAppContext, so it works only after onCreate has set that context.
     */
    public Intent getLauncherIntent() {
        return new Intent(sAppContext, LauncherActivity.class);
    }

    /**
     * Sends three local actions to one NotificationReceiver. Nothing in this class unregisters it.
     */
    private void registerNotification() {
        mNotificationReceiver = new NotificationReceiver();
        IntentFilter mNotificationFilter = new IntentFilter();
        mNotificationFilter.addAction("notification_received");
        mNotificationFilter.addAction("registrationFailed");
        mNotificationFilter.addAction("registrationComplete");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, mNotificationFilter);
    }

    /**
     * Builds a string in the form appName/versionName/model, for example Name/1.0/ModelX. If the
     * package lookup fails, only the app name is returned.
     */
    public String getUserAgentHeader() {
        String userAgent = getString(R.string.app_name);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            userAgent += "/" + pInfo.versionName + "/" + android.os.Build.MODEL;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(TAG, "NameNotFoundException  : " + ex.getMessage());
        }
        return userAgent;
    }
}
