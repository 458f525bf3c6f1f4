/* Stand-in for the backend's offline-sync endpoint (*.courier.example): what a driver did offline, applied to BackendServer's store through the same endpoints the app uses online. */
package courier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * /update_offline_data: one task's queued statuses, custom fields, notes, barcodes and table cells
 * (RealmOperations.syncPendingTask's "data"), each applied as its online request would be, in
 * that order. Answers the task's job_id, which tells the app what it may forget; the first
 * change refused stops the sync and is answered as its endpoint answered it.
 */
final class OfflineEndpoints {

    private final BackendServer server;

    private OfflineEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        server.on("/update_offline_data", new OfflineEndpoints(server)::updateOfflineData);
    }

    /** Makes the online request for one queued change, with the sync's token and job; answers its reply when refused, else null. */
    private BackendServer.Reply apply(String path, BackendServer.Request sync, Map<String, String> params) {
        BackendServer.Request request = new BackendServer.Request(path);
        request.params.put("access_token", sync.get("access_token"));
        request.params.put("job_id", sync.get("job_id"));
        request.params.putAll(params);
        BackendServer.Reply reply = server.handle(request);
        return reply.status == BackendServer.ACTION_COMPLETE ? null : reply;
    }

    private static String text(JsonObject change, String key) {
        JsonElement value = change.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private BackendServer.Reply updateOfflineData(BackendServer.Request request) {
        if (server.signedIn(request) == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "job_id", "data");
        if (missing != null) return missing;
        JsonObject data = new JsonParser().parse(request.get("data")).getAsJsonObject();
        BackendServer.Reply refused;
        for (JsonElement status : data.getAsJsonArray("statuses")) {
            JsonObject change = status.getAsJsonObject();
            refused = apply("/change_job_status", request, Map.of("job_status", text(change, "job_status"), "reason", change.has("reason") ? text(change, "reason") : ""));
            if (refused != null) return refused;
        }
        for (JsonElement field : data.getAsJsonArray("custom_field")) {
            JsonObject change = field.getAsJsonObject();
            refused = apply("/update_custom_fields", request, Map.of("custom_field_label", text(change, "custom_field_label"), "data", text(change, "data")));
            if (refused != null) return refused;
        }
        for (String kind : new String[]{"notes", "barcode"}) {
            for (JsonElement entry : data.getAsJsonArray(kind)) {
                JsonObject change = entry.getAsJsonObject();
                String type = text(change, "type");
                if (type.endsWith("_added")) {
                    refused = apply("/add_task_details", request, Map.of("type", type, "text", text(change, "data")));
                } else if (type.endsWith("_deleted")) {
                    refused = apply("/delete_task_detail", request, Map.of("type", type, "id", text(change, "id")));
                } else {
                    refused = apply("/update_task_detail", request, Map.of("type", type, "id", text(change, "id"), "text", text(change, "data")));
                }
                if (refused != null) return refused;
            }
        }
        for (JsonElement cell : data.getAsJsonArray("tb_custom_field")) {
            JsonObject change = cell.getAsJsonObject();
            refused = apply("/update_tb_custom_field", request, Map.of("custom_field_label", text(change, "custom_field_label"), "data", text(change, "data"),
                    "row", text(change, "row"), "col", text(change, "col"), "flag", change.has("flag") ? "1" : "0"));
            if (refused != null) return refused;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("job_id", Long.parseLong(request.get("job_id")));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Synced.", answer);
    }
}
