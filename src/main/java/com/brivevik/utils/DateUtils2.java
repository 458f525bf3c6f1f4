/*
 * Turns the chat server's UTC timestamps into last-seen texts through one lazily created shared
 * instance. parse tries each accepted pattern in turn and gives a Date or null. formatLastSeen
 * then picks a wording: it uses the elapsed milliseconds below an hour, and from there on it
 * compares calendar days in the device's time zone.
 */
package com.brivevik.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the chat screens.
 */
public class DateUtils2 {

    /**
     * Tried in this order, and the first pattern that parses wins, so the pattern with
     * milliseconds comes before the one without.
     */
    private static final String[] SERVER_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"};
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private static DateUtils2 instance;

    private DateUtils2() {
    }

    public static synchronized DateUtils2 getInstance() {
        if (instance == null) {
            instance = new DateUtils2();
        }
        return instance;
    }

    /**
     * How long ago a UTC server time was, in words: "just now", "5 minutes ago", "3 hours ago",
     * "yesterday at 10:15 AM", or "on 12 Mar 2020" for anything older. A time that cannot be read
     * is returned as it is ("" for null).
     */
    public String formatLastSeen(String lastActivity) {
        Date date = parse(lastActivity);
        if (date == null) {
            return lastActivity == null ? "" : lastActivity;
        }
        // A time in the future gives a negative elapsed value, so it reads as "just now".
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE) {
            return "just now";
        }
        if (elapsed < HOUR) {
            // Whole minutes, rounded down: 150000 ms elapsed gives 2, so "2 minutes ago".
            long minutes = elapsed / MINUTE;
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        // From one hour on, the calendar day decides; a time earlier today gives whole hours
        // rounded down, so 3 h 59 min reads "3 hours ago".
        if (isSameDay(then, now)) {
            long hours = elapsed / HOUR;
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        // Moving now back one day tests for yesterday; add carries into the year, so on 1 Jan it
        // checks 31 Dec of the year before.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(then, now)) {
            return "yesterday at " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
        }
        return "on " + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        for (String pattern : SERVER_FORMATS) {
            // A new formatter for each try. Non-lenient parsing makes an out-of-range field such
            // as month 13 fail, so the next pattern is tried.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(time.trim());
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }
}
