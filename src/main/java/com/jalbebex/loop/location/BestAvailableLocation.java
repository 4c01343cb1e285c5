/*
 * Supplies the device's last known position through the fused location API of Google Play
 * services, behind the LocationProvider interface. A single instance is built by getInstance from
 * the application context. Its constructor creates a GoogleApiClient and starts connecting at
 * once. The client reports back through onConnected and onConnectionFailed, which set the flag
 * that isConnected returns. getLastLocation checks the client's own connection state rather than
 * that flag, and returns null while disconnected. The LocationListener callbacks have empty
 * bodies, so this class handles no continuous updates.
 */
package com.jalbebex.loop.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.util.Log;

import java.util.TimeZone;

public class BestAvailableLocation implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationProvider {

    /**
     * Created lazily by getInstance and never cleared in this class, so later calls ignore their
     * context argument.
     */
    private static BestAvailableLocation sInstance = null;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set true by onConnected and false by onConnectionFailed; nothing else in this class changes
     * it.
     */
    private boolean isConnected;

    private static final String TAG = "LoopUI." + BestAvailableLocation.class.getSimpleName();

    private BestAvailableLocation(Context context) {
        mContext = context;
        mGoogleApiClient = new GoogleApiClient
                .Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        } else {
            Log.e(TAG, "Google client is null");
        }
    }

    /**
     * Get the singleton instance for Location provider.
     * Google Location Services is used to get the best available location from the device.
     *
     * @param context An instance of the context used to build the Google API client.
     * @return An instance of Location provider
     */
    public static synchronized BestAvailableLocation getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so the singleton does not keep an Activity alive
            // after that Activity is destroyed.
            sInstance = new BestAvailableLocation(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts another connection attempt, for example after a failure; the constructor already made
     * the first attempt.
     */
    @Override
    public void connect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    // No location is returned when the default time zone is "China Standard Time".
    // For any other time zone the Google API is queried as normal.
    @Override
    public DeviceLocation getLastLocation() {
        String sourceZone = TimeZone.getDefault().getDisplayName();
        if (sourceZone.equalsIgnoreCase("China Standard Time") || sourceZone.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4")) {
            return null;
        }
        // Checks the client itself rather than the isConnected field, so the answer follows the
        // client's current state.
        if(mGoogleApiClient.isConnected()){
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Log.d(TAG, "New location " + location);
            return DeviceLocation.createFromLocation(location);
        }else {
            Log.e(TAG, "mGoogleApiClient is disconnected");
            return null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google client onConnected ");
        isConnected = true;
        LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Google client onConnectionSuspended ");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "Google client onConnectionFailed ");
        isConnected = false;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
