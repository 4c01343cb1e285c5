/*
 * Builds a card that shows the device on a map with a last-seen time and, on first build, may
 * prompt the user about Google Play services or location settings. getCardContentsView inflates
 * the layout, hands the map container and time label to a MapAdapter, fills them through
 * updateContentView and then runs showDialogIfNeeded. When the default time zone's display name
 * matches either China Standard Time name, no view is built and later updates do nothing.
 * updateContentView relies on fields that getCardContentsView sets, so it must be called after it.
 */
package com.jalbebex.loop.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.GoogleService;
import com.jalbebex.loop.util.Log;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the device's location on a map together with the time it was last seen.
 */
public class DeviceDetailLocationCard extends BaseDeviceDetailCard  {
    public static final String TAG = "LoopUI." + DeviceDetailLocationCard.class.getSimpleName();
    protected View mCardView;
    /**
     * Copied into the adapter only when the view is built; see setPingEnabled.
     */
    private boolean mPingEnabled = false;
    /**
     * Kept so later prompts reuse one dialog instead of stacking new ones.
     */
    private AlertDialog mAlertDialog;
    private View mMapContainer;
    private MapAdapter mAdapter;
    private TextView titleLastSeen;
    private  RelativeLayout lastSeenStatus;
    /**
     * Constructs a new location card.
     * @param context
     */
    protected DeviceDetailLocationCard(Context context) {
        super(context);
        setType(CardType.INFO);
    }

    public static DeviceDetailLocationCard getInstance(Context context, int id){
        DeviceDetailLocationCard card = new DeviceDetailLocationCard(context);
        card.setId(id);
        return card;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        //Dont populate the location card if China is TimeZone.
        String timeZoneName = TimeZone.getDefault().getDisplayName();
        // Returning null here leaves mAdapter and titleLastSeen unset, which is why updateView
        // repeats the same time zone test before using them.
        if (timeZoneName.equalsIgnoreCase("China Standard Time") || timeZoneName.equalsIgnoreCase("中国标准时间"))
            return null;
        mCardView = getViewForLayout(inflater, R.layout.card_device_detail_location);
        mMapContainer = mCardView.findViewById(R.id.map_container);
        MapView mapView = (MapView)mMapContainer.findViewById(R.id.google_map);
        if (timeZoneName.equalsIgnoreCase("China Standard Time") || timeZoneName.equalsIgnoreCase("中国标准时间")){
            lastSeenStatus = (RelativeLayout)mCardView.findViewById(R.id.lastSeenStatus);
            lastSeenStatus.setVisibility(View.GONE);
            mMapContainer.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }
        titleLastSeen = (TextView)mCardView.findViewById(R.id.lastSeenTime);
        mAdapter = new MapAdapter(getContext());
        mAdapter.setPingEnabled(mPingEnabled);
        mAdapter.initView(mMapContainer,titleLastSeen,getDevice(),1,R.dimen.map_width);
        // Fills the map and time once right after building, before any dialog is shown.
        updateContentView(getDevice());
        showDialogIfNeeded();
        return mCardView;
    }
    private void updateLastKnownLocationTime() {
        Date lastSeenTime = null;
        Device<?> device = getDevice();
        // A connected device is treated as seen now; otherwise the stored last-seen date is used
        // only when the slow bundle holds a last-seen location. If neither applies, the label
        // keeps its previous text.
        if (device.connectionState == ConnectionState.CONNECTED) {
            lastSeenTime = new Date();
            Log.d(TAG, "New Location " + null);
        } else if (device != null && device.slowBundle != null && device.slowBundle.lastSeenLocation != null) {
            DeviceLocation lastSeenLocation = device.slowBundle.lastSeenLocation;
            lastSeenTime = device.lastSeenDate;
            Log.d(TAG, "Last Seen Location " + lastSeenLocation);
            Log.d(TAG, "Last Seen Time " + lastSeenTime);
        }
        if (lastSeenTime != null) {
            long clock = System.currentTimeMillis();
            long lastSeenInMillis = lastSeenTime.getTime();
            // Gaps under 1000 ms show just now; a 90,000 ms gap takes the relative branch,
            // formatted against the current clock in abbreviated form.
            if ((clock - lastSeenInMillis) < DateUtils.SECOND_IN_MILLIS) {
                //this is newly refreshed, so show just now instead of 1 sec ago.
                titleLastSeen.setText(mContext.getResources().getString(R.string.card_device_detail_location_just_now));
            } else {
                // A minimum resolution of 0 lets the span use the smallest unit that fits, such as
                // seconds or minutes.
                CharSequence when = DateUtils.getRelativeTimeSpanString(
                        lastSeenInMillis, clock, 0, DateUtils.FORMAT_ABBREV_RELATIVE);
                titleLastSeen.setText(when);
            }
        }
    }
    
    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        updateView(device);
    }


    private void updateView(Device device){
        String timeZoneName = TimeZone.getDefault().getDisplayName();
        if (timeZoneName.equalsIgnoreCase("China Standard Time") || timeZoneName.equalsIgnoreCase("中国标准时间"))
            return ;
        mAdapter.updateView(mMapContainer, device, R.dimen.map_width);
        updateLastKnownLocationTime();
    }

    /**
     * would be called before getting the card view.
     * @param pingEnabled
     */
    public void setPingEnabled(boolean pingEnabled) {
        // Only read in getCardContentsView, so it must be set before the view is built; later
        // calls do not reach an existing adapter.
        mPingEnabled = pingEnabled;
    }


    private void turnOnLocation() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because mContext may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //noinspection ConstantConditions
        mContext.startActivity(intent);
    }

    protected boolean isLocationServiceOn() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so this is true when either GPS or
        // network is on.
        List<String> providers = manager.getProviders(true);
        //we are only supporting location based on gps or wifi/network.
        return providers != null && (providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER));
    }

    protected boolean isLocationServiceHighPrecisionOn() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Requires both GPS and network to be enabled, so it is stricter than isLocationServiceOn.
        List<String> providers = manager.getProviders(true);
        //we are not supporting modes other than high precision.
        return providers != null && (providers.contains(LocationManager.GPS_PROVIDER) && providers.contains(LocationManager.NETWORK_PROVIDER));
    }

    protected void showDialogIfNeeded() {
        boolean isGooglePlayServiceInstalled = GoogleService.isGooglePlayServiceInstalled(getContext());
        // An upgrade is suggested only when Play services is installed and reports it needs an
        // update; a missing install falls through to the location check.
        boolean needUpgrade = isGooglePlayServiceInstalled && GoogleService.isGooglePlayServiceNeedUpdate(getContext());
        if (needUpgrade) {
            showErrorDialog(R.string.card_location_dialog_play_title, R.string.card_location_dialog_play_content, R.string.card_location_dialog_play_action, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Tries the Play Store app's market URI first and falls back to the web store page
                // when no app handles that scheme.
                try {
                  Intent intent = new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse("market://details?id=com.google.android.gms"));
                  mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException anfe) {
                  Intent intent = new Intent(
                          Intent.ACTION_VIEW,
                          Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                  mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                dialog.cancel();
              }
            });
        } else {
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              turnOnLocation();
              dialog.cancel();
            }
          };
          int neutralAction = R.string.card_location_dialog_location_action;
          boolean locationOn = isLocationServiceOn();
          // Since high precision implies location on, the prompt appears unless both GPS and
          // network providers are enabled.
          if(!locationOn || !isLocationServiceHighPrecisionOn())
              showErrorDialog(R.string.card_location_dialog_locservice_title, R.string.card_location_dialog_locservice_content, R.string.button_not_now,neutralAction, listener);
        }
    }

    private void showErrorDialog(int title, int message, int buttonText, DialogInterface.OnClickListener listener) {
        // Uses the platform cancel label for the negative button.
        showErrorDialog(title, message, android.R.string.cancel, buttonText, listener);
    }

    private void showErrorDialog(int title, int message, int cancelButtonText, int buttonText, DialogInterface.OnClickListener listener) {
        // The cast requires the card view to have been inflated with an Activity context.
        Activity activity = (Activity) mCardView.getContext();
        //If the activity is dieing(not saved on disk) or dies, ignore.
        if(activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }
        // On reuse, only the title, message and positive button change; the negative button keeps
        // the label and handler from when the dialog was first built.
        if(mAlertDialog !=null) {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(activity.getResources().getString(message));
            mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(buttonText), listener);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message).setPositiveButton(buttonText,listener).setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // cancel the dialog.
                    dialog.cancel();
                }
            });
            mAlertDialog = builder.create();
        }
        // Runs on both paths, so a reused dialog is shown again with its new content.
        mAlertDialog.show();
    }
}
