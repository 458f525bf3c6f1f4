/* Stand-in for the backend's offline-sync endpoint (*.courier.example): what a driver did offline, applied to BackendServer's store through the same endpoints the app uses online. */
package courier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * /update_offline_data: one task's queued statuses, custom fields, notes, barcodes and table cells
 * (RealmOperations.syncPendingTask's "data"), each applied as its online request would be, in
 * that order. Answers the task's job_id, which tells the app what it may forget.
 */
final class OfflineEndpoints {

    private final BackendServer server;

    private OfflineEndpoints(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        server.on("/update_offline_data", new OfflineEndpoints(server)::updateOfflineData);
    }

    /** Makes the online request for one queued change, with the sync's token and job. */
    private BackendServer.Reply apply(String path, BackendServer.Request sync, Map<String, String> params) {
        BackendServer.Request request = new BackendServer.Request(path);
        request.params.put("access_token", sync.get("access_token"));
        request.params.put("job_id", sync.get("job_id"));
        request.params.putAll(params);
        return server.handle(request);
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
        for (JsonElement status : data.getAsJsonArray("statuses")) {
            JsonObject change = status.getAsJsonObject();
            apply("/change_job_status", request, Map.of("job_status", text(change, "job_status"), "reason", change.has("reason") ? text(change, "reason") : ""));
        }
        for (JsonElement field : data.getAsJsonArray("custom_field")) {
            JsonObject change = field.getAsJsonObject();
            apply("/update_custom_fields", request, Map.of("custom_field_label", text(change, "custom_field_label"), "data", text(change, "data")));
        }
        for (String kind : new String[]{"notes", "barcode"}) {
            for (JsonElement entry : data.getAsJsonArray(kind)) {
                JsonObject change = entry.getAsJsonObject();
                String type = text(change, "type");
                if (type.endsWith("_added")) {
                    apply("/add_task_details", request, Map.of("type", type, "text", text(change, "data")));
                } else if (type.endsWith("_deleted")) {
                    apply("/delete_task_detail", request, Map.of("type", type, "id", text(change, "id")));
                } else {
                    apply("/update_task_detail", request, Map.of("type", type, "id", text(change, "id"), "text", text(change, "data")));
                }
            }
        }
        for (JsonElement cell : data.getAsJsonArray("tb_custom_field")) {
            JsonObject change = cell.getAsJsonObject();
            apply("/update_tb_custom_field", request, Map.of("custom_field_label", text(change, "custom_field_label"), "data", text(change, "data"),
                    "row", text(change, "row"), "col", text(change, "col"), "flag", change.has("flag") ? "1" : "0"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("job_id", Long.parseLong(request.get("job_id")));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Synced.", answer);
    }
}
