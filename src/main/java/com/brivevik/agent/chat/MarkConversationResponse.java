package com.brivevik.agent.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a request that opens or closes a conversation.
 */
public class MarkConversationResponse {

    @SerializedName(value = "statusCode", alternate = {"status"})
    private int statusCode;
    @SerializedName("message")
    private String message;

    public int getStatusCode() {
        return statusCode;
    }
}
