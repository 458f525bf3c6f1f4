/*
 * Feeds MyFirebaseMessagingService intents shaped like those the messaging library delivers, after
 * signing in through TestApp against a BackendServer that each test starts fresh. push() turns
 * single-quoted JSON into the "message" extra. deliver() starts the service and waits until it
 * stops itself, then draws a frame so that any UI the push changed can be read. The push's "flag"
 * selects the path under test: posting system notifications, showing dialogs on an open task
 * screen, switching duty and location mode, updating the verification screen, posting chat
 * notifications, or sending UDP reports. Screens are driven through Robolectric controllers, so
 * each test can pause, resume or finish them to put the app in the state a push should meet.
 */
package com.obvalin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.obvalin.HomeActivity;
import com.obvalin.NotificationsActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.metering.FusedLocationReceiverBackgroundHigh;
import com.obvalin.metering.MeteringService;

import org.json.JSONObject;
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
import java.time.Duration;
import java.util.List;

import courier.BackendServer;
import courier.UdpReports;

/** Push messages delivered to the app's messaging service as the host does, from signing in, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // Every data source gets the same MediaInfo (2000 ms long, no preparation delay); the
        // shadow player needs info for any source it is asked to play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the notification tone plays
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs in and waits until Home's first task-list request arrives, so later request counts
     * start from 1. The controller is returned so callers can pause or resume Home.
     */
    private ActivityController<HomeActivity> home() throws Exception {
        ActivityController<HomeActivity> home = TestApp.signIn("maria@pickup.example", "maria-pass");
        TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 1, 10000);
        return home;
    }


    /** Delivers a push whose "message" is the JSON given (quotes written '), and waits until the service has handled it. */
    private void push(String message) throws InterruptedException {
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", message.replace('\'', '"')));
    }

    private void deliver(Intent push) throws InterruptedException {
        // startCommand(0, 1) passes no flags and start id 1, the way the system starts a service
        // for a delivered message.
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The service calling stopSelf marks the push as handled; if that does not happen within
        // 10 s, the test fails here.
        assertTrue(TestApp.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
        TestApp.frame();
    }

    private List<Notification> posted() {
        // Returns every notification posted through the shadow NotificationManager since the test
        // began.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean shows(Activity activity, String text) {
        // Draws a frame first, so that text set by a push handler is laid out before the view tree
        // is searched.
        TestApp.frame();
        return TestApp.texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static String dialogText() {
        // Joins all texts in the latest dialog with " | ", so a failed contains() check prints the
        // whole dialog.
        return String.join(" | ", TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void inTheBackgroundATaskPushIsStoredPostedWithItsSoundAndHomeUpdates() throws Exception {
        ActivityController<HomeActivity> home = home();
        home.pause(); // the driver left the app

        push("{'flag':6,'job_id':5002,'message':'Tom Reilly changed the delivery time','cust_name':'Tom Reilly','address':'48 Oxford St, Paddington NSW'}");

        TextView badge = home.get().findViewById(R.id.tvNotificationCount);
        // The unread badge on Home counts the stored push even while Home is paused.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Tom Reilly changed the delivery time", shadowOf(notification).getContentText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sound is set on the notification channel as an android.resource URI for the raw
        // tone, not on the notification itself.
        assertEquals(Uri.parse("android.resource://com.pickup.au.driver/" + R.raw.notification), notifications.getNotificationChannel(notification.getChannelId()).getSound());
        assertEquals(2131820547, R.raw.notification); // the sound keeps the id it was given
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 2, 10000)); // "refresh_data" reloads Home's list

        home.resume();
        TestApp.resetTapGuard();
        home.get().findViewById(R.id.llNotifications).performClick();
        // Robolectric only records the intent Home starts, so the list screen is built from that
        // recorded intent.
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, TestApp.started(NotificationsActivity.class.getName())).setup().get();
        assertTrue(shows(list, "Tom Reilly, 48 Oxford St, Paddington NSW"));
        assertTrue(shows(list, "Updated"));
        // The list holds exactly one row: the single push stored above.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rvNotificationsList)).getAdapter().getItemCount());
    }

    @Test
    public void onTheOpenTaskScreenAPushIsShownAndRefreshesTheTaskOrClosesItWhenDeleted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home().get(), "5003").get();
        // Records the count before the push, so that only the refresh triggered by the dialog is
        // detected.
        int viewed = server.received("/view_task_via_id").size();

        push("{'flag':5,'job_id':5003,'message':'Lena Park added a note'}");
        assertTrue(dialogText(), dialogText().contains("Lena Park added a note"));
        assertTrue(posted().isEmpty()); // on screen: a dialog, no system notification
        // Confirming the dialog makes the task screen fetch the task again through
        // /view_task_via_id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/view_task_via_id").size() > viewed, 10000));
        TestApp.settle();

        // Removes task 5003 from the signed-in fleet on the server, so the refresh after the
        // deletion push finds it gone.
        server.fleetBy("email", "maria@pickup.example").getAsJsonArray("tasks").remove(server.taskOf(server.fleetBy("email", "maria@pickup.example"), "5003"));
        push("{'flag':4,'job_id':5003,'message':'Task 5003 was deleted'}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(shows(task, "This job has been deleted"));
        // The screen closes itself after a delay, so the main looper is advanced 3 seconds before
        // checking that it is finishing and that its result asks Home to update all data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(task.isFinishing());
        assertTrue(shadowOf(task).getResultIntent().getBooleanExtra("update_all_data", false));
    }

    @Test
    public void aSilentRefreshPostsNothingAndTheTaskScreenAsksHomeToReload() throws Exception {
        ActivityController<HomeActivity> home = home();
        ActivityController<TaskDetailsActivity> taskScreen = TestApp.openTask(home.get(), "5003");
        TaskDetailsActivity task = taskScreen.pause().get(); // the driver left the app on the task screen

        // A flag 8 push with an empty message posts nothing; its effect appears only in the result
        // the task screen returns on back.
        push("{'flag':8,'job_id':5003,'message':''}");
        assertTrue(posted().isEmpty());
        task.onBackPressed();
        assertTrue(shadowOf(task).getResultIntent().getBooleanExtra("reload_tasks_list", false));
    }

    /** Forgets the app's in-memory state, as when the system has ended the app's process (the sign-in stays saved). */
    private static void newProcess() throws ReflectiveOperationException {
        // Clears the AppManager singleton by reflection, so the next getInstance() starts from
        // saved state only.
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void withTheAppNotRunningADutyPushSwitchesDutyAndLocationPushesRestartTracking() throws Exception {
        home();
        assertTrue(AppManager.getInstance().getFleetStatus(app));
        newProcess();

        // A flag 7 push switches duty according to is_available, without posting a notification.
        push("{'flag':7,'is_available':0,'message':'Dispatch took you off duty'}");
        assertFalse(AppManager.getInstance().getFleetStatus(app));
        assertTrue(posted().isEmpty());
        push("{'flag':7,'is_available':1,'message':'Dispatch put you on duty'}");
        assertTrue(AppManager.getInstance().getFleetStatus(app));
        shadowOf(app).clearStartedServices(); // going on duty started tracking

        // A flag 14 push with battery_usage "2" sets HIGH_ACCURACY mode (as asserted) and restarts
        // MeteringService.
        push("{'flag':14,'battery_usage':'2','message':''}");
        assertEquals(Constants.LocationMode.HIGH_ACCURACY, AppManager.getInstance().getLocationMode(app));
        assertEquals(MeteringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A flag 10 push restarts MeteringService without changing the mode.
        push("{'flag':10,'message':''}");
        assertEquals(MeteringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRegistrationPushUpdatesTheVerificationScreen() throws Exception {
        // With registration_status 4, sign-in leads to VerificationActivity; signInIntent returns
        // that next intent.
        server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info").addProperty("registration_status", 4);
        Intent next = TestApp.signInIntent("maria@pickup.example", "maria-pass");
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();

        push("{'flag':15,'message':'Your documents were approved'}");
        assertTrue(shows(verification, "Your documents were approved"));
    }

    @Test
    public void aChatPushPostsTheChatsOwnNotification() throws Exception {
        home();
        // A chat push carries channel_id, title and plain text instead of JSON; the title and text
        // become the notification's title and content.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("channel_id", "3001")
                .putExtra("title", "Lena Park").putExtra("message", "I am at the door"));

        assertEquals(1, posted().size());
        assertEquals("Lena Park", shadowOf(posted().get(0)).getContentTitle().toString());
        assertEquals("I am at the door", shadowOf(posted().get(0)).getContentText().toString());
    }

    @Test
    public void withUdpOnPushesAndLocationsAreReportedToTheUdpServices() throws Exception {
        // Turning UDP on in fleet_info before sign-in makes the app report pushes and locations
        // over UDP.
        server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info").addProperty("is_udp_enabled", 1);
        UdpReports udp = UdpReports.start();
        try {
            home();
            push("{'flag':26,'job_id':5001,'message':'Running late'}");
            assertTrue(TestApp.idleUntil(() -> udp.received.size() == 1, 5000));
            JSONObject report = new JSONObject(udp.received.get(0));
            // A push is reported with flag 1, the fleet id and the push message under "data";
            // location fixes use flag 0.
            assertEquals(1, report.getInt("flag"));
            assertEquals("101", report.getString("fleet_id"));
            assertEquals("Running late", report.getJSONObject("data").getString("message"));

            Robolectric.buildService(MeteringService.class).create().startCommand(0, 1); // the tracking going on duty started
            Location fix = new Location("gps");
            fix.setLatitude(-33.86);
            fix.setLongitude(151.21);
            fix.setAccuracy(5);
            // The fix is broadcast straight to the high-accuracy background receiver, which sends
            // the second UDP report.
            app.sendBroadcast(new Intent(app, FusedLocationReceiverBackgroundHigh.class).putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix));
            assertTrue(TestApp.idleUntil(() -> udp.received.size() == 2, 5000));
            report = new JSONObject(udp.received.get(1));
            assertEquals(0, report.getInt("flag"));
            assertEquals(-33.86, report.getJSONObject("data").getDouble("lat"), 1e-9);
        } finally {
            // Runs in finally so the UDP listener is closed even when a report never arrives.
            udp.stop();
        }
    }
}
