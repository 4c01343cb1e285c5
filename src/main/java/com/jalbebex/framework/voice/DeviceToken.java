package com.jalbebex.framework.voice;

/**
 * What the app keeps per headset (Bluetooth address or wired headset id) in the
 * pref_device_tokens_map preference, stored as JSON: the Amazon tokens, the locale chosen for
 * Alexa and the headset's sign-in state.
 */
public class DeviceToken {
    private String btDeviceName;
    private String accessToken;
    private String refreshToken;
    /**
     * Time in milliseconds since the epoch at which the access token stops being valid.
     */
    private Long tokenExpires;
    private String localeCode;
    private String amazonReg;
    private boolean loggedInState;
    private boolean loginPopupShowed;

    public String getBtDeviceName() {
        return btDeviceName;
    }

    public void setBtDeviceName(String btDeviceName) {
        this.btDeviceName = btDeviceName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getTokenExpires() {
        return tokenExpires;
    }

    public void setTokenExpires(Long tokenExpires) {
        this.tokenExpires = tokenExpires;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public String getAmazonReg() {
        return amazonReg;
    }

    public void setAmazonReg(String amazonReg) {
        this.amazonReg = amazonReg;
    }

    public boolean isLoggedInState() {
        return loggedInState;
    }

    public void setLoggedInState(boolean loggedInState) {
        this.loggedInState = loggedInState;
    }

    public boolean isLoginPopupShowed() {
        return loginPopupShowed;
    }

    public void setLoginPopupShowed(boolean loginPopupShowed) {
        this.loginPopupShowed = loginPopupShowed;
    }
}
