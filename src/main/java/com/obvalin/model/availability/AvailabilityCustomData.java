package com.obvalin.model.availability;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One slot of a day (its start time and availability status, a Constants.AvailableStatus code),
 * or one cell of the schedule grid holding a run of a day's slots.
 */
public class AvailabilityCustomData implements Serializable {

    @SerializedName("start_time")
    private String startTime;
    @SerializedName("available_status")
    private int availableStatus;
    @SerializedName("slots")
    private ArrayList<AvailabilityCustomData> availabilityCustomDatas;

    /**
     * A grid cell showing the given slots.
     */
    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> slots) {
        this.availabilityCustomDatas = slots;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    /**
     * The slots of this cell; empty, never null, when there are none.
     */
    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        if (availabilityCustomDatas == null) {
            availabilityCustomDatas = new ArrayList<>();
        }
        return availabilityCustomDatas;
    }
}
