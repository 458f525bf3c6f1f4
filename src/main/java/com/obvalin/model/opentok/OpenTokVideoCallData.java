package com.obvalin.model.opentok;

/**
 * The reply to starting a call recording: the ids needed to stop it again.
 */
public class OpenTokVideoCallData {

    private String video_id;
    private String archive_id;

    public String getVideoId() {
        return video_id;
    }

    public String getArchiveId() {
        return archive_id;
    }
}
