// Stand-in for the Airoha headset SDK (not served by any registry): the connection-state callbacks
// AirohaLink reports to. Written from the app's callers.
package com.airoha.android.lib.transport.connection;

public interface OnAirohaConnStateListener {
    void OnConnected(String address);

    void OnConnectionTimeout();

    void OnDisconnected();

    void OnConnecting();

    void OnDisConnecting();

    void OnUnexpectedDisconnected();
}
