package com.obvalin.model.availability;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One row of the schedule grid: a time range and, per day, its slots, each with an availability
 * status (Constants.AvailableStatus code).
 */
public class AvailabilityCustomData {

    @SerializedName("available_status")
    private int availableStatus;
    @SerializedName("slots")
    private ArrayList<AvailabilityCustomData> availabilityCustomDatas;

    public int getAvailableStatus() {
        return availableStatus;
    }

    /**
     * The slots of this row; empty, never null, when there are none.
     */
    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        if (availabilityCustomDatas == null) {
            availabilityCustomDatas = new ArrayList<>();
        }
        return availabilityCustomDatas;
    }
}
