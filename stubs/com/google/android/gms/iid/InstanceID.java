// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which is not served
// here and whose token service this machine lacks. It hands out one random push token per app
// install, kept in the app's preferences, with the members RegistrationIntentService calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID sInstance;
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("iid_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /** The same sender and scope get the same token until the app data is cleared. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
