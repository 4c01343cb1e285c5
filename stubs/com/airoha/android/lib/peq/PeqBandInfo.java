// Stand-in for the Airoha headset SDK (not served by any registry): one PEQ band as the app
// builds and reads it. Written from the app's callers.
package com.airoha.android.lib.peq;

public class PeqBandInfo {
    private final float mFreq;
    private final float mBw;
    private final float mGain;

    public PeqBandInfo(float freq, float bw, float gain) {
        mFreq = freq;
        mBw = bw;
        mGain = gain;
    }

    public float getFreq() {
        return mFreq;
    }

    public float getBw() {
        return mBw;
    }

    public float getGain() {
        return mGain;
    }

    /** Quality factor of the band: centre frequency over bandwidth. */
    public float getQ() {
        return mFreq / mBw;
    }
}
