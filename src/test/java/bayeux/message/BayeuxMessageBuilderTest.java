/*
 * Checks the JSON strings built by BayeuxMessageBuilder by parsing each one into a JSONObject and
 * reading its fields. The first test sets a client id after the handshake and expects that id on
 * every later message. The second test gives setExtension a JSON object, a JSON array and
 * malformed text, and expects ext to keep each form. The third test publishes from a fresh builder
 * to see which fields are left out.
 */
package bayeux.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies Android's working org.json classes, which the plain unit-test
 * stubs lack.
 */
@RunWith(RobolectricTestRunner.class)
public class BayeuxMessageBuilderTest {

    @Test
    public void handshakeThenConnectSubscribeAndPublishCarryTheClientId() throws Exception {
        BayeuxMessageBuilder builder = new BayeuxMessageBuilder();
        JSONObject handshake = new JSONObject(builder.handshake());
        assertEquals("/meta/handshake", handshake.getString("channel"));
        assertEquals("1.0", handshake.getString("version"));
        assertEquals(4, handshake.getJSONArray("supportedConnectionTypes").length());
        // The handshake is built before setClientId is called, so it must not carry a client id
        // yet.
        assertFalse(handshake.has("clientId"));

        builder.setClientId("c-1");
        JSONObject connect = new JSONObject(builder.connect());
        assertEquals("/meta/connect", connect.getString("channel"));
        assertEquals("c-1", connect.getString("clientId"));
        assertEquals("long-polling", connect.getString("connectionType"));

        JSONObject subscribe = new JSONObject(builder.subscribe("/fleet/101"));
        assertEquals("/fleet/101", subscribe.getString("subscription"));
        assertEquals("c-1", subscribe.getString("clientId"));
        // Unsubscribe and disconnect are checked more briefly but follow the same rule: the stored
        // client id goes into every message after the handshake.
        assertEquals("/meta/unsubscribe", new JSONObject(builder.unsubscribe("/fleet/101")).getString("channel"));
        assertEquals("c-1", new JSONObject(builder.disconnect()).getString("clientId"));

        // publish takes the channel, the data, an extension and a message id; here the extension
        // is null, so ext must be absent.
        JSONObject publish = new JSONObject(builder.publish("/chat", new JSONObject().put("text", "hi"), null, "7"));
        assertEquals("hi", publish.getJSONObject("data").getString("text"));
        assertEquals("c-1", publish.getString("clientId"));
        assertEquals("7", publish.getString("id"));
        assertFalse(publish.has("ext"));
    }

    @Test
    public void extensionIsSentAsObjectArrayOrPlainText() throws Exception {
        BayeuxMessageBuilder builder = new BayeuxMessageBuilder();
        builder.setExtension("{\"token\":\"t\"}");
        assertEquals("t", new JSONObject(builder.handshake()).getJSONObject("ext").getString("token"));
        builder.setExtension("[1,2]");
        // An array extension stays an array, so ext here has the two elements 1 and 2.
        assertEquals(2, new JSONObject(builder.connect()).getJSONArray("ext").length());
        builder.setExtension("{broken");
        // Text that does not parse as JSON is sent unchanged as a plain string under ext.
        assertEquals("{broken", new JSONObject(builder.subscribe("/a")).getString("ext"));
        // publish takes its extension per call, not from setExtension
        assertFalse(new JSONObject(builder.publish("/a", null, null, null)).has("ext"));
    }

    @Test
    public void publishWithoutHandshakeLeavesOutClientIdAndNullData() throws Exception {
        // Without setClientId the clientId field is omitted, null data is omitted too, and the
        // per-call extension "x" is still included.
        JSONObject publish = new JSONObject(new BayeuxMessageBuilder().publish("/a", null, "x", null));
        assertFalse(publish.has("clientId"));
        assertFalse(publish.has("data"));
        assertTrue(publish.has("ext"));
    }
}
