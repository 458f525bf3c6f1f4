/*
 * Checks the offline queue kept by RealmOperations, using a Robolectric-built LauncherActivity as
 * the Context for every call. Two tests inspect the rows directly through queued(): one covers
 * image deletions and one covers signature replacement. The third test queues a task status
 * change, syncs it to a BackendServer started by TestApp, and checks both the request sent and
 * that nothing stays pending afterwards.
 */
package com.obvalin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvalin.LauncherActivity;
import com.obvalin.TestApp;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmCustomFields;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import courier.BackendServer;

/** The offline queue: media records and status changes kept while offline, and their sync. */
@RunWith(RobolectricTestRunner.class)
public class RealmOperationsTest {

    /**
     * JUnit creates a new test instance per method, so each test builds its own activity.
     */
    private final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    /**
     * Returns every queued RealmCustomFields row; the tests read positions 0 and 1 as the order in
     * which the rows were added.
     */
    private List<RealmCustomFields> queued() {
        return RealmOperations.getRealmInstance(activity).where(RealmCustomFields.class).findAll();
    }

    @Test
    public void deletingAnImageDropsItWhenNeverUploadedAndOtherwiseQueuesTheDeletion() {
        RealmOperations.insertImage(activity, "photo", "image_added", "5001", "/files/a.jpg", null, "front door");
        // The image was only queued and never uploaded (null server id), so deleting it removes
        // the queued insert instead of adding a deletion row.
        RealmOperations.deleteImage(activity, "/files/a.jpg", "photo", "image_deleted", "5001", null);
        assertTrue(queued().isEmpty());

        // With server id "77" the image exists remotely, so a deletion row is queued that carries
        // that id.
        RealmOperations.deleteImage(activity, "https://img.example/b.jpg", "photo", "image_deleted", "5001", "77");
        assertEquals(1, queued().size());
        assertEquals("image_deleted", queued().get(0).getType());
        assertEquals("77", queued().get(0).getServerInsertId());
    }

    @Test
    public void aNewSignatureReplacesOnlyTheQueuedSignature() {
        RealmOperations.insertImage(activity, "photo", "image_added", "5001", "/files/a.jpg", null, "front door");
        RealmOperations.updateSignature(activity, "signature_image_added", "5001", "/files/sign-1.png", "");
        // The second signature for job 5001 must replace the first one, while the photo row stays:
        // 2 rows, with the newest signature path.
        RealmOperations.updateSignature(activity, "signature_image_added", "5001", "/files/sign-2.png", "");

        assertEquals(2, queued().size());
        assertEquals("/files/a.jpg", queued().get(0).getData());
        assertEquals("/files/sign-2.png", queued().get(1).getData());
    }

    @Test
    public void syncSendsTheQueuedStatusChangeAndForgetsTheTaskOnceAccepted() throws Exception {
        BackendServer server = TestApp.startServer();
        try {
            // Echoes the request's job_id back so the app can match the reply to the task it sent.
            server.on("/update_offline_data", request -> {
                JsonObject data = new JsonObject();
                data.addProperty("job_id", request.get("job_id"));
                return new BackendServer.Reply(200, "Synced.", data);
            });
            Task task = new Gson().fromJson("{\"job_id\":5001,\"job_status\":\"1\",\"job_type\":0,\"job_pickup_datetime\":\"2026-12-18 10:00:00\"}", Task.class);
            RealmOperations.updateRealmDatabase(activity, task);
            // Queues status 2 with a reason for task 5001; from here isPending must report true.
            RealmOperations.insertPendingAction(activity, "5001", "", 2, "left at the door");
            assertTrue(RealmOperations.isPending(activity));

            RealmOperations.syncPendingTask(activity, true, "");

            // The sync runs asynchronously, so the test polls for up to 10000 ms until nothing is
            // pending.
            assertTrue(TestApp.idleUntil(() -> !RealmOperations.isPending(activity), 10000));
            BackendServer.Request sent = server.received.get(0);
            assertEquals("5001", sent.get("job_id"));
            // The "data" field arrives as a JSON string whose "statuses" array holds one entry per
            // queued change.
            JSONArray statuses = new JSONObject(sent.get("data")).getJSONArray("statuses");
            assertEquals(1, statuses.length());
            assertEquals(2, statuses.getJSONObject(0).getInt("job_status"));
            assertEquals("left at the door", statuses.getJSONObject(0).getString("reason"));
            assertFalse(RealmOperations.isPending(activity));
        } finally {
            // Runs in finally so a failed assertion still stops the server.
            server.stop();
        }
    }
}
