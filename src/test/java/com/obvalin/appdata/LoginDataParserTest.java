/*
 * Checks how LoginDataParser turns a signed-in driver's data into the next screen, using a
 * LauncherActivity built fresh for each test. The routing tests parse FleetInfo from JSON, pass it
 * straight to enBundleAndPassData and read back the intent Robolectric recorded. The sign-in tests
 * go through the sign-in button or TestApp.signInIntent against a BackendServer that is started in
 * the test and stopped in finally. Terms must be agreed before any screen starts, and a login
 * answer with an empty fleet list must end as a shown error with no screen started.
 */
package com.obvalin.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.BackgroundCheckActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import courier.BackendServer;

/** LoginDataParser's rules: where a signed-in driver is sent, terms first, and a broken answer as a login failure. */
@RunWith(RobolectricTestRunner.class)
public class LoginDataParserTest {

    private LauncherActivity activity;

    @Before
    public void setUp() {
        // A new activity per test keeps one test's started intents out of the next test's
        // getNextStartedActivity queue.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Fleet id, token and availability "1" are fixed; fields is spliced in after them, so it must
     * be comma-joined JSON members without braces. A later key with the same name, such as
     * is_available, replaces the fixed one when Gson fills the object, and the taxi test depends
     * on that.
     */
    private static FleetInfo fleet(String fields) {
        return new Gson().fromJson("{\"fleet_id\":\"7\",\"access_token\":\"t\",\"is_available\":\"1\"," + fields + "}", FleetInfo.class);
    }

    /**
     * Yields the class name of the screen the parser started, or null when it started none;
     * getNextStartedActivity also removes that intent, so each call sees only its own route.
     */
    private String routeOf(String fields) {
        new LoginDataParser(activity).enBundleAndPassData(fleet(fields));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void registrationStatusPicksTheScreen() {
        // Each registration_status is paired with the screen it must open; statuses 3 and 4 both
        // lead to verification.
        assertEquals(OTPActivity.class.getName(), routeOf("\"registration_status\":2"));
        assertEquals(VerificationActivity.class.getName(), routeOf("\"registration_status\":4"));
        assertEquals(VerificationActivity.class.getName(), routeOf("\"registration_status\":3"));
        // The background-check route needs all three members together: the check enabled, its
        // authorization pending and a non-empty signup_template_data list; with them, status 7 and
        // status 1 route the same way.
        String pendingCheck = ",\"is_checkr_enabled\":1,\"checkr_authorization_pending\":1,\"signup_template_data\":[{}]";
        assertEquals(BackgroundCheckActivity.class.getName(), routeOf("\"registration_status\":7" + pendingCheck));
        assertEquals(BackgroundCheckActivity.class.getName(), routeOf("\"registration_status\":1" + pendingCheck));
        // With status 1 and no pending check, is_bank_info_required alone decides between the
        // bank-setup screen and Home.
        assertEquals(StripeActivity.class.getName(), routeOf("\"registration_status\":1,\"is_stripe_connect\":1,\"is_bank_info_required\":1"));
        assertEquals(HomeActivity.class.getName(), routeOf("\"registration_status\":1,\"is_stripe_connect\":1,\"is_bank_info_required\":0"));
    }

    @Test
    public void aStartedTaxiRideOpensOnlyForAnAvailableDriver() {
        // Of the two taxi tasks only job 8 has job_status "1", so it is the one the parser must
        // hand on; job 9 in status "6" is skipped.
        String taxi = "\"registration_status\":1,\"is_taxi_task\":1,\"taxi_tasks\":[{\"job_id\":9,\"job_status\":\"6\"},{\"job_id\":8,\"job_status\":\"1\"}]";
        new LoginDataParser(activity).enBundleAndPassData(fleet(taxi));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaxiActivity.class.getName(), next.getComponent().getClassName());
        // The chosen task travels in the intent as a Parcelable keyed by Task's class name.
        Task task = next.getParcelableExtra(Task.class.getName());
        assertEquals("8", task.getJob_id());

        // Inserting is_available "0" ahead of registration_status overrides the fixed "1", and an
        // unavailable driver lands on Home instead of the ride.
        assertEquals(HomeActivity.class.getName(), routeOf(taxi.replace("\"registration_status\"", "\"is_available\":\"0\",\"registration_status\"")));
        // Turning job 8's status "1" into "6" leaves no task in status "1", so Home opens.
        assertEquals(HomeActivity.class.getName(), routeOf(taxi.replace("\"1\"}]", "\"6\"}]")));
    }

    @Test
    public void termsComeFirstAndAgreeingRecordsConsentBeforeMovingOn() throws Exception {
        // Sign-in goes over the network to this server; stopping it in finally frees it even when
        // an assertion fails.
        BackendServer server = TestApp.startServer();
        try {
            ((EditText) activity.findViewById(R.id.etEmail)).setText("sam@pickup.example");
            ((EditText) activity.findViewById(R.id.etPassword)).setText("sam-pass");
            activity.findViewById(R.id.btnSignIn).performClick();

            // The terms dialog must appear while no screen has started, which shows that sign-in
            // is held until the driver agrees.
            assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
            assertNull(shadowOf(activity).getNextStartedActivity());
            Dialog terms = ShadowDialog.getLatestDialog();
            terms.findViewById(R.id.btnDialogPositive).performClick();

            assertTrue(TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The consent call is the last request the server received, and it carries
            // terms_and_conditions "1", so agreeing is recorded before Home opens.
            BackendServer.Request consent = server.received.get(server.received.size() - 1);
            assertEquals("/update_fleet_consent", consent.path);
            assertEquals("1", consent.get("terms_and_conditions"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAnswerWithoutFleetsIsALoginFailure() throws Exception {
        // An empty fleet_info array leaves the parser no fleet to read, even though a popup object
        // is present.
        new LoginDataParser(activity).parseLoginData(new Gson().fromJson("{\"fleet_info\":[],\"popup\":{}}", LoginData.class));

        String message = activity.getString(R.string.failed_to_extract_login_data);
        // The failure message appears asynchronously, so the test idles for up to ten seconds
        // until it is shown.
        assertTrue(TestApp.idleUntil(() -> TestApp.shows(activity, message), 10000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAnswerWithoutAPopupSignsIn() throws Exception {
        BackendServer server = TestApp.startServer();
        try {
            // Reuses the server's stored fleet_info for this account and gives it a token, so the
            // login reply is complete except for the popup.
            JsonObject info = server.fleetBy("email", "maria@pickup.example").getAsJsonObject("fleet_info");
            info.addProperty("access_token", "maria-token");
            JsonArray fleets = new JsonArray();
            fleets.add(info);
            JsonObject data = new JsonObject();
            data.add("fleet_info", fleets); // no update popup at all
            // Replaces the login endpoint's reply for this test only, with code 200 and a data
            // object holding just fleet_info.
            server.on("/fleet_login", request -> new BackendServer.Reply(200, "Logged in successfully.", data));

            // signInIntent gives the intent the sign-in started; the missing popup must neither
            // fail nor hold up the sign-in.
            assertEquals(HomeActivity.class.getName(), TestApp.signInIntent("maria@pickup.example", "maria-pass").getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
