/*
 * Opens a privacy policy screen. If any activity handles the custom privacy action, that activity
 * is launched; otherwise a web page is shown in WebViewActivity, or a no-data dialog when offline.
 * CheckinManager logs which path was taken.
 */
package com.jalbebex.loop.util;

import android.content.Context;
import android.content.Intent;

import com.jalbebex.loop.checkin.CheckinManager;

public class Privacy {

    static public void startPrivacyActivity(final Context context) {
        Intent privacyIntent = new Intent("com.jalbebex.intent.action.MOTOROLA_FULL_PRIVACY_POLICY");
        privacyIntent.putExtra("topic_id", "connect");
        // Counting resolvable activities first avoids startActivity throwing
        // ActivityNotFoundException when nothing handles the action.
        int numelems = context.getPackageManager().queryIntentActivities(privacyIntent, 0).size();

        if (numelems > 0) {
            context.startActivity(privacyIntent);
            CheckinManager.getInstance(context).logDeviceOp("PRIVACY_MOTO", null, "SUCCESS", 0L);
        } else {
            CheckinManager.getInstance(context).logDeviceOp("PRIVACY_NON_MOTO", null, "SUCCESS", 0L);
            // Both branches receive the same URL; the network check only chooses between loading
            // it and showing the offline dialog.
            if (WebViewActivity.isNetworkAvailable(context))
                WebViewActivity.startPrivacyActivity(context, "http://vendor.example/privacy");
            else
                WebViewActivity.showNoDataDialog(context, "http://vendor.example/privacy");
        }
    }

}
