/*
 * Serializable snapshot of an Android Location's values, built by createFromLocation and printed
 * in short form by toString.
 */
package com.jalbebex.loop.device;

import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

public class DeviceLocation
        implements Serializable
{
    /**
     * Fixed version id, so serialized copies stay readable across rebuilds while the fields stay
     * compatible; changing it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -6640983819411474557L;

    public double latitude;
    public double longitude;
    public float speed;
    public long time;
    public float bearing;
    public double altitude;
    public boolean isFromMockProvider;
    public float accuracy;

    public static DeviceLocation createFromLocation(final Location location)
    {
        // A null location gives null rather than an empty snapshot.
        if (location == null)
            return null;

        DeviceLocation deviceLocation = new DeviceLocation();
        deviceLocation.latitude = location.getLatitude();
        deviceLocation.longitude = location.getLongitude();
        deviceLocation.speed = location.getSpeed();
        deviceLocation.time = location.getTime();
        deviceLocation.bearing = location.getBearing();
        deviceLocation.altitude = location.getAltitude();

        // isFromMockProvider exists only from API 18 onward; on older devices the field stays
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            deviceLocation.isFromMockProvider = location.isFromMockProvider();

        deviceLocation.accuracy = location.getAccuracy();
        return deviceLocation;
    }

    @Override
    public String toString()
    {
        // A null Locale applies no localization, so decimals always use a dot; %f prints six
        // decimals, as in lat=51.500000. Speed, bearing, altitude and the mock flag are left out.
        return String.format((Locale) null,"%s[lat=%f, lon=%f, time=%d, acc=%f]", DeviceLocation.class.getSimpleName(),latitude, longitude, time,accuracy);
    }

}
