package com.brivevik;

import com.google.gson.annotations.SerializedName;

/**
 * A tag that groups the user's conversations, e.g. one per team they belong to.
 */
public class GroupingTag {

    @SerializedName("team_id")
    private Long teamId;
    @SerializedName("tag_name")
    private String tagName;

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
