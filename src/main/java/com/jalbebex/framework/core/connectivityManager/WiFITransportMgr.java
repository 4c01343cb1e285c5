package com.jalbebex.framework.core.connectivityManager;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.jalbebex.framework.common.BaseContext;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.tls.LocalDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *     This class is used to do the provisioning for the wifi accessories
 */
public class WiFITransportMgr {

    /**
     * Package-visible so WiFINetworkCallback can use it as its log tag.
     */
    static final String TAG = WiFITransportMgr.class.getSimpleName();
    // Handler bound to the looper of the creating thread.
    private Handler mHandler;

    // Wifi Manager
    private WifiManager wifiManager = null;

    // Scan Time out
    private long mScanTimeout = 0;

    // Scan Completed call
    private boolean mIsScanCompleted = false;

    // Temp sensor scan list.
    private List<String> scanList = new ArrayList<String>();

    // Scan time
    private long mLastScanTime = -2;

    // List to hold all the access points
    private List<RemoteDevice> mAccessPointList = new ArrayList<RemoteDevice>();

    private int networkID = -1;

    // This flag will be false throughout the time when the wifi interface are not
    // available, means you can't pass the data to the accessory gateway
    AndroidVersionProperties mAndroidProperties = new AndroidVersionProperties();

    private Object mNetworkCallback = null;

    private LocalDevice mLocalDevice = null;

    private boolean isTLSEnable = false;
    private boolean isDeviceSetupTLSEnable = false;

    // Camera hotspot network
    Network mCameraHotSpotNetwork = null;

    // Defining the different Stage which application goes through
    private enum ConfigStatus {
        NONE, SEND_ACCESS_TOKEN, SEND_WIFI_INFO, DEVICE_REGISTRATION_INFO
    }

    // Current Device Configuration Status
    private ConfigStatus currentStep = ConfigStatus.NONE;



    /**
     * Constructor.
     */
    private WiFITransportMgr() {
        // BaseContext must be set before construction, or this throws NullPointerException.
        wifiManager = (WifiManager) BaseContext.getBaseContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The no-argument Handler needs a Looper on the constructing thread, or it throws.
        mHandler = new Handler();
    }

    /**
     * 
     *         inner class is used for the keeping track of the android version
     *         sdk, and current state of the wifi manager in android sdk
     */
    class AndroidVersionProperties {
        /**
         * Set true only by WiFINetworkCallback.onAvailable.
         */
        boolean wifiInterfaceAvailable = false;

        /**
         * Private, but the enclosing class can still construct it.
         */
        private AndroidVersionProperties() {
        }
    }
}
