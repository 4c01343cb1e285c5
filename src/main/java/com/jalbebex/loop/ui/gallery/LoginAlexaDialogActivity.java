/*
 * Hosts a voice-assistant login prompt as a modal `AlertDialog` in an otherwise empty activity.
 * `onCreate` fixes the orientation, loads the shared preferences and shows the dialog. The
 * positive button checks the stored name of the current audio device: a recognised device triggers
 * `interruptAlexa`, and anything else shows a toast. Every button ends by finishing the activity.
 * Back presses that reach the activity are ignored, and a cancelled dialog also finishes it.
 */
package com.jalbebex.loop.ui.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.plugininterface.R;

import java.util.Locale;
import java.util.TimeZone;

public class LoginAlexaDialogActivity extends Activity {
    /**
     * Cleared by each button handler and dismissed in `onDestroy` if it is still set.
     */
    private AlertDialog mAlexaLoginDialog;
    /**
     * Assigned in `onCreate` before the dialog is shown, so the positive listener can read it.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e("LoginAlexaDialog", "onCreate - LoginAlexaDialogActivity");
        // Only on API level 26 exactly is orientation left unspecified; every other level is
        // forced to portrait.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
       else
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mSharedPreferences = Util.getPreferences(getApplicationContext());
        showAmazonLoginDialog();

    }

    private void showAmazonLoginDialog() {

        // Passing `false` for daylight asks for the standard-time name even while daylight saving
        // is in effect.
        String currentTimeZone = (TimeZone.getDefault()).getDisplayName(false, TimeZone.LONG, Locale.US);

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginAlexaDialogActivity.this, 2131886082);
        builder.setTitle(2131820647);
        builder.setPositiveButton(2131821418, positiveAlexaListener);
        // Compares the default time zone's display name, in US English, with the literal.
        // A match gets a different message and a negative button that opens a start screen before
        // finishing.
        if(!currentTimeZone.equalsIgnoreCase("India Standard Time")) {
            builder.setMessage(2131820648);
            // The plain negative button closes the dialog and ends the activity without any other
            // action.
            builder.setNegativeButton(2131820913, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mAlexaLoginDialog = null;
                    finish();
                }
            });
        } else {
            builder.setMessage(2131820649);
            builder.setNegativeButton(com.jalbebex.framework.voice.R.string.learn_more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.startAlexaStartActivity(getApplicationContext(), "launch_alexa_start_things_try");
                    dialog.dismiss();
                    mAlexaLoginDialog = null;
                    finish();
                }
            });
        }
        mAlexaLoginDialog = builder.create();
        // Outside taps do not cancel the dialog, but a cancel (for example from the back key while
        // the dialog has focus) still reaches the listener below and finishes the activity.
        mAlexaLoginDialog.setCanceledOnTouchOutside(false);
        mAlexaLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mAlexaLoginDialog.show();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // A dialog still showing when its activity is destroyed would keep a window attached to a
        // dead activity, so it is dismissed here.
        if (mAlexaLoginDialog != null) {
            mAlexaLoginDialog.dismiss();
            mAlexaLoginDialog = null;
        }
    }

    /**
     * A field initializer, so the listener exists before `onCreate`; it only reads
     * `mSharedPreferences` when clicked.
     */
    DialogInterface.OnClickListener positiveAlexaListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            String scanResult = null;
            // A wired headset takes priority, so the Bluetooth device name is read only when no
            // wired headset is on.
            if (HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn()) {
                scanResult = mSharedPreferences.getString("wired_headphones_name", null);
            } else {
                scanResult = mSharedPreferences.getString("bt_device_name", null);
            }
            // A missing or empty stored name, or one that `isVerveDevice` rejects, leads to the
            // toast instead of the interrupt.
            if (!TextUtils.isEmpty(scanResult) && Constants.isVerveDevice(scanResult)) {
                HubbleAlexaManager.getInstance().interruptAlexa(true);
            } else {
                Toast.makeText(getApplicationContext(), R.string.please_connect_verve_btheadset, Toast.LENGTH_SHORT).show();
            }
            // `cancel` also fires the cancel listener set in `showAmazonLoginDialog`, which calls
            // `finish` as well.
            dialog.cancel();
            mAlexaLoginDialog = null;
            finish();


        }
    };


}
