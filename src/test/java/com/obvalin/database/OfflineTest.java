/*
 * Robolectric tests that do a signed-in fleet's task work with the network cut, check that the
 * work is kept in Realm and that no request is sent, then restore the network and check what the
 * server ends up holding. Before each test, setUp starts a local BackendServer and signs in, and
 * tearDown stops that server afterwards. networkOff and networkOn switch both the reported
 * connectivity and the two base URLs kept in Prefs, so offline work must follow networkOff and any
 * sync must follow networkOn. workOffline builds the offline state that several tests start from,
 * and stored, storedHistory and storedField read the server's copy of task 8701 to check the
 * outcome.
 */
package com.obvalin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import courier.BackendServer;

/** Offline work of a fleet that caches (Cara): kept on the phone while the network is off, synced once it is back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Started in setUp and stopped in tearDown for each test. Its received list is counted and
     * searched to tell which requests arrived.
     */
    private BackendServer server;
    private HomeActivity home;
    /**
     * Set to the size of server.received when networkOff runs, and compared later to prove that no
     * offline request reached the server. It stays 0 in a test that never calls networkOff.
     */
    private int requestsWhileOnline;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // get() yields the HomeActivity that the tests use for system services, Prefs, Realm and
        // broadcasts.
        home = TestApp.signIn("cara@pickup.example", "cara-pass").get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** No network: the phone says so, and the server can't be reached (a port nothing listens on). */
    private void networkOff() throws Exception {
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the ConnectivityManager report that the phone is offline.
        shadowOf(network).setActiveNetworkInfo(null);
        int closed;
        // Port 0 lets the system pick a free port, and the socket is closed at once, so nothing
        // listens there and a request fails instead of reaching any server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Prefs.with(home).save("obvalin_app_manual_mode", "http://127.0.0.1:" + closed + "/");
        Prefs.with(home).save("google_api_url", "http://127.0.0.1:" + closed + "/");
        // Taken after the URLs are redirected, so any later growth of server.received means a
        // request still got through.
        requestsWhileOnline = server.received.size();
    }

    private void networkOn() {
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected, available Wi-Fi network, so the app sees itself as online again.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Both base URLs go back to the running server, because networkOff pointed both at the
        // closed port.
        Prefs.with(home).save("obvalin_app_manual_mode", server.url());
        Prefs.with(home).save("google_api_url", server.url());
    }

    private JsonObject stored() {
        // Read again on each call, so a lambda polled by idleUntil sees the server's latest state.
        return server.taskOf(server.fleetBy("email", "cara@pickup.example"), "8701");
    }

    private List<String> storedHistory(String type) {
        List<String> found = new ArrayList<>();
        for (JsonElement entry : stored().getAsJsonArray("task_history")) {
            JsonObject history = entry.getAsJsonObject();
            if (type.equals(history.get("type").getAsString())) {
                // A matching entry becomes its description, plus " | " and extra_fields when it
                // has them. For example, an image captioned "In the foyer" yields "<description> |
                // In the foyer", which the sync test checks with endsWith.
                found.add(history.get("description").getAsString() + (history.has("extra_fields") ? " | " + history.get("extra_fields").getAsString() : ""));
            }
        }
        return found;
    }

    private static void tap(View view) throws Exception {
        // The guard is reset before every click, so back-to-back taps in a test are each handled.
        TestApp.resetTapGuard();
        view.performClick();
    }

    /** Moves the task forward; offline the location upload fails first and the driver proceeds without it. */
    private void moveForward(TaskDetailsActivity task, boolean offline) throws Exception {
        tap(task.findViewById(R.id.rlPositiveAction));
        if (offline) {
            // Waits up to 10000 ms for a showing dialog that has a positive button. idleUntil
            // returning false makes the assertion fail instead of clicking a missing view.
            assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive) != null, 10000)); // "Proceed without the location?"
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick(); // Proceed
        }
    }

    /** Hands the file back to the picker the task screen started, then writes the caption on the screen that opens for it. */
    private static void pickAndCaption(TaskDetailsActivity task, File file, String caption) throws Exception {
        // Takes the intent the screen started for a result, and answers that same intent so the
        // result reaches the right request. The file's URI is sent as the data.
        Intent picker = shadowOf(task).getNextStartedActivityForResult().intent;
        shadowOf(task).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // A null caption skips the caption screen, as with the receipt document.
        if (caption != null) TestApp.caption(task, caption);
    }

    /** The stand-in's value of the task's custom field (its place in the list), as its items. */
    private String[] storedField(int index) {
        JsonElement data = stored().getAsJsonObject("fields").getAsJsonArray("custom_field").get(index).getAsJsonObject().get("fleet_data");
        // fleet_data may hold a JSON string containing an array or an actual array. Both are
        // parsed as text into String[], so "[\"a\"]" and ["a"] each give {"a"}.
        return new com.google.gson.Gson().fromJson(data.isJsonPrimitive() ? data.getAsString() : data.toString(), String[].class);
    }

    /** The day's cached list offline, then a status, a note, a barcode, a captioned image, a field value, a field's captioned image and a document kept on the phone. */
    private TaskDetailsActivity workOffline() throws Exception {
        // The storage permissions are granted so the gallery and file picks are accepted.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(home.getCacheDir(), "foyer.png"); // the picture the gallery will hand back
        // Copies the server's parcel image into the cache directory while the server URL is still
        // used directly, giving the gallery a real picture to return.
        try (InputStream in = new URL(server.url() + "images/parcel.png").openStream()) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        File receipt = new File(home.getCacheDir(), "receipt.pdf"); // the document the picker will hand back
        // These bytes are compared later with the downloaded upload, to prove that the picked file
        // itself was sent.
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // The network goes off before the refresh, so Home must list the day from what the phone
        // has cached.
        networkOff();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(home, "Hugo Blanc, 90 Cleveland St, Chippendale NSW"), 10000));
        TaskDetailsActivity task = TestApp.openTask(home, "8701").get();

        // Passing true handles the location-upload prompt that appears while offline.
        moveForward(task, true);
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Arrived"), 10000));

        tap(task.findViewById(R.id.rlAddNote));
        // The new note row is taken as the first child of llNotes.
        View note = ((ViewGroup) task.findViewById(R.id.llNotes)).getChildAt(0);
        ((EditText) note.findViewById(R.id.etCustomFieldValue)).setText("Parcels in the foyer");
        tap(note.findViewById(R.id.rlSaveDelete));

        tap(task.findViewById(R.id.rlBarCode));
        View barcode = ((ViewGroup) task.findViewById(R.id.llBarcode)).getChildAt(0);
        ((EditText) barcode.findViewById(R.id.etCustomFieldValue)).setText("PKG-871");
        tap(barcode.findViewById(R.id.llSaveDelete));

        tap(task.findViewById(R.id.rlAddImages));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // gallery
        pickAndCaption(task, photo, "In the foyer");

        ViewGroup fields = task.findViewById(R.id.llCustomFields);
        View field = fields.getChildAt(0); // Gate code
        // The first tap puts the field into editing, and the second tap, after the text is set,
        // saves it.
        tap(field.findViewById(R.id.llEditSave));
        ((EditText) field.findViewById(R.id.etCustomFieldValue)).setText("4455");
        tap(field.findViewById(R.id.llEditSave));
        tap(fields.getChildAt(1).findViewById(R.id.rlAddImages)); // Parcel photo
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // gallery
        pickAndCaption(task, photo, "Both parcels");
        tap(fields.getChildAt(2).findViewById(R.id.rlAddImages)); // Receipt
        pickAndCaption(task, receipt, null);

        // each shows at once, and nothing reached the server
        for (String text : new String[]{"Parcels in the foyer", "PKG-871", "4455"}) {
            assertTrue(text, TestApp.shows(task, text));
        }
        // A SUCCESSFUL status shows the gate code value was accepted locally even though nothing
        // was sent.
        assertEquals(com.obvalin.appdata.Constants.ActionEvent.SUCCESSFUL, task.getCurrentTask().getFields().getCustom_field().get(0).getStatus()); // the gate code is kept
        // Only the task-level image is counted here, because the field images sit in their own
        // lists.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) task.findViewById(R.id.rvImages)).getAdapter().getItemCount());
        // An unchanged request count proves that every one of the steps above stayed on the phone.
        assertEquals(requestsWhileOnline, server.received.size());
        assertTrue(RealmOperations.isPending(task));
        // One RealmCustomFields row for each edited field: the gate code, the parcel photo and the
        // receipt.
        assertEquals(3, RealmOperations.getRealmInstance(task).where(RealmCustomFields.class).findAll().size());
        return task;
    }

    @Test
    public void workDoneOfflineIsKeptAndSyncedWhenTheNetworkIsBack() throws Exception {
        TaskDetailsActivity task = workOffline();

        networkOn();
        moveForward(task, false); // the next status change syncs first, then completes
        // Waits up to 20000 ms, longer than the offline waits, because the queued work is sent
        // before the new status.
        assertTrue(TestApp.idleUntil(() -> "2".equals(stored().get("job_status").getAsString()), 20000));

        // findFirst().get() throws if no /update_offline_data request was made, so the test fails
        // there.
        BackendServer.Request sync = server.received.stream().filter(r -> r.path.equals("/update_offline_data")).findFirst().get();
        // The synced data must carry the status change queued while offline.
        assertTrue(sync.get("data").contains("\"job_status\":4"));
        assertEquals(List.of("Parcels in the foyer"), storedHistory("text_added"));
        assertEquals(List.of("PKG-871"), storedHistory("barcode_added"));
        assertEquals(1, storedHistory("image_added").size());
        assertTrue(storedHistory("image_added").get(0).endsWith(" | In the foyer"));
        JsonObject gateCode = stored().getAsJsonObject("fields").getAsJsonArray("custom_field").get(0).getAsJsonObject();
        assertEquals("4455", gateCode.get("fleet_data").getAsString());
        String[] parcelPhoto = storedField(1);
        assertEquals(1, parcelPhoto.length);
        JsonObject caption = stored().getAsJsonObject("fields").getAsJsonArray("custom_field").get(1).getAsJsonObject().getAsJsonArray("caption").get(0).getAsJsonObject();
        // The caption must point at the URL stored for the uploaded photo, not at a local path.
        assertEquals(parcelPhoto[0], caption.get("image_url").getAsString());
        assertEquals("Both parcels", caption.get("caption_data").getAsString());
        // Downloads the URL stored for the receipt field and checks that its bytes equal the file
        // that was picked.
        try (InputStream in = new URL(storedField(2)[0]).openStream()) {
            assertEquals("%PDF-1.4 receipt", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII));
        }
        // After a successful sync, the task is no longer pending and the queued custom fields are
        // cleared.
        assertFalse(RealmOperations.isPending(task));
        assertTrue(RealmOperations.getRealmInstance(task).where(RealmCustomFields.class).findAll().isEmpty());
    }

    /** The task as the phone keeps it for the sync. */
    private String kept() {
        // findFirst returns the task row Realm keeps for 8701, and getTask gives its stored text,
        // which the tests search with contains.
        return RealmOperations.getRealmInstance(home).where(RealmTask.class).equalTo("taskId", "8701").findFirst().getTask();
    }

    @Test
    public void aNoteABarcodeAnImageAndADocumentDeletedOfflineStayDeleted() throws Exception {
        TaskDetailsActivity task = workOffline();
        // Reads the photo's local path before deletion, so the test can check that it vanishes
        // from the kept task.
        String photo = new com.google.gson.Gson().fromJson(task.getCurrentTask().getFields().getCustom_field().get(1).getFleet_data(), String[].class)[0];

        // each deletion is kept on the phone at once
        tap(((ViewGroup) task.findViewById(R.id.llNotes)).getChildAt(0).findViewById(R.id.rlSaveDelete));
        assertFalse(kept().contains("Parcels in the foyer"));
        tap(((ViewGroup) task.findViewById(R.id.llBarcode)).getChildAt(0).findViewById(R.id.llSaveDelete));
        assertFalse(kept().contains("PKG-871"));
        ViewGroup fields = task.findViewById(R.id.llCustomFields);
        for (String file : new String[]{photo, "receipt.pdf"}) { // Parcel photo, Receipt
            // file == photo compares references; photo is the same String object, so it selects
            // field 1, and "receipt.pdf" selects field 2.
            tap(((androidx.recyclerview.widget.RecyclerView) fields.getChildAt(file == photo ? 1 : 2).findViewById(R.id.rvImages)).getChildAt(0).findViewById(R.id.llDeleteImage));
            // Confirms the delete prompt, which must be accepted before the image is removed.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
            assertFalse(file, kept().contains(file));
        }

        networkOn();
        moveForward(task, false);
        assertTrue(TestApp.idleUntil(() -> "2".equals(stored().get("job_status").getAsString()), 20000));
        assertTrue(storedHistory("text_added").isEmpty());
        assertTrue(storedHistory("barcode_added").isEmpty());
        for (int field = 1; field <= 2; field++) {
            // A field left with no value may come back as null or as an empty array; both count as
            // no file.
            assertTrue(storedField(field) == null || storedField(field).length == 0); // no file reached the server
        }
    }

    @Test
    public void aFileAddedOfflineWhileAnotherStillUploadsIsKeptBesideIt() throws Exception {
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(home.getCacheDir(), "foyer.png");
        try (InputStream in = new URL(server.url() + "images/parcel.png").openStream()) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        File receipt = new File(home.getCacheDir(), "receipt.pdf"), invoice = new File(home.getCacheDir(), "invoice.pdf");
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Files.write(invoice.toPath(), "%PDF-1.4 invoice".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // The count of 1 holds every /update_custom_fields reply until countDown below, so the
        // online uploads are still in flight when the offline files are added.
        java.util.concurrent.CountDownLatch replies = new java.util.concurrent.CountDownLatch(1); // the uploads' replies wait for it
        server.on("/update_custom_fields", request -> {
            try {
                replies.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then replies anyway.
                Thread.currentThread().interrupt();
            }
            // The reply URL ends with the field's label, e.g. "Parcel_photo" gives
            // uploads/Parcel_photo, which the check below expects.
            return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Saved.", new com.google.gson.JsonPrimitive(server.url() + "uploads/" + request.get("custom_field_label")));
        });
        TaskDetailsActivity task = TestApp.openTask(home, "8701").get();
        ViewGroup fields = task.findViewById(R.id.llCustomFields);

        for (boolean offline : new boolean[]{false, true}) { // the first of each field's files uploads, the second is kept on the phone
            if (offline) networkOff();
            tap(fields.getChildAt(1).findViewById(R.id.rlAddImages)); // Parcel photo
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // gallery
            pickAndCaption(task, photo, offline ? "Second" : "First");
            tap(fields.getChildAt(2).findViewById(R.id.rlAddImages)); // Receipt
            pickAndCaption(task, offline ? invoice : receipt, null);
        }
        // Releasing the latch lets the held uploads finish, and settle waits for the app to handle
        // their replies.
        replies.countDown();
        TestApp.settle();

        for (int field = 1; field <= 2; field++) {
            String[] files = new com.google.gson.Gson().fromJson(task.getCurrentTask().getFields().getCustom_field().get(field).getFleet_data(), String[].class);
            assertEquals(2, files.length);
            assertEquals(server.url() + "uploads/" + (field == 1 ? "Parcel_photo" : "Receipt"), files[0]);
            // The offline file is kept as a local path beside the uploaded URL, instead of
            // replacing it or being lost when the upload's reply arrives.
            assertTrue(files[1], files[1].startsWith("/"));
        }
        // The offline document is also listed on screen by its file name.
        assertTrue(TestApp.shows(task, "invoice.pdf"));
    }

    /** The value of the task's custom field with this label, as the task screen holds it. */
    private static String value(TaskDetailsActivity task, String label) {
        for (com.obvalin.model.CustomField field : task.getCurrentTask().getFields().getCustom_field()) {
            // Searches by label and returns the first match. A missing label throws an
            // AssertionError, not returning null.
            if (field.getLabel().equals(label)) return field.getFleet_data();
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void aDateOrADropdownValuePickedOfflineThenPickedBackIsKept() throws Exception {
        // The network is cut before the refresh, so task 8702 opens from the cache.
        networkOff();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(home, "Iris Moreau, 12 Abercrombie St, Chippendale NSW"), 10000));
        TaskDetailsActivity task = TestApp.openTask(home, "8702").get();
        ViewGroup fields = task.findViewById(R.id.llCustomFields);

        java.util.Calendar today = java.util.Calendar.getInstance(), tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // Picks tomorrow and then today, so the final value is a change back to the first pick
        // rather than an untouched field.
        for (java.util.Calendar day : new java.util.Calendar[]{tomorrow, today}) {
            tap(fields.getChildAt(0)); // Next visit
            TestApp.frame();
            android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
            date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.frame();
        }
        // The kept value is expected in yyyy/MM/dd form, formatted with the English locale.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.ENGLISH).format(today.getTime()), value(task, "Next_visit"));

        android.widget.Spinner weight = fields.getChildAt(1).findViewById(R.id.spnCustomFieldValues);
        // Selecting position 2 and then position 1 checks that returning to a value is kept.
        for (int position : new int[]{2, 1}) { // 250 kg, then 100 kg again
            tap(fields.getChildAt(1).findViewById(R.id.rlDropDownParent));
            weight.setSelection(position);
            TestApp.frame();
        }
        assertEquals("100 kg", value(task, "weight_estimate_of_waste"));
        // Neither the date nor the dropdown change may send a request while offline.
        assertEquals(requestsWhileOnline, server.received.size());
    }

    @Test
    public void reloadingTheDayOnlineKeepsWorkNotYetSynced() throws Exception {
        TaskDetailsActivity task = workOffline();

        networkOn();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data")); // Home lists the day from the server again
        TestApp.settle();
        // A reload from the server while online must not clear work that has not yet been synced.
        assertTrue(RealmOperations.isPending(task));

        moveForward(task, false);
        assertTrue(TestApp.idleUntil(() -> "2".equals(stored().get("job_status").getAsString()), 20000));
        assertEquals(List.of("Parcels in the foyer"), storedHistory("text_added"));
    }

    @Test
    public void aRefusedSyncKeepsTheQueue() throws Exception {
        TaskDetailsActivity task = workOffline();
        // With the server's task in this status, the queued change is refused when it is synced.
        stored().addProperty("job_status", "9"); // cancelled by the dispatcher meanwhile: the queued arrival is refused

        networkOn();
        moveForward(task, false);
        // Waits for the sync request itself, and settle then lets the app handle the refusal.
        assertTrue(TestApp.idleUntil(() -> server.received.stream().anyMatch(r -> r.path.equals("/update_offline_data")), 10000));
        TestApp.settle();

        assertTrue(RealmOperations.isPending(task));
        // Exactly one RealmTask is still marked pending, so the refused queue is kept and not
        // duplicated.
        assertEquals(1, RealmOperations.getRealmInstance(task).where(RealmTask.class).equalTo("isPending", true).findAll().size());
        assertEquals("9", stored().get("job_status").getAsString());
        // The server keeps its own status, and none of the queued note was applied.
        assertTrue(storedHistory("text_added").isEmpty());
    }
}
