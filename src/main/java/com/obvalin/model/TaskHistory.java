package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a task's history as the server sends it: notes, barcodes, images, signatures and
 * status changes. Entries made offline carry an id containing "offline" until they are synced.
 */
public class TaskHistory implements Parcelable {

    private String id;
    private String type;
    private String description;
    private String extra_fields;
    private String latitude;
    private String longitude;
    private String creation_datetime;

    public TaskHistory() {
    }

    protected TaskHistory(Parcel in) {
        id = in.readString();
        type = in.readString();
        description = in.readString();
        extra_fields = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        creation_datetime = in.readString();
    }

    public static final Creator<TaskHistory> CREATOR = new Creator<TaskHistory>() {
        @Override
        public TaskHistory createFromParcel(Parcel in) {
            return new TaskHistory(in);
        }

        @Override
        public TaskHistory[] newArray(int size) {
            return new TaskHistory[size];
        }
    };

    /**
     * Never null, so callers can compare ids directly; an entry without an id gives "".
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never null, so callers can switch on the type; an entry without a type gives "".
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The caption sent with an image (the extra_fields of add_task_details).
     */
    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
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

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(extra_fields);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(creation_datetime);
    }
}
