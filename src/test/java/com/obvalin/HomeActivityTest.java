/*
 * Robolectric tests that sign a seeded driver in through TestApp and then drive the real
 * HomeActivity and the screens it opens against a BackendServer started fresh in setUp and stopped
 * in tearDown. Helpers keep the signed-in controller and activity in fields and wrap common moves:
 * reading list rows, tapping, delivering a push, picking dialog items and reading task statuses
 * from the adapter. Tests assert on both sides: what the screen shows and what the server recorded
 * through received(path) or holds in its driver records from fleetBy. Several tests edit those
 * records before opening a screen, so the order "sign in, edit server data, then open" matters.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.database.RealmOperations;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.model.AppNotification;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import courier.BackendServer;

/** Home's jobs, from signing in on the first screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Read by tests for recorded requests and edited in place to change what later replies
     * contain.
     */
    private BackendServer server;
    /**
     * Kept beside home so a test can drive the lifecycle itself, as pause().resume() does on
     * return from notifications.
     */
    private ActivityController<HomeActivity> homeScreen;
    /**
     * Null until signIn runs; every helper that reads views dereferences it, so helpers must
     * follow signIn.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets both fields as a side effect; tests mostly ignore the return value and use the field.
     */
    private HomeActivity signIn(String email, String password) throws Exception {
        homeScreen = TestApp.signIn(email, password);
        home = homeScreen.get();
        return home;
    }


    /** Runs the main looper until the screen has drawn what it holds. */
    private void settle() throws Exception {
        TestApp.settle();
        // Advances the paused main looper by 200 ms of virtual time so work the screen posted with
        // a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The rows of Home's list, each as "time and type | customer and address", top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Without a layout pass the RecyclerView has no attached children, and the loop below
        // would see zero or stale rows.
        TestApp.frame(); // the list lays out its rows
        RecyclerView list = home.findViewById(R.id.rvTasks);
        // Counts attached child views, not the adapter's items, so rows beyond the laid-out area
        // are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row whose texts are ["09:00 AM - Pickup", "A, 1 B St"] becomes "09:00 AM - Pickup
            // | A, 1 B St", which is why tests match with startsWith and endsWith.
            rows.add(String.join(" | ", TestApp.texts(list.getChildAt(i))));
        }
        return rows;
    }

    private boolean shows(Activity activity, String text) {
        return TestApp.shows(activity, text);
    }

    private void tap(View view) throws Exception {
        // Cleared before every click so consecutive taps in one test each register, whatever the
        // previous tap did.
        TestApp.resetTapGuard();
        view.performClick();
    }

    /** A task push reaches the app in front, which shows it in a dialog; the driver taps OK. */
    private void push(String message) throws Exception {
        // Single quotes become double quotes so tests can write JSON inline: {'flag':1} turns into
        // {"flag":1}.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", message.replace('\'', '"'));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1).get();
        // Waits up to 10 s for the service to stop itself, taken as the sign that the push was
        // handled.
        assertTrue(TestApp.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 10000));
        // Assumes the push opened a dialog; if none is showing, the lookup fails before the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        settle();
    }

    @Test
    public void theDaysTasksShowWithTheirChainAndOtherDaysLoadOnDemand() throws Exception {
        signIn("maria@pickup.example", "maria-pass");

        // The first date request is sent at sign-in, and LocalDate.toString gives the ISO
        // yyyy-MM-dd form the server receives.
        assertEquals(LocalDate.now().toString(), server.received("/view_tasks_for_date").get(0).get("date"));
        assertTrue(shows(home, "Today"));
        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("09:00 AM - Pickup") && rows.get(0).endsWith("Harbour Bakery, 12 George St, Sydney NSW"));
        assertTrue(rows.get(1), rows.get(1).endsWith("Tom Reilly, 48 Oxford St, Paddington NSW"));
        // the pickup/delivery pair is drawn as a chain, the single task alone
        RecyclerView list = home.findViewById(R.id.rvTasks);
        // Rows 0 and 1 are the linked pickup and delivery, so the line runs below the first and
        // above the second; row 2 stands alone.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.vSeparator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.vSeparatorAboveDot).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.vSeparatorAboveDot).getVisibility());
        // caching is on for this driver: today's list is kept for offline work
        assertEquals(3, RealmOperations.getRealmInstance(home).where(RealmTask.class).findAll().size());

        tap(home.findViewById(R.id.imgNextDay));
        // Waits until the second request is recorded before settle, so the reply is drawn rather
        // than the previous day's list.
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 2, 10000));
        settle();
        assertEquals(LocalDate.now().plusDays(1).toString(), server.received("/view_tasks_for_date").get(1).get("date"));
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith("Omar Haddad, 77 King St, Newtown NSW"));

        tap(home.findViewById(R.id.imgNextDay));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 3, 10000));
        settle();
        // The day after has no tasks, so no rows are attached and the empty-day text shows
        // instead.
        assertTrue(rows().isEmpty());
        assertTrue(shows(home, "No tasks for this day"));
    }

    @Test
    public void tappingATaskOpensItsDetailsWithItsChainAndAResultAskingForItReloads() throws Exception {
        signIn("maria@pickup.example", "maria-pass");

        // Row 1 is the delivery half of the pair, so the details screen receives job 5002 with the
        // whole chain.
        tap(((RecyclerView) home.findViewById(R.id.rvTasks)).getChildAt(1).findViewById(R.id.rlTask));
        // Started for a result, which is why Home can be handed a result for this same intent
        // below.
        Intent details = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TaskDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5002", ((Task) details.getParcelableExtra(Task.class.getName())).getJob_id());
        ArrayList<Task> chain = details.getParcelableArrayListExtra("parent_tasks_list");
        // The chain holds both tasks of the pair, pickup 5001 first, even though 5002 was tapped.
        assertEquals(2, chain.size());
        assertEquals("5001", chain.get(0).getJob_id());
        TaskDetailsActivity task = Robolectric.buildActivity(TaskDetailsActivity.class, details).setup().get();
        assertTrue(TestApp.idleUntil(() -> shows(task, "Order ID #ORD-5001"), 5000));
        assertTrue(shows(task, "Go to pickup"));
        tap(task.findViewById(R.id.llRelatedTasks)); // the pair's other task
        assertTrue(TestApp.idleUntil(() -> shows(task, "Go to delivery"), 5000));
        // Tapping the related-tasks area switched the current task to the pickup.
        assertEquals("5001", task.getCurrentTask().getJob_id());

        // A result carrying reload_tasks_list true makes Home fetch the day again: request count 1
        // becomes 2.
        shadowOf(home).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("reload_tasks_list", true));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 2, 10000));

        // The local "refresh_data" broadcast is a second way to trigger a reload, raising the
        // count to 3.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 3, 10000));
    }

    /**
     * entry is the view that opens the dialog; items are indexes into its list.
     */
    private void choose(int entry, int... items) throws Exception {
        tap(home.findViewById(entry));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's ListView has no children until laid out, and getChildAt would return null.
        TestApp.frame();
        for (int item : items) {
            // Items are clicked by child index, with position and id equal to it, so only items
            // laid out on screen can be chosen.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
        }
        // Some dialogs close on an item click; only one still open needs its OK button.
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The status of each task in Home's list, by job id. */
    private java.util.Map<String, Constants.TaskStatus> listedStatuses() {
        java.util.Map<String, Constants.TaskStatus> statuses = new java.util.HashMap<>();
        for (Task task : ((TasksAsListAdapter) ((RecyclerView) home.findViewById(R.id.rvTasks)).getAdapter()).getTasksList()) {
            statuses.put(task.getJob_id(), task.getTaskStatus());
        }
        return statuses;
    }

    @Test
    public void acceptingOneTaskOfAChainAcceptsTheWholeChainOnTheServerAsInTheApp() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        TaskDetailsActivity task = TestApp.openTask(home, "5001").get();
        tap(task.findViewById(R.id.rlPositiveAction));
        JsonObject maria = server.fleetBy("email", "maria@pickup.example");
        // Job status "7" on the server is the accepted state, the same code the Accepted filter
        // stores below.
        assertTrue(TestApp.idleUntil(() -> "7".equals(server.taskOf(maria, "5001").get("job_status").getAsString()), 10000));
        TestApp.settle();
        tap(task.findViewById(R.id.llBack));
        // Robolectric keeps no activity stack, so the details screen's result intent is handed to
        // Home by hand.
        shadowOf(home).receiveResult(new Intent(home, TaskDetailsActivity.class), Activity.RESULT_OK, shadowOf(task).getResultIntent());
        // The pair's other task shows as accepted from the returned result alone, before any
        // reload.
        assertEquals(Constants.TaskStatus.ACCEPTED, listedStatuses().get("5002"));

        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 2, 10000));
        settle();
        // After a reload from the server the status still holds, and the server itself records
        // 5002 as accepted.
        assertEquals(Constants.TaskStatus.ACCEPTED, listedStatuses().get("5002"));
        assertEquals("7", server.taskOf(maria, "5002").get("job_status").getAsString());
    }

    @Test
    public void sortingAndTheStatusFilterAreSavedAndOrderTheList() throws Exception {
        signIn("maria@pickup.example", "maria-pass");

        choose(R.id.tvSort, 1); // Time
        // Index 1 in the sort dialog is Time, and that index is what the saved filters store.
        assertEquals(1, Dependencies.getFilters(home).getTaskSorting());
        assertTrue(shows(home, "Sort by: Time"));
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("08:00 AM"));
        assertTrue(rows.get(1), rows.get(1).startsWith("09:00 AM"));
        assertTrue(rows.get(2), rows.get(2).startsWith("10:00 AM"));
        // no chain lines once the list is not in the server's order
        RecyclerView list = home.findViewById(R.id.rvTasks);
        // Sorted by time, the rows no longer follow the chain's order, so no connecting line is
        // drawn.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.vSeparator).getVisibility());

        choose(R.id.tvStatusFilter, 1); // Accepted
        // Choosing Accepted stores status code 7 as the only entry in the saved filter list.
        assertEquals("[7]", Dependencies.getFilters(home).getHomeTaskStatusList().toString());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith("Lena Park, 5 Crown St, Surry Hills NSW"));

        // Choosing the same item again deselects it; an empty status list shows all three tasks.
        choose(R.id.tvStatusFilter, 1); // Accepted again: no status chosen shows all
        assertEquals(3, rows().size());
    }

    @Test
    public void theDutySwitchGoesOffDutyThroughTheServer() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        View duty = home.findViewById(R.id.swDuty);
        assertTrue(shows(home, "On duty"));

        tap(duty);
        assertTrue(TestApp.idleUntil(() -> shows(home, "Off duty"), 10000));
        // One tap sends is_available "0"; the server updates the driver's record and the app's own
        // saved status turns false.
        assertEquals("0", server.received("/change_fleet_status").get(0).get("is_available"));
        assertEquals("0", server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info").get("is_available").getAsString());
        assertFalse(AppManager.getInstance().getFleetStatus(home));
    }

    @Test
    public void aTaxiRideOpensOnlyOnDuty() throws Exception {
        // The second seeded driver's first row is a taxi ride.
        signIn("sam@pickup.example", "sam-pass");
        View ride = ((RecyclerView) home.findViewById(R.id.rvTasks)).getChildAt(0).findViewById(R.id.rlTask);

        tap(ride);
        assertEquals(TaxiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(home.findViewById(R.id.swDuty));
        assertTrue(TestApp.idleUntil(() -> shows(home, "Off duty"), 10000));
        tap(ride);
        settle();
        // Off duty the ride opens nothing and Home asks the driver to switch on duty.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(shows(home, "Switch to on duty"));
    }

    /** Opens the new-task offers from Home, once they show. */
    private NewTaskActivity openOffers() throws Exception {
        tap(home.findViewById(R.id.tvNewTasks));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), intent.getComponent().getClassName());
        NewTaskActivity offers = Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
        // Waiting for a known offer's address confirms the offers arrived from the server, not
        // just that the screen opened.
        assertTrue(TestApp.idleUntil(() -> shows(offers, "Ivy Chen, 9 Bay St, Glebe NSW"), 10000));
        return offers;
    }

    @Test
    public void newTaskOffersAreAcceptedOrDeclinedAndHomeReloads() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        NewTaskActivity offers = openOffers();
        // Matches "10:00" or "09:00" to "09:59": the pair's ten-minute countdown on its first or a
        // later tick.
        assertTrue(TestApp.idleUntil(() -> TestApp.texts(offers.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.matches("10:00|09:[0-5]\\d")), 10000)); // the pair's countdown, from its first tick

        assertTrue(shows(offers, "Acknowledge")); // the pair is only acknowledged
        // findViewById returns the first match in the hierarchy, which is the pair's card.
        offers.findViewById(R.id.llAccept).performClick(); // the linked pair's card carries the buttons
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_status").size() == 1, 10000));
        assertEquals("7001", server.received("/change_job_status").get(0).get("job_id"));
        // Accepting sends status 7 for job 7001, one request covering the pair.
        assertEquals("7", server.received("/change_job_status").get(0).get("job_status"));
        settle();
        assertFalse(shows(offers, "Ivy Chen, 9 Bay St, Glebe NSW"));
        assertTrue(shows(offers, "Ben Carter, 14 High St, Randwick NSW"));

        // A flag 1 push rebuilds the list from offers already held, so no new request is needed.
        push("{'flag':1,'job_id':7101,'message':'New task'}"); // rebuilt from the offers kept
        assertTrue(shows(offers, "Ben Carter, 14 High St, Randwick NSW"));
        // Empties the kept offers so the next push cannot reuse them.
        AppManager.getInstance().setGlobalNewTaskData(new NewTaskData()); // kept from a reply without a list
        // The count before the push, so the wait below proves a new fetch happened.
        int asked = server.received("/get_new_tasks").size();
        push("{'flag':2,'job_id':7101,'message':'Task updated'}"); // asked again
        assertTrue(TestApp.idleUntil(() -> server.received("/get_new_tasks").size() > asked, 10000));
        settle();
        assertTrue(shows(offers, "Ben Carter, 14 High St, Randwick NSW"));

        View decline = offers.findViewById(R.id.llDecline); // the card that had no Decline shows it for this offer
        assertEquals(View.VISIBLE, decline.getVisibility());
        decline.performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_status").size() == 2, 10000));
        // Declining sends status 8.
        assertEquals("8", server.received("/change_job_status").get(1).get("job_status"));
        settle();
        // With no offers left the screen finishes.
        assertTrue(offers.isFinishing()); // none left

        // closing sent "refresh_data": Home shows the accepted pair among today's tasks
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() == 2, 10000));
        settle();
        // Five items: the three earlier tasks plus the accepted pair.
        assertTrue(TestApp.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.rvTasks)).getAdapter().getItemCount() == 5, 10000));
        assertTrue(server.fleetBy("email", "maria@pickup.example").getAsJsonArray("new_tasks").size() == 0);
    }

    /** Maria's offers as the stand-in holds them: a group of tasks each. */
    private JsonArray offerGroups() {
        return server.fleetBy("email", "maria@pickup.example").getAsJsonArray("new_tasks");
    }

    @Test
    public void anAppointmentOfferShowsItsTimesAndIsCancelledWithAReasonThoughTheListChangedMeanwhile() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        for (JsonElement task : offerGroups().get(0).getAsJsonArray()) {
            // Thirty seconds, so the pair's offer ends while the cancel dialog is open below.
            task.getAsJsonObject().addProperty("time_left_in_seconds", 30); // the pair's offer ends soon
        }
        JsonObject ben = offerGroups().get(1).getAsJsonArray().get(0).getAsJsonObject();
        // Job type 3 with accept_button 2 makes the second group's offer an appointment whose
        // decline asks for a reason.
        ben.addProperty("job_type", "3"); // an appointment, declined by cancelling with a reason
        ben.addProperty("accept_button", 2);
        ben.addProperty("job_pickup_datetime", LocalDate.now() + " 15:00:00");
        ben.addProperty("job_delivery_datetime", LocalDate.now() + " 16:00:00");
        NewTaskActivity offers = openOffers();
        RecyclerView list = offers.findViewById(R.id.rvNewTasks);
        // Position 4 must be attached before findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(4);
        TestApp.frame();
        tap(list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.llDecline));
        android.app.Dialog reason = ShadowDialog.getLatestDialog();

        // Advancing 31 s of virtual time passes the 30 s limit, so the pair drops from the list
        // while the dialog stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the pair's offer ends under the dialog
        assertEquals(1, list.getAdapter().getItemCount());
        // Times 15:00 and 16:00 show in 12-hour form as 03:00 PM and 04:00 PM.
        assertTrue(TestApp.texts(list.getChildAt(0)).stream().anyMatch(text -> text.matches(".*03:00 PM to .*04:00 PM")));
        ((android.widget.EditText) reason.findViewById(R.id.etDialogInput)).setText("Customer rebooked");
        reason.findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_status").size() == 1, 10000));
        // The cancel still targets job 7101 with status 9 and the typed reason, although the list
        // shrank under the dialog.
        assertEquals("7101", server.received("/change_job_status").get(0).get("job_id"));
        assertEquals("9", server.received("/change_job_status").get(0).get("job_status"));
        assertEquals("Customer rebooked", server.received("/change_job_status").get(0).get("reason"));
    }

    @Test
    public void aCardScrolledIntoViewCountsDownOnlyItsOwnOffer() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        JsonObject ben = offerGroups().get(1).getAsJsonArray().get(0).getAsJsonObject();
        ben.addProperty("time_left_in_seconds", 300); // Ben's offer counts down from 5 minutes, as do four more like it
        // Four copies get job ids 7102 to 7105, each in its own group; deepCopy keeps them
        // independent of the original.
        for (int i = 1; i <= 4; i++) {
            JsonObject more = ben.deepCopy();
            more.addProperty("job_id", 7101 + i);
            JsonArray group = new JsonArray();
            group.add(more);
            offerGroups().add(group);
        }
        NewTaskActivity offers = openOffers();
        RecyclerView list = offers.findViewById(R.id.rvNewTasks);
        // Scrolling 100 px per frame lets cards leave the screen and be reused for the offers
        // below.
        while (list.canScrollVertically(1)) { // down to the last offer: the cards scrolled off come back for those below
            list.scrollBy(0, 100);
            TestApp.frame();
        }
        assertNull(list.findViewHolderForAdapterPosition(2)); // the pair's card, with its 10 minutes, is gone

        long end = android.os.SystemClock.uptimeMillis() + 3000;
        // Stops after 3 s of uptime or 1000 tasks, whichever comes first, so the loop ends even if
        // the clock barely moves.
        for (int step = 0; step < 1000 && android.os.SystemClock.uptimeMillis() < end; step++) {
            shadowOf(Looper.getMainLooper()).runToNextTask(); // each tick, as it writes
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView timer = list.getChildAt(i).findViewById(R.id.tvTimer);
                // Only the pair's ten-minute timer could read "09:", so a reused card still
                // ticking it fails here.
                if (timer != null) assertFalse(timer.getText().toString(), timer.getText().toString().startsWith("09:"));
            }
        }
    }

    @Test
    public void anOfferAcceptedWhileOfflineWorkWaitsToSyncIsSentToo() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        // Saves a local change to task 5002, leaving offline work waiting to be synced.
        RealmOperations.updateRealmDatabase(home, new Gson().fromJson("{\"job_id\":5002,\"job_type\":\"1\",\"job_status\":\"2\",\"job_delivery_datetime\":\"2026-12-18 10:00:00\"}", Task.class));
        NewTaskActivity offers = openOffers();

        offers.findViewById(R.id.llAccept).performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_status").size() == 1, 10000));
        assertEquals("7001", server.received("/change_job_status").get(0).get("job_id"));
        // Accepting the offer also sends that waiting work, in one sync request.
        assertEquals(1, server.received("/update_offline_data").size()); // the work kept on the phone is synced as well
    }

    @Test
    public void storedNotificationsShowTheirCountAndAreListedThenCleared() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        Gson gson = new Gson();
        // Two notifications are saved straight to the database, bypassing pushes; quotes are
        // swapped as in push.
        gson.fromJson("{'flag':4,'job_id':5002,'message':'Task deleted','date':'2026-12-18','time':'10:00','cust_name':'Tom Reilly','address':'48 Oxford St'}".replace('\'', '"'), AppNotification.class).saveToDatabase(home);
        gson.fromJson("{'flag':26,'job_id':5001,'message':'Running late'}".replace('\'', '"'), AppNotification.class).saveToDatabase(home);

        // Called directly so the badge recounts after the inserts: two stored gives "2".
        home.manageNotificationBadge();
        settle();
        android.widget.TextView badge = home.findViewById(R.id.tvNotificationCount);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        tap(home.findViewById(R.id.llNotifications));
        Intent intent = shadowOf(home).getNextStartedActivity();
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        settle();
        RecyclerView rows = list.findViewById(R.id.rvNotificationsList);
        assertEquals(2, rows.getAdapter().getItemCount());
        list.findViewById(R.id.llCloseMenu).performClick();
        assertTrue(list.isFinishing());
        // Closing the list clears every stored notification.
        assertTrue(new NotificationOperations(home).getAllNotifications().isEmpty());

        // Pausing and resuming makes Home recount; with zero stored, the badge hides.
        homeScreen.pause().resume(); // back on Home
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void theSideMenuListsTheSignInAnswersPagesAndOpensThemFromTheStandIn() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        tap(home.findViewById(R.id.tvMenu));
        assertTrue(shows(home, "Help"));
        assertTrue(shows(home, "Driver handbook"));

        View help = null;
        android.view.ViewGroup pages = home.findViewById(R.id.llMenuPages);
        // The last page whose text is exactly "Help" wins; if none matches, help stays null and
        // the tap fails.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if ("Help".equals(((android.widget.TextView) pages.getChildAt(i)).getText().toString())) help = pages.getChildAt(i);
        }
        tap(help);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DynamicSideMenuWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals("Help", intent.getStringExtra("header_webview"));
        DynamicSideMenuWebView page = Robolectric.buildActivity(DynamicSideMenuWebView.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(com.pickup.au.driver.R.id.webViewInvoice)).getLastLoadedUrl();
        // The page's URL is built from the server's base URL plus "pages/help".
        assertEquals(server.url() + "pages/help", url);
        // Fetches the page over HTTP from the same server to check it serves the heading.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));
        }
    }

    @Test
    public void signingOutEndsTheSessionOnTheServerAndOpensSignIn() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        tap(home.findViewById(R.id.tvSignOut));

        assertTrue(TestApp.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, server.received("/fleet_logout").size());
        // The server clears the driver's access token on logout.
        assertNull(server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info").get("access_token"));
        assertTrue(home.isFinishing());

        // the sign-in screen comes with the driver's email filled in: the password alone signs in again
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("maria@pickup.example", ((android.widget.EditText) launcher.findViewById(R.id.etEmail)).getText().toString());
        ((android.widget.EditText) launcher.findViewById(R.id.etPassword)).setText("maria-pass");
        launcher.findViewById(R.id.btnSignIn).performClick();
        assertTrue(TestApp.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 10000));
        assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingOutWithWorkStillPendingStaysSignedIn() throws Exception {
        // Makes every offline-sync request fail with a shown error message.
        server.on("/update_offline_data", request -> new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Try again later.", null));
        signIn("maria@pickup.example", "maria-pass");
        // Leaves local work pending, so sign-out must sync it first.
        RealmOperations.updateRealmDatabase(home, new Gson().fromJson("{\"job_id\":5002,\"job_type\":\"1\",\"job_status\":\"2\",\"job_delivery_datetime\":\"2026-12-18 10:00:00\"}", Task.class));

        tap(home.findViewById(R.id.tvSignOut));
        // Sign-out first tries the sync, which fails.
        assertTrue(TestApp.idleUntil(() -> server.received("/update_offline_data").size() == 1, 10000));
        settle();

        // With the sync failed no logout request is sent, Home stays open and the work stays
        // pending.
        assertTrue(server.received("/fleet_logout").isEmpty());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        assertTrue(RealmOperations.isPending(home));
    }

    @Test
    public void anExpiredSessionGoesBackToSignIn() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        Context ctx = home;
        // Replacing the token on the server makes the app's saved token stale, so its next request
        // is refused.
        server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info").addProperty("access_token", "renewed-elsewhere");

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The saved login data is cleared along with the return to sign-in.
        assertNull(Dependencies.getLoginData(ctx));
    }
}
