/*
 * Runs a one-to-one OpenTok video call screen, either for an outgoing call, where the server
 * creates the session first, or for an incoming call, where the session id, token and API key
 * arrive as intent extras. onCreate reads the extras and binds the views, then initVideoCall plays
 * a tone and builds the Session. After that, the SDK's session and publisher callbacks drive the
 * call: connecting or receiving a stream publishes the local camera, subscribes to the remote
 * stream and starts the duration counter. Status changes go to the server through
 * apiHitChangeStatus. A ForceDisconnectionService, a 40-second ring timeout and local broadcasts
 * can each end the call. Every exit path runs through clearAndFinish or onCallRejected.
 */
package com.obvalin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.opentok.OpenTokVideoCallData;
import com.obvalin.model.opentok.OpentokData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.ForceDisconnectionService;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;
import com.obvalin.utility.opentok.OpenTokPermissionCallback;

import java.text.DecimalFormat;

import retrofit2.Call;

/**
 * OpenTok activity class
 */
public class OpenTokActivity extends BaseActivity implements View.OnClickListener, Session.SessionListener,
        PublisherKit.PublisherListener, OpenTokPermissionCallback {

    /**
     * Ring limit used by initCallTimer: 40 * 1000 = 40000 ms.
     */
    private static final long MAX_CALLING_TIME = 40 * 1000L; // miliseconds
    private int hh = 0, mm = 0;
    private View ivCallRejected, ivCallAccepted;
    private ImageView ivMicrophone, ivRecord;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Local mute toggle state; performMicrophoneOperation applies the opposite state to
     * AudioManager before flipping this flag.
     */
    private boolean isMute;
    // General
    private MediaPlayer player;
    private String name;
    private String jobId;
    private String image;
    /**
     * Starts from the intent extra, but for outgoing calls onSessionIdGenerated overwrites it with
     * the server's value; it is sent with every status change and to the service.
     */
    private String callLogId;
    private String userId;
    /**
     * Saved by startSession so that onCallAccepted can connect an incoming call only after the
     * user accepts.
     */
    private String token;
    /**
     * Read from the "is_ongoing" extra, which defaults to false; it selects the outgoing or
     * incoming branch in nearly every callback.
     */
    private boolean isOutGoingCall;
    /**
     * Returned by the record API; apiHitStopVideoRecording sends both values back to stop that
     * same recording.
     */
    private String videoId, archiveId;
    private boolean isRecording;
    private TextView tvCallDuration;
    private Thread callDurationThread;
    /**
     * Loop condition of callDurationThread, so clearing it in clearAndFinish lets the loop exit
     * after its current sleep; it also decides whether call_duration is sent.
     */
    private boolean isVideoCallStarted;
    private int ss = 0;

    private FrameLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;
    /**
     * Holds only the ring timeout, so each removeCallbacksAndMessages(null) on it cancels a
     * pending automatic rejection.
     */
    private Handler callTimer = new Handler();
    /**
     * Handles local broadcasts with the "opentok" action, registered in onResume and unregistered
     * in onDestroy, so a call ended while the screen is paused still closes it. An int "status"
     * extra of 8, 10 or 11 closes the screen, and 8 also cancels the ring timeout. Any other
     * value, including the default 0, is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("status", 0)) {
                case Constants.OpenTokConstants.CALL_DECLINE_BY_VENDOR:
                    callTimer.removeCallbacksAndMessages(null);
                    clearAndFinish(null);
                    break;
                case Constants.OpenTokConstants.CALL_MISSED:
                    clearAndFinish(null);
                    break;
                case Constants.OpenTokConstants.CALL_DISCONNECTED:
                    clearAndFinish(null);
                    break;
            }
        }
    };

    /**
     * Back presses are swallowed, so the call ends only through the call buttons, the timers or
     * session events.
     */
    @Override
    public void onBackPressed() {
        /* On press of back button do nothing */
    }

    @Override
    public void onPermissionDenied(int requestCode, String[] permissions) {
        // A denied permission ends the call the same way as tapping reject.
        onCallRejected();
    }

    @Override
    public void onPermissionGranted() {

    }

    /**
     * Fires once the local stream is live: the loading frame is hidden and the call controls are
     * shown. Outgoing calls start the duration timer here because the remote stream arrived before
     * publishing; incoming calls start it in onStreamReceived.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        setVisibilityFor(R.id.llLoadingFrame, View.GONE);
        setVisibilityFor(R.id.llVideoCallOptionFrame, View.VISIBLE);
        if (isOutGoingCall) {
            isVideoCallStarted = true;
            startCallDurationTimer();
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        // Guarded because onDestroy nulls mSession. It reports status 5 with emptyBody true, so
        // the response does not close the screen; the screen closes here instead, with a
        // disconnected message.
        if (mSession != null) {
            apiHitChangeStatus(Constants.OpenTokConstants.CALL_ENDED_BY_FLEET, true);
            clearAndFinish(Restring.getString(this, R.string.text_disconnected));
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // For an outgoing call, the callee's stream shows the call was answered. The ring timeout,
        // the force-disconnection service and the ringtone stop, and only then is the local camera
        // published. Incoming calls already published in onConnected, so here they only start the
        // timer.
        if (isOutGoingCall) {
            callTimer.removeCallbacksAndMessages(null);
            stopService(new Intent(this, ForceDisconnectionService.class));
            stopPlayer();
            setVisibilityFor(R.id.flOnGoing, View.GONE);
            setVisibilityFor(R.id.flVideoCall, View.VISIBLE);
            mPublisher = new Publisher.Builder(this).build();
            mPublisher.setPublisherListener(this);
            mPublisherViewContainer.addView(mPublisher.getView());
            mSession.publish(mPublisher);
        } else {
            isVideoCallStarted = true;
            startCallDurationTimer();
        }
        // Only the first received stream is subscribed; later streams are ignored while a
        // subscriber exists.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(this, stream).build();
            mSession.subscribe(mSubscriber);
        }
        configViewWRTVersion();
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        clearAndFinish(Restring.getString(this, R.string.text_disconnected));
    }

    @Override
    public void onConnected(Session session) {
        // Only incoming calls publish on connect, because they connect only after the user
        // accepts. Outgoing calls connect while ringing and publish in onStreamReceived instead.
        if (!isOutGoingCall) {
            stopService(new Intent(this, ForceDisconnectionService.class));
            mPublisher = new Publisher.Builder(this).build();
            mPublisher.setPublisherListener(this);
            mPublisherViewContainer.addView(mPublisher.getView());
            mSession.publish(mPublisher);
        }
    }

    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivCallReject:
                onCallRejected();
                break;

            case R.id.ivCallAccept:
                onCallAccepted();
                break;

            case R.id.ivCallDisconnect:
                disconnectSession();
                break;

            case R.id.flFlipCamera:
                if (mPublisher != null) {
                    mPublisher.cycleCamera();
                }
                break;

            case R.id.flMicrophone:
                performMicrophoneOperation();
                break;

            case R.id.ivRecord:
                // The record icon is hidden behind a loader until the API answers. isRecording
                // picks start or stop, and both response callbacks restore the icon.
                setVisibilityFor(R.id.ivRecord, View.GONE);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.VISIBLE);
                if (!isRecording) {
                    apiHitRecordVideo();
                } else {
                    apiHitStopVideoRecording();
                }
                break;
        }
    }

    /**
     * Stops the ring sound, switches to the video layout and reports status 4. It then connects
     * with the token saved by startSession, and onConnected publishes the camera.
     */
    private void onCallAccepted() {
        stopPlayer();
        setVisibilityFor(R.id.flOnGoing, View.GONE);
        setVisibilityFor(R.id.flVideoCall, View.VISIBLE);
        apiHitChangeStatus(Constants.OpenTokConstants.CALL_ACCEPT, true);
        connectSession(token);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the OpenTokPermission instance that issued the request in
        // requestPermissions.
        OpenTokPermission.getInstance().onRequestPermissionResult(OpenTokActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unmutes the system microphone, so a mute set during the call does not outlast the
        // screen, and gives the device back its normal audio. The receiver, the player, the
        // session and both views are then torn down.
        changeMicrophoneStatus(false);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
        if (mSubscriber != null) {
            mSubscriber = null;
            mSubscriberViewContainer.removeAllViews();
        }
        if (mPublisher != null) {
            mPublisher = null;
            mPublisherViewContainer.removeAllViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for local broadcasts with the "opentok" action, which broadcastReceiver turns
        // into call endings; it is held once, however often the screen resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("opentok"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opentok);

        // Lets the call screen show over the lock screen, wake the display and keep it on for the
        // whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager
                .LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Order matters: initData fills isOutGoingCall and the other fields that initViews uses,
        // and initViews creates tvCallDuration, the containers and callDurationThread before
        // initVideoCall can trigger callbacks that use them.
        initData();
        initViews();
        initVideoCall();
        setStrings();
    }

    private void setStrings() {
        ((TextView) findViewById(R.id.tvConnectingLabel)).setText(Restring.getString(this, R.string.text_connecting));
    }

    /**
     * Adds the subscriber view to its container. On API 26 and above it also removes and re-adds
     * the publisher view after that.
     */
    private void configViewWRTVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mSubscriberViewContainer.addView(mSubscriber.getView());
            if (mPublisher != null) {
                mPublisherViewContainer.removeAllViews();
                mPublisherViewContainer.addView(mPublisher.getView());
            }
        } else {
            mSubscriberViewContainer.addView(mSubscriber.getView());
        }
    }

    /**
     * Passes the access token, user id, call log id, job id and a status of 10 for outgoing or 11
     * for incoming calls. onStreamReceived, onConnected and clearAndFinish stop the service once
     * the call is answered or over.
     */
    private void startForceDisconnectionService() {
        Intent intent = new Intent(this, ForceDisconnectionService.class);
        intent.putExtra("access_token", Dependencies.getAccessToken(this));
        intent.putExtra("user_id", "" + userId);
        intent.putExtra("call_log_id", "" + callLogId);
        intent.putExtra("job_id", jobId);
        intent.putExtra("opentok_status", (isOutGoingCall ? Constants.OpenTokConstants.CALL_MISSED : Constants.OpenTokConstants.CALL_DISCONNECTED) + "");
        startService(intent);
    }

    /**
     * Stops the recording identified by videoId and archiveId from the earlier start request. On
     * failure the stop icon returns and isRecording stays true, so the next tap tries the stop
     * again.
     */
    private void apiHitStopVideoRecording() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", userId);
        builder.add("video_id", videoId);
        builder.add("archive_id", archiveId);
        Call<CommonResponse> call;
        call = RestClient.getApiInterface(this).stopRecording(Dependencies.getStringLocale(this), builder.build().getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                ivRecord.setImageResource(R.drawable.ic_play_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
                isRecording = false;
                Utils.snackBar(OpenTokActivity.this, Restring.getString(OpenTokActivity.this, R.string.text_recording_saved));
            }

            @Override
            public void failure(APIError error) {
                ivRecord.setImageResource(R.drawable.ic_stop_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
            }
        });
    }

    /**
     * Starts server-side recording for the current session id, so mSession must exist. Success
     * stores videoId and archiveId for the later stop and sets isRecording. Failure leaves
     * isRecording false and shows the play icon again.
     */
    private void apiHitRecordVideo() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("session_id", mSession.getSessionId());
        builder.add("user_id", userId);
        Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(this).recordVideoCall(Dependencies.getStringLocale(this), builder.build().getMap());
        commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                OpenTokVideoCallData videoCallData = commonResponse.toResponseModel(OpenTokVideoCallData.class);
                videoId = videoCallData.getVideoId();
                archiveId = videoCallData.getArchiveId();
                ivRecord.setImageResource(R.drawable.ic_stop_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
                isRecording = true;
                Utils.snackBar(OpenTokActivity.this, Restring.getString(OpenTokActivity.this, R.string.text_recording_started));
            }

            @Override
            public void failure(APIError error) {
                ivRecord.setImageResource(R.drawable.ic_play_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
            }
        });
    }

    private void startCallDurationTimer() {
        // isAlive keeps a running duration thread from being started a second time when both
        // stream callbacks call this.
        if (!callDurationThread.isAlive()) {
            callDurationThread.start();
        }
    }

    /**
     * Runs on callDurationThread once a second. ss is incremented and carries into mm at 60, mm
     * carries into hh at 60, and the text is posted to the UI thread. Example: at 00:59:59, ss
     * becomes 0 and mm becomes 60, which then carries to mm 0 and hh 1, showing 01:00:00.
     */
    private void performCallDuration() {
        DecimalFormat twoDigits = new DecimalFormat("00");
        ss++;
        if (ss == 60) {
            ss = 0;
            mm++;
        }
        if (mm == 60) {
            mm = 0;
            hh++;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String timer = twoDigits.format(hh) + ":" + twoDigits.format(mm) + ":" + twoDigits.format(ss);
                tvCallDuration.setText(timer);
            }
        });
    }

    /**
     * Requests the video-call permissions through the shared helper and registers this activity as
     * its callback.
     */
    private void requestPermissions() {
        OpenTokPermission.getInstance().requestPermission(OpenTokActivity.this, Restring.getString(this, R.string
                .error_request_access_video_call));
        OpenTokPermission.getInstance().setPermissionCallback(OpenTokActivity.this);
    }

    /**
     * Schedules a single rejection after MAX_CALLING_TIME. It acts only while a session exists,
     * and it is cancelled by any removeCallbacksAndMessages(null) on callTimer.
     */
    private void initCallTimer() {
        callTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    onCallRejected();
                }
            }
        }, MAX_CALLING_TIME);
    }

    /**
     * Disables both buttons so a second tap cannot report twice. With a session, it reports status
     * 10 for outgoing or 7 for incoming calls, and the success handler of apiHitChangeStatus
     * closes the screen. Without a session it just finishes.
     */
    private void onCallRejected() {
        callTimer.removeCallbacksAndMessages(null);
        stopPlayer();
        ivCallRejected.setEnabled(false);
        ivCallAccepted.setEnabled(false);
        setTextFor(R.id.tvCallStatus, R.string.text_hanging_up);
        if (mSession != null) {
            apiHitChangeStatus((isOutGoingCall ? Constants.OpenTokConstants.CALL_MISSED : Constants.OpenTokConstants.CALL_DECLINE_BY_FLEET), false);
            mSession.disconnect();
        } else {
            setTextFor(R.id.tvCallStatus, R.string.text_call_ended);
            finish();
        }
    }

    /**
     * Posts a call status with the session id, so mSession must be non-null. Once the call has
     * started it also sends the displayed HH:MM:SS text as call_duration. emptyBody true means the
     * caller closes the screen itself. False makes a successful response show the ended state and
     * close. Failures are ignored.
     */
    private void apiHitChangeStatus(int status, final boolean emptyBody) {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", userId);
        builder.add("call_log_id", callLogId);
        builder.add("job_id", jobId);
        builder.add("opentok_status", status);
        builder.add("session_id", mSession.getSessionId());
        if (isVideoCallStarted) {
            builder.add("call_duration", tvCallDuration.getText().toString());
        }
        Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(this).changeOpenTokStatus(Dependencies.getStringLocale(this), builder.build().getMap());
        commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (!emptyBody) {
                    setTextFor(R.id.tvCallStatus, R.string.text_call_ended);
                    setVisibilityFor(R.id.ivCallReject, View.GONE);
                    setVisibilityFor(R.id.ivCallAccept, View.GONE);
                    clearAndFinish(Restring.getString(OpenTokActivity.this, R.string.text_disconnected));
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Outgoing calls start with a looping beep, which onSessionIdGenerated later replaces with the
     * ringing tone.
     */
    private void initSoundForOutGoingCall() {
        setMediaPlayer(false, R.raw.call_beep);
        startPlayer();
    }

    /**
     * Incoming calls loop the notification sound; the 0 resource is ignored when incomingCall is
     * true.
     */
    private void initSoundForIncomingCall() {
        setMediaPlayer(true, 0);
        startPlayer();
    }

    /**
     * Builds a looping player at full volume from the notification sound or the given raw
     * resource, releasing the one it replaces. It also switches audio to in-call mode with the
     * speakerphone on.
     */
    private void setMediaPlayer(boolean incomingCall, int outgoingSoundResource) {
        if (player != null) {
            player.release();
        }
        if (incomingCall) {
            player = MediaPlayer.create(getApplicationContext(), R.raw.notification);
        } else {
            player = MediaPlayer.create(getApplicationContext(), outgoingSoundResource);
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        }
        player.setVolume(1.0f, 1.0f);
        player.setLooping(true);
    }

    /**
     * Only stops playback; the player object stays until setMediaPlayer replaces it or the screen
     * is destroyed, each of which releases it.
     */
    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    private void startPlayer() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Applies the opposite of the current state, swaps the icon, then flips isMute. Example: with
     * isMute false, the system microphone is muted, the mute icon is shown and isMute becomes
     * true.
     */
    private void performMicrophoneOperation() {
        if (isMute) {
            ivMicrophone.setImageResource(R.drawable.ic_unmute);
            changeMicrophoneStatus(false);
        } else {
            ivMicrophone.setImageResource(R.drawable.ic_mute);
            changeMicrophoneStatus(true);
        }
        isMute = !isMute;
    }

    /**
     * Sets in-call mode before muting or unmuting the device microphone through AudioManager.
     */
    private void changeMicrophoneStatus(boolean mute) {
        AudioManager audioManager = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMicrophoneMute(mute);
        }
    }

    /**
     * Used only for outgoing calls: asks the server to create a session for the job. Success
     * continues in onSessionIdGenerated; failure closes the screen with the server's message.
     */
    private void apiHitInitiateSession() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", "" + userId);
        builder.add("job_id", jobId);
        Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(this).generateOpentokSession(Dependencies.getStringLocale(this), builder.build().getMap());
        commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                onSessionIdGenerated(commonResponse.toResponseModel(OpentokData.class));
            }

            @Override
            public void failure(APIError error) {
                onSessionIdGenerationFailed(error.getMessage());
            }
        });
    }

    /**
     * Shared exit path: it stops the duration loop, the ring timeout, the force-disconnection
     * service and the sound, and shows a message if it is non-empty. The screen finishes one
     * second later, so the snackbar stays visible for that second. On Lollipop and later,
     * finishAndRemoveTask also removes the task from recents.
     */
    private void clearAndFinish(String message) {
        isVideoCallStarted = false;
        if (callTimer != null) {
            callTimer.removeCallbacksAndMessages(null);
        }
        stopService(new Intent(this, ForceDisconnectionService.class));
        stopPlayer();
        if (message != null && !message.isEmpty()) {
            Utils.snackBar(this, message);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
        }, 1000);
    }

    private void onSessionIdGenerationFailed(String message) {
        clearAndFinish(message);
    }

    /**
     * startSession must run before connectSession, because connectSession uses mSession. The
     * server's call log id replaces the one from the intent before the service receives it.
     */
    private void onSessionIdGenerated(OpentokData opentokData) {
        callLogId = "" + opentokData.getCallLogId();
        stopPlayer();
        //start ringtone
        setMediaPlayer(false, R.raw.call_ringing);
        startPlayer();
        startSession(opentokData);
        connectSession(opentokData.getToken());
        // This is used to disconnect when call is not accepted.
        startForceDisconnectionService();
        // Reject the call if it is not answered within MAX_CALLING_TIME.
        initCallTimer();
    }

    /**
     * Only builds the Session and keeps its token, without connecting. For incoming calls the
     * connection therefore waits for onCallAccepted.
     */
    private void startSession(OpentokData opentokData) {
        mSession = new Session.Builder(this, opentokData.getApiKey(), opentokData.getSessionId()).build();
        token = opentokData.getToken();
        mSession.setSessionListener(this);
    }

    private void connectSession(String token) {
        mSession.connect(token);
    }

    /**
     * Hides the controls and disconnects the session; the screen is not closed here.
     */
    private void disconnectSession() {
        setVisibilityFor(R.id.llVideoCallOptionFrame, View.GONE);
        player.stop();
        if (mSession != null) {
            mSession.disconnect();
        }
    }

    /**
     * Outgoing: plays the beep and asks the server for a session. Incoming: starts the
     * force-disconnection service, plays the notification sound, and builds the session from the
     * intent extras without connecting it.
     */
    private void initVideoCall() {
        requestPermissions();
        if (isOutGoingCall) {
            initSoundForOutGoingCall();
            apiHitInitiateSession();
        } else {
            startForceDisconnectionService();
            initSoundForIncomingCall();
            OpentokData opentokData = new OpentokData();
            opentokData.setSessionId(getIntent().getStringExtra("session_id"));
            opentokData.setToken(getIntent().getStringExtra("token"));
            opentokData.setApiKey(getIntent().getStringExtra("api_key"));
            startSession(opentokData);
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvName)).setText(name);
        tvCallDuration = findViewById(R.id.tvCallDuration);
        ImageView ivImage = findViewById(R.id.ivImage);
        startImageAnimation();
        ivCallRejected = findViewById(R.id.ivCallReject);
        ivCallRejected.setOnClickListener(this);
        ivCallAccepted = findViewById(R.id.ivCallAccept);
        ivCallAccepted.setOnClickListener(this);
        findViewById(R.id.ivCallDisconnect).setOnClickListener(this);
        ivRecord = findViewById(R.id.ivRecord);
        ivRecord.setOnClickListener(this);


        ivMicrophone = findViewById(R.id.ivMicrophone);

        findViewById(R.id.flFlipCamera).setOnClickListener(this);
        findViewById(R.id.flMicrophone).setOnClickListener(this);

        // The accept button is shown and the incoming label is set only for incoming calls.
        if (!isOutGoingCall) {
            setTextFor(R.id.tvCallStatus, R.string.text_incomming);
            ivCallAccepted.setVisibility(View.VISIBLE);
        }
        mPublisherViewContainer = findViewById(R.id.flPublisher);
        mSubscriberViewContainer = findViewById(R.id.flSubscriber);

        // Created once here. It calls performCallDuration every second while isVideoCallStarted is
        // true, and it ends when that flag is cleared or the thread is interrupted.
        callDurationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isVideoCallStarted) {
                        performCallDuration();
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setTextFor(int id, int strId) {
        ((TextView) findViewById(id)).setText(Restring.getString(this, strId));
    }

    /**
     * Pulses the caller image frame while the screen is shown.
     */
    private void startImageAnimation() {
        View vwCall = findViewById(R.id.flFleetImageFrame);
        vwCall.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse_anim));
    }

    private void setVisibilityFor(int id, int visibility) {
        findViewById(id).setVisibility(visibility);
    }

    /**
     * Reads the call details from the launching intent; a missing "is_ongoing" extra means an
     * incoming call.
     */
    private void initData() {
        name = getIntent().getStringExtra("name");
        jobId = getIntent().getStringExtra("job_id");
        isOutGoingCall = getIntent().getBooleanExtra("is_ongoing", false);
        image = getIntent().getStringExtra("image");
        callLogId = getIntent().getStringExtra("call_log_id");
        userId = getIntent().getStringExtra("user_id");
    }
}
