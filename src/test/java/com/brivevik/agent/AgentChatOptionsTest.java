/*
 * Drives the chat-info screen through real taps against a local backend server whose seeded data
 * holds the fleets, tasks and chat conversations. setUp starts the server and clears the
 * FuguConfig singleton, so each test begins without a chat user, and tearDown stops the server.
 * openChat taps a task's message button, waits until the chat-info activity has been requested,
 * builds it from that intent and waits for the customer's name to appear. The tests cover four
 * cases: closing and reopening a conversation, opening one whose status was removed, opening chat
 * from a taxi ride with an empty phone, and signing in a second driver who must chat under their
 * own token and key.
 */
package com.brivevik.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivevik.FuguConfig;
import com.brivevik.agent.Util.ConversationStatus;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.TestApp;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import courier.BackendServer;

/** The chat-info screen, opened from a task's message button, against the backend stand-in's chat store. */
@RunWith(RobolectricTestRunner.class)
public class AgentChatOptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer(); // Maria's fleet has chat; Lena Park's delivery (5003, order ORD-5003) was booked by the customer
        // A new process: the chat holds nobody yet (the taxi screen never ran).
        Field instance = FuguConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the task's message button and opens the chat-info screen it starts. */
    private AgentChatOptions openChat(TaskDetailsActivity task) throws Exception {
        TestApp.resetTapGuard();
        task.findViewById(R.id.rlMessage).performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        // The condition assigns as it checks, so once it holds, opened[0] is the started intent
        // that the next line builds the activity from.
        assertTrue(TestApp.idleUntil(() -> (opened[0] = TestApp.started(AgentChatOptions.class.getName())) != null, 10000));
        // Robolectric does not launch started activities itself, so the screen is built by hand
        // from the captured intent and taken through its lifecycle by setup.
        AgentChatOptions chat = Robolectric.buildActivity(AgentChatOptions.class, opened[0]).setup().get();
        // The outcome of this wait is not asserted here; callers check the shown texts themselves.
        TestApp.idleUntil(() -> texts(chat).contains("Lena Park"), 10000);
        return chat;
    }

    private static List<String> texts(AgentChatOptions chat) {
        TestApp.frame();
        return TestApp.texts(chat.getWindow().getDecorView());
    }

    private JsonObject conversation() {
        // Only the first conversation in the seed is read, which relies on there being just one;
        // the first test asserts that count at its end.
        return server.seed().getAsJsonArray("chat_conversations").get(0).getAsJsonObject();
    }

    /** The driver's fleet gets chat, signed in to it with the token given, and the task is booked by its customer. */
    private JsonObject chatFor(String email, String token, String jobId) {
        JsonObject fleet = server.fleetBy("email", email);
        fleet.getAsJsonObject("fleet_info").addProperty("is_fugu_chat_enabled", 1);
        fleet.getAsJsonObject("fleet_info").addProperty("fugu_token", token);
        // These edits change the server's seeded records in place, and both tests that call this
        // do so before the driver signs in, so the app loads the changed records.
        server.taskOf(fleet, jobId).addProperty("created_by", 4);
        return fleet;
    }

    /** Taps close/reopen, confirms, and waits for the screen to close with its result. */
    private void markConversation(AgentChatOptions chat) throws InterruptedException {
        chat.findViewById(R.id.tvCloseConversation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(chat::isFinishing, 10000));
    }

    @Test
    public void theMessageButtonShowsTheCustomersChatDetailsAndClosesThenReopensTheConversation() throws Exception {
        HomeActivity home = TestApp.signIn("maria@pickup.example", "maria-pass").get();
        TaskDetailsActivity task = TestApp.openTask(home, "5003").get();

        AgentChatOptions chat = openChat(task);
        List<String> shown = texts(chat);
        assertTrue(shown.toString(), shown.containsAll(List.of("Maria Jensen", "Lena Park", "Active on 12 Mar 2026",
                "+61-400555003", "lena.park@example.com", "Customer Support", "Obvalin", "Close conversation")));
        // The conversation pairs a customer key made of "cust" plus the order id with a driver key
        // made of "driver" plus the driver's id.
        assertEquals("custORD-5003", conversation().get("other_user_unique_key").getAsString());
        assertEquals("driver101", conversation().get("user_unique_key").getAsString());

        markConversation(chat);
        // The result code carries the conversation's new state, and the result intent names the
        // channel, so the caller can tell which chat changed.
        assertEquals(ConversationStatus.CLOSED_CHAT.getValue(), shadowOf(chat).getResultCode());
        String channel = conversation().get("channel_id").getAsString();
        assertEquals(channel, shadowOf(chat).getResultIntent().getStringExtra("channel_id"));
        // The stored status goes to 2 on close and back to 1 on reopen, and the seed still holds
        // one conversation, so reopening reuses the same conversation instead of creating another.
        assertEquals(2, conversation().get("status").getAsInt());

        AgentChatOptions again = openChat(task);
        // The second open reads the updated status, so the button now offers to reopen rather than
        // to close.
        assertTrue(texts(again).contains("Reopen conversation"));
        markConversation(again);
        assertEquals(ConversationStatus.OPEN_CHAT.getValue(), shadowOf(again).getResultCode());
        assertEquals(1, conversation().get("status").getAsInt());
        assertEquals(1, server.seed().getAsJsonArray("chat_conversations").size());
    }

    @Test
    public void aConversationTheChatServerGivesWithoutAStatusStillOpens() throws Exception {
        TaskDetailsActivity task = TestApp.openTask(TestApp.signIn("maria@pickup.example", "maria-pass").get(), "5003").get();
        // The first open creates the conversation in the seed; removing its status afterwards
        // means the second open receives a conversation without one.
        openChat(task);
        conversation().remove("status");

        AgentChatOptions chat = openChat(task);
        assertTrue(texts(chat).containsAll(List.of("Lena Park", "Close conversation")));
    }

    @Test
    public void aTaxiRideWhoseCustomerHasNoPhoneStillOpensTheChat() throws Exception {
        JsonObject sam = chatFor("sam@pickup.example", "chat-token-102", "6001");
        // The empty phone is set before sign-in, so the taxi screen loads the ride with no
        // customer number.
        server.taskOf(sam, "6001").addProperty("customer_phone", "");
        RecyclerView list = TestApp.signIn("sam@pickup.example", "sam-pass").get().findViewById(R.id.rvTasks);
        TestApp.frame();
        TestApp.resetTapGuard();
        // Tapping the first row of the task list requests the taxi screen, which the next line
        // builds from the intent that was started.
        list.getChildAt(0).findViewById(R.id.rlTask).performClick();
        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class, TestApp.started(TaxiActivity.class.getName())).setup().get();

        View message = taxi.findViewById(R.id.rlMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message button must be both visible and enabled, or the click below would not start
        // a conversation.
        assertTrue(message.isEnabled());
        TestApp.resetTapGuard();
        message.performClick();
        // The test waits only for the create request; its other user key follows the same "cust"
        // plus order id rule as the delivery task.
        assertTrue(TestApp.idleUntil(() -> server.received("/chat/create_conversation").size() == 1, 10000));
        assertEquals("custORD-6001", server.received("/chat/create_conversation").get(0).get("other_user_unique_key"));
    }

    @Test
    public void theNextDriverOnThePhoneChatsAsThemselves() throws Exception {
        // The second driver's fleet gets chat before anyone signs in, so only that driver's later
        // sign-in picks up the new token.
        chatFor("lee@pickup.example", "chat-token-103", "8002");
        HomeActivity maria = TestApp.signIn("maria@pickup.example", "maria-pass").get();
        openChat(TestApp.openTask(maria, "5003").get());
        TestApp.resetTapGuard();
        maria.findViewById(R.id.tvSignOut).performClick();
        // Sign-out must reach the logout endpoint before the second driver signs in; otherwise the
        // first session could still be active.
        assertTrue(TestApp.idleUntil(() -> server.received("/fleet_logout").size() == 1, 10000));
        TestApp.settle(); // the app has taken in the reply and opened sign-in
        // Clearing started activities and dialogs keeps the first driver's leftovers from being
        // found by helpers that look for the latest started intent or dialog.
        shadowOf(app).clearNextStartedActivities();
        ShadowDialog.reset(); // the first driver's screens are gone

        TaskDetailsActivity task = TestApp.openTask(TestApp.signIn("lee@pickup.example", "lee-pass").get(), "8002").get();
        TestApp.resetTapGuard();
        task.findViewById(R.id.rlMessage).performClick();
        // The first driver's open already made one create request, so the count reaches two and
        // the new request sits at index 1.
        assertTrue(TestApp.idleUntil(() -> server.received("/chat/create_conversation").size() == 2, 10000));
        BackendServer.Request request = server.received("/chat/create_conversation").get(1);
        assertEquals("chat-token-103", request.get("access_token"));
        // Both the token and the user key must belong to the second driver, which shows the chat
        // user was replaced after sign-out rather than reused.
        assertEquals("driver103", request.get("user_unique_key"));
    }
}
