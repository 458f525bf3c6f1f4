package com.brivevik.agent.chat.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer carrying a list of chat users; the user-details request returns the one asked for.
 */
public class ChannelListResponse {

    @SerializedName(value = "statusCode", alternate = {"status"})
    private int statusCode;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private List<UserDetail> data;

    public List<UserDetail> getData() {
        return data;
    }
}
