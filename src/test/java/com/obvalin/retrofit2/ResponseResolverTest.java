/*
 * Robolectric tests that send fleetLogin through RestClient to a local BackendServer and hand the
 * answer to an anonymous ResponseResolver. The resolver records success or failure as a string in
 * the outcome field. Each test sets how /fleet_login answers; post() then clears outcome and waits
 * up to ten seconds for it to be set. The cases cover which statuses count as success, the message
 * shown when showError is on, the invalid-token path, and server and connection failures.
 */
package com.obvalin.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import courier.BackendServer;

/** ResponseResolver turns each answer or transport failure into exactly one success or failure. */
@RunWith(RobolectricTestRunner.class)
public class ResponseResolverTest {

    private BackendServer server;
    private LauncherActivity activity;
    /**
     * The resolver's callbacks write this field and post() polls it; null means no answer has
     * arrived yet.
     */
    private String outcome;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Posts one request whose answer carries the given status, and returns what the resolver made of it. */
    private String resolve(int status, boolean showError) throws Exception {
        // Both the reply's status and its message carry the number, so an assertion can tell which
        // answer a failure came from.
        server.on("/fleet_login", request -> new BackendServer.Reply(status, "message " + status, null));
        return post(showError);
    }

    private String post(boolean showError) throws Exception {
        // The field outlives each call, so it is cleared first; a stale value would end the wait
        // at once.
        outcome = null;
        RestClient.getApiInterface(activity).fleetLogin("en", new HashMap<>())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, showError) {
                    @Override
                    protected void success(CommonResponse response) {
                        outcome = "success " + response.getStatus();
                    }

                    @Override
                    protected void failure(APIError error) {
                        outcome = "failure " + error.getStatusCode() + " " + error.getMessage();
                    }
                });
        assertTrue(TestApp.idleUntil(() -> outcome != null, 10000));
        return outcome;
    }

    @Test
    public void onlyTheFourDoneStatusesSucceed() throws Exception {
        for (int status : new int[]{200, 202, 203, 204}) {
            assertEquals("success " + status, resolve(status, false));
        }
        // 201 and 299 fail just like 100 and 400, and each failure carries the server's own
        // message.
        for (int status : new int[]{100, 201, 400, 299}) {
            assertEquals("failure " + status + " message " + status, resolve(status, false));
        }
    }

    @Test
    public void anErrorShownToTheUserIsTheServersMessage() throws Exception {
        resolve(201, true);
        assertTrue(TestApp.idleUntil(() -> TestApp.texts(activity.getWindow().getDecorView()).contains("message 201"), 2000));
    }

    @Test
    public void anInvalidTokenFailsAndEndsTheSession() throws Exception {
        Dependencies.saveAccessToken(activity, "old-token");
        Prefs.with(activity).save("login_status", true);

        // Status 101 fails like any other status, but it also clears the stored token and starts
        // LauncherActivity again.
        assertEquals("failure 101 message 101", resolve(101, true));

        assertEquals("", Dependencies.getAccessToken(activity));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Even with showError on, the 101 message never reaches the screen.
        assertTrue(!TestApp.texts(activity.getWindow().getDecorView()).contains("message 101"));
    }

    @Test
    public void httpAndTransportFailuresCarryTheirOwnCodes() throws Exception {
        server.on("/fleet_login", request -> {
            // A handler that throws ends as a failure whose code starts with 500.
            throw new IllegalStateException("boom");
        });
        assertTrue(post(false).startsWith("failure 500"));

        // With the server stopped, the connection is refused. The failure then carries
        // NETWORK_ERROR and the connection_refused_error text instead of any server message.
        server.stop();
        assertEquals("failure " + Codes.StatusCode.NETWORK_ERROR.getStatusCode() + " " + activity.getString(R.string.connection_refused_error), post(false));
    }
}
