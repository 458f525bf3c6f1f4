package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A media or custom-field change made offline and queued for upload. type picks the endpoint
 * (image_added, audio_added, image_deleted, ...), data is the file path or value, insertId a
 * local id echoed back as app_id, serverInsertId the server's id of the item changed.
 */
public class RealmCustomFields extends RealmObject {

    private String jobId;
    private String label;
    private String type;
    private String data;
    private String insertId;
    private String serverInsertId;
    private String caption;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
