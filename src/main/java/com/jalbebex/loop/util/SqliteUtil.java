package com.jalbebex.loop.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are stored in the same text form SQLite's datetime() uses: "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public final class SqliteUtil {

    private static final String TAG = "LoopUI." + SqliteUtil.class.getSimpleName();

    private SqliteUtil() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Null for a null date. */
    public static String timeStringFromDate(Date date) {
        return date == null ? null : format().format(date);
    }

    /** Null for a null or unreadable string. */
    public static Date dateFromTimeString(String time) {
        if (time == null) {
            return null;
        }
        try {
            return format().parse(time);
        } catch (ParseException e) {
            Log.d(TAG, "Bad time string " + time);
            return null;
        }
    }
}
