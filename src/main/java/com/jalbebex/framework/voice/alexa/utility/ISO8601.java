/*
 * Turns ISO 8601 alert times into a Date or Calendar. Before parsing, it rewrites the zone into
 * the +hhmm form that SimpleDateFormat's Z pattern reads and drops any fraction of a second.
 */
package com.jalbebex.framework.voice.alexa.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Reads the ISO 8601 times of alert directives, such as "2017-08-01T12:34:56+0000",
 * "2017-08-01T12:34:56+00:00" or "2017-08-01T12:34:56Z".
 */
public class ISO8601 {

    public static Calendar toCalendar(String iso8601string) {
        Calendar calendar = GregorianCalendar.getInstance();
        // The Calendar holds the parsed instant in the device's default time zone.
        calendar.setTime(toDate(iso8601string));
        return calendar;
    }

    /**
     * A text that is not such a time throws IllegalArgumentException.
     */
    public static Date toDate(String iso8601string) {
        String s = iso8601string.trim();
        if (s.endsWith("Z")) {
            // For example, "2017-08-01T12:34:56Z" becomes "2017-08-01T12:34:56+0000".
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.length() > 6 && s.charAt(s.length() - 3) == ':'
                && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')) {
            // For example, in "2017-08-01T12:34:56+00:00" the ':' is three characters from the end
            // and the '+' six from the end; removing the colon gives "2017-08-01T12:34:56+0000".
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        // Fractions of a second are dropped.
        int dot = s.indexOf('.');
        if (dot > 0) {
            // The zone sign is searched for only after the dot, so the '-' signs in the date are
            // skipped; for example, "12:34:56.789+0000" becomes "12:34:56+0000".
            int zone = Math.max(s.indexOf('+', dot), s.indexOf('-', dot));
            s = s.substring(0, dot) + (zone > 0 ? s.substring(zone) : "");
        }
        try {
            // A new formatter is made on each call, so no formatter is shared between threads.
            // Locale.US keeps the parsing the same whatever the device locale.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 time: " + iso8601string, e);
        }
    }
}
