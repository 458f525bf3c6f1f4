package com.obvalin.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses and formats the date texts that the server sends and expects.
 */
public class DateUtils {

    public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Input patterns tried in order when a text has no known pattern.
     */
    private static final String[] INPUT_FORMATS = {
            ISO_DATE_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            STANDARD_DATE_FORMAT,
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd hh:mm aa",
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd",
            "MM/dd/yyyy hh:mm aa",
            "MM/dd/yyyy",
            "yyyy-MM-dd"
    };

    private static DateUtils instance;

    private DateUtils() {
    }

    public static synchronized DateUtils getInstance() {
        if (instance == null) instance = new DateUtils();
        return instance;
    }

    /**
     * Reformats a server date text to the given pattern; a text that cannot be parsed (such as
     * "N/A") is returned unchanged.
     */
    public String parseDateAs(String date, String outputPattern) {
        return parseDateAs(date, outputPattern, Locale.ENGLISH);
    }

    public String parseDateAs(String date, String outputPattern, Locale locale) {
        Date parsed = parse(date, TimeZone.getDefault());
        if (parsed == null) return date;
        return new SimpleDateFormat(outputPattern, locale == null ? Locale.ENGLISH : locale).format(parsed);
    }

    /**
     * Reformats a date text from inputPattern to outputPattern; a text that does not match
     * inputPattern is returned unchanged.
     */
    public String parseDateAs(String date, String inputPattern, String outputPattern) {
        return parseDateAs(date, inputPattern, outputPattern, Locale.ENGLISH);
    }

    public String parseDateAs(String date, String inputPattern, String outputPattern, Locale locale) {
        if (date == null) return null;
        Date parsed = parse(date.trim(), inputPattern, TimeZone.getDefault());
        if (parsed == null) return date;
        return getFormattedDate(parsed, outputPattern, locale);
    }

    /**
     * @return the date of a text in any known pattern (local time), or null when it cannot be parsed
     */
    public Date getDate(String date) {
        return parse(date, TimeZone.getDefault());
    }

    /**
     * @return now as "yyyy-MM-dd HH:mm:ss"
     */
    public String getTodaysDate() {
        return getTodaysDate(STANDARD_DATE_FORMAT);
    }

    public String getTodaysDate(String pattern) {
        return getFormattedDate(new Date(), pattern);
    }

    public String getFormattedDate(Date date, String pattern) {
        return getFormattedDate(date, pattern, Locale.ENGLISH);
    }

    public String getFormattedDate(Date date, String pattern, Locale locale) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern, locale == null ? Locale.ENGLISH : locale).format(date);
    }

    /**
     * Converts a UTC date text to local time as "yyyy-MM-dd HH:mm:ss"; unparseable text is returned
     * unchanged.
     */
    public String convertToLocal(String utcDate) {
        Date parsed = parse(utcDate, TimeZone.getTimeZone("UTC"));
        if (parsed == null) return utcDate;
        return getFormattedDate(parsed, STANDARD_DATE_FORMAT);
    }

    /**
     * Converts a UTC date text in inputPattern to local time in outputPattern; unparseable text is
     * returned unchanged.
     */
    public String convertToLocal(String utcDate, String inputPattern, String outputPattern) {
        if (utcDate == null) return null;
        try {
            SimpleDateFormat input = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = input.parse(utcDate);
            return getFormattedDate(parsed, outputPattern);
        } catch (ParseException e) {
            return utcDate;
        }
    }

    /**
     * Converts a local date text to UTC, keeping its pattern; unparseable text is returned unchanged.
     */
    public String convertToUTC(String localDate) {
        if (localDate == null) return null;
        for (String pattern : INPUT_FORMATS) {
            Date parsed = parse(localDate, pattern, TimeZone.getDefault());
            if (parsed != null) {
                SimpleDateFormat output = new SimpleDateFormat(pattern, Locale.ENGLISH);
                output.setTimeZone(TimeZone.getTimeZone("UTC"));
                return output.format(parsed);
            }
        }
        return localDate;
    }

    /**
     * Reads a UTC date text and shifts it by the given offset in minutes, so that the result shows
     * the time in that zone when formatted.
     *
     * @return the shifted date, or null when the text cannot be parsed
     */
    public Date convertTimeIntoTimezone(String utcDate, long offsetInMinutes) {
        Date parsed = parse(utcDate, TimeZone.getTimeZone("UTC"));
        if (parsed == null) return null;
        long shift = offsetInMinutes * 60 * 1000L - TimeZone.getDefault().getOffset(parsed.getTime());
        return new Date(parsed.getTime() + shift);
    }

    private Date parse(String date, TimeZone timeZone) {
        if (date == null || date.trim().isEmpty()) return null;
        for (String pattern : INPUT_FORMATS) {
            Date parsed = parse(date.trim(), pattern, timeZone);
            if (parsed != null) return parsed;
        }
        return null;
    }

    private Date parse(String date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date parsed = format.parse(date, position);
        // The whole text must match the pattern.
        return parsed != null && position.getIndex() == date.length() ? parsed : null;
    }
}
