/*
 * A conversation tag as sent to the conversation screen; FuguConfig serialises a list of these
 * with Gson under the "tag_data" extra.
 */
package com.brivevik.agent.chat;

import com.google.gson.annotations.SerializedName;

/**
 * A tag on a conversation, with its colour as "#rrggbb".
 */
public class TagData {

    @SerializedName("tag_name")
    private String tagName;
    @SerializedName("color_code")
    private String colorCode;

    public TagData(String tagName, String colorCode) {
        this.tagName = tagName;
        this.colorCode = colorCode;
    }

    public String getTagName() {
        return tagName;
    }

    public String getColorCode() {
        return colorCode;
    }
}
