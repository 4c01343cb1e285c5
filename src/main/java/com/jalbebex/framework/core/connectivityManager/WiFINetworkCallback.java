package com.jalbebex.framework.core.connectivityManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import com.jalbebex.framework.common.BaseContext;

class WiFINetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Must be assigned before any callback arrives; onAvailable dereferences it without a check.
     */
    WiFITransportMgr transportMgr;
    @Override
    public void onAvailable(Network network) {
        Log.i(WiFITransportMgr.TAG, "Wifi network request, onAvailable called");

        // setProcessDefaultNetwork exists from API 21, bindProcessToNetwork from 23; below 21
        // nothing is bound.
        final int sdk = Build.VERSION.SDK_INT;
        final int SDK21 = 21;
        final int SDK22 = 22;
        final int SDK23 = 23;

        // 1. This is required for getting the connecting with the local
        // gateway, which is used
        // for the registration of the registered user calls
        if (sdk == SDK21 || sdk == SDK22) {
            ConnectivityManager.setProcessDefaultNetwork(network);
        } else if (sdk >= SDK23) {
            ConnectivityManager cm = (ConnectivityManager) BaseContext.getBaseContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Routes all of the process's traffic over this network until it is unbound.
                cm.bindProcessToNetwork(network);
            }
        }

        // Remember the camera hotspot network
        transportMgr.mCameraHotSpotNetwork = network;
        // Activate the provisioning state for camera
        transportMgr.mAndroidProperties.wifiInterfaceAvailable = true;
    }

}
