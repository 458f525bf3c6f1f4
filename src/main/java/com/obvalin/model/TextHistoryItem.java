package com.obvalin.model;

import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;

import java.util.Date;

/**
 * A text row of a task (a note or a barcode): its text, the history id it was saved under and its
 * upload state. It maps to and from a history entry of the subclass's type (text in description).
 */
public abstract class TextHistoryItem {

    private String note = "";
    private String id;
    private boolean uploaded;
    private String information;

    TextHistoryItem(String note) {
        this.note = note == null ? "" : note;
    }

    /**
     * A row for an entry already in the task history; it counts as uploaded.
     */
    TextHistoryItem(TaskHistory taskHistory) {
        this.note = taskHistory.getDescription() == null ? "" : taskHistory.getDescription();
        this.id = taskHistory.getId();
        this.uploaded = true;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * A short status text for the row, e.g. "Retry" after a failed upload.
     */
    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    /**
     * The history type this row is added under, e.g. "text_added".
     */
    abstract String addedType();

    /**
     * The added history entry for this row, stamped with the current UTC time and the last
     * known location.
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType(addedType());
        taskHistory.setId(id);
        taskHistory.setDescription(note);
        taskHistory.setLatitude(Double.toString(LocationUtils.LATITUDE));
        taskHistory.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(
                DateUtils.getInstance().getFormattedDate(new Date(), DateUtils.ISO_DATE_FORMAT)));
        return taskHistory;
    }
}
