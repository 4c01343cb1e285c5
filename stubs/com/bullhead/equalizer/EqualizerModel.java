// Stand-in for com.bullhead.equalizer.EqualizerModel (library not served by any registry). The
// dialog's state: preset spinner position (0 = custom), per-band slider positions, bass-boost
// strength (0..1000) with its slider position, loudness gain (mB) with its slider position.
package com.bullhead.equalizer;

public class EqualizerModel {
    private int presetPos;
    private int[] seekbarpos = new int[0];
    private short bassStrength;
    private int bassPosition;
    private int loudEnhance;
    private int loudPosition;

    public int getPresetPos() {
        return presetPos;
    }

    public void setPresetPos(int presetPos) {
        this.presetPos = presetPos;
    }

    public int[] getSeekbarpos() {
        return seekbarpos;
    }

    public void setSeekbarpos(int[] seekbarpos) {
        this.seekbarpos = seekbarpos;
    }

    public short getBassStrength() {
        return bassStrength;
    }

    public void setBassStrength(short bassStrength) {
        this.bassStrength = bassStrength;
    }

    public int getBassPosition() {
        return bassPosition;
    }

    public void setBassPosition(int bassPosition) {
        this.bassPosition = bassPosition;
    }

    public int getLoudEnhance() {
        return loudEnhance;
    }

    public void setLoudEnhance(int loudEnhance) {
        this.loudEnhance = loudEnhance;
    }

    public int getLoudPosition() {
        return loudPosition;
    }

    public void setLoudPosition(int loudPosition) {
        this.loudPosition = loudPosition;
    }
}
