package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The data of a login reply: the fleet's info (a one-element list) and an optional update popup.
 * It is also kept in Prefs as JSON.
 */
public class LoginData {

    @SerializedName("fleet_info")
    private ArrayList<FleetInfo> fleetInfo;
    private Popup popup;

    public ArrayList<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(ArrayList<FleetInfo> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }
}
