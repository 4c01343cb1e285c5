/*
 * Shared app-wide values: the current device fields and the ten-band equalizer tables that the PEQ
 * code reads by index.
 */
package com.braneno.kupoo.tool.util;

import android.bluetooth.BluetoothDevice;

public class Constants {
    /**
     * Mutable static fields, so every class reads and writes the same current device, address and
     * name.
     */
    public static BluetoothDevice bluetoothDevice ;
    public static String address="00:03:33:22:33:22";
    public static String name="";
    /**
     * Band centre frequencies in ascending order. freqString labels them in the same order, and
     * bws and localGains are read at the same index when the default equalizer is built.
     */
    public static final float[] freqs={31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};
    public static final float[] bws  ={15.5f, 15.5f, 31.5f, 62.5f, 125f, 250f, 500f, 1000f, 2000f, 4000f};
    public static final float[] expBws={15.5f, 15.5f, 31.5f, 62.5f, 125f, 250f, 500f, 1000f, 2000f, 4000f};
    /**
     * Preset gain tables with ten entries each, one per band of freqs, in the same order.
     */
    public static final float[] classicGains={0, 0, 0, 0, 0, 0, -5, -5, -5, -6};
    public static final float[] popGains={-2, 2, 4, 5, 4, -2, -3, -3, -3, -3};
    public static final float[] jazzGains={-2, 5, -8, 0, 8, 7, 6, 0, 0, 0};
    public static final float[] rockGains={4, 2, -2, -5, -1, 2, 5, 6, 6, 6};
    public static final float[] folkGains={2, 0, -1, -3, -1, 1, 4, 5, 6, 7};
    /**
     * All-zero gains, used for the flat default equalizer when the device returns no UI data.
     */
    public static final float[] localGains={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final String[] freqString={"31HZ", "62HZ", "125HZ", "250HZ", "500HZ", "1KHZ", "2KHZ", "4KHZ", "8KHZ", "16KHZ"};

    /**
     * Tables of seven entries each, the same length as dbAll.
     */
    public static final int[] fre31BandLevelDb = {-15, -15,-14, -4, 20,15,20};
    public static final int[] fre62BandLevelDb = {-13, -13,-13, -4,20,15,20};
    public static final int[] fre125BandLevelDb = {-14, -14,-14, -4, 20,15,20};
    public static final int[] fre250BandLevelDb = {-13, -13,-13, -4, 20,15,20};
    public static final int[] fre1000BandLevelDb = {-13, -13,-13, -4, 20,15,20};
    public static final int[] fre2000BandLevelDb = {-14, -14,-14, -4, 20,15,20};
    public static final int[] fre500BandLevelDb = {-14, -14,-14, -4, 20,15,20};
    public static final int[] fre4000BandLevelDb = {-13, -13,-13, -4, 20,15,20};
    public static final int[] fre8000BandLevelDb = {-15, -15, -15, -4, 20,15,20};
    public static final int[] fre16000BandLevelDb = {-19, -18, -18, -4, 20, 15, 20};

    public static final int[] dbAll = {20, 30, 40, 50, 60, 70, 80};
}
