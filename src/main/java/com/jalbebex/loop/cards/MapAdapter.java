/*
 * Drives a device's location card. initView sizes the map frame to the card width, starts a Google
 * MapView asynchronously while a static image is shown, and makes an overlay open an external map
 * app at the last known location. updateView picks a location (the phone's current location when
 * the device is connected, otherwise the device's stored last-seen location), updates the "last
 * seen" text, and then either shows an error image or moves a marker and the camera. Until
 * onMapReady stores the map, updateGoogleMapLocation falls back to the error overlay.
 * mLastLocation and newLocation are shared between updateView, onMapReady and the overlay click.
 */
package com.jalbebex.loop.cards;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalbebex.loop.ILoopAppHack;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MapAdapter implements OnMapReadyCallback {

    protected Device mDevice;
    protected Context mContext;
    public static final String TAG = "LoopUI." + MapAdapter.class.getSimpleName();
    private DeviceLocation mLastLocation;
    private boolean mIsInChina = false;
    private boolean mIsMapClickable = true;
    private boolean mIsErrorMapShown = false;
    private ConnectionState mLastConnectivity;
    private boolean mPingEnabled = false;
    private boolean mIsPinging = false;
    private View mMapContainer;
    boolean isFirstLoc = true;
    private GoogleMap googleMap;
    private MapView mMapView;
    private DeviceLocation newLocation = null;
    private ImageView staticMap;
    private TextView titleLastSeen;

    public MapAdapter(Context context){
        this.mContext = context;
        mLastLocation = new DeviceLocation();
        // The application object must implement ILoopAppHack, or this cast throws.
        DeviceLocation location = ((ILoopAppHack) mContext.getApplicationContext()).getLocation();
        if (location != null) {
            // The background lookup only logs the country name it finds; nothing else uses the
            // result.
            new GetCountryNameTask(mContext).execute(location);
        }

        try {
            // getDisplayName uses the default locale, which is why both the English and the
            // Chinese spelling of the zone name are checked. In that zone Maps is not initialized
            // at all.
            String tz = TimeZone.getDefault().getDisplayName();
            if (!(tz.equalsIgnoreCase("China Standard Time")) && !(tz.equalsIgnoreCase("中国标准时间"))) {
                // initialize returns a status code, which is kept so the background task can log
                // it later.
                mGoogleServiceStatus = MapsInitializer.initialize(mContext.getApplicationContext());
                if (mGoogleServiceStatus == ConnectionResult.SUCCESS) {
                    mIsInChina = false;
                }
                Log.d(TAG, "Google service status:- " + mGoogleServiceStatus);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initiaze google map service");
            e.printStackTrace();
        }
    }

    /**
     * This field is written in the constructor and read by GetCountryNameTask on its background
     * thread.
     */
    private int mGoogleServiceStatus;

    /**
     * Asks the Geocoder for one address in English and returns its country name. It returns null
     * when no Geocoder is present, when the lookup throws IOException, or when there are no
     * results. The lookup blocks, which is why it is called from doInBackground.
     */
    protected static String getCountryName(Context context, double latitude, double longitude) {
        String countryName = null;
        if (Geocoder.isPresent()) {
            Geocoder gcd = new Geocoder(context,
                    Locale.ENGLISH);
            List<Address> iplocation = null;
            try {
                iplocation = gcd
                        .getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                String exception = e.toString();
                Log.e(TAG, exception);
            }
            if (iplocation != null && !iplocation.isEmpty()) {
                Address current = iplocation.get(0);
                countryName = current.getCountryName();
            }
        } else {
            Log.e(TAG, "GeoCoder is not present");
        }
        return countryName;
    }

    protected class GetCountryNameTask extends AsyncTask<DeviceLocation, Void, String> {
        private Context mContext;
        public GetCountryNameTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(DeviceLocation... locations) {
            // There are up to three passes over all the given locations, and the first non-null
            // country wins. With one location, that means at most three geocoder calls.
            for (int retry = 0; retry < 3; retry++) {
                for (DeviceLocation location : locations) {
                    String country = getCountryName(mContext, location.latitude, location.longitude);
                    if (country != null) {
                        return country;
                    }
                }
            }
            // For these listed status values, only an extra log line is written; the task still
            // returns null.
            if (mGoogleServiceStatus == 16 || mGoogleServiceStatus == 8 || mGoogleServiceStatus == 3 || mGoogleServiceStatus == 9 || mGoogleServiceStatus == 1) {
                Log.d(TAG, "Google service is not available with status :- " + mGoogleServiceStatus);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "COUNTRY NAME " + result);
        }
    }

    /**
     * Sizes the map frame. The card width is the screen width divided by maxCards, minus maxCards
     * times the horizontal margin. The height is then scaled by that width over the ninetyPercent
     * dimension. For example, with a 1080 px screen, one card, a 48 margin, a map_height of 600
     * and a width of 960: 1080 minus 48 gives 1032, and 600 times 1032 divided by 960 gives 645.
     * maxCards must be at least 1, because zero throws ArithmeticException.
     */
    public void initView(View container, TextView textView, Device device, int maxCards, int ninetyPercent) {
        final TimeZone tz = TimeZone.getDefault();
        if (tz.getDisplayName().equalsIgnoreCase("China Standard Time") || tz.getDisplayName().equalsIgnoreCase("中国标准时间")) {
            // This only ever sets the flag to true; it is never reset to false here.
            isChinaTimeZone = true;
        }
        mDevice = device;
        mMapContainer = container;
        // A stored last-seen location seeds mLastLocation, so the overlay click works before the
        // first updateView.
        if (mDevice.slowBundle.lastSeenLocation != null) {
            mLastLocation = mDevice.slowBundle.lastSeenLocation;
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        int cardMargin = maxCards *mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        deviceWidth = (deviceWidth / maxCards) - cardMargin;
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.map_height);
        int width = mContext.getResources().getDimensionPixelSize(ninetyPercent);
        this.titleLastSeen = textView;
        View frame = container.findViewById(R.id.map_frame);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        height = height * deviceWidth / width;
        params.height = height;
        frame.setLayoutParams(params);

        mMapView = (MapView) mMapContainer.findViewById(R.id.google_map);
        // MapView lifecycle calls are forwarded by hand here. The map view stays hidden, and the
        // static image shows, until updateGoogleMapLocation has a ready map.
        mMapView.getMapAsync(this);
        mMapView.onCreate(null);
        mMapView.onResume();
        mMapView.setVisibility(View.GONE);
        // static Map
        staticMap = (ImageView) mMapContainer.findViewById(R.id.map);
        staticMap.setVisibility(View.VISIBLE);
        mMapContainer.findViewById(R.id.map_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero in either coordinate counts as no location, so the click is ignored. A
                // device with a logical parent is labelled with the parent's friendly_name from
                // the provider, falling back to its own friendlyName if the parent has none.
                if (mIsMapClickable && mLastLocation != null
                        && mLastLocation.latitude != 0 && mLastLocation.longitude != 0) {
                    if (mDevice.hasLogicalParent()) {
                        ContentResolver cr = mContext.getContentResolver();
                        String pairedDeviceName = getFriendlyName(cr, device.parent_id);
                        if (pairedDeviceName != null) {
                            startMap(mLastLocation.latitude, mLastLocation.longitude, pairedDeviceName);
                        } else {
                            startMap(mLastLocation.latitude, mLastLocation.longitude, device.friendlyName);
                        }
                    } else {
                        startMap(mLastLocation.latitude, mLastLocation.longitude, device.friendlyName);
                    }
                }
            }
        });
    }

    public void updateView(View container, Device device, final int accentColor) {
        mDevice = device;
        mMapContainer = container;
        Date lastSeenDate = null;
        // When the device is not connected and has no stored location, newLocation keeps the value
        // from an earlier call, because it is a field and is not cleared here.
        if (mDevice.connectionState == ConnectionState.CONNECTED) {            
            newLocation = ((ILoopAppHack) mContext.getApplicationContext()).getLocation();
            
            // Zeroed coordinates make the overlay click ignore the stale location until a real one
            // arrives.
            if(newLocation == null){
            	//reset the values;
            	mLastLocation = new DeviceLocation();
            	mLastLocation.latitude = 0;
            	mLastLocation.longitude = 0;
            }
            
            lastSeenDate = new Date();
            Log.d(TAG, "New Location " + newLocation);
        } else if (mDevice != null && mDevice.slowBundle != null
                && mDevice.slowBundle.lastSeenLocation != null) {
            newLocation = mDevice.slowBundle.lastSeenLocation;
            lastSeenDate = mDevice.lastSeenDate;
        }

        // update for last seen
        if (lastSeenDate != null) {
            long currentTime = System.currentTimeMillis();
            long lastSeenLong = lastSeenDate.getTime();
            CharSequence timeZ;
            // Under one second shows the "just now" string; anything older is formatted as an
            // abbreviated relative time span.
            if (currentTime - lastSeenLong < DateUtils.SECOND_IN_MILLIS) {
                timeZ = mContext.getResources().getString(R.string.card_device_detail_location_just_now);
            } else {
                timeZ = DateUtils.getRelativeTimeSpanString(lastSeenLong,
                        currentTime, 0L, DateUtils.FORMAT_ABBREV_ALL);
            }
            titleLastSeen.setText(timeZ);
        }

        // Null, or zero in either coordinate, shows the error image, so a real location on the
        // equator or the prime meridian is also treated as missing.
        if (newLocation == null || newLocation.latitude == 0 || newLocation.longitude == 0) {
            // show error
            showMapWithError(true);
        } else if (newLocation.latitude == mLastLocation.latitude
                && newLocation.longitude == mLastLocation.longitude) {
            // An unchanged location still redraws the marker, which also shows the live map once
            // it has become ready.
            updateGoogleMapLocation(mLastLocation);
        } else {
            showMapWithError(false);
            mLastLocation = newLocation;
            mLastConnectivity = mDevice.connectionState;
            updateGoogleMapLocation(mLastLocation);
        }
    }

    protected boolean isChinaTimeZone = false;

    /**
     * The flag is always stored, but the button area only changes when initView has already set a
     * container that holds it.
     */
    public void setPingEnabled(boolean enabled) {
        mPingEnabled = enabled;
        if (mMapContainer != null) {
            View buttonArea = mMapContainer.findViewById(R.id.location_action_area);
            if (buttonArea != null) {
                buttonArea.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The error image is only set when staticMap exists, that is after initView; otherwise both
     * overlays are hidden even for an error. While pinging, the error text stays hidden.
     * Clickability is always the inverse of the error state.
     */
    private void showMapWithError(boolean isInError) {
        TextView errorMapTextView = (TextView) mMapContainer.findViewById(R.id.map_error_text_overlay);
        View errorMap = mMapContainer.findViewById(R.id.map_error_overlay);
        if (isInError && staticMap != null) {
            // set static map
            staticMap.setImageResource(R.drawable.staticmap_nolocation);
            if (!mIsPinging) {
                errorMapTextView.setVisibility(View.VISIBLE);
            }
            errorMap.setVisibility(View.VISIBLE);
        } else {
            errorMapTextView.setVisibility(View.GONE);
            errorMap.setVisibility(View.GONE);
        }
        mIsMapClickable = !isInError;
        mIsErrorMapShown = isInError;
    }

    /**
     * Without a ready map, this shows the error overlay. Otherwise it hides the static image,
     * shows the MapView, clears earlier markers, adds one red marker and animates the camera to
     * zoom 15 at the location.
     */
    private void updateGoogleMapLocation(DeviceLocation location) {
        GoogleMap map = googleMap;
        if (map != null) {
            showMapWithError(false);
            staticMap.setVisibility(View.GONE);
            mMapView.setVisibility(View.VISIBLE);
            LatLng position = new LatLng(location.latitude, location.longitude);
            Log.d(TAG, "Google Map :- location latitude " + position.latitude);
            Log.d(TAG, "Google Map :- location longitude " + position.longitude);
            MarkerOptions options = new MarkerOptions().position(new LatLng(location.latitude, location.longitude)).title("Hello Maps");
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            map.clear();
            map.addMarker(options);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.latitude, location.longitude))      // Sets the center of the map to latitude and longitude.
                    .zoom(15).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            showMapWithError(true);
        }
    }

    /**
     * For latitude 12.5, longitude 7.25 and name "Bag", the URI is
     * "geo:12.5,7.25?q=12.5,7.25(Bag)"; the name is not encoded. NEW_TASK lets this start from a
     * non-activity context, and any failure to launch is caught and logged.
     */
    private void startMap(double latitude, double longitude, String name) {
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q="
                + latitude + "," + longitude + "(" + name + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "No Activity to handle this action");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is drawn only if initView has set a container and the last chosen location has
        // non-zero coordinates. The marker is placed at mLastLocation, not at newLocation.
        this.googleMap = googleMap;
        if (mMapContainer != null && newLocation != null
                && newLocation.latitude != 0 && newLocation.longitude != 0) {
            updateGoogleMapLocation(mLastLocation);
        }
    }

    /**
     * Returns the friendly_name from the first row for this id, or null if the cursor is null or
     * empty. More than one row only logs a warning. getColumnIndexOrThrow throws
     * IllegalArgumentException if the column is absent, and the cursor is closed in every case.
     */
    public String getFriendlyName(ContentResolver cr, Long mDeviceId) {
        Cursor cursor = cr.query(DeviceContentProvider.DEVICES_ID_URI(mDeviceId), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 1) {
                    Log.w(TAG, "More than 1 device with id: " + mDeviceId);
                }
                return cursor.getString(cursor.getColumnIndexOrThrow("friendly_name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
