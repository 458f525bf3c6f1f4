/*
 * Keeps one offline task status change as plain fields that Realm persists, with plain getters and
 * setters. Apart from the int status code, every value, including the coordinates and the
 * timestamp, is stored as a string.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task status change made offline, with where and when it happened, sent with the task on the
 * next sync.
 */
public class PendingActions extends RealmObject {

    private String jobId;
    /**
     * The status the task is to be moved to, held as an int code.
     */
    private int intendedStatus;
    private String reason;
    /**
     * Kept as a single string rather than a Realm list.
     */
    private String updatableCustomFields;
    private String timeStamp;
    /**
     * Latitude and longitude are strings, so any conversion to numbers happens wherever they are
     * read.
     */
    private String latitude;
    private String longitude;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getUpdatableCustomFields() {
        return updatableCustomFields;
    }

    public void setUpdatableCustomFields(String updatableCustomFields) {
        this.updatableCustomFields = updatableCustomFields;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
