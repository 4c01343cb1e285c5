package com.braneno.kupoo.tool.beans;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One band of a saved EQ: its gain and expgain, the EQ's name (type) and the headset it was made
 * for (blename). A saved EQ is one row per band.
 */
@Table(name = "sound_data")
public class SoundDataBean {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "gain")
    private double gain;
    @Column(name = "expgain")
    private double expgain;
    @Column(name = "type")
    private String type;
    @Column(name = "blename")
    private String blename;

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setExpgain(double expgain) {
        this.expgain = expgain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBlename() {
        return blename;
    }

    public void setBlename(String blename) {
        this.blename = blename;
    }
}
