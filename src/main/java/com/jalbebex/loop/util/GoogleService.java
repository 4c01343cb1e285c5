/*
 * Checks Google Play services on the device: whether its package is installed, and whether the
 * installed version reports that it needs an update.
 */
package com.jalbebex.loop.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleService {
    public static final String TAG = "LoopUI." + GoogleService.class.getSimpleName();

    /**
     * Returns false only when the package manager throws NameNotFoundException for the name; flags
     * 0 asks for no extra package detail.
     */
    final static boolean isPackageInstalled(Context context, String packagename) {
        boolean isPackageInstalled = true;
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            isPackageInstalled = false;
        }

        return isPackageInstalled;
    }

    public final static boolean isGooglePlayServiceInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.gms");
    }

    public final static boolean isGooglePlayServiceNeedUpdate(Context context) {
        int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Every other status, including services missing or disabled, yields false, so true means
        // the services are present but out of date.
        if(googlePlay == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Log.d(TAG, "Google play services need upgrade");
            return true;
        }

        return false;
    }

}
