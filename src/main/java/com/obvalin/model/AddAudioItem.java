package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * The recording of an audio custom field (local path or server URL) and its upload state.
 */
public class AddAudioItem {

    private String audio;
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public AddAudioItem() {
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event == null ? Constants.ActionEvent.NONE : event;
    }
}
