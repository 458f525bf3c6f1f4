/*
 * One chat conversation as passed to the conversation screen. FuguConfig.openConversation writes
 * it to JSON with Gson under the "conversation" extra, using the names in SerializedName. Every
 * field is nullable; FuguNotificationConfig builds one with no user id, transaction or other
 * user's key.
 */
package com.brivevik.agent.chat.channel;

import com.google.gson.annotations.SerializedName;

/**
 * One conversation: its channel, status (a ConversationStatus value), the agent handling it and,
 * when known, the chat user id of the customer.
 */
public class ChannelInfo {

    /**
     * Null when the push's channel id was not numeric.
     */
    @SerializedName("channel_id")
    private Long channelId;
    @SerializedName("status")
    private Integer status;
    @SerializedName("agent_name")
    private String agentName;
    @SerializedName("user_id")
    private Integer userId;
    @SerializedName("label")
    private String label;
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("user_unique_key")
    private String userUniqueKey;
    @SerializedName("other_user_unique_key")
    private String otherUserUniqueKey;

    /**
     * Every value is stored as given, and the constructor takes them in the order of the fields.
     */
    public ChannelInfo(Long channelId, Integer status, String agentName, Integer userId, String label,
                       String transactionId, String userUniqueKey, String otherUserUniqueKey) {
        this.channelId = channelId;
        this.status = status;
        this.agentName = agentName;
        this.userId = userId;
        this.label = label;
        this.transactionId = transactionId;
        this.userUniqueKey = userUniqueKey;
        this.otherUserUniqueKey = otherUserUniqueKey;
    }

    public Long getChannelId() {
        return channelId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getAgentName() {
        return agentName;
    }

    public Integer getUserId() {
        return userId;
    }
}
