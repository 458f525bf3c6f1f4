package com.obvalin.model;

import com.obvalin.appdata.Constants;
import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;

import java.util.Date;

/**
 * An image shown in the task's image list, with its upload state. It maps to and from an
 * "image_added" history entry (image path or URL in description, caption in extra_fields).
 */
public class AddImageItem {

    private String image = "";
    private String caption = "";
    private String id = "";
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public AddImageItem() {
    }

    public AddImageItem(TaskHistory taskHistory) {
        this.image = taskHistory.getDescription() == null ? "" : taskHistory.getDescription();
        this.caption = taskHistory.getExtra_fields() == null ? "" : taskHistory.getExtra_fields();
        this.id = taskHistory.getId();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image == null ? "" : image;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption == null ? "" : caption;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? "" : id;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event == null ? Constants.ActionEvent.NONE : event;
    }

    /**
     * The "image_added" history entry for this image, stamped with the current UTC time and the
     * last known location.
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("image_added");
        taskHistory.setId(id);
        taskHistory.setDescription(image);
        taskHistory.setExtra_fields(caption);
        taskHistory.setLatitude(Double.toString(LocationUtils.LATITUDE));
        taskHistory.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(
                DateUtils.getInstance().getFormattedDate(new Date(), DateUtils.ISO_DATE_FORMAT)));
        return taskHistory;
    }
}
