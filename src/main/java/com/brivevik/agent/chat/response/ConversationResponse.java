package com.brivevik.agent.chat.response;

import com.brivevik.agent.chat.channel.ChannelInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to opening a peer conversation: the conversation as the chat server keeps it.
 */
public class ConversationResponse {

    @SerializedName(value = "statusCode", alternate = {"status"})
    private int statusCode;
    @SerializedName("data")
    private ChannelInfo data;

    public int getStatusCode() {
        return statusCode;
    }

    public ChannelInfo getData() {
        return data;
    }
}
