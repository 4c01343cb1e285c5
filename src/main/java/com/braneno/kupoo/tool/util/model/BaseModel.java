/*
 * Converts equalizer values between plain float arrays, chart points and PEQ band structures for a
 * headset. putChartEntry turns each array slot into a chart point. sendCmdToHeadset packs parallel
 * frequency, bandwidth and gain arrays into one band list, registers it for the DUAL target and
 * starts a realtime update. getHeadsetParams reads back only the gain of each band. DbModel and
 * TestModel extend this class and inherit these helpers.
 */
package com.braneno.kupoo.tool.util.model;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqBandInfo;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.LogUtil;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class BaseModel {
    /**
     * The x value is the array index, not a frequency, so {3f, -2f} becomes the points (0,3) and
     * (1,-2). An empty array gives an empty list.
     */
    public ArrayList<Entry> putChartEntry(float[] freBandParams) {
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < freBandParams.length; i++) {
            entries.add(new Entry(i, freBandParams[i]));
        }
        return entries;
    }

    /**
     * Builds one band per frequency, so bws and gains need at least freqs.length items. A short
     * array throws inside the try, where it is only printed, and nothing is sent.
     */
    public void sendCmdToHeadset(float[] freqs, float[] bws,float[] gains) {
        // This loop is bounded by gains.length alone and only logs, so it runs before any length
        // check against freqs.
        for (int i = 0; i < gains.length; i++) {
            LogUtil.e("value=" + gains[i]);
        }
        try {
            PeqBandInfo[] peqBandInfoList = new PeqBandInfo[freqs.length];
            for (int j = 0; j < freqs.length; j++) {
                peqBandInfoList[j] = new PeqBandInfo(freqs[j], bws[j], gains[j]);
            }
            PeqUiDataStru des = new PeqUiDataStru(peqBandInfoList);
            // The same structure is wrapped in a one-element array, matched by a one-element
            // target array holding DUAL.
            PeqUiDataStru srcs[] = new PeqUiDataStru[]{des};
            AirohaPeqMgr.TargetDeviceEnum[] devices = new AirohaPeqMgr.TargetDeviceEnum[]{AirohaPeqMgr.TargetDeviceEnum.DUAL};
            AirohaLinkUtil.setPeqUiDataStru(srcs, devices);
            // The realtime update is started only after the band data has been handed to
            // setPeqUiDataStru.
            AirohaLinkUtil.getAirohaPeqMgr().startRealtimeUpdate(des);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result has one slot per band, in list order. Bandwidth, frequency and Q are only logged,
     * so they cannot be rebuilt from the returned array.
     */
    public float[] getHeadsetParams(PeqUiDataStru peqUiDataStru) {
        List<PeqBandInfo> peqBandInfoList = peqUiDataStru.getPeqBandInfoList();
        float[] paramsValue = new float[peqBandInfoList.size()];
        for (int i = 0; i < peqBandInfoList.size(); i++) {
            PeqBandInfo bandInfo = peqBandInfoList.get(i);
            LogUtil.d("BW:" + bandInfo.getBw() + ",freq:" + bandInfo.getFreq() + "gain:"
                    + bandInfo.getGain() + "q:" + bandInfo.getQ());
            paramsValue[i] = bandInfo.getGain();
        }
        return paramsValue;
    }
}
