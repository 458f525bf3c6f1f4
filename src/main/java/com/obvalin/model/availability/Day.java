package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One day of the fleet's weekly availability: its date (yyyy-MM-dd) and its slots in time order.
 * Passed between the schedule screens as a Serializable extra.
 */
public class Day implements Serializable {

    private String date;
    private ArrayList<AvailabilityCustomData> slots;

    public String getDate() {
        return date;
    }

    /**
     * The day's slots; empty, never null, when there are none.
     */
    public ArrayList<AvailabilityCustomData> getSlots() {
        if (slots == null) {
            slots = new ArrayList<>();
        }
        return slots;
    }
}
