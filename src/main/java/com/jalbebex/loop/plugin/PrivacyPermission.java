/*
 * Lists eight permission categories as plain enum constants with no fields or methods.
 */
package com.jalbebex.loop.plugin;

public enum PrivacyPermission {
    ACCOUNTS, BIOMETRICS, BLUETOOTH, LOCATION, NETWORK, PHONE, SMS, WIFI;
}
