package com.obvalin.model.availability;

/**
 * One date heading of the schedule, as shown.
 */
public class DateData {

    private String date;

    public DateData(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
