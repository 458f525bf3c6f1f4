package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * The fleet's availability for the shown week: one Day per date, and whether the schedule is
 * being edited.
 */
public class AvailabilityData {

    private ArrayList<Day> days;
    private transient boolean edit;

    /**
     * The days of the week shown; empty, never null, when there are none.
     */
    public ArrayList<Day> getDays() {
        if (days == null) {
            days = new ArrayList<>();
        }
        return days;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
