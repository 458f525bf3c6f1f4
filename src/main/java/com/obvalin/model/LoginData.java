package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The data of a login reply: the fleet's info (a one-element list), an optional update popup and
 * the pages of the side menu. It is also kept in Prefs as JSON.
 */
public class LoginData {

    @SerializedName("fleet_info")
    private ArrayList<FleetInfo> fleetInfo;
    private Popup popup;
    @SerializedName("side_menu")
    private ArrayList<SideMenuPage> sideMenu;

    public ArrayList<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(ArrayList<FleetInfo> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }

    /**
     * @return the side menu's pages (empty when the reply has none)
     */
    public ArrayList<SideMenuPage> getSideMenu() {
        return sideMenu == null ? new ArrayList<SideMenuPage>() : sideMenu;
    }

    /**
     * One page of the side menu: its header and the URL that DynamicSideMenuWebView shows.
     */
    public static class SideMenuPage {
        private String header;
        private String url;

        public String getHeader() {
            return header;
        }

        public String getUrl() {
            return url;
        }
    }
}
