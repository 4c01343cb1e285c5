// Stand-in for the Airoha headset SDK (not served by any registry): the PEQ bands of one set.
// Written from the app's callers.
package com.airoha.android.lib.peq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeqUiDataStru {
    private final List<PeqBandInfo> mPeqBandInfoList;

    public PeqUiDataStru(PeqBandInfo[] peqBandInfos) {
        mPeqBandInfoList = new ArrayList<>(Arrays.asList(peqBandInfos));
    }

    public List<PeqBandInfo> getPeqBandInfoList() {
        return mPeqBandInfoList;
    }
}
