/*
 * Signs in as seeded drivers who still need a step before Home, and checks that sign-in starts the
 * matching screen, that the screen's action reaches the backend, and that Home follows. A
 * BackendServer is started for each test. Requests it received are read by path, and the driver
 * records it holds are read afterwards to see what changed; in one test a record is changed before
 * sign-in to seed data. Screens a screen starts are caught from Robolectric's started-activity
 * queue. File pickers are answered with receiveResult, and every tap first clears the app's tap
 * guard.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.activities.BackgroundCheckActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.fcm.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import courier.BackendServer;

/** Where sign-in sends a driver who isn't ready (OTP, verification, background check, bank details), each screen's job, and on to Home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * A new instance for each test, stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before sign-in, since it points the app's preferences at this server's URL.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in as a seeded driver (name@pickup.example / name-pass) and opens the screen sign-in starts, which must be the one given. */
    private <T extends Activity> T signIn(String name, Class<T> screen) throws Exception {
        // signInIntent runs the launcher and accepts the terms dialog if it appears, but it
        // returns only the intent; the screen is built here.
        Intent intent = TestApp.signInIntent(name + "@pickup.example", name + "-pass");
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen the activity starts and checks it is the one given. */
    private Intent started(Activity activity, Class<?> screen) throws Exception {
        // peek leaves the intent queued, so the get below takes the same one.
        assertTrue(TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean shows(Activity activity, String text) throws Exception {
        // Each poll runs the looper and then a frame before reading the window's texts.
        return TestApp.idleUntil(() -> TestApp.shows(activity, text), 10000);
    }

    private void tap(View view) throws Exception {
        // Utils.isClickable keeps the last tap time between taps and tests; clearing it makes taps
        // in quick succession all count.
        TestApp.resetTapGuard();
        view.performClick();
        TestApp.frame(); // a frame
    }

    private BackendServer.Request lastRequest(String path) {
        // Later matches overwrite earlier ones, so this gives the most recent request to the path,
        // or null if there was none.
        BackendServer.Request found = null;
        for (BackendServer.Request request : server.received) {
            if (request.path.equals(path)) found = request;
        }
        return found;
    }

    private JsonObject fleetInfo(String name) {
        // The driver's record as the server holds it, looked up by the seeded email.
        return server.fleetBy("email", name + "@pickup.example").getAsJsonObject("fleet_info");
    }

    /** Answers the file picker the screen opened with a new file of that name, and returns what was asked for. */
    private Intent choose(Activity activity, String name) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(pick.intent, shadowOf(activity).getNextStartedActivity()); // it is among the started screens too
        // The file's bytes are its own name, so an upload can later be compared with the name; the
        // result carries a file: URI.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return pick.intent;
    }

    @Test
    public void theRightOtpVerifiesThePhoneAndSignInGoesOnToHome() throws Exception {
        OTPActivity screen = signIn("olga", OTPActivity.class);
        assertTrue(shows(screen, "Enter the code we sent to +61 400 000 103"));

        ((EditText) screen.findViewById(R.id.etOtp)).setText("4321");
        tap(screen.findViewById(R.id.btnVerify));

        started(screen, HomeActivity.class);
        // Accepting the code sets registration_status to 1, where a wrong code leaves it at 2.
        assertEquals(1, fleetInfo("olga").get("registration_status").getAsInt());
    }

    @Test
    public void aWrongOtpIsRefusedAndTheCodeCanBeSentAgain() throws Exception {
        OTPActivity screen = signIn("olga", OTPActivity.class);

        ((EditText) screen.findViewById(R.id.etOtp)).setText("1111");
        tap(screen.findViewById(R.id.btnVerify));
        assertTrue(shows(screen, "The code is not correct."));
        // A refused code starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, fleetInfo("olga").get("registration_status").getAsInt());

        // Resending is allowed right after a refusal.
        tap(screen.findViewById(R.id.tvResendOtp));
        assertTrue(shows(screen, "The code was sent again to +61 400 000 103."));
    }

    @Test
    public void theTemplateIsFilledWithFilesSubmittedAndTheApprovalAcknowledgedOnItsPush() throws Exception {
        VerificationActivity screen = signIn("vera", VerificationActivity.class);
        assertTrue(shows(screen, "Fill in your details and submit them for verification."));
        ViewGroup template = screen.findViewById(R.id.llSignupTemplate);
        // Four fields in order: text, checkbox, image list and document list.
        assertEquals(4, template.getChildCount());

        ((EditText) template.getChildAt(0).findViewById(R.id.etCustomFieldValue)).setText("NSW-7654321");
        tap(template.getChildAt(1).findViewById(R.id.rlParent)); // the checkbox
        tap(template.getChildAt(2).findViewById(R.id.rlAddImages));
        assertEquals("image/*", choose(screen, "car.png").getType());
        // files counts the entries in the row's list adapter.
        assertTrue(TestApp.idleUntil(() -> files(template, 2) == 1, 10000));
        // a file can be taken off again: the image adapter asks first
        tap(((RecyclerView) template.getChildAt(2).findViewById(R.id.rvImages)).getChildAt(0).findViewById(R.id.llDeleteImage));
        // The latest dialog is the delete confirmation; its positive button removes the file
        // without any wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertEquals(0, files(template, 2));
        tap(template.getChildAt(2).findViewById(R.id.rlAddImages));
        choose(screen, "car.png");
        assertTrue(TestApp.idleUntil(() -> files(template, 2) == 1, 10000));
        tap(template.getChildAt(3).findViewById(R.id.rlAddImages));
        assertEquals("*/*", choose(screen, "insurance.pdf").getType());
        assertTrue(TestApp.idleUntil(() -> files(template, 3) == 1, 10000));
        // Of the three files chosen, exactly one has reached /upload_docs by this point.
        assertEquals(1, server.received.stream().filter(r -> r.path.equals("/upload_docs")).count());

        tap(screen.findViewById(R.id.btnSubmit));
        assertTrue(shows(screen, "Your details are verified. Continue to start driving."));
        // After a successful submit the same button reads Continue.
        assertEquals("Continue", ((TextView) screen.findViewById(R.id.btnSubmit)).getText().toString());
        // The data is a JSON array in field order. The checkbox is sent as the string true, and an
        // image field's data is itself a JSON array of URLs held in a string, hence the second
        // parse.
        JsonArray sent = new JsonParser().parse(lastRequest("/submit_signup_template").get("signup_template_data")).getAsJsonArray();
        assertEquals("NSW-7654321", sent.get(0).getAsJsonObject().get("data").getAsString());
        assertEquals("true", sent.get(1).getAsJsonObject().get("data").getAsString());
        String image = new JsonParser().parse(sent.get(2).getAsJsonObject().get("data").getAsString()).getAsJsonArray().get(0).getAsString();
        try (InputStream in = new URL(image).openStream()) { // the upload is kept and served
            // The served bytes are the name choose wrote, so the stored file is the one picked.
            assertEquals("car.png", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The data message goes straight to onMessageReceived rather than through a service start
        // command.
        RemoteMessage push = new RemoteMessage.Builder("fleet").addData("message", "{\"flag\":15,\"message\":\"You are verified.\"}").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        // The push alone sends the screen to Home and leaves the server record at status 1.
        started(screen, HomeActivity.class);
        assertEquals(1, fleetInfo("vera").get("registration_status").getAsInt());
        tap(screen.findViewById(R.id.btnSubmit)); // Continue acknowledges too
        started(screen, HomeActivity.class);
    }

    @Test
    public void aDocumentScrolledIntoViewShowsItsIconAndNoPictureOfAnEarlierFile() throws Exception {
        // Ten URLs: i from 1 to 4 gives positions 0 to 3, a served picture; positions 4 to 9 are
        // pdf names. The record is changed before sign-in, so the screen loads them.
        JsonArray urls = new JsonArray(); // pictures first, then documents
        for (int i = 1; i <= 10; i++) urls.add(server.url() + (i <= 4 ? "images/parcel.png" : "uploads/policy-" + i + ".pdf"));
        fleetInfo("vera").getAsJsonArray("signup_template_data").get(3).getAsJsonObject().addProperty("data", urls.toString());
        VerificationActivity screen = signIn("vera", VerificationActivity.class);
        assertTrue(shows(screen, "Fill in your details and submit them for verification."));
        RecyclerView documents = ((ViewGroup) screen.findViewById(R.id.llSignupTemplate)).getChildAt(3).findViewById(R.id.rvImages);

        while (documents.canScrollHorizontally(1)) { // to the last document: the rows scrolled off come back for those after
            documents.scrollBy(100, 0);
            TestApp.frame();
        }
        // Position 3 is the last picture; no holder for it means every picture row has scrolled
        // off and been reused.
        assertNull(documents.findViewHolderForAdapterPosition(3)); // the pictures are gone
        // Every row still shown is a document, and none may keep a picture in imgSnapshot.
        for (int i = 0; i < documents.getChildCount(); i++) {
            assertNull(((android.widget.ImageView) documents.getChildAt(i).findViewById(R.id.imgSnapshot)).getDrawable());
        }
    }

    private static int files(ViewGroup template, int row) {
        // A row's file count is its image list adapter's item count.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) template.getChildAt(row).findViewById(R.id.rvImages)).getAdapter();
        return adapter.getItemCount();
    }

    @Test
    public void aTemplateWithARequiredFieldEmptyIsNotSent() throws Exception {
        VerificationActivity screen = signIn("vera", VerificationActivity.class);
        assertTrue(shows(screen, "Fill in your details and submit them for verification.")); // the template has come

        // Nothing is filled in, so the submit must stop before any request is made.
        tap(screen.findViewById(R.id.btnSubmit));

        assertTrue(shows(screen, "Please fill all mandatory fields"));
        // No submit request was received at all.
        assertNull(lastRequest("/submit_signup_template"));
    }

    @Test
    public void theSignedAuthorizationEndsThePendingBackgroundCheckAndGoesHome() throws Exception {
        BackgroundCheckActivity screen = signIn("ben", BackgroundCheckActivity.class);

        ((EditText) screen.findViewById(R.id.etSignedName)).setText("Ben Adeyemi");
        ((CheckBox) screen.findViewById(R.id.cbCopyRequested)).setChecked(true);
        // Authorizing sends the typed name, and the checked box is sent as 1.
        tap(screen.findViewById(R.id.btnAuthorize));

        started(screen, HomeActivity.class);
        assertEquals("Ben Adeyemi", lastRequest("/insert_checkr_fleet").get("signed_name"));
        assertEquals("1", lastRequest("/insert_checkr_fleet").get("copy_requested"));
        // The server clears the pending flag once the authorization arrives.
        assertEquals(0, fleetInfo("ben").get("checkr_authorization_pending").getAsInt());
    }

    @Test
    public void bankDetailsAreSavedWithTheIdentityDocumentAndGoHome() throws Exception {
        StripeActivity screen = signIn("nia", StripeActivity.class);
        ViewGroup fields = screen.findViewById(R.id.llStripeFields);
        // Five fields come from the server, and the city is filled in from it: the test never
        // types Sydney but sends it.
        assertTrue(TestApp.idleUntil(() -> fields.getChildCount() == 5, 10000));
        assertTrue(shows(screen, "Sydney"));

        ((EditText) fields.getChildAt(0).findViewById(R.id.metAddressField)).setText("1 Harbour St");
        ((EditText) fields.getChildAt(2).findViewById(R.id.metAddressField)).setText("2000");
        // Storage permission is granted before the tap, which then opens the picker directly.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(fields.getChildAt(4).findViewById(R.id.rlAddDocument));
        choose(screen, "licence.png");
        tap(screen.findViewById(R.id.btnSave));

        started(screen, HomeActivity.class);
        // The identity document goes as a file part named stripe_doc; the address goes in a
        // separate request with dotted field names.
        BackendServer.Request document = lastRequest("/update_stripe_docs_fleet");
        assertEquals("identity_document", document.get("stripe_purpose"));
        assertEquals("licence.png", new String(document.files.get("stripe_doc"), StandardCharsets.UTF_8));
        BackendServer.Request details = lastRequest("/update_stripe_details_fleet");
        assertEquals("1 Harbour St", details.get("legal_entity.address.line1"));
        assertEquals("Sydney", details.get("legal_entity.address.city"));
        assertEquals("2000", details.get("legal_entity.address.postal_code"));
        // The server no longer asks this driver for bank details.
        assertEquals(0, fleetInfo("nia").get("is_bank_info_required").getAsInt());
    }

    @Test
    public void bankDetailsCanBeSkippedOnThisDevice() throws Exception {
        StripeActivity screen = signIn("nia", StripeActivity.class);
        // Skipping is stored on the device, so it starts false and sends no bank details.
        assertFalse(Dependencies.isStripeConnectSkipped(screen));

        tap(screen.findViewById(R.id.tvSkip));

        started(screen, HomeActivity.class);
        assertTrue(Dependencies.isStripeConnectSkipped(screen));
        // No bank details request was made.
        assertNull(lastRequest("/update_stripe_details_fleet"));
    }
}
