/*
 * Lazily built singleton lookup from a headset's Bluetooth name to its Alexa product id. The table
 * is filled once from a fixed list of model names, and getProductID matches after trimming,
 * ignoring case.
 */
package com.jalbebex.framework.voice;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * The product id each headset model is registered under for Alexa, by its Bluetooth name.
 */
public class AlexaProductID {
    private static AlexaProductID sInstance;
    private final HashMap<String, String> mProductIds = new HashMap<>();

    private AlexaProductID() {
        String[] names = {"Escape 200", "Escape 210", "Escape 220", "Escape 500 ANC", "Escape 800 ANC", "HK105",
                "Maskfone", "Pulse Escape", "Pulse Escape+", "SP422B", "Sphere", "Sphere+", "Verve Rap 250",
                "VerveBuds 200", "VerveBuds 250", "VerveBuds 300", "VerveBuds 400", "VerveBuds 500", "VerveBuds 800",
                "VerveOnes", "VerveOnes ME", "VerveOnes+ ME", "VerveRap 100", "VerveRap 105", "VerveRap 200",
                "VerveRider", "VerveRider+", "iB Decibel BE", "iB EW Base Pro", "iBall Breathe-M", "OBTE2003", "OBTH3003"};
        for (String name : names) {
            // Keys are lower-cased names; each id is the name with everything but letters and
            // digits removed, upper-cased, plus _ALEXA. Example: "VerveOnes+ ME" gives key
            // "verveones+ me" and id VERVEONESME_ALEXA, so Sphere and Sphere+ share an id.
            mProductIds.put(name.toLowerCase(), name.replaceAll("[^A-Za-z0-9]", "").toUpperCase() + "_ALEXA");
        }
    }

    public static synchronized AlexaProductID getInstance() {
        if (sInstance == null) {
            sInstance = new AlexaProductID();
        }
        return sInstance;
    }

    /**
     * Null for an empty or unknown name.
     */
    public String getProductID(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return null;
        }
        // Trimming and lower-casing match the keys, so " sphere " finds Sphere; any other spelling
        // returns null.
        return mProductIds.get(deviceName.trim().toLowerCase());
    }
}
