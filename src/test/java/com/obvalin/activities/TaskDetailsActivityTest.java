/*
 * Runs the task details screen end to end under Robolectric against a local BackendServer. Each
 * test starts the server, signs in through TestApp to reach HomeActivity, and opens a task from
 * Home's list. It then taps views and checks both what the screen shows and what the server stored
 * or received. The helpers stored, storedStatus and storedHistory read the server's copy of a
 * task. Tests that edit that copy call reloadHome before openTask, so Home fetches the changed
 * task first. Replies arrive asynchronously, so waits go through TestApp.idleUntil with a
 * millisecond timeout, and the wrapping assertTrue fails the test when the time runs out.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.model.Extras;
import com.obvalin.model.JobEarningsReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import courier.BackendServer;

/** The task screen's jobs, from signing in as Lee through Home's list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so every test gets its own server: its task data,
     * handlers added with on, and requests recorded by received.
     */
    private BackendServer server;
    /**
     * The Home screen reached by signing in; openTask starts every task screen from it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // signIn returns a controller-like handle whose get yields the signed-in HomeActivity.
        home = TestApp.signIn("lee@pickup.example", "lee-pass").get();
    }

    @After
    public void tearDown() {
        // Stopping here ends any edits a test made to stored tasks together with this server.
        server.stop();
    }


    /** The task as the stand-in holds it now. */
    private JsonObject stored(String jobId) {
        // Finds the fleet by its email, then that fleet's task. Tests change the returned object
        // in place, and a later reloadHome or request sees the change, so it works as the server's
        // own copy.
        return server.taskOf(server.fleetBy("email", "lee@pickup.example"), jobId);
    }

    private String storedStatus(String jobId) {
        // The status is compared as a string, such as "7" or "1", because that is how the server's
        // JSON holds it.
        return stored(jobId).get("job_status").getAsString();
    }

    /** The stand-in's history entries of the task of this type, as their descriptions. */
    private List<String> storedHistory(String jobId, String type) {
        List<String> found = new ArrayList<>();
        // A task without task_history yields an empty list, so contains checks come out false
        // instead of throwing.
        if (!stored(jobId).has("task_history")) return found;
        for (JsonElement entry : stored(jobId).getAsJsonArray("task_history")) {
            // Keeps only entries whose type matches exactly; for example "text_added" on 8001
            // gives the descriptions of its notes, including "Ring the bell twice".
            if (type.equals(entry.getAsJsonObject().get("type").getAsString())) found.add(entry.getAsJsonObject().get("description").getAsString());
        }
        return found;
    }

    /** Home reloads its day, as after a push. */
    private void reloadHome() throws Exception {
        // Counts the day loads made so far, so the wait below reacts only to a load this broadcast
        // caused and not to one from sign-in.
        int loads = server.received("/view_tasks_for_date").size();
        // Home listens for the local "refresh_data" broadcast and answers it with a new
        // /view_tasks_for_date request.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() > loads, 10000));
        // The new request alone is not enough: settle lets Home take in the reply before a test
        // opens a task from it.
        TestApp.settle();
    }

    private static void tap(View view) throws Exception {
        // Resetting TestApp's tap guard first keeps consecutive taps in one test from being held
        // back; performClick then runs the click listener synchronously.
        TestApp.resetTapGuard();
        view.performClick();
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A frame is drawn after the dialog is fetched, so its views are laid out when their texts
        // are read.
        TestApp.frame();
        // Returns false when there is no dialog yet or when the latest one was dismissed, so a
        // closed dialog never passes a text check.
        return dialog != null && dialog.isShowing() && TestApp.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The markers on the task screen's map stand-in (it keeps them without drawing). */
    @SuppressWarnings("unchecked")
    private static List<com.google.android.gms.maps.model.Marker> markers(TaskDetailsActivity task) throws Exception {
        // Reads the screen's private googleMap field and then the map's private markers list by
        // reflection; renaming either field makes this throw NoSuchFieldException.
        java.lang.reflect.Field map = TaskDetailsActivity.class.getDeclaredField("googleMap");
        map.setAccessible(true);
        java.lang.reflect.Field markers = com.google.android.gms.maps.GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<com.google.android.gms.maps.model.Marker>) markers.get(map.get(task));
    }

    @Test
    public void aTaskShowsItsDetailsHistoryReferenceImagesAndMarker() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();

        for (String text : new String[]{"Order ID #ORD-8001", "09:30 am - Pickup", "Arrived", "Corner Books", "20 Glebe Point Rd, Glebe NSW",
                "Three boxes of books", "Ring the bell twice", "BX-2041"}) {
            assertTrue(text, TestApp.shows(task, text));
        }
        androidx.recyclerview.widget.RecyclerView images = task.findViewById(R.id.rvImages);
        // Task 8001 starts with exactly one image in its history, so the image list has one item.
        assertEquals(1, images.getAdapter().getItemCount());

        androidx.recyclerview.widget.RecyclerView references = task.findViewById(R.id.rvRefrenceImages);
        // Tapping the first reference image opens a viewer dialog whose "1/1" counter shows the
        // single reference image.
        tap(references.getChildAt(0).findViewById(R.id.imgSnapshot));
        assertTrue(dialogShows("1/1"));
        // Dismissed so the next dialog check cannot match this viewer.
        ShadowDialog.getLatestDialog().dismiss();

        tap(task.findViewById(R.id.rlSlide)); // the sheet goes down and the map shows the task
        // The marker appears only after the map is ready, so the test waits for it. The lambda
        // cannot throw the checked reflection exceptions, so it rethrows them as AssertionError.
        assertTrue(TestApp.idleUntil(() -> {
            try {
                return !markers(task).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
        // The marker's title is the job id, and its latitude matches the stored -33.879 within
        // 1e-6.
        assertEquals("8001", markers(task).get(0).getTitle());
        assertEquals(-33.879, markers(task).get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void aTaskWithoutItsCoordinatesStillOpens() throws Exception {
        // Both coordinates are removed from the server's copy, and Home reloads so the opened task
        // carries none.
        stored("8004").remove("job_latitude");
        stored("8004").remove("job_longitude");
        reloadHome();

        TaskDetailsActivity task = TestApp.openTask(home, "8004").get();
        assertTrue(TestApp.shows(task, "8 Harris St, Pyrmont NSW"));
    }

    private static EditText otpField() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog shows; idleUntil polls this until the OTP dialog has opened.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.etDialogInput) : null;
    }

    @Test
    public void startingNeedsTheCustomersOtpOnlineAndAWrongOneIsRefused() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8004").get();
        // Task 8004 starts as "Acknowledged", with stored status "7" as the later check shows.
        assertTrue(TestApp.shows(task, "Acknowledged"));

        android.net.ConnectivityManager network = (android.net.ConnectivityManager) task.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline attempt.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the screen treat the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Not connected to internet"), 10000));
        // After the offline refusal, the action button stays visible and the spinner hidden, so
        // the driver can try again.
        assertEquals(View.VISIBLE, task.findViewById(R.id.rlPositiveAction).getVisibility()); // it can be tried again
        assertEquals(View.GONE, task.findViewById(R.id.progressBar).getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);

        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(TestApp.idleUntil(() -> otpField() != null, 10000));
        // "0000" is a wrong code for 8004; the screen must send it for checking, not start the
        // task.
        otpField().setText("0000");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // A refused code sends exactly one /verify_task_otp request and clears the field, and the
        // stored status stays "7".
        assertTrue(TestApp.idleUntil(() -> server.received("/verify_task_otp").size() == 1 && otpField().getText().length() == 0, 10000));
        assertEquals("7", storedStatus("8004"));

        // "4321" is accepted for 8004, so the screen moves on to the status change.
        otpField().setText("4321");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Started"), 10000));
        assertEquals("1", storedStatus("8004"));
        // The first /change_job_status request carries job_status "1", the value the server then
        // stores.
        assertEquals("1", server.received("/change_job_status").get(0).get("job_status"));
    }

    @Test
    public void completingOpensTheEarningsSummaryWhereTheDriverRatesTheCustomer() throws Exception {
        // Setting status "1" on the server's copy and reloading opens the task already started, so
        // the OTP step is skipped.
        stored("8004").addProperty("job_status", "1"); // started, the OTP checked
        reloadHome();
        TaskDetailsActivity task = TestApp.openTask(home, "8004").get();

        tap(task.findViewById(R.id.rlPositiveAction));
        // Completing starts the summary screen for a result, and the test waits until that start
        // is recorded.
        assertTrue(TestApp.idleUntil(() -> shadowOf(task).peekNextStartedActivityForResult() != null, 10000));
        assertEquals("2", storedStatus("8004"));
        Intent intent = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(TaskEarningDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The earnings report travels as a Parcelable extra keyed by its class name; its total for
        // 8004 is "12.00".
        JobEarningsReport report = intent.getParcelableExtra(JobEarningsReport.class.getName());
        assertEquals("12.00", report.getTotal_fields());

        // The summary is built from the same intent, so it shows what the task screen handed on,
        // such as "4.2 km".
        TaskEarningDetailsActivity summary = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        assertTrue(TestApp.shows(summary, "4.2 km"));
        ((android.widget.RatingBar) summary.findViewById(R.id.rbUserRating)).setRating(4f);
        // The details link uses a plain start, not one for a result, so getNextStartedActivity
        // picks it up.
        tap(summary.findViewById(R.id.tvShowEarningDetails));
        Intent details = shadowOf(summary).getNextStartedActivity();
        assertEquals(EarningDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(TestApp.shows(Robolectric.buildActivity(EarningDetailsActivity.class, details).setup().get(), "12.00"));
        tap(summary.findViewById(R.id.btnContinue));
        // Continue sends the rating and finishes the summary only after the reply; the stored
        // customer_rating then equals the 4 stars set above.
        assertTrue(TestApp.idleUntil(summary::isFinishing, 10000)); // once the rating is sent
        assertEquals(4.0, stored("8004").get("customer_rating").getAsDouble(), 0);
    }

    @Test
    public void arrivingStartsUnloadingAndCompletingEndsItThenShowsTheInvoice() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8005").get();

        tap(task.findViewById(R.id.rlPositiveAction));
        // Arriving on 8005 sends /change_job_load_time, and the test also waits for the latest
        // dialog to close, which marks that the reply was handled.
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_load_time").size() == 1 && !ShadowDialog.getLatestDialog().isShowing(), 10000)); // its reply came
        assertEquals("4", storedStatus("8005"));
        // The request's is_unload_start_time of "1" marks the start of unloading; the stored
        // status is then "4".
        assertEquals("1", server.received("/change_job_load_time").get(0).get("is_unload_start_time"));

        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(TestApp.idleUntil(() -> shadowOf(task).peekNextStartedActivityForResult() != null, 10000));
        // The second tap completes the task: the stored status is "2" and load_unload_status is 2.
        assertEquals("2", storedStatus("8005"));
        assertEquals(2, stored("8005").get("load_unload_status").getAsInt());
        Intent intent = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(InvoiceWebView.class.getName(), intent.getComponent().getClassName());
        // The invoice HTML travels inside an Extras Parcelable keyed by its class name, and the
        // invoice screen loads it into its WebView as data with a base URL.
        Extras extras = intent.getParcelableExtra(Extras.class.getName());
        assertTrue(extras.getInvoice_html().contains("Invoice ORD-8005"));
        InvoiceWebView invoice = Robolectric.buildActivity(InvoiceWebView.class, intent).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) invoice.findViewById(R.id.webViewInvoice)).getLastLoadDataWithBaseURL().data.contains("Invoice ORD-8005"));
    }

    @Test
    public void completingAPickupWhoseInvoiceTheServerNoLongerHasShowsItDone() throws Exception {
        JsonObject invoice = new JsonObject();
        invoice.addProperty("invoice", "1");
        // Marking the pickup as having an invoice makes completing it ask /get_extras for one.
        stored("8001").getAsJsonObject("fields").add("extras", invoice);
        reloadHome();
        // This handler replaces the server's /get_extras reply with ACTION_COMPLETE and empty
        // data, so no invoice comes back.
        server.on("/get_extras", request -> new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "No invoice.", new JsonObject()));
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();

        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(TestApp.idleUntil(() -> server.received("/get_extras").size() == 1, 10000));
        TestApp.settle();
        // The completion still stands: the status is "2", the label reads "Successful", and the
        // spinner is hidden, so the screen is not left waiting for an invoice.
        assertEquals("2", storedStatus("8001"));
        assertEquals("Successful", ((android.widget.TextView) task.findViewById(R.id.tvTaskStatus)).getText().toString());
        assertEquals(View.GONE, task.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aFinishedTaskSendsNoFurtherStatus() throws Exception {
        // Status "2" on the server's copy opens 8005 already finished.
        stored("8005").addProperty("job_status", "2");
        reloadHome();
        TaskDetailsActivity task = TestApp.openTask(home, "8005").get();

        // Calls the status change directly with the same arguments as when the location upload
        // passes a change on; for a finished task it must send nothing.
        task.performChangeTaskStatus(true, "", false); // as the location upload hands a change on
        TestApp.settle();
        assertTrue(server.received("/change_job_status").isEmpty());
    }

    @Test
    public void aTaskOpenedWithoutItsChainIsKeptOnRecreationAndArrives() throws Exception {
        // The intent of a normally opened 8005 is reused, so everything but the removed list
        // matches what Home sends.
        Intent intent = TestApp.openTask(home, "8005").get().getIntent();
        intent.removeExtra("parent_tasks_list"); // Home's list may hand on none
        org.robolectric.android.controller.ActivityController<TaskDetailsActivity> screen = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup();
        // recreate destroys the screen and builds it again from its saved state, as after rotation
        // or after the app was stopped.
        screen.recreate(); // turned, or brought back after the app was stopped
        TaskDetailsActivity task = screen.get();
        assertTrue(TestApp.shows(task, "Started"));

        tap(task.findViewById(R.id.rlPositiveAction));
        // After recreation, a tap still reaches the next step, arriving, which starts unloading
        // and stores status "4".
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_load_time").size() == 1, 10000)); // arrived: unloading starts
        assertEquals("4", storedStatus("8005"));
    }

    @Test
    public void aStatusChangeReachesTheTaskKeptForOfflineWork() throws Exception {
        TestApp.resetTapGuard();
        // Signs out from Home; the tap guard is reset by hand because this click does not go
        // through tap.
        home.findViewById(R.id.tvSignOut).performClick();
        assertTrue(TestApp.idleUntil(() -> server.received("/fleet_logout").size() == 1, 10000));
        TestApp.settle(); // the app has taken in the reply and opened sign-in
        // The sign-in screen started by signing out is cleared, so later checks for started
        // activities do not find it.
        shadowOf(home.getApplication()).clearNextStartedActivities();
        // Clears the first account's dialogs, so getLatestDialog cannot return one of them in the
        // second session.
        ShadowDialog.reset(); // Lee's screens are gone
        HomeActivity maria = TestApp.signIn("maria@pickup.example", "maria-pass").get(); // her fleet keeps the day's tasks
        // Task 5003 belongs to the second account's fleet, whose tasks are also kept in the app's
        // Realm store for offline use.
        TaskDetailsActivity task = TestApp.openTask(maria, "5003").get();

        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Started"), 10000));
        // Reads the RealmTask row for 5003 through the task screen's context; its task field holds
        // the task as a JSON string.
        String kept = com.obvalin.database.RealmOperations.getRealmInstance(task).where(com.obvalin.model.offlinedatabase.RealmTask.class)
                .equalTo("taskId", "5003").findFirst().getTask();
        // The kept copy has job_status "1", so the change reached local storage as well as the
        // server.
        assertEquals("1", new com.google.gson.Gson().fromJson(kept, JsonObject.class).get("job_status").getAsString());
    }

    @Test
    public void aMandatoryNoteMustBeAddedAndADeliveryWaitsForItsPickup() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8002").get();

        tap(task.findViewById(R.id.rlPositiveAction));
        // Task 8002 requires a note, so the first tap only shows the "* Add notes" prompt and
        // sends no status request.
        assertTrue(dialogShows("* Add notes"));
        assertTrue(server.received("/change_job_status").isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();

        addNote(task, "Gate code 1234");
        // Task 8002 starts with no history, so one entry means the server's reply to the new note
        // has arrived.
        assertTrue(TestApp.idleUntil(() -> task.getCurrentTask().getTask_history().size() == 1, 10000)); // the server's reply came
        assertTrue(storedHistory("8002", "text_added").contains("Gate code 1234"));

        tap(task.findViewById(R.id.rlPositiveAction));
        // The server refuses to move a delivery ahead of its pickup, and the screen shows the "Go
        // to pickup" dialog.
        assertTrue(TestApp.idleUntil(() -> dialogShows("Go to pickup"), 10000)); // the server: pickup first
        // The refused change leaves the stored status at "1".
        assertEquals("1", storedStatus("8002"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // Confirming loads the pickup, 8001, through /view_task_via_id and shows its place,
        // "Corner Books".
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Corner Books"), 10000));
        assertEquals("8001", server.received("/view_task_via_id").get(0).get("job_id"));
    }

    /** Drags the task's slider to the end (100) or the start (0) and lets go. */
    private static void slide(TaskDetailsActivity task, int progress) {
        android.widget.SeekBar slider = task.findViewById(R.id.slider);
        // setProgress alone does not act like a release, so onStopTrackingTouch is called
        // directly, as when a finger lifts.
        slider.setProgress(progress);
        task.onStopTrackingTouch(slider);
    }

    @Test
    public void anAssignedTaskIsAcceptedOnTheSliderOnlyOnceConfirmed() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8003").get();
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutSlider).getVisibility());
        // An assigned task shows the slider in place of the action button.
        assertEquals(View.GONE, task.findViewById(R.id.rlPositiveAction).getVisibility());

        slide(task, 100);
        assertTrue(dialogShows("Are you sure you want to continue?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNegative).performClick(); // No: the slider goes back
        // Answering No puts the slider back to 50, its middle, and sends no status request.
        assertEquals(50, ((android.widget.SeekBar) task.findViewById(R.id.slider)).getProgress());
        assertTrue(server.received("/change_job_status").isEmpty());

        slide(task, 100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // Confirming at 100 accepts the task, and the stored status becomes "7".
        assertTrue(TestApp.idleUntil(() -> "7".equals(storedStatus("8003")), 10000));
    }

    @Test
    public void anAssignedTaskIsDeclinedOnTheSliderOnceConfirmed() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8003").get();
        assertTrue(TestApp.shows(task, "Decline"));

        slide(task, 0);
        assertTrue(dialogShows("Are you sure you want to continue?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // Sliding to 0 and confirming declines the task, and the stored status becomes "8".
        assertTrue(TestApp.idleUntil(() -> "8".equals(storedStatus("8003")), 10000));
    }

    @Test
    public void cancellingNeedsAReasonAndHomeReloadsAfter() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8005").get();

        tap(task.findViewById(R.id.rlMoreOptions));
        // The cancel button sits behind the more options toggle, which must be tapped first.
        tap(task.findViewById(R.id.btnNegativeAction));
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = reason.findViewById(R.id.input);
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty reason sets an error on the input and keeps the dialog open.
        assertNotNull(input.getError());
        assertTrue(reason.isShowing());

        input.setText("Customer not home");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(task::isFinishing, 10000));
        // With a reason, the task is cancelled and the screen finishes; the server holds status
        // "9" and the typed reason.
        assertEquals("9", storedStatus("8005"));
        assertEquals("Customer not home", stored("8005").get("reason").getAsString());

        Intent result = shadowOf(task).getResultIntent();
        // The result asks Home to reload everything with update_all_data set to true.
        assertTrue(result.getBooleanExtra("update_all_data", false));
        // Loads are counted before the result is handed to Home, so the wait sees only the load
        // the result caused.
        int loads = server.received("/view_tasks_for_date").size();
        shadowOf(home).receiveResult(new Intent(home, TaskDetailsActivity.class), Activity.RESULT_OK, result);
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() > loads, 10000));
    }

    private static void addNote(TaskDetailsActivity task, String text) throws Exception {
        tap(task.findViewById(R.id.rlAddNote));
        // The new note row is the first child of the notes list.
        View row = ((android.view.ViewGroup) task.findViewById(R.id.llNotes)).getChildAt(0);
        ((EditText) row.findViewById(R.id.etCustomFieldValue)).setText(text);
        // The same button saves a typed note and deletes a saved one.
        tap(row.findViewById(R.id.rlSaveDelete));
    }

    @Test
    public void aNoteIsAddedAndDeleted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();

        addNote(task, "Left by the side door");
        // Task 8001 starts with three history entries, so four means the server's reply to the
        // note has arrived.
        assertTrue(TestApp.idleUntil(() -> task.getCurrentTask().getTask_history().size() == 4, 10000)); // the server's reply came
        assertTrue(storedHistory("8001", "text_added").contains("Left by the side door"));
        assertTrue(TestApp.shows(task, "Left by the side door"));

        // The added note stays first in the list, so tapping its button now deletes it.
        View row = ((android.view.ViewGroup) task.findViewById(R.id.llNotes)).getChildAt(0);
        tap(row.findViewById(R.id.rlSaveDelete));
        assertTrue(TestApp.idleUntil(() -> !storedHistory("8001", "text_added").contains("Left by the side door"), 10000));
        assertFalse(TestApp.shows(task, "Left by the side door"));
        // Deleting removes only the added note; the task's earlier note is still stored.
        assertTrue(storedHistory("8001", "text_added").contains("Ring the bell twice"));
    }

    @Test
    public void aBarcodeIsTypedOrScannedAndDeleted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        android.view.ViewGroup rows = task.findViewById(R.id.llBarcode);

        tap(task.findViewById(R.id.rlBarCode));
        ((EditText) rows.getChildAt(0).findViewById(R.id.etCustomFieldValue)).setText("PKG-77");
        // On a row with text, this button saves the barcode.
        tap(rows.getChildAt(0).findViewById(R.id.llSaveDelete));
        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "barcode_added").contains("PKG-77"), 10000));
        // Four entries, counting 8001's first three, means the reply to the saved barcode has
        // arrived.
        assertTrue(TestApp.idleUntil(() -> task.getCurrentTask().getTask_history().size() == 4, 10000)); // its reply came

        tap(task.findViewById(R.id.rlBarCode));
        // On a new, empty row, the same button starts the scanner for a result instead of saving.
        tap(rows.getChildAt(0).findViewById(R.id.llSaveDelete)); // an empty row's button scans
        Intent scan = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is delivered under the "SCAN_RESULT" extra, as the scanner would return
        // it.
        shadowOf(task).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG-88"));
        assertTrue(TestApp.idleUntil(() -> task.getCurrentTask().getTask_history().stream()
                .anyMatch(entry -> "PKG-88".equals(entry.getDescription())), 10000)); // the server's reply came
        assertTrue(storedHistory("8001", "barcode_added").contains("PKG-88"));
        assertTrue(TestApp.shows(task, "PKG-88"));

        View scanned = null;
        // The scanned row is found by its text, so the test does not depend on where new rows are
        // placed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("PKG-88".equals(((EditText) rows.getChildAt(i).findViewById(R.id.etCustomFieldValue)).getText().toString())) scanned = rows.getChildAt(i);
        }
        tap(scanned.findViewById(R.id.llSaveDelete));
        assertTrue(TestApp.idleUntil(() -> !storedHistory("8001", "barcode_added").contains("PKG-88"), 10000));
        assertFalse(TestApp.shows(task, "PKG-88"));
    }

    /** Adds an image from the gallery, which hands back a picture the stand-in served once; the caption screen opens next. */
    private void pickFromGallery(TaskDetailsActivity task) throws Exception {
        java.io.File photo = new java.io.File(task.getCacheDir(), "porch.png");
        // The picture is downloaded from the server only once per cache file; a second pick in the
        // same test reuses it.
        if (!photo.exists()) {
            try (java.io.InputStream in = new java.net.URL(server.url() + "images/parcel.png").openStream()) {
                java.nio.file.Files.write(photo.toPath(), in.readAllBytes());
            }
        }
        tap(task.findViewById(R.id.rlAddImages));
        // Item 1 of the source chooser is the gallery.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // gallery
        Intent gallery = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returning a file Uri as the picked content sends the screen on to the caption screen,
        // which it starts for a result.
        shadowOf(task).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
    }

    @Test
    public void anImageFromTheGalleryIsCaptionedUploadedViewedAndDeleted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        pickFromGallery(task);

        Intent captions = shadowOf(task).getNextStartedActivityForResult().intent;
        // The caption editor is built from the intent the task screen started, and its result is
        // handed back with receiveResult.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, captions).setup().get();
        ((EditText) editor.findViewById(R.id.etCaptions)).setText("Front porch");
        tap(editor.findViewById(R.id.fabSend));
        shadowOf(task).receiveResult(captions, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "image_added").size() == 2
                && task.getCurrentTask().getTask_history().get(3).getId() != null, 10000)); // the stand-in holds it, and the app has its reply
        assertEquals(2, storedHistory("8001", "image_added").size());
        // The newest history entry on the server is the upload, with the caption in extra_fields
        // and the file's URL in description.
        JsonObject uploaded = stored("8001").getAsJsonArray("task_history").get(stored("8001").getAsJsonArray("task_history").size() - 1).getAsJsonObject();
        assertEquals("Front porch", uploaded.get("extra_fields").getAsString());
        try (java.io.InputStream in = new java.net.URL(uploaded.get("description").getAsString()).openStream()) {
            assertTrue(in.readAllBytes().length > 0); // the stand-in serves the upload back
        }

        androidx.recyclerview.widget.RecyclerView images = task.findViewById(R.id.rvImages);
        // The list must lay out before its rows can be tapped.
        TestApp.frame();
        assertEquals(2, images.getAdapter().getItemCount());
        // Row 1 is the new image; tapping it opens a viewer dialog showing its caption.
        tap(images.getChildAt(1).findViewById(R.id.imgSnapshot));
        assertTrue(dialogShows("Front porch"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(images.getChildAt(1).findViewById(R.id.llDeleteImage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "image_added").size() == 1 && images.getAdapter().getItemCount() == 1, 10000));
    }

    @Test
    public void anImageWhoseUploadFailsGoesWhileTheNextOneUploadingKeepsItsPlace() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        java.util.concurrent.CountDownLatch nextSent = new java.util.concurrent.CountDownLatch(1);
        // Any upload not captioned "Side door" succeeds with id 9102. The "Side door" upload waits
        // on the latch for up to 60 seconds and then fails, so its failure arrives only after the
        // second upload has been sent.
        server.on("/add_task_details", request -> {
            if (!"Side door".equals(request.get("extra_fields"))) {
                JsonObject data = new JsonObject();
                data.addProperty("insertedID", 9102);
                return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Added.", data);
            }
            try {
                nextSent.await(60, java.util.concurrent.TimeUnit.SECONDS); // the first upload's reply comes once the next is sent
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Upload failed.", null);
        });

        pickFromGallery(task);
        TestApp.caption(task, "Side door");
        // The test waits until the first upload has reached the server before picking the second
        // image.
        assertTrue(TestApp.idleUntil(() -> server.received("/add_task_details").size() == 1, 10000));
        pickFromGallery(task);
        TestApp.caption(task, "Back door");
        // Releases the held first upload, so its failure reply comes while the second upload is
        // still in flight.
        nextSent.countDown();

        List<com.obvalin.model.TaskHistory> history = task.getCurrentTask().getTask_history();
        // The last history entry gets id 9102 from the second upload's reply, so the failed upload
        // did not take its place.
        assertTrue(TestApp.idleUntil(() -> "9102".equals(history.get(history.size() - 1).getId()), 10000)); // the next one has the server's id
        TestApp.settle();
        assertEquals("Back door", history.get(history.size() - 1).getExtra_fields());
        // Two images remain, 8001's first and "Back door"; the failed "Side door" entry is
        // removed.
        assertEquals(2, history.stream().filter(entry -> "image_added".equals(entry.getType())).count());
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) task.findViewById(R.id.rvImages)).getAdapter().getItemCount());
    }

    @Test
    public void aSecondTapOnADeletedImageDoesNothingAndTheRowLeftDeletesItsOwnImage() throws Exception {
        JsonObject second = null;
        for (JsonElement entry : stored("8001").getAsJsonArray("task_history")) {
            // The loop keeps the last image entry; its copy becomes a second image, so the task
            // has two.
            if ("image_added".equals(entry.getAsJsonObject().get("type").getAsString())) second = entry.getAsJsonObject().deepCopy();
        }
        second.addProperty("id", "704"); // a second image on the task
        second.addProperty("extra_fields", "Side gate");
        stored("8001").getAsJsonArray("task_history").add(second);
        reloadHome();
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        // The count of history entries before deleting, so the check below shows that exactly one
        // entry went.
        int entries = task.getCurrentTask().getTask_history().size();
        androidx.recyclerview.widget.RecyclerView images = task.findViewById(R.id.rvImages);
        // The first row's view is kept so it can be tapped again after its image is deleted.
        View first = images.getChildAt(0);

        tap(first.findViewById(R.id.llDeleteImage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        // A second tap on the row being removed must open no new dialog and remove nothing more.
        tap(first.findViewById(R.id.llDeleteImage)); // tapped again as its row goes: nothing more is offered or added
        assertFalse(dialogShows("Delete this image?"));
        assertEquals(entries - 1, task.getCurrentTask().getTask_history().size());
        TestApp.settle();
        TestApp.frame(); // the list lays out the row left
        // The one delete request sent so far names id 703, the first image, which is 8001's own.
        assertEquals("703", server.received("/delete_task_detail").get(0).get("id"));

        // After layout, row 0 shows the remaining image, and deleting it sends id 704.
        tap(images.getChildAt(0).findViewById(R.id.llDeleteImage));
        assertTrue(dialogShows("Delete this image?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "image_added").isEmpty(), 10000));
        assertEquals("704", server.received("/delete_task_detail").get(1).get("id"));
    }

    /** Draws a stroke on the signature pad, as a finger would. */
    private static void sign(TaskDetailsActivity task) {
        View pad = task.findViewById(R.id.spSignaturePad);
        long now = android.os.SystemClock.uptimeMillis();
        // The stroke runs from (20, 20) in ten moves 10 ms apart, each 15 px right and 8 px down;
        // for example the tenth reaches (20 + 150, 20 + 80) = (170, 100), where ACTION_UP lifts at
        // 120 ms.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, android.view.MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 120, android.view.MotionEvent.ACTION_UP, 170, 100, 0));
    }

    @Test
    public void aSignatureIsSentAsPngThenReplacedAndOpensAgainWhenReplacingFails() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();

        tap(task.findViewById(R.id.rlAddSignature));
        // The pad must be laid out before the touches reach it.
        TestApp.frame();
        sign(task);
        tap(task.findViewById(R.id.rlUploadSignature));
        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "signature_image_added").size() == 1
                && task.findViewById(R.id.rlSignatureImage).getVisibility() == View.VISIBLE, 10000)); // the reply came: the signature shows
        byte[] png = server.received("/add_task_details").get(0).files.get("image");
        // The multipart "image" file begins as PNG files do, with one byte and then the letters
        // "PNG".
        assertEquals("PNG", new String(png, 1, 3, java.nio.charset.StandardCharsets.ISO_8859_1));

        tap(task.findViewById(R.id.rlSignatureImage));
        TestApp.frame();
        // Tapping the shown signature reopens the pad, and reset clears it before the new stroke.
        tap(task.findViewById(R.id.tvReset));
        sign(task);
        tap(task.findViewById(R.id.rlUploadSignature));
        assertTrue(TestApp.idleUntil(() -> storedHistory("8001", "signature_image_updated").size() == 1, 10000));
        // The replacement goes to /update_task_detail with the id of the newest stored history
        // entry.
        assertEquals(server.received("/update_task_detail").get(0).get("id"), stored("8001").getAsJsonArray("task_history")
                .get(stored("8001").getAsJsonArray("task_history").size() - 1).getAsJsonObject().get("id").getAsString());

        // From here every signature update is refused with an error.
        server.on("/update_task_detail", request -> new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Try again later.", null));
        tap(task.findViewById(R.id.rlSignatureImage));
        TestApp.frame();
        tap(task.findViewById(R.id.tvReset));
        sign(task);
        tap(task.findViewById(R.id.rlUploadSignature));
        assertTrue(TestApp.idleUntil(() -> server.received("/update_task_detail").size() == 2
                && task.findViewById(R.id.rlSignatureImage).isClickable(), 10000)); // it fails, and a tap opens the signature again
    }

    @Test
    public void callingIsMaskedWhereTheTaskSaysSoElseDialledAndMessageAndNavigationOpenTheirApps() throws Exception {
        TaskDetailsActivity masked = TestApp.openTask(home, "8002").get();
        tap(masked.findViewById(R.id.rlCall));
        // Task 8002 uses masked calls: the call goes through /masking, which the server counts in
        // masked_calls.
        assertTrue(TestApp.idleUntil(() -> server.received("/masking").size() == 1, 10000));
        assertEquals(1, stored("8002").get("masked_calls").getAsInt());
        TestApp.settle();
        // A masked call starts no dialler on the device.
        assertNull(shadowOf(masked).getNextStartedActivity());

        TaskDetailsActivity task = TestApp.openTask(home, "8003").get();
        tap(task.findViewById(R.id.rlCall));
        // Task 8003 is not masked, so the call dials the customer's number directly; message and
        // address open an SMS intent and a navigation intent to its coordinates.
        assertEquals("tel:+61 400 555 803", shadowOf(task).getNextStartedActivity().getData().toString());
        tap(task.findViewById(R.id.rlMessage));
        assertEquals("smsto:+61 400 555 803", shadowOf(task).getNextStartedActivity().getData().toString());
        tap(task.findViewById(R.id.rlAddress));
        assertEquals("google.navigation:q=-33.881,151.199", shadowOf(task).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aRelatedTaskComingBackCompletedMovesLastAndTheNextArrowFollowsTheList() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        tap(task.findViewById(R.id.llRelatedTasks));
        RelatedTaskActivity related = Robolectric.buildActivity(RelatedTaskActivity.class, shadowOf(task).getNextStartedActivityForResult().intent).setup().get();
        // The related screen loads its list asynchronously; three tasks means the whole chain has
        // arrived.
        assertTrue(TestApp.idleUntil(() -> related.getParentTaskList() != null && related.getParentTaskList().size() == 3, 10000));

        // A copy of the pickup with status "2" stands for the pickup after it was completed on its
        // own screen.
        JsonObject completed = stored("8001").deepCopy(); // the pickup, done on its own screen
        completed.addProperty("job_status", "2");
        Intent details = new Intent(related, TaskDetailsActivity.class);
        // The request is started first so that receiveResult has a recorded request, with code
        // 507, to answer.
        related.startActivityForResult(details, 507);
        shadowOf(related).receiveResult(details, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("parent_tasks_list",
                new ArrayList<>(List.of(new com.google.gson.Gson().fromJson(completed, com.obvalin.model.Task.class)))));
        // The completed pickup moves to the end of the three-task list.
        assertEquals("8001", related.getParentTaskList().get(2).getJob_id());

        tap(related.findViewById(R.id.rlSlide)); // the list folds away, the arrows show
        // Folding the list shows the next arrow only after its animation, so the test waits for
        // it.
        assertTrue(TestApp.idleUntil(() -> related.findViewById(R.id.imgNextTask).getVisibility() == View.VISIBLE, 5000));
        tap(related.findViewById(R.id.imgNextTask));
        tap(related.findViewById(R.id.fabNavigation));
        // After one step, the next arrow points at 8003, now second in the list, so navigation
        // opens its coordinates, the same ones seen in the calling test.
        assertEquals("google.navigation:q=-33.881,151.199", TestApp.started(Intent.ACTION_VIEW).getData().toString()); // 8003, second now
    }

    @Test
    public void relatedTasksOpenTheirListAndMapAndThePickedOneShows() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8001").get();
        assertTrue(TestApp.shows(task, "Go to related tasks"));

        tap(task.findViewById(R.id.llRelatedTasks));
        Intent intent = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(RelatedTaskActivity.class.getName(), intent.getComponent().getClassName());
        RelatedTaskActivity related = Robolectric.buildActivity(RelatedTaskActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = related.findViewById(R.id.recyclerview);
        // The adapter is set only once the related tasks load, and three items means all have
        // arrived.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        TestApp.frame();
        assertTrue(TestApp.shows(related, "Raj Patel, 11 Mountain St, Ultimo NSW"));

        // Tapping the third row picks that task and finishes the related screen with a result.
        tap(list.getChildAt(2).findViewById(R.id.rlTask));
        assertTrue(related.isFinishing());
        // Handing that result back to the task screen makes it show the picked task's customer.
        shadowOf(task).receiveResult(intent, Activity.RESULT_OK, shadowOf(related).getResultIntent());
        assertTrue(TestApp.shows(task, "Raj Patel"));
    }
}
