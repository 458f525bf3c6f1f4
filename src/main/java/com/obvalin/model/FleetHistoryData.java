package com.obvalin.model;

import com.obvalin.utility.DateUtils;

/**
 * The number of tasks a fleet had on one day of its history.
 */
public class FleetHistoryData {

    private String date;
    private String total_tasks;

    /**
     * The day as "yyyy-MM-dd".
     */
    public String getDate() {
        return date;
    }

    /**
     * The day for display, e.g. "Fri, 18 Dec 2026".
     */
    public String getFormattedDate() {
        return DateUtils.getInstance().parseDateAs(date, "EEE, dd MMM yyyy");
    }

    public String getTotalTasks() {
        return total_tasks;
    }
}
