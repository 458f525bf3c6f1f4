package com.brivevik.agent.chat.response;

import com.google.gson.annotations.SerializedName;

/**
 * A chat user's details; last_activity is the time they were last seen, in UTC
 * ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" or "yyyy-MM-dd HH:mm:ss").
 */
public class UserDetail {

    @SerializedName("user_id")
    private Integer userId;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("last_activity")
    private String lastActivity;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("email")
    private String email;

    public String getFullName() {
        return fullName;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
