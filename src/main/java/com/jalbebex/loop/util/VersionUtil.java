package com.jalbebex.loop.util;

import android.text.TextUtils;

import com.jalbebex.framework.service.configuration.ComparableVersion;

public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * True when candidate is a newer version than current, e.g. ("00.38", "00.39"). A missing
     * candidate is never newer; a missing current is older than any candidate.
     */
    public static boolean versionIsNewer(String current, String candidate) {
        if (TextUtils.isEmpty(candidate)) {
            return false;
        }
        if (TextUtils.isEmpty(current)) {
            return true;
        }
        return new ComparableVersion(candidate).compareTo(new ComparableVersion(current)) > 0;
    }
}
