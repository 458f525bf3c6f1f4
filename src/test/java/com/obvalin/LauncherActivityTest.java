/*
 * Robolectric tests that drive the real LauncherActivity through its sign-in and forgot-password
 * forms against a BackendServer. setUp starts the server and then builds the activity through
 * setup(), so every test begins on a resumed screen with its views in place, and tearDown stops
 * the server. Tests fill fields and click, then check the activity's started intents, field
 * errors, dialogs and the requests the server recorded.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.obvalin.model.FleetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import courier.BackendServer;

/** The first screen's jobs, through the app's own code against the backend stand-in: sign in and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private BackendServer server;
    private LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // setup() runs create, start and resume, so views can be looked up at once.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
    }

    private boolean shows(String text) {
        // Exact match against each text in the window, so a partial string never counts.
        return TestApp.texts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void signingInAsASeededDriverOpensHome() throws Exception {
        signIn("maria@pickup.example", "maria-pass");

        assertTrue(TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home receives the signed-in driver as a FleetInfo keyed by the class name, here fleet id
        // "101".
        FleetInfo fleetInfo = next.getParcelableExtra(FleetInfo.class.getName());
        assertEquals("101", fleetInfo.getFleet_id());
        // Reads the server's received list directly: the first request carries the typed email.
        assertEquals("maria@pickup.example", server.received.get(0).get("email"));
    }

    @Test
    public void theKeyboardsDoneDuringASignInSendsNoSecondOne() throws Exception {
        signIn("maria@pickup.example", "maria-pass");
        ((EditText) activity.findViewById(R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        TestApp.settle();
        // Still only one login request reaches the server.
        assertEquals(1, server.received("/fleet_login").size());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndLeavesTheFormUsable() throws Exception {
        signIn("maria@pickup.example", "wrong");

        assertTrue(TestApp.idleUntil(() -> shows("Invalid email or password."), 10000));
        Button signIn = activity.findViewById(R.id.btnSignIn);
        // After the error the button is clickable again and shows its normal label.
        assertTrue(signIn.isClickable());
        assertEquals(activity.getString(R.string.sign_in), signIn.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyUsernameIsFlaggedWithoutARequest() throws Exception {
        signIn("", "maria-pass");

        // The condition is never true, so this just runs the looper for 300 ms before checking.
        TestApp.idleUntil(() -> false, 300);
        EditText email = activity.findViewById(R.id.etEmail);
        assertEquals(activity.getString(R.string.please_enter_username_text), email.getError().toString());
        // An empty email sets an error on the field and sends no request at all.
        assertTrue(server.received.isEmpty());
    }

    private void askForReset(String email) throws Exception {
        activity.findViewById(R.id.tvForgotPassword).performClick();
        // Waits up to 2 s for the reset form's submit button to exist; the result is not checked.
        TestApp.idleUntil(() -> activity.findViewById(R.id.btnSubmit) != null, 2000);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        activity.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void forgotPasswordWithAKnownEmailShowsTheServersMessage() throws Exception {
        askForReset("sam@pickup.example");

        String message = "A link to reset your password has been sent to sam@pickup.example.";
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message), 10000));
        // The reset request goes to the email-based forgot-password path.
        assertEquals("/fleet_forgot_password_from_email", server.received.get(0).path);
    }

    @Test
    public void forgotPasswordWithAnUnknownEmailShowsItsErrorAndUnlocks() throws Exception {
        askForReset("nobody@pickup.example");

        assertTrue(TestApp.idleUntil(() -> shows("No account is registered with nobody@pickup.example."), 10000));
        Button submit = activity.findViewById(R.id.btnSubmit);
        assertTrue(submit.isClickable());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On an unknown email no dialog stays up: either none was shown or it has closed.
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
