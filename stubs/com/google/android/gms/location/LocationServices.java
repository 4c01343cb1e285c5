// Stand-in for com.google.android.gms.location.LocationServices (play-services-location). The
// fused provider lives in the Google Play services app, which this machine's host lacks; this
// plain stand-in answers from the platform LocationManager instead.
package com.google.android.gms.location;

public class LocationServices {

    /** Token a GoogleApiClient must be built with before FusedLocationApi can be used. */
    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
