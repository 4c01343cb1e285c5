// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location).
// Plain stand-in: the last location is the newest last-known fix of the platform LocationManager's
// providers, as the fused provider would merge them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Null when no provider has a fix or location permission is missing, as with the real API.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected() || !client.hasApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager lm = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
