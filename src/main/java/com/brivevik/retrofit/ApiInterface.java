package com.brivevik.retrofit;

import com.brivevik.agent.chat.MarkConversationResponse;
import com.brivevik.agent.chat.response.ChannelListResponse;
import com.brivevik.agent.chat.response.ConversationResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Requests to the chat server.
 */
public interface ApiInterface {

    /**
     * Fields: access_token, transaction_id, user_unique_key, other_user_unique_key, channel_name, full_name (of the
     * signed-in user). Answers the conversation, opened if there was none.
     */
    @FormUrlEncoded
    @POST("chat/create_conversation")
    Call<ConversationResponse> createConversation(@FieldMap Map<String, String> map);

    /**
     * Fields: access_token, user_id (the user whose details are wanted).
     */
    @FormUrlEncoded
    @POST("chat/get_user_details")
    Call<ChannelListResponse> getUserDetails(@FieldMap Map<String, String> map);

    /**
     * Fields: access_token, channel_id, user_id, status (the ConversationStatus to set), created_by.
     */
    @FormUrlEncoded
    @POST("chat/mark_conversation")
    Call<MarkConversationResponse> markConversation(@FieldMap Map<String, String> map);
}
