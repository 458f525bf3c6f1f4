package com.obvalin.model.subtask;

import io.realm.RealmObject;

/**
 * A Table custom-field cell edited offline, kept until the task is synced: one row per job,
 * field label, row and column.
 */
public class RealmSubTasks extends RealmObject {

    private String jobId;
    private String label;
    private String value;
    private String row;
    private String col;
    private String timestamp;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    /**
     * The local time of the edit, "yyyy-MM-dd HH:mm:ss".
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
