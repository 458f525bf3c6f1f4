/*
 * Drives a task's custom fields end to end, one kind per test: each test starts a BackendServer,
 * signs in through TestApp, opens a task from Home, works the field's views, then checks both the
 * value the server now holds and what the screen shows. Shared state is the server, Home's
 * controller and Home itself, all set before each test. stored reads the server's copy by the
 * underscore label, while field finds the on-screen row by its shown label. reopen takes Home
 * through its lifecycle and a refresh broadcast, so a task screen is rebuilt from reloaded data.
 * Saves finish asynchronously, so most checks poll with idleUntil and a timeout.
 */
package com.obvalin.customview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import courier.BackendServer;

/** A task's custom fields, kind by kind, from signing in as Ana through Home's list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {

    private BackendServer server;
    /**
     * Kept so reopen can drive Home from pause back to visible; home is this controller's
     * activity.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // The server must run before sign-in, which talks to it; tearDown stops it after each
        // test.
        server = TestApp.startServer();
        homeController = TestApp.signIn("ana@pickup.example", "ana-pass");
        home = homeController.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The field's value as the stand-in holds it now. */
    private String stored(String jobId, String label) {
        // Walks the task's custom_field array on the server for the signed-in account, matching
        // the stored label (with underscores). A primitive fleet_data comes back as its string,
        // and an array or object as its JSON text, so a file field reads like a JSON list of URLs
        // and an emptied one as "[]". The method returns null when no label matches.
        for (JsonElement field : server.taskOf(server.fleetBy("email", "ana@pickup.example"), jobId).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject f = field.getAsJsonObject();
            if (label.equals(f.get("label").getAsString())) return f.get("fleet_data").isJsonPrimitive() ? f.get("fleet_data").getAsString() : f.get("fleet_data").toString();
        }
        return null;
    }

    /** The row of the field with this label on the task screen. */
    private static View field(TaskDetailsActivity task, String label) {
        // Scans the children of llCustomFields and skips any without a label view; it throws
        // instead of returning null, so a missing row fails the test right there.
        ViewGroup fields = task.findViewById(R.id.llCustomFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView name = fields.getChildAt(i).findViewById(R.id.tvCustomFieldLabel);
            if (name != null && label.equals(name.getText().toString())) return fields.getChildAt(i);
        }
        throw new AssertionError("no field " + label);
    }

    private static void tap(View view) throws Exception {
        // The tap guard is reset before every tap, so a tap right after another still reaches the
        // view's click handler.
        TestApp.resetTapGuard();
        view.performClick();
    }

    /** Back on Home, which reloads its day (as on a push), the task is opened again: as the stand-in answers it now. */
    private TaskDetailsActivity reopen(String jobId) throws Exception {
        // Home goes through stop and restart as it would when the task screen is left, before the
        // refresh is sent.
        homeController.pause().stop().restart().start().resume().visible(); // the task screen is left
        // The day loads are counted first, so the wait below passes only on a request made after
        // the broadcast.
        int loads = server.received("/view_tasks_for_date").size();
        // On "refresh_data" Home loads the day again, and the reply carries the field values the
        // server holds now.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("refresh_data"));
        assertTrue(TestApp.idleUntil(() -> server.received("/view_tasks_for_date").size() > loads, 10000));
        // Lets the reloaded day be applied to Home's list before the task is opened from it.
        TestApp.settle();
        return TestApp.openTask(home, jobId).get();
    }


    /** Types into a text-like field and taps save. */
    private static void type(View row, String text) throws Exception {
        // A disabled value is still locked, so rlEdit is tapped first to enter edit mode; a field
        // already in edit mode is typed into directly.
        if (!row.findViewById(R.id.etCustomFieldValue).isEnabled()) tap(row.findViewById(R.id.rlEdit));
        ((EditText) row.findViewById(R.id.etCustomFieldValue)).setText(text);
        tap(row.findViewById(R.id.llEditSave));
    }

    /** The stand-in holds the text field's value and the app has its reply: the field's edit mode ended. */
    private boolean textSaved(TaskDetailsActivity task, String label, String value) {
        // Both conditions must hold. The server value matches under the underscore label, and the
        // row, found by replacing underscores with spaces (so "Gate_code" becomes "Gate code"),
        // has left edit mode, which it does only once the reply is handled.
        return value.equals(stored(task.getCurrentTask().getJob_id(), label)) && !field(task, label.replace('_', ' ')).findViewById(R.id.etCustomFieldValue).isEnabled();
    }

    @Test
    public void aTextFieldIsSavedAndShowsAgainWhenTheTaskIsReopened() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();

        type(field(task, "Gate code"), "4711");
        assertTrue(TestApp.idleUntil(() -> textSaved(task, "Gate_code", "4711"), 10000));

        // The reopened screen is built from reloaded data, so finding the value there shows it
        // round-tripped through the server.
        TaskDetailsActivity again = reopen("8501");
        assertEquals("4711", ((TextView) field(again, "Gate code").findViewById(R.id.etCustomFieldValue)).getText().toString());
    }

    @Test
    public void aBadEmailOrNumberIsRefusedAndNotSent() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();

        // A value without "@" is refused on the phone with a message.
        type(field(task, "Contact email"), "olga.example.com");
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Please enter a valid email"), 5000));
        // "two" fails the numeric check of the Boxes field.
        type(field(task, "Boxes"), "two");
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(task, "Enter numeric values only"), 5000));
        // Neither refused value reached the update endpoint.
        assertEquals(0, server.received("/update_custom_fields").size());

        type(field(task, "Boxes"), "2");
        assertTrue(TestApp.idleUntil(() -> textSaved(task, "Boxes", "2"), 10000));
        // After the valid number is saved, the email field is still empty on the server, so the
        // refused address was never stored with it.
        assertEquals("", stored("8501", "Contact_email"));
    }

    @Test
    public void aReadOnlyFieldShowsItsValueLockedAndCantBeEdited() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();

        View readOnly = field(task, "Customer ref");
        // The locked field shows its value as plain text, a visible lock icon and no save control.
        assertTrue(TestApp.shows(task, "REF-44"));
        assertEquals(View.VISIBLE, readOnly.findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, readOnly.findViewById(R.id.llEditSave).getVisibility());
        // Tapping edit on a read-only field leaves its value disabled.
        tap(readOnly.findViewById(R.id.rlEdit));
        assertFalse(readOnly.findViewById(R.id.etCustomFieldValue).isEnabled());
    }

    @Test
    public void anEmptyMandatoryFieldBlocksCompletionUntilItIsFilled() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();

        // With the mandatory text still empty, the task's forward action shows a dialog naming the
        // field and sends no status change.
        tap(task.findViewById(R.id.rlPositiveAction));
        assertTrue(dialogShows("Gate code"));
        assertEquals(0, server.received("/change_job_status").size());
        ShadowDialog.getLatestDialog().dismiss();

        type(field(task, "Gate code"), "4711");
        assertTrue(TestApp.idleUntil(() -> textSaved(task, "Gate_code", "4711"), 10000));
        TestApp.settle(); // the task holds the saved value before the next step reads it
        tap(task.findViewById(R.id.rlPositiveAction));
        // Once the field is filled, the same action sends exactly one status change.
        assertTrue(TestApp.idleUntil(() -> server.received("/change_job_status").size() == 1, 10000));
    }

    /** Whether the latest dialog shows, among its texts, one containing this text. */
    private static boolean dialogShows(String text) {
        // Takes the latest dialog and then runs a frame so its views are laid out; the match uses
        // contains, so the text can be part of a longer line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestApp.frame();
        return dialog != null && dialog.isShowing() && TestApp.texts(dialog.getWindow().getDecorView()).stream().anyMatch(shown -> shown.contains(text));
    }

    private static String format(Calendar day, String pattern) {
        // Locale.ENGLISH keeps digits and the AM/PM marker fixed whatever the machine's locale, so
        // the result can be compared with the app's stored text.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(day.getTime());
    }

    @Test
    public void aDateAndADateTimeArePickedWithinTheirKindsLimitsAndSaved() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();

        tap(field(task, "Next visit")); // Date-Future: from the task's day on
        TestApp.frame();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker's minimum is the task's date as getOnlyDateOfTask returns it.
        assertEquals(task.getCurrentTask().getOnlyDateOfTask().getTime(), date.getDatePicker().getMinDate());
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        date.updateDate(inTwoDays.get(Calendar.YEAR), inTwoDays.get(Calendar.MONTH), inTwoDays.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server stores a date as yyyy/MM/dd; a hidden vProgress on the row shows that the
        // reply was handled.
        assertTrue(TestApp.idleUntil(() -> format(inTwoDays, "yyyy/MM/dd").equals(stored("8501", "Next_visit"))
                && field(task, "Next visit").findViewById(R.id.vProgress).getVisibility() != View.VISIBLE, 10000)); // the reply came

        tap(field(task, "Handed over")); // Datetime-Past: up to now
        TestApp.frame();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The latest pickable date is now, with one minute of slack for the time between opening
        // the picker and this check.
        assertTrue(date.getDatePicker().getMaxDate() <= System.currentTimeMillis() + 60000);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.frame();
        // Confirming the date opens the time picker. 19:30 is stored on a 12-hour clock after the
        // date, giving "07:30 PM".
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String handedOver = format(yesterday, "yyyy/MM/dd") + " 07:30 PM";
        assertTrue(TestApp.idleUntil(() -> handedOver.equals(stored("8501", "Handed_over"))
                && field(task, "Handed over").findViewById(R.id.vProgress).getVisibility() != View.VISIBLE, 10000));

        TaskDetailsActivity again = reopen("8501");
        assertTrue(TestApp.shows(again, format(inTwoDays, "yyyy/MM/dd")));
        assertTrue(TestApp.shows(again, handedOver));
        tap(field(again, "Handed over")); // the pickers open on the stored date and time
        TestApp.frame();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.frame();
        // Confirming the date unchanged opens the time picker at hour 19, so the stored value was
        // read back and not reset.
        assertEquals(19, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
    }

    @Test
    public void aCheckboxIsTickedAndSaved() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();
        // A hidden tvRequired marks the box as optional.
        assertEquals(View.GONE, field(task, "Fragile").findViewById(R.id.tvRequired).getVisibility()); // an optional box

        tap(field(task, "Fragile").findViewById(R.id.rlCheckbox));
        // The server stores a ticked box as "true", and vCheckbox becomes visible again once the
        // reply is handled.
        assertTrue(TestApp.idleUntil(() -> "true".equals(stored("8501", "Fragile"))
                && field(task, "Fragile").findViewById(R.id.vCheckbox).getVisibility() == View.VISIBLE, 10000)); // the reply came

        TaskDetailsActivity again = reopen("8501");
        // Whether the box is ticked is read from the drawable id set as the view's tag.
        assertEquals(R.drawable.custom_field_check_icon, field(again, "Fragile").findViewById(R.id.vCheckbox).getTag());
    }

    @Test
    public void aDropdownValueIsPickedAndSaved() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();
        View weight = field(task, "Waste weight");

        assertTrue(weight.findViewById(R.id.rlDropDownParent).isEnabled());
        tap(weight.findViewById(R.id.rlDropDownParent));
        ((Spinner) weight.findViewById(R.id.spnCustomFieldValues)).setSelection(2); // the list's "250 kg", after the prompt
        TestApp.frame();
        // The row shows "Waste weight" while the server keys the field as
        // weight_estimate_of_waste, so a stored label is not always the shown label with
        // underscores.
        assertTrue(TestApp.idleUntil(() -> "250 kg".equals(stored("8501", "weight_estimate_of_waste"))
                && weight.findViewById(R.id.vProgress).getVisibility() == View.GONE, 10000)); // the reply came
        // The first custom field update carries isPushRequired "1".
        assertEquals("1", server.received.stream().filter(request -> request.path.equals("/update_custom_fields")).findFirst().get().get("isPushRequired"));

        TaskDetailsActivity again = reopen("8501");
        assertEquals("250 kg", ((TextView) field(again, "Waste weight").findViewById(R.id.tvDropDownValue)).getText().toString());
    }

    @Test
    public void aDropdownValueTheServerRefusesGivesWayToThePromptAgain() throws Exception {
        // Every custom field update is answered with the server's error code for the rest of this
        // test.
        server.on("/update_custom_fields", request -> new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Not saved.", null));
        TaskDetailsActivity task = TestApp.openTask(home, "8501").get();
        View weight = field(task, "Waste weight");

        tap(weight.findViewById(R.id.rlDropDownParent));
        ((Spinner) weight.findViewById(R.id.spnCustomFieldValues)).setSelection(2);
        TestApp.frame();
        // Waits only until the request arrives; settle then lets the refusal be handled.
        assertTrue(TestApp.idleUntil(() -> !server.received("/update_custom_fields").isEmpty(), 10000));
        TestApp.settle(); // the refusal came
        // The row drops the refused choice and shows the "Select" prompt again.
        assertEquals("Select", ((TextView) weight.findViewById(R.id.tvDropDownValue)).getText().toString());
    }

    /** The field's view state as the task screen holds it (uploaded once the server's reply came). */
    private static Constants.ActionEvent status(TaskDetailsActivity task, String label) {
        // Reads the task screen's own model, not the server; a file field's status becomes
        // SUCCESSFULLY_UPLOADED once its upload reply is handled.
        for (CustomField field : task.getCurrentTask().getFields().getCustom_field()) {
            if (field.getLabel().equals(label)) return field.getStatus();
        }
        throw new AssertionError("no field " + label);
    }

    /** Hands the file back to the picker the task screen started. */
    private static void pick(TaskDetailsActivity task, File file) {
        // getNextStartedActivityForResult removes the recorded request; it must be a content
        // picker, which is then answered with RESULT_OK and the file's URI.
        Intent picker = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(task).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks the file; what the stand-in serves for the upload. */
    private byte[] pickAndUpload(TaskDetailsActivity task, String label, File file) throws Exception {
        pick(task, file);
        return uploaded(task, label);
    }


    /** Once the app has the upload's reply, the bytes the stand-in serves at the URL it keeps for the field. */
    private byte[] uploaded(TaskDetailsActivity task, String label) throws Exception {
        // After the upload status is reached, the field's fleet_data on the server is a JSON list
        // of URLs; the first URL is fetched from the server so its bytes can be compared with what
        // was picked.
        assertTrue(TestApp.idleUntil(() -> status(task, label) == Constants.ActionEvent.SUCCESSFULLY_UPLOADED, 10000));
        try (InputStream in = new URL(new Gson().fromJson(stored(task.getCurrentTask().getJob_id(), label), String[].class)[0]).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The first row of a file field's list, after a frame. */
    private static View firstFile(View field) {
        TestApp.frame();
        // The frame lays out the list so its first row exists; getChildAt gives null if no row is
        // bound.
        return ((RecyclerView) field.findViewById(R.id.rvImages)).getChildAt(0);
    }

    @Test
    public void theFirstCameraPhotoAsksForTheCameraThenLandsInTheField() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8502").get();
        tap(field(task, "Proof photo").findViewById(R.id.rlAddImages));
        // Item 0 of the source list is the camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // camera
        // The camera permission is requested with the app's own request code; the test then grants
        // it and delivers the permission result by hand.
        assertEquals(ImageUtils.REQUEST_CAMERA_PERMISSION, shadowOf(task).getLastRequestedPermission().requestCode);
        shadowOf(task.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        task.onRequestPermissionsResult(ImageUtils.REQUEST_CAMERA_PERMISSION, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent camera = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result carries no data, so the image is taken only from this file, whose
        // name must be the one the app reads back.
        try (InputStream in = new URL(server.url() + "images/parcel.png").openStream()) { // the camera app writes where it was asked
            Files.write(new File(task.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image_capture.jpg").toPath(), in.readAllBytes());
        }
        shadowOf(task).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // TestApp.caption answers the caption step with this text, which the image viewer later
        // shows.
        TestApp.caption(task, "At the door");
        byte[] uploaded = uploaded(task, "Proof_photo");
        // A decodable bitmap shows that the server received an image; the bytes are not compared
        // with the source file.
        assertTrue(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length) != null);
    }

    @Test
    public void anImageFromTheGalleryIsUploadedShowsAgainAndIsViewedAndDeleted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8502").get();
        File picture = new File(task.getCacheDir(), "proof.png"); // the picture the gallery hands back
        try (InputStream in = new URL(server.url() + "images/parcel.png").openStream()) {
            Files.write(picture.toPath(), in.readAllBytes());
        }

        tap(field(task, "Proof photo").findViewById(R.id.rlAddImages));
        // Item 1 of the source list is the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // gallery
        pick(task, picture);
        TestApp.caption(task, "Left with the neighbour");
        byte[] uploaded = uploaded(task, "Proof_photo");
        assertTrue(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length) != null);

        TaskDetailsActivity again = reopen("8502");
        View photo = field(again, "Proof photo");
        // After reopening, the field's list holds exactly one image.
        assertEquals(1, ((RecyclerView) photo.findViewById(R.id.rvImages)).getAdapter().getItemCount());
        tap(firstFile(photo).findViewById(R.id.imgSnapshot));
        // The viewer shows the position "1/1" and the caption given at upload.
        assertTrue(dialogShows("1/1"));
        assertTrue(dialogShows("Left with the neighbour"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(firstFile(photo).findViewById(R.id.llDeleteImage));
        // The positive button confirms the delete, after which the server stores "[]".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> "[]".equals(stored("8502", "Proof_photo")), 10000));
        TestApp.settle();
        // With its only image gone, the mandatory field shows its required marker again.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.tvRequired).getVisibility()); // mandatory, and empty again
    }

    @Test
    public void aDocumentIsUploadedShowsAgainAndIsOpenedAndDeleted() throws Exception {
        // Storage permissions are granted before the task opens, so the screen's checks pass
        // without a request.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskDetailsActivity task = TestApp.openTask(home, "8502").get();
        File pdf = new File(task.getCacheDir(), "delivery.pdf"); // the document the picker hands back
        // The bytes are written and read as ASCII, so the upload is compared byte for byte.
        Files.write(pdf.toPath(), "%PDF-1.4 delivery note".getBytes(StandardCharsets.US_ASCII));

        tap(field(task, "Delivery note").findViewById(R.id.rlAddImages));
        assertEquals("%PDF-1.4 delivery note", new String(pickAndUpload(task, "Delivery_note", pdf), StandardCharsets.US_ASCII));

        TaskDetailsActivity again = reopen("8502");
        View document = field(again, "Delivery note");
        assertTrue(TestApp.shows(again, "delivery.pdf"));
        tap(firstFile(document).findViewById(R.id.imgSnapshot));
        // Tapping the document starts an ACTION_VIEW for a PDF through the app's FileProvider
        // authority, with a path ending in the picked file's name.
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("com.pickup.au.driver.provider", open.getData().getAuthority()); // the local copy, through the FileProvider
        assertTrue(open.getData().getPath().endsWith("/delivery.pdf"));

        tap(firstFile(document).findViewById(R.id.llDeleteImage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> "[]".equals(stored("8502", "Delivery_note")), 10000));
        TestApp.settle();
        // After the delete, the file name is no longer shown anywhere on the screen.
        assertFalse(TestApp.shows(again, "delivery.pdf"));
    }

    private static void touch(View view, int action) {
        // Down and up events use the same time stamps and a point inside the view;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Opens Ana's task with the voice memo, the microphone and storage allowed. */
    private TaskDetailsActivity openVoiceMemoTask() throws Exception {
        // Microphone and storage are granted on the application before the task opens, so
        // recording starts without a request.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return TestApp.openTask(home, "8502").get();
    }

    @Test
    public void anAudioNoteIsRecordedUploadedShowsAgainAndIsPlayedAndDeleted() throws Exception {
        TaskDetailsActivity task = openVoiceMemoTask();
        View memo = field(task, "Voice memo");
        // The recording's path combines the field label and the job id inside the audio directory.
        File recording = new File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "Voice_memo_8502.mp3");
        byte[] sound = "ftypM4A recorded sound".getBytes(StandardCharsets.US_ASCII);

        touch(memo.findViewById(R.id.recordBtn), MotionEvent.ACTION_DOWN); // held: recording
        // Waits until the recorder has created the file, then overwrites it with known bytes so
        // the upload can be compared exactly.
        assertTrue(TestApp.idleUntil(recording::exists, 5000));
        Files.write(recording.toPath(), sound); // what the microphone gives
        // Advances the main looper by 1.5 seconds while the button is held, so the recording has
        // length before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(memo.findViewById(R.id.recordBtn), MotionEvent.ACTION_UP);
        assertArrayEquals(sound, uploaded(task, "Voice_memo"));

        TaskDetailsActivity again = reopen("8502");
        View player = field(again, "Voice memo");
        assertEquals(View.VISIBLE, player.findViewById(R.id.rlAudioPlayer).getVisibility());
        // ShadowMediaPlayer plays only sources it has info for; this gives the file a 3000 ms
        // length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(player.findViewById(R.id.ibStartPlayer));
        SeekBar progress = player.findViewById(R.id.sbAudioProgress);
        assertTrue(TestApp.idleUntil(() -> progress.getMax() == 3000, 5000)); // the recording plays: the bar spans its length
        // When playback ends, the play button's tag returns to ic_play.
        assertTrue(TestApp.idleUntil(() -> Integer.valueOf(R.drawable.ic_play).equals(player.findViewById(R.id.ibStartPlayer).getTag()), 5000)); // to its end

        tap(player.findViewById(R.id.ivDeleteAudio));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(TestApp.idleUntil(() -> "[]".equals(stored("8502", "Voice_memo")), 10000));
        TestApp.settle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.rlAudioRecorder).getVisibility());
        // Deleting the memo also removes the local recording.
        assertFalse(recording.exists());
    }

    @Test
    public void aRecordingFinishedWithoutANetworkReleasesTheMicrophone() throws Exception {
        TaskDetailsActivity task = openVoiceMemoTask();
        View memo = field(task, "Voice memo");
        // With no active network the device reports being offline while the memo is recorded.
        shadowOf((android.net.ConnectivityManager) task.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // and Ana's fleet keeps nothing on the phone
        File recording = new File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "Voice_memo_8502.mp3");

        touch(memo.findViewById(R.id.recordBtn), MotionEvent.ACTION_DOWN); // held: recording
        assertTrue(TestApp.idleUntil(recording::exists, 5000));
        // The recorder and its MediaRecorder are private fields, so reflection reaches them
        // through the field's view held in the task model.
        java.lang.reflect.Field recorder = CustomFieldAudioView.class.getDeclaredField("mAudioRecorder"), microphone = com.obvalin.plugin.AudioRecorder.class.getDeclaredField("mediaRecorder");
        recorder.setAccessible(true);
        microphone.setAccessible(true);
        Object audio = task.getCurrentTask().getFields().getCustom_field().stream().filter(f -> f.getLabel().equals("Voice_memo")).findFirst().get().getView();
        android.media.MediaRecorder mic = (android.media.MediaRecorder) microphone.get(recorder.get(audio));
        // Waits until the shadow MediaRecorder is in its recording state, so the release checked
        // below follows a real start.
        assertTrue(TestApp.idleUntil(() -> shadowOf(mic).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(memo.findViewById(R.id.recordBtn), MotionEvent.ACTION_UP);
        assertTrue(TestApp.idleUntil(() -> shadowOf(mic).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, 5000));
    }

    /** Taps the field's row and builds the screen the task screen starts for it. */
    private static <T extends Activity> T openFieldScreen(TaskDetailsActivity task, String label, Class<T> screen) throws Exception {
        // Tapping rlCheckList starts a screen for a result; peek leaves that request queued for
        // back to answer.
        tap(field(task, label).findViewById(R.id.rlCheckList));
        Intent intent = shadowOf(task).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the screen itself, so it is built from the very intent the
        // task screen started.
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        TestApp.frame();
        return opened;
    }

    /** Leaves the field's screen; the task screen gets its result. */
    private static void back(TaskDetailsActivity task, Activity screen) throws Exception {
        tap(screen.findViewById(R.id.llBack));
        assertTrue(screen.isFinishing());
        // The finished screen's result intent is returned to the task screen as RESULT_OK, and the
        // queued start request is removed.
        shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private static CheckBox checkItem(CheckListActivity checklist, int position) {
        // Positions are RecyclerView child indices, so they hold only for rows currently laid out.
        return ((RecyclerView) checklist.findViewById(R.id.rvCheckList)).getChildAt(position).findViewById(R.id.cbCheckListItem);
    }

    @Test
    public void checklistItemsAreTickedEachTickSavedAndTheMandatoryChecklistIsThenComplete() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8503").get();
        // The mandatory checklist starts unfilled, with its required marker shown.
        assertEquals(View.VISIBLE, field(task, "Safety checks").findViewById(R.id.tvRequired).getVisibility());

        CheckListActivity checklist = openFieldScreen(task, "Safety checks", CheckListActivity.class);
        assertEquals("Seal intact", checkItem(checklist, 0).getText().toString());
        tap(checkItem(checklist, 0));
        // Each tick is saved as a value/check pair in the field's JSON; the checkbox is enabled
        // again once the reply is handled.
        assertTrue(TestApp.idleUntil(() -> stored("8503", "Safety_checks").contains("{\"value\":\"Seal intact\",\"check\":\"true\"}")
                && checkItem(checklist, 0).isEnabled(), 10000)); // the reply came
        tap(checkItem(checklist, 1));
        assertTrue(TestApp.idleUntil(() -> stored("8503", "Safety_checks").contains("{\"value\":\"Cold chain kept\",\"check\":\"true\"}")
                && checkItem(checklist, 1).isEnabled(), 10000));
        back(task, checklist);
        // With both items ticked, the required marker hides once the task screen gets the
        // checklist's result.
        assertEquals(View.GONE, field(task, "Safety checks").findViewById(R.id.tvRequired).getVisibility());

        TaskDetailsActivity reopened = reopen("8503");
        CheckListActivity again = openFieldScreen(reopened, "Safety checks", CheckListActivity.class);
        assertTrue(checkItem(again, 0).isChecked());
        assertTrue(checkItem(again, 1).isChecked());

        // Each position is copied to a final local so the lambda can use it.
        for (int item = 0; item <= 1; item++) { // both unticked: incomplete again
            int position = item;
            tap(checkItem(again, position));
            assertTrue(TestApp.idleUntil(() -> !checkItem(again, position).isChecked() && checkItem(again, position).isEnabled(), 10000));
            TestApp.settle();
        }
        back(reopened, again);
        assertEquals(View.VISIBLE, field(reopened, "Safety checks").findViewById(R.id.tvRequired).getVisibility());
        // Unticking both items returns the field's status to NONE.
        assertEquals(Constants.ActionEvent.NONE, status(reopened, "Safety_checks"));
    }

    @Test
    public void aTickKeptOnThePhoneAfterANetworkErrorLeavesTheNextSaveCountedAsPending() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8503").get();
        CheckListActivity checklist = openFieldScreen(task, "Safety checks", CheckListActivity.class);
        // Caching is turned on so a failed save is kept on the phone.
        com.obvalin.appdata.AppManager.getInstance().setCaching(checklist, true); // the fleet keeps work on the phone
        int closed;
        // The socket is bound to a free port and closed again, so connections to that port are
        // refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The saved base URL now points at the closed port, so the next save fails to connect.
        com.obvalin.utility.Prefs.with(checklist).save("obvalin_app_manual_mode", "http://127.0.0.1:" + closed + "/"); // the server can't be reached
        tap(checkItem(checklist, 0));
        // The checkbox is enabled again after the failed save, and the tick stays.
        assertTrue(TestApp.idleUntil(() -> checkItem(checklist, 0).isEnabled(), 10000)); // the save failed: the tick is kept on the phone
        assertTrue(checkItem(checklist, 0).isChecked());

        // The saved base URL points back at the test server before the next tick.
        com.obvalin.utility.Prefs.with(checklist).save("obvalin_app_manual_mode", server.url());
        tap(checkItem(checklist, 1));
        // Leaving before that save's reply keeps the screen open.
        tap(checklist.findViewById(R.id.llBack)); // before that save's reply: leaving waits for it
        assertFalse(checklist.isFinishing());
        // Once the reply arrives, the screen can finish and hand its result back.
        TestApp.settle();
        back(task, checklist);
    }

    @Test
    public void aChecklistOrTableWhoseSavedValueDoesNotReadKeepsItsDataAndOffersNoEdit() throws Exception {
        // Every field of the task gets plain text as fleet_data, which is not the JSON the
        // checklist or table screen reads.
        for (JsonElement field : server.taskOf(server.fleetBy("email", "ana@pickup.example"), "8503").getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            field.getAsJsonObject().addProperty("fleet_data", "Seal intact, Milk x6"); // not the JSON either screen reads
        }
        TaskDetailsActivity task = reopen("8503");
        CheckListActivity checklist = openFieldScreen(task, "Safety checks", CheckListActivity.class);
        assertTrue(TestApp.shows(checklist, "Could not read the data"));
        // The data the checklist screen holds is compared, as parsed JSON, with what the task
        // screen has after the result, so only its content has to match.
        String data = checklist.getCurrentTaskCustomField().getData();
        back(task, checklist);
        for (CustomField field : task.getCurrentTask().getFields().getCustom_field()) {
            if (field.getLabel().equals("Safety_checks")) assertEquals(new com.google.gson.JsonParser().parse(data), new com.google.gson.JsonParser().parse(field.getData()));
        }

        SubTaskActivity table = openFieldScreen(task, "Items", SubTaskActivity.class);
        // The table whose data can't be read offers no edit control.
        assertEquals(View.GONE, table.findViewById(R.id.llEdit).getVisibility());
    }

    /** The row's cell under this head on the table screen. */
    private static View cell(SubTaskActivity table, int row, String head) {
        // A cell matches when its label starts with the head, so a label carrying extra text after
        // the head still matches.
        ViewGroup cells = ((RecyclerView) table.findViewById(R.id.rvCheckList)).getChildAt(row).findViewById(R.id.llTablesItems);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (((TextView) cells.getChildAt(i).findViewById(R.id.tvTableLabel)).getText().toString().startsWith(head)) return cells.getChildAt(i);
        }
        throw new AssertionError("no cell " + head);
    }

    private static View rowView(SubTaskActivity table, int row, int id) {
        // Runs a frame first, so the row returned is the currently bound one.
        TestApp.frame();
        return ((RecyclerView) table.findViewById(R.id.rvCheckList)).getChildAt(row).findViewById(id);
    }

    /** The stand-in's table cell: its value. */
    private String storedCell(int row, int col) {
        // The table is JSON with a body array of rows, each an array of cells holding "val"; the
        // tests read column 2 as the row state, with "1" for completed, "2" for cancelled and "0"
        // after a revert.
        JsonObject table = new com.google.gson.JsonParser().parse(stored("8503", "Items")).getAsJsonObject();
        return table.getAsJsonArray("body").get(row).getAsJsonArray().get(col).getAsJsonObject().get("val").getAsString();
    }

    @Test
    public void aRowsButtonTappedAgainBeforeTheRowRedrawsSavesOnce() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8503").get();
        SubTaskActivity table = openFieldScreen(task, "Items", SubTaskActivity.class);
        View complete = rowView(table, 0, R.id.btnComplete);

        tap(complete);
        // tap resets the guard both times, so the second tap reaches the button; only the row's
        // own handling can keep this to one save.
        tap(complete); // again, before the row redraws
        assertTrue(TestApp.idleUntil(() -> "1".equals(storedCell(0, 2)), 10000));
        TestApp.settle();
        assertEquals(1, server.received("/update_tb_custom_field").size());
    }

    @Test
    public void aLocationCellKeepsItsPlaceWhenItsRowIsEditedAndSaved() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8504").get();
        SubTaskActivity table = openFieldScreen(task, "Stops", SubTaskActivity.class);
        // The location cell shows the stored address.
        assertTrue(TestApp.shows(table, "12 George St, Sydney NSW"));

        tap(table.findViewById(R.id.llEdit));
        TestApp.frame();
        ((EditText) cell(table, 0, "Note").findViewById(R.id.tvTableValue)).setText("Back gate");
        tap(table.findViewById(R.id.llSave));
        assertTrue(TestApp.idleUntil(() -> server.received("/update_tb_custom_field").size() == 1, 10000));
        TestApp.settle(); // the save's reply came
        // Cell 0 of row 0 is the location; its val object must still hold the address and the
        // latitude after another cell in the row is saved.
        JsonObject row = new com.google.gson.JsonParser().parse(stored("8504", "Stops")).getAsJsonObject().getAsJsonArray("body").get(0).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("12 George St, Sydney NSW", row.getAsJsonObject("val").get("add").getAsString());
        assertEquals(-33.861, row.getAsJsonObject("val").get("lat").getAsDouble(), 0);
    }

    @Test
    public void tableCellsAreEditedAndSavedAndRowsMarkedCompleteCancelledOrReverted() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(home, "8503").get();
        SubTaskActivity table = openFieldScreen(task, "Items", SubTaskActivity.class);

        tap(table.findViewById(R.id.llEdit));
        TestApp.frame();
        // In edit mode the Item column stays disabled.
        assertFalse(cell(table, 0, "Item").findViewById(R.id.tvTableValue).isEnabled()); // a read-only column
        ((EditText) cell(table, 1, "Qty").findViewById(R.id.tvTableValue)).setText(""); // a mandatory cell left empty
        tap(table.findViewById(R.id.llSave));
        // Saving with an empty mandatory cell shows a message instead of sending.
        assertTrue(TestApp.shows(table, "Please fill all mandatory fields"));
        ((RecyclerView) table.findViewById(R.id.rvCheckList)).getAdapter().notifyDataSetChanged(); // the rows drawn again, as on a scroll
        TestApp.frame();
        assertTrue(cell(table, 1, "Qty").findViewById(R.id.tvTableValue).isEnabled()); // still to be filled in
        ((EditText) cell(table, 1, "Qty").findViewById(R.id.tvTableValue)).setText("4");
        ((EditText) cell(table, 0, "Qty").findViewById(R.id.tvTableValue)).setText("8");
        tap(table.findViewById(R.id.llSave));
        assertTrue(TestApp.idleUntil(() -> server.received("/update_tb_custom_field").size() == 1 && "8".equals(storedCell(0, 1)), 10000));
        TestApp.settle();
        // The table save's request carries flag "1".
        assertEquals("1", server.received.get(server.received.size() - 1).get("flag"));

        // rowView runs a frame, so the button belongs to the row as it is redrawn after the last
        // save.
        tap(rowView(table, 0, R.id.btnComplete));
        assertTrue(TestApp.idleUntil(() -> "1".equals(storedCell(0, 2)), 10000));
        TestApp.settle();
        tap(rowView(table, 1, R.id.btnCancel));
        assertTrue(TestApp.idleUntil(() -> "2".equals(storedCell(1, 2)), 10000));
        TestApp.settle();
        assertTrue(TestApp.shows(table, "Completed"));
        assertTrue(TestApp.shows(table, "Canceled"));
        tap(rowView(table, 0, R.id.rlRevert));
        assertTrue(TestApp.idleUntil(() -> "0".equals(storedCell(0, 2)), 10000));
        TestApp.settle();
        // After the revert, no cell in the screen's copy of the data holds "1" as its val.
        assertFalse(table.getCurrentTaskCustomField().getFleet_data().contains("\"val\":\"1\""));
        assertFalse(TestApp.shows(table, "Completed"));
        back(task, table);

        SubTaskActivity again = openFieldScreen(reopen("8503"), "Items", SubTaskActivity.class);
        assertEquals("8", ((TextView) cell(again, 0, "Qty").findViewById(R.id.tvTableValue)).getText().toString());
        assertTrue(TestApp.shows(again, "Canceled"));
        // The reverted row shows its complete button again.
        assertEquals(View.VISIBLE, rowView(again, 0, R.id.btnComplete).getVisibility());
    }
}
