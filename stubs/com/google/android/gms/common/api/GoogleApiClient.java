// Stand-in for com.google.android.gms.common.api.GoogleApiClient (play-services-base). The real
// client connects through the Google Play services app, which this machine's host (Robolectric)
// lacks, so it could never connect. This plain stand-in connects on the main looper, as the real
// one reports back asynchronously, once the APIs it was built with are added.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private final List<Object> mApis = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final List<Object> mApis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
        mApis = builder.mApis;
    }

    public Context getContext() {
        return mContext;
    }

    /** True when the API was added to this client, as the real client requires before use. */
    public boolean hasApi(Object api) {
        return mApis.contains(api);
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                if (mApis.isEmpty()) {
                    for (OnConnectionFailedListener l : mFailedListeners) {
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                    }
                    return;
                }
                mConnected = true;
                for (ConnectionCallbacks c : mCallbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }
}
