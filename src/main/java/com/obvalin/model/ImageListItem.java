package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * One image or document of an image/document custom field: the shown path or URL, the URL the
 * server returned once uploaded, its caption and its load/upload state.
 */
public class ImageListItem {

    private String url;
    private String serverUrl;
    private String caption;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public ImageListItem(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null until the file has been uploaded (or queued for upload).
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The caption to show; "" when there is none (the image viewer reads each one).
     */
    public String getCaption() {
        return caption == null ? "" : caption;
    }

    /**
     * The caption as text; for documents it is "path&&file name&&mime type".
     */
    public String getCaptionText() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event == null ? Constants.ActionEvent.NONE : event;
    }
}
