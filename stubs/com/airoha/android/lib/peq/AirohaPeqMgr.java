// Stand-in for the Airoha headset SDK (not served by any registry). It plays the headset's PEQ
// chip: a realtime update applies a set to the connected headset, SaveCoef keeps it, SaveUiData
// stores the UI data, and loads answer with what was stored for the connected address (null when
// nothing was). Every action needs a connected link, else OnActionError is reported. Callbacks
// run on the calling thread.
package com.airoha.android.lib.peq;

import com.airoha.android.lib.transport.AirohaLink;

import java.util.HashMap;
import java.util.Map;

public class AirohaPeqMgr {

    public enum TargetDeviceEnum {
        LEFT, RIGHT, DUAL
    }

    public enum Action {
        RealTimeUpdate, SaveCoef, SaveUiData, LoadUiData
    }

    public interface OnPeqStatusUiListener {
        void OnActionCompleted(Action action);

        void OnActionError(Action action);

        void OnLoadPeqUiData(PeqUiDataStru peqUiDataStru);
    }

    /** What each headset (by address) holds: the set in use, the saved set and the UI data. */
    private static final Map<String, PeqUiDataStru> sRealtime = new HashMap<>();
    private static final Map<String, PeqUiDataStru> sSavedCoef = new HashMap<>();
    private static final Map<String, PeqUiDataStru> sUiData = new HashMap<>();

    private final AirohaLink mLink;
    private final OnPeqStatusUiListener mListener;

    public AirohaPeqMgr(AirohaLink link, OnPeqStatusUiListener listener) {
        mLink = link;
        mListener = listener;
    }

    public void startRealtimeUpdate(PeqUiDataStru peqUiDataStru) {
        String address = connectedAddress();
        if (address == null) {
            mListener.OnActionError(Action.RealTimeUpdate);
            return;
        }
        synchronized (AirohaPeqMgr.class) {
            sRealtime.put(address, peqUiDataStru);
        }
        mListener.OnActionCompleted(Action.RealTimeUpdate);
    }

    public void savePeqCoef(int mode, TargetDeviceEnum target) {
        String address = connectedAddress();
        PeqUiDataStru realtime;
        synchronized (AirohaPeqMgr.class) {
            realtime = address == null ? null : sRealtime.get(address);
            if (realtime != null) sSavedCoef.put(address, realtime);
        }
        if (realtime == null) {
            mListener.OnActionError(Action.SaveCoef);
        } else {
            mListener.OnActionCompleted(Action.SaveCoef);
        }
    }

    public void savePeqUiData(int mode, PeqUiDataStru peqUiDataStru, TargetDeviceEnum target) {
        String address = connectedAddress();
        if (address == null) {
            mListener.OnActionError(Action.SaveUiData);
            return;
        }
        synchronized (AirohaPeqMgr.class) {
            sUiData.put(address, peqUiDataStru);
        }
        mListener.OnActionCompleted(Action.SaveUiData);
    }

    public void loadPeqUiData(int mode, TargetDeviceEnum target) {
        String address = connectedAddress();
        if (address == null) {
            mListener.OnActionError(Action.LoadUiData);
            return;
        }
        PeqUiDataStru stored;
        synchronized (AirohaPeqMgr.class) {
            stored = sUiData.get(address);
        }
        mListener.OnLoadPeqUiData(stored);
    }

    private String connectedAddress() {
        return mLink == null ? null : mLink.getConnectedAddress();
    }
}
