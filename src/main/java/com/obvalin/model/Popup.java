package com.obvalin.model;

/**
 * An app-update popup sent with the login reply. is_force "1" means the update cannot be skipped.
 */
public class Popup {

    private String title;
    private String text;
    private String app_url;
    private String is_force;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getApp_url() {
        return app_url;
    }

    public String getIs_force() {
        return is_force;
    }
}
