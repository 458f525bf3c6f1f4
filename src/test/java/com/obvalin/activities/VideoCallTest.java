/*
 * Tests OpenTok video calls between a driver and a task's customer, started from the task and taxi
 * screens or from pushes that the messaging service handles. setUp starts the BackendServer and
 * marks one fleet as video-call enabled with user_id 77, with its task 5003 set to created_by 4.
 * Each test then signs in, starts or receives a call, and checks the call records in the server's
 * seed, the ForceDisconnectionService starts and stops, and what the call screen shows. Permission
 * dialogs are answered by replaying the system's REQUEST_PERMISSIONS intents with result arrays.
 * Pushes are delivered by starting MyFirebaseMessagingService with the push intent and waiting
 * until it stops itself.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.services.ForceDisconnectionService;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import courier.BackendServer;

/** Video calls with a task's customer, on the OpenTok stand-in, from signing in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * The action of the intent Android starts to ask for runtime permissions; TestApp.started
     * looks these requests up by it.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Granted up front in the tests where the call has to open without a request.
     */
    private static final String[] CAMERA_AND_MICROPHONE = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Each ring tone gets a one-hour duration, so none of them ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0)); // the ring tones play (an hour long: no loop ends in a test)
        // Maria's fleet has video calls, and Lena Park's accepted delivery (5003) was booked by the customer (created_by 4).
        JsonObject maria = server.fleetBy("email", "maria@pickup.example");
        maria.getAsJsonObject("fleet_info").addProperty("is_video_call_enabled", 1);
        // The call intent later carries this user_id as "77".
        maria.getAsJsonObject("fleet_info").addProperty("user_id", 77);
        server.taskOf(maria, "5003").addProperty("created_by", 4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HomeActivity home() throws Exception {
        // Every sign-in here uses the fleet that setUp changed.
        return TestApp.signIn("maria@pickup.example", "maria-pass").get();
    }

    private JsonObject call(int index) {
        // Calls are kept in the server's video_calls array in the order they were made; index 0 is
        // the test's first call.
        return server.seed().getAsJsonArray("video_calls").get(index).getAsJsonObject();
    }

    private static void tap(Activity activity, int id) throws Exception {
        TestApp.resetTapGuard();
        activity.findViewById(id).performClick();
        // A frame after the click, so the screen reflects it before any check.
        TestApp.frame();
    }

    private static boolean shows(Activity activity, String text) {
        TestApp.frame();
        // Collects the texts of the whole decor view, dialogs aside.
        return TestApp.texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static Session session(OpenTokActivity call) throws ReflectiveOperationException {
        Field session = OpenTokActivity.class.getDeclaredField("mSession");
        session.setAccessible(true);
        return (Session) session.get(call);
    }

    /** Waits until the call screen holds the server's session. */
    private static boolean joined(OpenTokActivity call) throws InterruptedException {
        // Polled, since the screen holds a session only after the server has answered.
        return TestApp.idleUntil(() -> {
            try {
                return session(call) != null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
    }

    /** Waits until the server's answer shows the call ended, then lets the screen close a second later. */
    private static boolean ended(OpenTokActivity call) throws InterruptedException {
        boolean shown = TestApp.idleUntil(() -> shows(call, "Call ended"), 10000);
        // The screen closes one second after showing "Call ended", so that second is idled before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown && call.isFinishing();
    }

    /** Answers every open permission request of the screen as the driver does in the system's dialog. */
    private void answerPermissions(Activity activity, boolean grant) {
        // TestApp.started hands each request out once, so the loop ends when none is left.
        for (Intent request; (request = TestApp.started(REQUEST_PERMISSIONS)) != null; ) {
            answer(activity, request, grant);
        }
    }

    private void answer(Activity activity, Intent request, boolean grant) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested name gets the same result, granted or denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also updates the app's permission state, so later permission checks agree with
        // the result delivered.
        if (grant) shadowOf(app).grantPermissions(names);
        // The result goes back with RESULT_OK, the names and a result for each name, in the form
        // the system's permission screen returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The oldest service started since the last look of the class given (the ones before it are passed over). */
    private Intent service(Class<?> type) {
        Intent intent;
        do {
            // Each call takes one started service, so earlier starts of other classes are dropped.
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private boolean status(int index, int status) throws InterruptedException {
        // The size check keeps call(index) from reading a call that has not been made yet.
        return TestApp.idleUntil(() -> server.seed().getAsJsonArray("video_calls").size() > index && call(index).get("status").getAsInt() == status, 10000);
    }

    @Test
    public void anOutgoingCallAsksForCameraAndMicrophoneRingsAndRunsUntilHangUp() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home(), "5003").get();
        answerPermissions(task, true); // the location the task screen asks for
        assertEquals(View.VISIBLE, task.findViewById(R.id.rlVideoCall).getVisibility());

        tap(task, R.id.rlVideoCall);
        Intent request = TestApp.started(REQUEST_PERMISSIONS);
        // Without camera and microphone the tap sends a permission request with code 72 and starts
        // no call.
        assertEquals(72, shadowOf(task).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedActivity()); // no call before the driver answers
        answer(task, request, true);
        // Granting both starts the call screen, carrying the fleet's user id and the task's job
        // id.
        Intent intent = TestApp.started(OpenTokActivity.class.getName());
        assertEquals("77", intent.getStringExtra("user_id"));
        assertEquals("5003", intent.getStringExtra("job_id"));
        OpenTokActivity call = Robolectric.buildActivity(OpenTokActivity.class, intent).setup().get();
        assertTrue(shows(call, "Lena Park"));

        // the server makes the session; the screen joins it and rings, the force-disconnection service standing by
        assertTrue(status(0, 2));
        // The screen's session must be the one the server created for call 0.
        assertTrue(joined(call));
        assertEquals(call(0).get("session_id").getAsString(), session(call).getSessionId());
        // While this outgoing call rings, the force-disconnection service is started with
        // opentok_status "10".
        assertEquals("10", service(ForceDisconnectionService.class).getStringExtra("opentok_status"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.flOnGoing).getVisibility());

        // the customer answers: their video shows, then ours, and the controls
        session(call).receiveStream(new Stream(session(call), "customer"));
        // Idling lets the screen add the subscriber and publisher views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.flVideoCall).getVisibility());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.flSubscriber)).getChildCount());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.flPublisher)).getChildCount());
        assertEquals(View.VISIBLE, call.findViewById(R.id.llVideoCallOptionFrame).getVisibility());
        // The call timer counts once the customer's stream has arrived.
        assertTrue(TestApp.idleUntil(() -> shows(call, "00:00:01"), 5000));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each tap on the microphone button toggles mute on the AudioManager.
        tap(call, R.id.flMicrophone);
        assertTrue(audio.isMicrophoneMute());
        tap(call, R.id.flMicrophone);
        assertFalse(audio.isMicrophoneMute());

        Field publisherField = OpenTokActivity.class.getDeclaredField("mPublisher");
        publisherField.setAccessible(true);
        Field camera = Publisher.class.getDeclaredField("cameraIndex");
        camera.setAccessible(true);
        tap(call, R.id.flFlipCamera);
        // One tap moves the publisher's camera index to 1.
        assertEquals(1, camera.getInt(publisherField.get(call)));

        // Starting and stopping a recording each go through the server, whose recording state
        // follows.
        tap(call, R.id.ivRecord);
        assertTrue(TestApp.idleUntil(() -> shows(call, "Recording started"), 10000));
        assertEquals("recording", call(0).getAsJsonObject("recording").get("state").getAsString());
        tap(call, R.id.ivRecord);
        assertTrue(TestApp.idleUntil(() -> shows(call, "Recording saved"), 10000));
        assertEquals("saved", call(0).getAsJsonObject("recording").get("state").getAsString());

        tap(call, R.id.ivCallDisconnect);
        assertTrue(status(0, 5)); // ended by the driver
        // The stored duration is under a minute.
        assertTrue(call(0).get("call_duration").getAsString().startsWith("00:00:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
    }

    @Test
    public void anUnansweredCallEndsAsMissedAfterItsRingTime() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        TaskDetailsActivity task = TestApp.openTask(home(), "5003").get();
        tap(task, R.id.rlVideoCall); // permissions held: the call opens at once
        OpenTokActivity call = Robolectric.buildActivity(OpenTokActivity.class, TestApp.started(OpenTokActivity.class.getName())).setup().get();
        assertTrue(joined(call)); // the ring time starts with the server's session

        // Still status 2 after 39 s and missed after 40 s, so the ring time lies between 39 and 40
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(2, call(0).get("status").getAsInt());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(0, 10)); // missed
        assertTrue(ended(call));
    }

    @Test
    public void theCustomerDecliningClosesTheRingingCallAndAMissedCallIsPosted() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        TaskDetailsActivity task = TestApp.openTask(home(), "5003").get();
        tap(task, R.id.rlVideoCall);
        ActivityController<OpenTokActivity> screen = Robolectric.buildActivity(OpenTokActivity.class, TestApp.started(OpenTokActivity.class.getName())).setup();
        OpenTokActivity call = screen.get();
        assertTrue(status(0, 2));
        screen.pause().resume(); // the driver looked away and back
        while (shadowOf(app).getNextStoppedService() != null) ; // the stops so far

        // A push with flag 21 and status 8 tells the app that the customer declined.
        JsonObject declined = new JsonObject();
        declined.addProperty("flag", 21);
        declined.addProperty("message", "Lena Park declined the call");
        declined.addProperty("date", "");
        declined.addProperty("job_id", "5003");
        declined.addProperty("status", 8); // declined by the customer
        // Handled by the messaging service; the ringing screen is the one that reacts.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", declined.toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
        // Declining stops the force-disconnection service exactly once.
        assertEquals(ForceDisconnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService()); // ended once
        // Once the screen is destroyed, the audio mode is back to normal and the speaker is off.
        screen.pause().stop().destroy();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        // The same payload, now with flag 20, posts a notification under id 100 with the message
        // as its text.
        declined.addProperty("flag", 20); // missed
        declined.addProperty("message", "Missed call from Lena Park");
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", declined.toString()));
        Notification missed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("Missed call from Lena Park", shadowOf(missed).getContentText().toString());
        assertNull(shadowOf(app).getNextStoppedService()); // the closed screen no longer listens
    }

    @Test
    public void withoutANetworkTheVideoCallButtonOnlyAlerts() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home(), "5003").get();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline.
        shadowOf(network).setActiveNetworkInfo(null);

        tap(task, R.id.rlVideoCall);
        assertTrue(TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You need an internet connection to make a video call."));
        // Neither a permission request nor a call screen follows the alert.
        assertNull(TestApp.started(REQUEST_PERMISSIONS));
        assertNull(TestApp.started(OpenTokActivity.class.getName()));
    }

    @Test
    public void aDeniedPermissionOnTheTaxiScreenOpensNoCall() throws Exception {
        // A second fleet gets video calls too, with its task 6001 set to created_by 4.
        JsonObject sam = server.fleetBy("email", "sam@pickup.example");
        sam.getAsJsonObject("fleet_info").addProperty("is_video_call_enabled", 1);
        server.taskOf(sam, "6001").addProperty("created_by", 4);
        HomeActivity home = TestApp.signIn("sam@pickup.example", "sam-pass").get();
        RecyclerView list = home.findViewById(R.id.rvTasks);
        // Waits for the task list to have rows, then taps the first one.
        TestApp.idleUntil(() -> list.getChildCount() > 0, 10000);
        TestApp.resetTapGuard();
        list.getChildAt(0).findViewById(R.id.rlTask).performClick();
        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class, TestApp.started(TaxiActivity.class.getName())).setup().get();
        answerPermissions(taxi, true); // the location the taxi screen asks for

        tap(taxi, R.id.rlVideoCall);
        // The taxi screen asks with the same request code 72.
        assertEquals(72, shadowOf(taxi).getLastRequestedPermission().requestCode);
        // Denying both shows an alert; dismissing it opens no call and makes no call record.
        answerPermissions(taxi, false);
        assertTrue(TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Video calls need camera and microphone access. Please allow both."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestApp.started(OpenTokActivity.class.getName()));
        assertTrue(server.seed().getAsJsonArray("video_calls").size() == 0);
    }

    /** A customer's call to the driver about task 5003, kept by the stand-in, and the push that announces it, sent at the given time. */
    private Intent incomingCallPush(Date sent) {
        JsonObject call = new JsonObject();
        // 9500 plus the number of calls already kept, so each push in a test gets its own id.
        call.addProperty("call_log_id", String.valueOf(9500 + server.seed().getAsJsonArray("video_calls").size()));
        call.addProperty("job_id", "5003");
        call.addProperty("fleet_id", "101");
        call.addProperty("session_id", "session-from-customer");
        call.addProperty("token", "token-for-driver");
        call.addProperty("api_key", "stand-in-api-key");
        call.addProperty("status", 3); // initiated by the customer
        // Kept in the server's video_calls, where the status checks read it by index.
        server.seed().getAsJsonArray("video_calls").add(call);
        // The sent time is written as ISO-8601 in UTC with milliseconds; Locale.ENGLISH keeps the
        // digits ASCII.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The push carries a copy of the call plus flag 18 and the caller's details; copying keeps
        // these extra fields out of the stored call.
        JsonObject message = call.deepCopy();
        message.addProperty("flag", 18);
        message.addProperty("message", "Lena Park is calling");
        message.addProperty("date", utc.format(sent));
        message.addProperty("vendor_id", "801");
        message.addProperty("name", "Lena Park");
        message.addProperty("image", "");
        message.addProperty("user_id", "77");
        return new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", message.toString());
    }

    /** Delivers the push to the app's messaging service as the host does, and returns the call screen it opened, if any. */
    private OpenTokActivity deliver(Intent push) throws InterruptedException {
        // Created and given one start command with the push as its intent.
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The service stopping itself shows it has finished with the push.
        assertTrue(TestApp.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = TestApp.started(OpenTokActivity.class.getName());
        // Null when the push opened no call screen.
        return call == null ? null : Robolectric.buildActivity(OpenTokActivity.class, call).setup().get();
    }

    @Test
    public void anIncomingCallPushRingsAndAcceptingJoinsTheCustomer() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        home();
        OpenTokActivity call = deliver(incomingCallPush(new Date()));
        assertTrue(shows(call, "Lena Park"));
        assertTrue(shows(call, "Incoming call"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.ivCallAccept).getVisibility());
        // An incoming call starts the service with opentok_status "11", where an outgoing one gets
        // "10".
        assertEquals("11", service(ForceDisconnectionService.class).getStringExtra("opentok_status"));
        assertFalse(session(call).isConnected()); // not joined before the driver accepts

        tap(call, R.id.ivCallAccept);
        // Accepting sets call 0 to status 4, and the session then connects.
        assertTrue(status(0, 4)); // accepted
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session(call).isConnected());
        assertEquals(View.VISIBLE, call.findViewById(R.id.flVideoCall).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.llVideoCallOptionFrame).getVisibility());
        session(call).receiveStream(new Stream(session(call), "customer"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.flSubscriber)).getChildCount());
        assertTrue(TestApp.idleUntil(() -> shows(call, "00:00:01"), 5000));
    }

    @Test
    public void rejectingAnIncomingCallDeclinesItAndAStalePushOpensNone() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        home();
        // Sent 21 s ago, so no screen opens; its record is still kept, which makes the next call
        // index 1.
        assertNull(deliver(incomingCallPush(new Date(System.currentTimeMillis() - 21_000)))); // over the code's 20 s

        OpenTokActivity call = deliver(incomingCallPush(new Date()));
        tap(call, R.id.ivCallReject);
        assertTrue(status(1, 7)); // declined by the driver
        assertTrue(ended(call));
    }

    @Test
    public void swipingTheAppAwayWhileACallRingsReportsItsFinalStatus() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        home();
        deliver(incomingCallPush(new Date()));
        // The standby service's start intent is picked up and run by hand.
        Intent standBy = service(ForceDisconnectionService.class);
        ForceDisconnectionService service = Robolectric.buildService(ForceDisconnectionService.class, standBy).create().startCommand(0, 1).get();

        // Removing the app's task while the call rings leaves call 0 at status 11.
        service.onTaskRemoved(new Intent());
        assertTrue(status(0, 11)); // disconnected
    }
}
