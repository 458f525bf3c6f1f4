/*
 * Shows one agent conversation, passed in as JSON intent extras, and lets the agent close or
 * reopen it. onCreate parses the conversation and its tags and works out the status to switch to.
 * bindConversation then fills the agent name, the status button and the tag chips, and fetches the
 * customer's profile when the user id is positive. The status button opens a confirmation dialog.
 * Confirming sends the target status to the server, and on success the activity returns that
 * status as its result code, with the channel id, and closes.
 */
package com.brivevik.agent;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.brivevik.R;
import com.brivevik.agent.Util.ConversationStatus;
import com.brivevik.agent.Util.CountryCodeFinder;
import com.brivevik.agent.Util.DialogPop;
import com.brivevik.agent.Util.TagContainerLayout;
import com.brivevik.agent.chat.TagData;
import com.brivevik.agent.chat.MarkConversationResponse;
import com.brivevik.agent.chat.ActionType;
import com.brivevik.agent.chat.channel.ChannelInfo;
import com.brivevik.agent.chat.response.ChannelListResponse;
import com.brivevik.agent.database.AgentPaperStore;
import com.brivevik.retrofit.ApiClient;
import com.brivevik.retrofit.ApiError;
import com.brivevik.retrofit.RequestParams;
import com.brivevik.retrofit.ResponseCallback;
import com.brivevik.utils.DateUtils2;
import com.brivevik.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AgentChatOptions extends BaseAgentActivity {

    private TextView closeConversationView, agentNameView, customerNameView, activationTimeView, emailView, phoneView;
    private TextView customAttributesView, locationView;
    private RelativeLayout agentNameLayout,tagSection;
    private TagContainerLayout tagContainerLayout;
    private ImageView customerImageView;
    private View customerDetailsView;
    private LinearLayout nameLayout;
    /**
     * Parsed from the "conversation" extra in onCreate and read by every later step, so it must be
     * set before bindConversation runs.
     */
    private ChannelInfo conversation;
    private ArrayList<TagData> tagList = new ArrayList<>();
    /**
     * Gson needs this captured generic type to build a List of TagData; a plain List.class would
     * lose the element type.
     */
    private Type tagListType = new TypeToken<List<TagData>>() {
    }.getType();
    /**
     * Holds the status to send, not the current one. It stays 0 when the conversation has no
     * status.
     */
    private int conversationStatus;

    /**
     * Parallel to tagColors: the name at index i is drawn with the color at index i.
     */
    public ArrayList<String> tagNames =new ArrayList<>();
    public ArrayList<Integer> tagColors =new ArrayList<>();

    private static final String TAG = AgentChatOptions.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hippo_activity_agent_detail);

        initViews();
        conversation = new Gson().fromJson(getIntent().getStringExtra("conversation"), ChannelInfo.class);
        // Replaces the empty list set at the field with the parsed "tag_data" extra, which
        // populateTags reads.
        tagList=new Gson().fromJson(getIntent().getStringExtra("tag_data"), tagListType);
        if (conversation.getStatus() != null) {
            // The status to switch to is the opposite of the current one
            ConversationStatus status = conversation.getStatus().equals(ConversationStatus.OPEN_CHAT.getValue()) ? ConversationStatus.CLOSED_CHAT : ConversationStatus.OPEN_CHAT;
            conversationStatus = status.getValue();
        }
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The action bar is set up after the conversation is parsed and before bindConversation
        // fills the views.
        setToolbar(toolbar, "Info");
        bindConversation();
    }

    private void initViews() {
        closeConversationView = findViewById(R.id.tvCloseConversation);
        agentNameLayout = findViewById(R.id.rlAgentName);
        agentNameView = findViewById(R.id.tvAgentName);
        tagSection = findViewById(R.id.rlTag);
        tagContainerLayout = findViewById(R.id.tagLayout);
        // Tag text is white, so each tag's own color must supply the contrast behind it.
        tagContainerLayout.setBackgroundColor(Color.WHITE);
        tagContainerLayout.setTagTextColor(Color.WHITE);
        nameLayout = findViewById(R.id.llName);
        customerNameView = findViewById(R.id.tvCustomerName);
        activationTimeView = findViewById(R.id.tvCustomerActivationTime);
        customerImageView = findViewById(R.id.ivCustomerImage);
        emailView = findViewById(R.id.etCustomerEmail);
        phoneView = findViewById(R.id.etCustomerPhone);
        customAttributesView = findViewById(R.id.tvCustomAttributes);
        locationView = findViewById(R.id.etCustomerLocation);
        customerDetailsView = findViewById(R.id.viewCustomerDetails);

        // The listeners read the view text at click time, so they use whatever loadUserDetails has
        // filled in by then.
        emailView.setOnClickListener(view -> {
            sendEmail(emailView.getText().toString());
        });

        phoneView.setOnClickListener(view -> {
            dialPhone(phoneView.getText().toString());
        });
    }

    private void bindConversation() {
        agentNameView.setText(conversation.getAgentName());

        // A conversation without a status offers to close it, as the dialog in showStatusDialog does.
        if (conversation.getStatus() == null || conversation.getStatus().equals(ConversationStatus.OPEN_CHAT.getValue())) {
            closeConversationView.setText(getResources().getString(R.string.fugu_close_conversation));
        } else {
            closeConversationView.setText(getResources().getString(R.string.fugu_reopen_conversation));
        }

        closeConversationView.setOnClickListener(view -> showStatusDialog());
        // The profile is requested only for a positive user id; otherwise the customer fields keep
        // their layout defaults.
        if (conversation.getUserId() != null && conversation.getUserId() > 0) {
            loadUserDetails();
        }
        populateTags();

    }

    /**
     * Hides the container when there are no tags, then rebuilds it from tagList. Each color code
     * is lower-cased and passed to Color.parseColor, so a code such as "#FF5722" becomes
     * "#ff5722". An unparsable code throws IllegalArgumentException. Names and colors are appended
     * to the public lists before they are handed to setTags.
     */
    public void populateTags(){
        if (tagList.isEmpty()){
            tagContainerLayout.setVisibility(View.GONE);
        }
        else  tagContainerLayout.setVisibility(View.VISIBLE);
        tagContainerLayout.removeAllTags();

        for (int i= 0 ;i<tagList.size();i++) {
            tagNames.add(tagList.get(i).getTagName());
            tagColors.add(Color.parseColor(tagList.get(i).getColorCode().toLowerCase()));
        }
        tagContainerLayout.setTags(tagNames,tagColors);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Uri.fromParts encodes the address into a mailto URI, and the chooser lets the user pick the
     * mail app.
     */
    private void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",email, null));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Failures
     * such as no app to handle the intent are printed and the screen stays as it is.
     */
    private void dialPhone(String phone) {
        try {
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            String uri = "tel:" + phone;
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadUserDetails() {
        // With no network, no request is made and a toast is shown instead.
        if (isNetworkAvailable()) {
            RequestParams requestParams = new RequestParams.RequestParamsBuilder()
                    .add("access_token", AgentPaperStore.getUserData().getAccessToken())
                    .add("user_id", conversation.getUserId())

                    .build();

            ApiClient.getApiInterface().getUserDetails(requestParams.getMap()).enqueue(new ResponseCallback<ChannelListResponse>(this, true, true) {
                @Override
                public void onSuccess(ChannelListResponse channelListResponse) {
                    try {
                        // Only the first user in the response is used. An empty list throws here,
                        // and the catch below leaves every customer field untouched.
                        customerNameView.setText(channelListResponse.getData().get(0).getFullName());
                        activationTimeView.setText("Active " + DateUtils2.getInstance().formatLastSeen(channelListResponse.getData().get(0).getLastActivity()));

                        // The isEmpty and equals("") checks test the same thing; either one hides
                        // the phone field.
                        if(channelListResponse.getData().get(0).getPhoneNumber()!=null && !channelListResponse.getData().get(0).getPhoneNumber().isEmpty() && !channelListResponse.getData().get(0).getPhoneNumber().equals("")){
                            phoneView.setVisibility(View.VISIBLE);
                            phoneView.setText(channelListResponse.getData().get(0).getPhoneNumber());

                            CountryCodeFinder countryCodeFinder = new CountryCodeFinder();

                            // Only a number that starts with "+" loses its first character. Any
                            // other number leaves this empty, and the empty string is what the
                            // finder receives.
                            String phoneWithoutPlus = "";
                            if(channelListResponse.getData().get(0).getPhoneNumber().substring(0,1).equals("+")){
                                phoneWithoutPlus = channelListResponse.getData().get(0).getPhoneNumber().substring(1,channelListResponse.getData().get(0).getPhoneNumber().length());
                            }

                            // The finder matches the digits against the FuguCountryCodes string
                            // array from resources.
                            String countryCode = countryCodeFinder.findCountryCode(getResources().getStringArray(R.array.FuguCountryCodes), phoneWithoutPlus);
                            if(countryCode!=null && !countryCode.isEmpty()) {
                                // Separate the country code from the rest of the number
                                String formattedPhone = "+"+countryCode+"-" + channelListResponse.getData().get(0).getPhoneNumber().substring(countryCode.length() + 1);
                                phoneView.setText(formattedPhone);
                            }
                        }else phoneView.setVisibility(View.GONE);
                        if(channelListResponse.getData().get(0).getEmail()!=null && !channelListResponse.getData().get(0).getEmail().isEmpty() && !channelListResponse.getData().get(0).getEmail().equals("")) {
                            emailView.setVisibility(View.VISIBLE);
                            emailView.setText(channelListResponse.getData().get(0).getEmail());
                        }else emailView.setVisibility(View.GONE);

                        // The whole contact block is hidden only when both the phone and the email
                        // are missing or empty.
                        if((channelListResponse.getData().get(0).getPhoneNumber()==null || channelListResponse.getData().get(0).getPhoneNumber().isEmpty() || channelListResponse.getData().get(0).getPhoneNumber().equals("")) && (channelListResponse.getData().get(0).getEmail()==null || channelListResponse.getData().get(0).getEmail().isEmpty() || channelListResponse.getData().get(0).getEmail().equals(""))){
                            customerDetailsView.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ApiError error) {
                    // Errors are only logged, so the customer fields stay as they were.
                    Logger.logError("error", "error");
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.fugu_unable_to_connect_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStatusDialog() {
        // conversationStatus is the target, so matching OPEN_CHAT means the chat is closed now and
        // the dialog offers to reopen it. Otherwise it offers to close it.
        String msg = (conversationStatus == ConversationStatus.OPEN_CHAT.getValue()) ? getResources().getString(R.string.fugu_reopen_chat_message) : getResources().getString(R.string.fugu_close_chat_message);
        String caps = (conversationStatus == ConversationStatus.OPEN_CHAT.getValue()) ? getResources().getString(R.string.fugu_reopen_caps) : getResources().getString(R.string.fugu_close);
        // The title is empty. Only the positive button leads to a server call; cancel does nothing
        // further here.
        new DialogPop().showDialog(this, "", msg, caps, getResources().getString(R.string.fugu_cancel), new DialogPop.Callback() {
            @Override
            public void onPositiveClick() {
                markConversation();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    private void markConversation() {
        if (isNetworkAvailable()) {
            // The request carries the agent's token, user id and creator from the stored user
            // data, plus the channel and the target status.
            RequestParams.RequestParamsBuilder params = new RequestParams.RequestParamsBuilder();
            params.add("access_token", AgentPaperStore.getUserData().getAccessToken());
            params.add("channel_id", String.valueOf(conversation.getChannelId()));
            params.add("user_id", AgentPaperStore.getUserData().getUserId());
            // Sends the status computed in onCreate, that is, the opposite of the current one.
            params.add("status", String.valueOf(conversationStatus));
            params.add("created_by", AgentPaperStore.getUserData().getCreatedBy());

            RequestParams requestParams = params.build();
            ApiClient.getApiInterface().markConversation(requestParams.getMap()).enqueue(new ResponseCallback<MarkConversationResponse>(this, true, true) {
                @Override
                public void onSuccess(MarkConversationResponse markConversationResponse) {
                    try {
                        // Only a response whose status code equals ACTION_COMPLETE counts. Any
                        // other code leaves the activity open with nothing changed.
                        if (ActionType.ACTION_COMPLETE.getValue() == markConversationResponse.getStatusCode()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("channel_id", String.valueOf(conversation.getChannelId()));
                            Intent resultIntent = new Intent();
                            resultIntent.putExtras(bundle);
                            // The result code is the new status, and the caller gets the channel
                            // id as the "channel_id" extra.
                            if (conversation.getStatus() == ConversationStatus.OPEN_CHAT.getValue()) {
                                setResult(ConversationStatus.CLOSED_CHAT.getValue(), resultIntent);
                            } else {
                                setResult(ConversationStatus.OPEN_CHAT.getValue(), resultIntent);
                            }

                            // Going back finishes the activity, which delivers the result set just
                            // above to the caller.
                            onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(ApiError error) {
                    // On failure the dialog's action is only logged, and the conversation keeps
                    // its status on this screen.
                    Logger.logError("error", "error");
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.fugu_unable_to_connect_internet), Toast.LENGTH_SHORT).show();
        }
    }

}
