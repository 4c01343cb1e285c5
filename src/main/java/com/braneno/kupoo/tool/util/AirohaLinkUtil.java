/*
 * Wraps one shared Airoha link and PEQ manager for the app and turns their callbacks into EventBus
 * posts. setContext must run before getAirohaLink, and getAirohaLink before getAirohaPeqMgr,
 * because each one is built from the static field set by the step before. Saving an equalizer runs
 * as a chain of callbacks. A finished RealTimeUpdate saves coefficients for each target device, a
 * finished SaveCoef saves the UI data paired by index, and a finished SaveUiData is posted to
 * subscribers. setPeqUiDataStru supplies the targets and UI data that this chain reads.
 */
package com.braneno.kupoo.tool.util;

import android.content.Context;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqBandInfo;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.airoha.android.lib.transport.AirohaLink;
import com.airoha.android.lib.transport.PacketParser.OnAirohaRespTimeoutListener;
import com.airoha.android.lib.transport.PacketParser.OnRacePacketListener;
import com.airoha.android.lib.transport.connection.OnAirohaConnStateListener;

import org.simple.eventbus.EventBus;

public class AirohaLinkUtil {
    private static Context context;
    private static AirohaLink mAirohaLink;
    private static AirohaPeqMgr airohaPeqMgr;
    /**
     * Target devices and UI data read by the completion callbacks. setPeqUiDataStru replaces both
     * together, and index i of one belongs with index i of the other.
     */
    private static AirohaPeqMgr.TargetDeviceEnum[] targetDeviceEnums;
    private static PeqUiDataStru[] peqUiDataStrus;
    private static OnAirohaRespTimeoutListener onAirohaRespTimeoutListener=new OnAirohaRespTimeoutListener(){
        @Override
        public void OnRespTimeout() {
            LogUtil.e("----------OnRespTimeout------------");
        }
    };
    /**
     * Maps connection states to two string events under one tag. A connect posts
     * ON_AIROHA_CONNECTED, while a timeout, a normal disconnect and an unexpected disconnect all
     * post ON_AIROHA_DISCONNECTED; the connecting and disconnecting states are only logged.
     */
    private static final OnAirohaConnStateListener mSppStateListener = new OnAirohaConnStateListener() {

        @Override
        public void OnConnected(String address) {
            EventBus.getDefault().post("ON_AIROHA_CONNECTED","ON_AIROHA_CONNECT_STATE_CHANGE");

        }

        @Override
        public void OnConnectionTimeout() {
            EventBus.getDefault().post("ON_AIROHA_DISCONNECTED","ON_AIROHA_CONNECT_STATE_CHANGE");
        }

        @Override
        public void OnDisconnected() {
            EventBus.getDefault().post("ON_AIROHA_DISCONNECTED","ON_AIROHA_CONNECT_STATE_CHANGE");

        }

        @Override
        public void OnConnecting() {
            LogUtil.e("------------OnConnecting----------");
        }

        @Override
        public void OnDisConnecting() {
            LogUtil.e("------------OnDisConnecting----------");

        }

        @Override
        public void OnUnexpectedDisconnected() {
            EventBus.getDefault().post("ON_AIROHA_DISCONNECTED","ON_AIROHA_CONNECT_STATE_CHANGE");
        }
    };

    private static final OnRacePacketListener mRacePacketListener = new OnRacePacketListener() {

        @Override
        public void handleRespOrInd(int pktType, byte[] payload, int payloadlen) {

        }
    };
    private static final AirohaPeqMgr.OnPeqStatusUiListener mPeqStatusUiListener = new AirohaPeqMgr.OnPeqStatusUiListener() {
        @Override
        public void OnActionCompleted(AirohaPeqMgr.Action action) {
            LogUtil.e("OnActionCompleted:"+action.name());
            if (action == AirohaPeqMgr.Action.RealTimeUpdate) {
                // Without targets from setPeqUiDataStru there is nothing to save, so the chain
                // stops here.
                if(targetDeviceEnums==null){
                    return;
                }
                for(AirohaPeqMgr.TargetDeviceEnum targetDeviceEnum:targetDeviceEnums){
                    airohaPeqMgr.savePeqCoef(1, targetDeviceEnum);
                }
            } else if (action == AirohaPeqMgr.Action.SaveCoef) {
                // Both arrays must exist and match in length, since UI data element i is saved to
                // target i; for example, two targets with one UI entry lead to the toast instead.
                if(targetDeviceEnums!=null&&peqUiDataStrus!=null&&peqUiDataStrus.length==targetDeviceEnums.length){
                    for(int i=0;i<targetDeviceEnums.length;i++){
                        airohaPeqMgr.savePeqUiData(1, peqUiDataStrus[i], targetDeviceEnums[i]);
                    }
                }else{
                    ToastUtil.toast("Action "+AirohaPeqMgr.Action.RealTimeUpdate+"should be executed first");
                }
            } else if (action == AirohaPeqMgr.Action.SaveUiData) {
                // Last step of the save chain, so subscribers learn that the whole save has
                // finished.
                EventBus.getDefault().post(action,"ON_AIROHA_PEQ_STATUS_ACTION_COMPLETE");
            }
        }

        @Override
        public void OnActionError(AirohaPeqMgr.Action action) {
            LogUtil.e("OnActionError:"+action.name());
        }

        @Override
        public void OnLoadPeqUiData(PeqUiDataStru peqUiDataStru) {
            // Data returned by the device is only logged band by band; the same object is then
            // posted below.
            if (peqUiDataStru != null) {
                for (int i = 0; i < peqUiDataStru.getPeqBandInfoList().size(); i++) {
                    PeqBandInfo peqBandInfo = peqUiDataStru.getPeqBandInfoList().get(i);
                    LogUtil.d("BW:" + peqBandInfo.getBw() + ",freq:" + peqBandInfo.getFreq() + "gain:" + peqBandInfo.getGain() + "q:" + peqBandInfo.getQ());
                }
            } else {

                // With no stored data, builds a flat default with one band per entry of
                // Constants.freqs, taking bandwidth from bws and gain from localGains at the same
                // index.
                PeqBandInfo[] PeqBandInfoArray = new PeqBandInfo[Constants.freqs.length];
                for (int i = 0; i < PeqBandInfoArray.length; i++) {
                    PeqBandInfoArray[i] = new PeqBandInfo(Constants.freqs[i], Constants.bws[i], Constants.localGains[i]);
                }
                peqUiDataStru = new PeqUiDataStru(PeqBandInfoArray);
            }
            // Posts either the loaded or the default data, so subscribers receive a non-null
            // value.
            EventBus.getDefault().post(peqUiDataStru,"ON_AIROHA_PEQ_STATUS_UI_LISTENER");
        }
    };
    public static void setContext(Context context) {
        AirohaLinkUtil.context = context;
    }

    /**
     * Created once, on the first call, from the stored context. The three listeners are registered
     * under one key only at that point, so repeated calls do not register them again.
     */
    public static AirohaLink getAirohaLink() {
        if (mAirohaLink == null) {
            mAirohaLink = new AirohaLink(context);
            mAirohaLink.registerOnConnStateListener("AirohaLinkUtil", mSppStateListener);
            mAirohaLink.registerOnRacePacketListener("AirohaLinkUtil",mRacePacketListener);
            mAirohaLink.registerOnRespTimeoutListener("AirohaLinkUtil",onAirohaRespTimeoutListener);
        }
        return mAirohaLink;
    }

    public static AirohaPeqMgr getAirohaPeqMgr() {
        if (airohaPeqMgr == null) {
            // Takes the link held by mAirohaLink at the first call and keeps it, because the
            // manager is built only once; getAirohaLink has to run before this.
            airohaPeqMgr = new AirohaPeqMgr(mAirohaLink, mPeqStatusUiListener);
        }
        return airohaPeqMgr;
    }

    /**
     * Stores both arrays as given, without checks; the SaveCoef step later needs them non-null and
     * of equal length.
     */
    public static void setPeqUiDataStru(PeqUiDataStru[] inPeqUiDataStrus,AirohaPeqMgr.TargetDeviceEnum[] inTargetDeviceEnums) {
        peqUiDataStrus= inPeqUiDataStrus;
        targetDeviceEnums=inTargetDeviceEnums;
    }

}
