package com.brivevik;

import android.content.Context;
import android.content.Intent;

import com.brivevik.agent.AgentChatOptions;
import com.brivevik.agent.Util.ConversationStatus;
import com.brivevik.agent.chat.ActionType;
import com.brivevik.agent.chat.TagData;
import com.brivevik.agent.chat.channel.ChannelInfo;
import com.brivevik.agent.database.AgentPaperStore;
import com.brivevik.agent.database.AgentUserData;
import com.brivevik.agent.chat.response.ConversationResponse;
import com.brivevik.retrofit.ApiClient;
import com.brivevik.retrofit.ApiError;
import com.brivevik.retrofit.RequestParams;
import com.brivevik.retrofit.ResponseCallback;
import com.brivevik.utils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

/**
 * Entry point of the chat: {@link #initReseller} signs the user in once per process, then
 * {@link #showPeerChat} opens a conversation.
 */
public class FuguConfig {

    private static final String TAG = FuguConfig.class.getSimpleName();
    private static FuguConfig instance;

    private Context context;
    private CaptureUserData userData;
    private String appType;
    private String environment;
    private String provider;
    private boolean isChatSelected;
    private int homeUpIndicatorDrawableId;
    private FuguColorConfig colorConfig = new FuguColorConfig.Builder().build();

    private FuguConfig() {
    }

    public static synchronized FuguConfig getInstance() {
        if (instance == null) {
            instance = new FuguConfig();
        }
        return instance;
    }

    /**
     * Signs the user in with a reseller token. The token and ids are kept in the chat's own store
     * and sent with every chat request.
     *
     * @param resellerToken  access token of the reseller account
     * @param referenceId    id of the business the user belongs to
     * @param appType        the app type the user signs in with
     * @param context        any context; the application context is kept
     * @param environment    name of the server environment
     * @param userData       the user being signed in
     * @param provider       authority of the app's file provider, for shared files
     * @param isChatSelected whether the chat tab is the one shown first
     */
    public static FuguConfig initReseller(String resellerToken, int referenceId, String appType, Context context,
                                          String environment, CaptureUserData userData, String provider, boolean isChatSelected) {
        FuguConfig config = getInstance();
        config.context = context.getApplicationContext();
        config.userData = userData;
        config.appType = appType;
        config.environment = environment;
        config.provider = provider;
        config.isChatSelected = isChatSelected;

        Paper.init(config.context);
        AgentPaperStore.saveUserData(new AgentUserData(resellerToken, referenceId,
                userData == null ? null : userData.getUserUniqueKey(),
                FuguNotificationConfig.getFcmRegistrationToken()));
        return config;
    }

    /**
     * The signed-in user, or null before {@link #initReseller}.
     */
    public CaptureUserData getUserData() {
        return userData;
    }

    /**
     * Signs the chat's user out; the next {@link #initReseller} signs a user in again.
     */
    public void clearUserData() {
        userData = null;
    }

    /**
     * The application context kept by {@link #initReseller}, or null before it.
     */
    public Context getApplicationContext() {
        return context;
    }

    public void setHomeUpIndicatorDrawableId(int homeUpIndicatorDrawableId) {
        this.homeUpIndicatorDrawableId = homeUpIndicatorDrawableId;
    }

    /**
     * The drawable of the toolbar's up button, or 0 for the theme's own.
     */
    public int getHomeUpIndicatorDrawableId() {
        return homeUpIndicatorDrawableId;
    }

    public void setColorConfig(FuguColorConfig colorConfig) {
        if (colorConfig != null) {
            this.colorConfig = colorConfig;
        }
    }

    public FuguColorConfig getColorConfig() {
        return colorConfig;
    }

    /**
     * Opens the conversation between the signed-in user and another user about one transaction.
     *
     * @param transactionId      the transaction the conversation is about
     * @param userUniqueKey      unique key of the signed-in user
     * @param otherUserUniqueKey unique key of the other user
     * @param channelName        name shown for the conversation
     * @param tags               tags shown on the conversation, in the theme colour
     */
    public void showPeerChat(String transactionId, String userUniqueKey, String otherUserUniqueKey,
                             String channelName, ArrayList<String> tags) {
        if (context == null || userData == null) {
            Logger.logError(TAG, "showPeerChat before initReseller");
            return;
        }
        final List<TagData> tagData = new ArrayList<>();
        if (tags != null) {
            for (String tag : tags) {
                tagData.add(new TagData(tag, colorConfig.getFuguThemeColorPrimary()));
            }
        }
        // The chat server keeps the conversation: its channel, status and the other user's id.
        RequestParams params = new RequestParams.RequestParamsBuilder()
                .add("access_token", AgentPaperStore.getUserData().getAccessToken())
                .add("transaction_id", transactionId)
                .add("user_unique_key", userUniqueKey)
                .add("other_user_unique_key", otherUserUniqueKey)
                .add("channel_name", channelName)
                .add("full_name", userData.getFullName())
                .build();
        ApiClient.getApiInterface().createConversation(params.getMap()).enqueue(new ResponseCallback<ConversationResponse>(null, false, false) {
            @Override
            public void onSuccess(ConversationResponse response) {
                if (response.getStatusCode() == ActionType.ACTION_COMPLETE.getValue() && response.getData() != null) {
                    openConversation(response.getData(), tagData);
                } else {
                    Logger.logError(TAG, "conversation not opened: " + response.getStatusCode());
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.logError(TAG, "conversation not opened: " + error.getMessage());
            }
        });
    }

    /**
     * Starts the conversation screen from the kept application context.
     */
    void openConversation(ChannelInfo conversation, List<TagData> tagData) {
        Gson gson = new Gson();
        Intent intent = new Intent(context, AgentChatOptions.class);
        intent.putExtra("conversation", gson.toJson(conversation));
        intent.putExtra("tag_data", gson.toJson(tagData));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The numeric value of the id, or null when it is not a number.
     */
    static Long toChannelId(String id) {
        try {
            return id == null ? null : Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
