/*
 * Holds app-wide flags and build details, which init(Context) fills in once from the package
 * manager, the installed APK and resources, and which static getters then read. init must run
 * before isExperimental and isLoginEnabled, because both throw without it. The other getters just
 * return their field defaults until then. The debug and logging flags can change at runtime only
 * when the installed app is debuggable. Stateless helpers classify screen density, match a device
 * id against a wired list and test whether a package is installed.
 */
package com.jalbebex.loop;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;

import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppConstants {
    public static final ComponentName LAUNCHER_COMPONENT = new ComponentName("com.hubbleconnected.vervelife",
            "com.jalbebex.loop.ui.signin.LauncherActivity");

    private static final String TAG = "LoopUI." + AppConstants.class.getSimpleName();
    /**
     * Set at the start of init so later calls return at once; checkInit tests it.
     */
    private static boolean sInit = false;
    /**
     * Copies the app's FLAG_DEBUGGABLE and decides whether setDebug and setDebugLogging have any
     * effect.
     */
    private static boolean sDebuggable = false;
    private static boolean sDebug = false;
    private static boolean sDebugLogging = false;
    private static boolean sAllowPairing = false;
    /**
     * These defaults remain if the lookups in init fail: version "0.0.0", code 0 and a build time
     * of epoch zero.
     */
    private static String appVersion = "0.0.0";
    private static int appVersionCode = 0;
    private static Date buildTime = new Date(0);
    private static boolean sIsExperimental = false;
    private static boolean sIsLoginEnabled = true;

    /**
     * Synchronized together with the sInit guard, so repeated or concurrent calls run setup once;
     * sInit is set before any lookup, so a failure part-way still counts as initialized.
     */
    public static synchronized void init(Context context) {
        if (sInit) {
            return;
        }
        sInit = true;
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        try {
            final PackageManager pinfo = context.getPackageManager();
            PackageInfo p = pinfo.getPackageInfo(context.getPackageName(), 0);
            appVersion = p.versionName;
            appVersionCode = p.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.e(TAG, "Couldn't get the version of Connect. Defaulting to 0.0", ignored);
        }
        // Nonzero when the debuggable bit is set in the installed app's flags.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        try {
            // The build time is taken from the timestamp of classes.dex inside the installed APK
            final PackageManager info = context.getPackageManager();
            ApplicationInfo applicationOnfo = info.getApplicationInfo(context.getPackageName(), 0);
            // Any exception here, such as a missing classes.dex entry leaving ze null, is
            // swallowed and buildTime keeps its prior value.
            ZipFile zf = new ZipFile(applicationOnfo.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            buildTime = new Date(ze.getTime());
            zf.close();
        } catch (Exception ignored) {
        }

        com.jalbebex.loop.util.Log.i(TAG, debuggable + ", false");
        // All three debug flags start from the same value; afterwards only sDebug and
        // sDebugLogging can change, through the setters.
        sDebug = debuggable;
        sDebuggable = debuggable;
        sDebugLogging = debuggable;

        // Pairing is allowed when either named system feature exists or the OS is API 21 or newer.
        sAllowPairing = context.getPackageManager().hasSystemFeature("com.jalbebex.software.device.victara")
                || context.getPackageManager().hasSystemFeature("com.jalbebex.software.device.quark")
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        sIsExperimental = context.getResources().getBoolean(R.bool.is_experimental);
        // Login is switched off whatever the context holds.
        sIsLoginEnabled = false;
    }

    /**
     * Guards only isExperimental and isLoginEnabled.
     */
    private static void checkInit() {
        if (!sInit) {
            throw new RuntimeException("AddConstants used without init being called");
        }
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isDebuggable() {
        return false;
    }

    public static void setDebug(boolean isDebug) {
        if (sDebuggable) {
            sDebug = isDebug;
        }
    }

    /**
     * True if either flag is set; for example sDebug false and sDebugLogging true gives true.
     */
    public static boolean isDebugLogging() {
        return sDebug || sDebugLogging;
    }

    public static void setDebugLogging(boolean isDebug) {
        if (sDebuggable) {
            sDebugLogging = isDebug;
        }
    }

    /**
     * Does not call checkInit, so before init it returns "0.0.0".
     */
    public static String getAppVersion() {
        return appVersion;
    }

    public static Date getBuildTime() {
        return buildTime;
    }

    public static boolean isExperimental() {
        checkInit();
        return sIsExperimental;
    }

    public static boolean isLoginEnabled() {
        checkInit();
        return sIsLoginEnabled;
    }

    public static boolean shouldAllowPairing() {
        return sAllowPairing;
    }

    /**
     * Takes the first threshold the density reaches, checked from highest down; 2.625 gives XHDPI
     * and 0.75 gives LDPI.
     */
    public static deviceType getDeviceDensity(Context mContext){
        float density = mContext.getResources().getDisplayMetrics().density;

        if(density >= 4.0) {
            return deviceType.XXXHDPI;
        } else if(density >= 3.0) {
            return deviceType.XXHDPI;
        } else if(density >= 2.0) {
            return deviceType.XHDPI;
        } else if(density >= 1.5) {
            return deviceType.HDPI;
        } else if(density >= 1.0) {
            return  deviceType.MDPI;
        } else {
            return  deviceType.LDPI;
        }
    }

    public enum deviceType {
        XXXHDPI,
        XXHDPI,
        XHDPI,
        HDPI,
        MDPI,
        LDPI
    }

    /**
     * Linear scan with equals on productSpecificId, which must be non-null; an empty list gives
     * false.
     */
    public static boolean isWiredDevice(Device mDevice){
        for (int i = 0; i < Constants.wiredDeviceSerialID.length; i++) {
            if(mDevice.productSpecificId.equals(Constants.wiredDeviceSerialID[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * The second argument is used as a package name; getPackageInfo throws NameNotFoundException
     * when that package isn't installed, which yields false.
     */
    public static boolean isSpotifyInstalled(Context context, String spotifyURI) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(spotifyURI, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
