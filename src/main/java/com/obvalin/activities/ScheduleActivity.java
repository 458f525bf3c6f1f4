package com.obvalin.activities;

import com.obvalin.model.availability.AvailabilityData;
import com.obvalin.structure.BaseActivity;

/**
 * The driver's weekly availability; its day adapters read the week from here and open
 * EditScheduleActivity for a day while editing.
 */
public class ScheduleActivity extends BaseActivity {

    /**
     * Days in the shown week; list positions past it wrap onto the same days.
     */
    public static final int NO_OF_DAYS = 7;

    private final AvailabilityData availabilityData = new AvailabilityData();

    public AvailabilityData getAvailabilityData() {
        return availabilityData;
    }
}
