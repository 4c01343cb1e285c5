/*
 * Hosts a permission dialog with no layout of its own. The permission type comes from the
 * launching intent: 200 means location, and 222 means record audio plus external storage. Tapping
 * Allow calls requestPermissions with the same code. onRequestPermissionsResult then either
 * continues or shows the dialog again while a rationale is still allowed. It finishes with a toast
 * once the user has ticked "don't ask again". mPermissionPopupDialog holds whichever dialog is
 * showing, and onDestroy dismisses it.
 */
package com.jalbebex.loop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.ui.adddevice.AddDeviceActivity;
import com.jalbebex.loop.util.Log;

public class ShowPermissionPopupActivity extends AppCompatActivity {

/**
 * This is set on every show. It is cleared by any button and by onDestroy, so it holds at most one
 * live dialog.
 */
private AlertDialog mPermissionPopupDialog;


@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to 0. No case handles 0, so a blank dialog with no buttons and no way
        // to cancel is shown.
        int permissionType = getIntent().getIntExtra("PERMISSION_TYPE", 0);
        showPermissionDialog(permissionType);
}
@Override
protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed, so no window stays attached to
        // a finished activity.
        if (mPermissionPopupDialog != null && mPermissionPopupDialog.isShowing()) {
        mPermissionPopupDialog.dismiss();
        }
        mPermissionPopupDialog = null;
        super.onDestroy();
}
@Override
public void onRequestPermissionsResult ( int requestCode, String permissions[], int[] grantResults){
        switch (requestCode) {
        // Location result. On a grant, the add-device flow opens. On a denial that can still show
        // a rationale, the dialog is shown again. Otherwise a toast is shown and the activity
        // finishes.
        case 200:

        Log.d(TAG, "onRequest  location permision showPermissionPopupActivity");
        // An empty result array, as when the request is interrupted, leaves the activity open with
        // no dialog.
        if (grantResults.length > 0) {
        boolean locationCond = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (locationCond) {
        startActivity(new Intent(this, AddDeviceActivity.class));
        Toast.makeText(this, "Permission Granted, Now you can access Location.", Toast.LENGTH_SHORT).show();
        finish();
        } else {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        showPermissionDialog(200);
        } else {
        Log.d(TAG, "onRequest Record Audio user enable checkbox + click Deny + ShowPermissionPopupActivity");
        Toast.makeText(this, R.string.location_permission_need_to_add_verve, Toast.LENGTH_SHORT).show();
        finish();

        }
        }
        }
        }
        break;
        // Record-audio result. Both the record and the write grants must be present before audio
        // output is routed.
        case 222:
        Log.d(TAG, "onRequest Record Audio permision showPermissionPopupActivity");
        if (grantResults.length > 0) {
        boolean recordPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean writePermissionAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (recordPermissionAccepted && writePermissionAccepted) {
        SharedPreferences mPref = Util.getPreferences(getApplicationContext());
        // A Bluetooth A2DP device that matches the product check starts Alexa right away. A wired
        // headset is checked next, by the name stored in the preferences.
        if (HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn()
        && Constants.isVerveDevice(HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice())) {
        HubbleAlexaManager.getInstance().interruptAlexa(true);
        } else if (HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn()) {

        String wiredHeadSetNmae = mPref.getString("wired_headphones_name", null);
        // A missing name, or the generic "Wired HeadSet", shows the wired-headset alert. "Others"
        // is refused with a toast, and any other stored name starts Alexa.
        if (TextUtils.isEmpty(wiredHeadSetNmae)
        || wiredHeadSetNmae.equalsIgnoreCase("Wired HeadSet")) {
        Utils.showWiredHeadsetAlert(getApplicationContext());
        } else if (!TextUtils.isEmpty(wiredHeadSetNmae)
        && wiredHeadSetNmae.equalsIgnoreCase("Others")) {
        Toast.makeText(getApplicationContext(),
        R.string.wired_headset_not_authoriezed_to_access_alexa,
        Toast.LENGTH_SHORT).show();
        } else {
        HubbleAlexaManager.getInstance().interruptAlexa(true);
        }
        } else {
        // With neither kind of headset connected, the user is only told to connect one. The
        // activity still finishes below.
        Toast.makeText(getApplicationContext(),
        com.jalbebex.loop.plugininterface.R.string.please_connect_verve_btheadset,
        Toast.LENGTH_SHORT).show();
        }
        finish();
        } else {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // The dialog is shown again if a rationale is allowed for either permission. Only when
        // neither allows it does the activity fall back to the settings toast.
        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
        //User has denied from permission dialog
        showPermissionDialog(222);
        } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
        showPermissionDialog(222);
        }else {
        Log.d(TAG, "onRequest Record Audio user enable checkbox + click Deny + ShowPermissionPopupActivity");
        Toast.makeText(this, R.string.android_eight_grant_record_permission_from_settings, Toast.LENGTH_SHORT).show();
        finish();
        }
        }
        }
        }
        break;
        }

}
        /**
         * Allow handler for the audio dialog. It requests both permissions under code 222 so the
         * result reaches the matching case. Below API 23 nothing is requested, and the dialog just
         * closes.
         */
        DialogInterface.OnClickListener permissionPopupListener = new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
        222);
        }
        dialog.dismiss();
        mPermissionPopupDialog = null;

        }
        };
        /**
         * Allow handler for the location dialog. It requests fine location under code 200.
         */
        DialogInterface.OnClickListener locationPermissionListener = new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int
        which) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);

        }
        dialog.dismiss();
        mPermissionPopupDialog = null;

        }
        };
/**
 * Builds a fresh dialog each time from the verve_alert_dialog layout. Its title, description and
 * buttons are chosen by the request code. For both codes, Deny finishes the activity.
 */
private void showPermissionDialog(int requstCode) {

        Log.d(TAG, "mPermissionDialog " + requstCode);
        LayoutInflater li = getLayoutInflater();
        View mPermissionLayout = li.inflate(R.layout.verve_alert_dialog, null);
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(mPermissionLayout);
        TextView tv = (TextView) mPermissionLayout.findViewById(R.id.verve_alert_title);
        TextView tvDesc = (TextView) mPermissionLayout.findViewById(R.id.verve_alert_desc);
        if (requstCode == 200) {
        tv.setText(R.string.verve_need_location_permission);
        tvDesc.setText(R.string.verve_need_location_permission_description);
        db.setPositiveButton(R.string.allow, locationPermissionListener)
        .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mPermissionPopupDialog = null;
        finish();
        }
        });
        } else if (requstCode == 222) {

        tv.setText(R.string.verve_need_record_audio_permission);
        tvDesc.setText(R.string.verve_need_record_audio_permission_description);
        db.setPositiveButton(R.string.allow, permissionPopupListener).setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mPermissionPopupDialog = null;
        finish();
        }
        });
        }

        mPermissionPopupDialog = db.create();
        // Back presses and outside touches are blocked, so the dialog only leaves through Allow or
        // Deny.
        mPermissionPopupDialog.setCancelable(false);
        mPermissionPopupDialog.setCanceledOnTouchOutside(false);
        mPermissionPopupDialog.show();


        }
private static final String TAG = "LoopUI." + ShowPermissionPopupActivity.class.getSimpleName();
        }
