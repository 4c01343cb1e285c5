// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase is not served here
// and the config host is not rebuilt). No remote values are fetched on this host, so every key
// reads as Remote Config's static default for a key without a value: 0 for getLong.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public long getLong(String key) {
        return 0L;
    }
}
