package com.brivevik.agent.database;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in chat user's credentials, sent with chat requests.
 */
public class AgentUserData {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("user_id")
    private Integer userId;
    @SerializedName("created_by")
    private String createdBy;
    @SerializedName("device_token")
    private String deviceToken;

    /**
     * @param accessToken token of the account the user signed in with
     * @param userId      id of the business the user belongs to
     * @param createdBy   unique key of the user, recorded as the author of their changes
     * @param deviceToken push token of this device
     */
    public AgentUserData(String accessToken, Integer userId, String createdBy, String deviceToken) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.createdBy = createdBy;
        this.deviceToken = deviceToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getCreatedBy() {
        return createdBy;
    }
}
