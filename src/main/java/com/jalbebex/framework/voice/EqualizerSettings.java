package com.jalbebex.framework.voice;

/**
 * The equaliser dialog's last values, saved as JSON under "save_eq".
 */
public class EqualizerSettings {
    public int[] seekbarpos = new int[5];
    public int presetPos;
    public short bassStrength = -1;
    public int bassPosition;
    public int loudness;
    public int loudPosition;
}
