/* Stand-in for the backend's task endpoints (*.courier.example): a task's status, history (notes, barcodes, images, signature), OTP, invoice, earnings report, rating, masked call, related tasks and custom fields (values, files, tables), kept in BackendServer's store. */
package courier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The endpoints of one task, each answered from the signed-in fleet's tasks in the store and what
 * the request sends. History entries get ids from one counter; uploaded images are kept and served
 * back under /uploads/, invoices under /invoices/.
 */
final class TaskEndpoints {

    /** Codes of Constants.TaskStatus: none, assigned, started, successful, failed, arrived, partial, accepted, declined, canceled, ignored, ok. */
    static final List<Integer> TASK_STATUSES = Arrays.asList(-1, 0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12);
    /** The moves a task's status allows (taxi rides arrive before they start); completed tasks move no more. */
    private static final Map<Integer, List<Integer>> MOVES = new HashMap<>();
    static final int PICK_UP_INCOMPLETE = 203;

    static {
        MOVES.put(0, Arrays.asList(7, 1, 8, 9));
        MOVES.put(7, Arrays.asList(1, 4, 9));
        MOVES.put(1, Arrays.asList(4, 2, 3, 9));
        MOVES.put(4, Arrays.asList(1, 2, 3));
    }

    private final BackendServer server;
    private int lastId = 900;

    private TaskEndpoints(BackendServer server) {
        this.server = server;
    }

    static TaskEndpoints register(BackendServer server) {
        TaskEndpoints task = new TaskEndpoints(server);
        server.on("/update_fleet_location", task::updateFleetLocation);
        server.on("/verify_task_otp", task::verifyOtp);
        server.on("/change_job_load_time", task::changeLoadTime);
        server.on("/get_extras", task::getExtras);
        server.on("/fetch_fleet_job_report", task::jobReport);
        server.on("/add_ratings", task::addRating);
        server.on("/add_task_details", task::addDetail);
        server.on("/update_task_detail", task::updateDetail);
        server.on("/delete_task_detail", task::deleteDetail);
        server.on("/masking", task::masking);
        server.on("/get_related_tasks_fleet", task::relatedTasks);
        server.on("/update_custom_fields", task::updateCustomField);
        server.on("/update_tb_custom_field", task::updateTableField);
        return task;
    }

    /** The task the request names, of the signed-in fleet; null with the reply to send in reply[0]. */
    private JsonObject task(BackendServer.Request request, BackendServer.Reply[] reply) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) {
            reply[0] = server.invalidToken();
            return null;
        }
        reply[0] = server.require(request, "job_id");
        if (reply[0] != null) return null;
        JsonObject task = server.taskOf(fleet, request.get("job_id"));
        if (task == null) reply[0] = new BackendServer.Reply(BackendServer.TASK_DELETED, "This task has been deleted.", new JsonObject());
        return task;
    }

    /**
     * A status move of one of the fleet's tasks: refused when the task's status doesn't allow it,
     * and a delivery is not completed before its linked pickup; an accept or decline moves the
     * chain's other tasks too. Completing answers the earnings report.
     */
    BackendServer.Reply moveTask(JsonObject fleet, JsonObject task, int status, BackendServer.Request request) {
        int current = Integer.parseInt(task.get("job_status").getAsString());
        if (!MOVES.getOrDefault(current, List.of()).contains(status)) {
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "This task can't move from status " + current + " to " + status + ".", null);
        }
        if (status == 2 && "1".equals(task.get("job_type").getAsString())) {
            for (JsonElement other : fleet.getAsJsonArray("tasks")) {
                JsonObject pickup = other.getAsJsonObject();
                if ("0".equals(pickup.get("job_type").getAsString()) && pickup.get("pickup_delivery_relationship").equals(task.get("pickup_delivery_relationship"))
                        && !Arrays.asList("2", "3", "5", "8", "9").contains(pickup.get("job_status").getAsString())) {
                    JsonObject data = new JsonObject();
                    data.add("job_id", pickup.get("job_id"));
                    return new BackendServer.Reply(PICK_UP_INCOMPLETE, "Complete the pickup first.", data);
                }
            }
        }
        task.addProperty("job_status", String.valueOf(status));
        if (request.get("reason") != null && !request.get("reason").isEmpty()) task.addProperty("reason", request.get("reason"));
        history(task, "state_changed", "Status " + status, null);
        // An accept or decline applies to every task of the chain, as the app marks them.
        if (status == 7 || status == 8) {
            for (JsonElement other : fleet.getAsJsonArray("tasks")) {
                JsonObject linked = other.getAsJsonObject();
                if (linked != task && linked.get("pickup_delivery_relationship").equals(task.get("pickup_delivery_relationship"))
                        && MOVES.getOrDefault(Integer.parseInt(linked.get("job_status").getAsString()), List.of()).contains(status)) {
                    linked.addProperty("job_status", String.valueOf(status));
                    history(linked, "state_changed", "Status " + status, null);
                }
            }
        }
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Status changed.", status == 2 ? report(task) : task);
    }

    /** The earnings of a task that has a fare: the fare, the driver's 80% share, distance and time. */
    private JsonObject report(JsonObject task) {
        JsonObject report = new JsonObject();
        if (task.has("fare")) {
            double fare = task.get("fare").getAsDouble();
            JsonArray driver = new JsonArray();
            driver.add(field("Fare", fare));
            driver.add(field("Driver share (80%)", fare * 0.8));
            JsonArray customer = new JsonArray();
            customer.add(field("Fare", fare));
            report.add("formula_fields", driver);
            report.add("customer_formula_fields", customer);
            report.addProperty("total_fields", String.format(Locale.ROOT, "%.2f", fare * 0.8));
        }
        // Distances are kept in metres and times in seconds.
        if (task.has("total_distance_travelled")) report.addProperty("total_distance", String.format(Locale.ROOT, "%.1f km", task.get("total_distance_travelled").getAsDouble() / 1000));
        if (task.has("total_time")) report.addProperty("total_duration", Math.round(task.get("total_time").getAsDouble() / 60) + " min");
        return report;
    }

    private static JsonObject field(String key, double value) {
        JsonObject field = new JsonObject();
        field.addProperty("key", key);
        field.addProperty("value", String.format(Locale.ROOT, "%.2f", value));
        return field;
    }

    /** Adds an entry to the task's history and answers its id. */
    private String history(JsonObject task, String type, String description, String extra) {
        if (!task.has("task_history")) task.add("task_history", new JsonArray());
        JsonObject entry = new JsonObject();
        String id = String.valueOf(++lastId);
        entry.addProperty("id", id);
        entry.addProperty("type", type);
        entry.addProperty("description", description);
        if (extra != null) entry.addProperty("extra_fields", extra);
        entry.addProperty("creation_datetime", Instant.now().toString());
        task.getAsJsonArray("task_history").add(entry);
        return id;
    }

    private JsonObject historyEntry(JsonObject task, String id) {
        if (id == null || !task.has("task_history")) return null;
        for (JsonElement entry : task.getAsJsonArray("task_history")) {
            if (id.equals(entry.getAsJsonObject().get("id").getAsString())) return entry.getAsJsonObject();
        }
        return null;
    }

    /** An uploaded image, kept and served back; its URL. */
    private String keep(BackendServer.Request request, String part, String id) {
        String path = "/uploads/" + request.get("job_id") + "-" + id + ".png";
        server.putFile(path, request.files.get(part), "image/png");
        return server.url() + path.substring(1);
    }

    // ---- endpoints ----

    /** Keeps the fleet's last location and the path points it is sent. */
    private BackendServer.Reply updateFleetLocation(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        if (!fleet.has("path")) fleet.add("path", new JsonArray());
        JsonArray points = new com.google.gson.JsonParser().parse(request.get("location") == null ? "[]" : request.get("location")).getAsJsonArray();
        fleet.getAsJsonArray("path").addAll(points);
        // A started taxi ride's distance (metres) grows by each segment driven meanwhile.
        for (JsonElement task : fleet.getAsJsonArray("tasks")) {
            JsonObject ride = task.getAsJsonObject();
            if (!"1".equals(ride.get("job_status").getAsString()) || !ride.has("vertical") || !"1".equals(ride.get("vertical").getAsString())) continue;
            double driven = ride.has("total_distance_travelled") ? ride.get("total_distance_travelled").getAsDouble() : 0;
            for (JsonElement point : points) driven += point.getAsJsonObject().has("d") ? point.getAsJsonObject().get("d").getAsDouble() : 0;
            ride.addProperty("total_distance_travelled", String.valueOf(driven));
        }
        fleet.addProperty("latitude", request.get("lat"));
        fleet.addProperty("longitude", request.get("lng"));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Location updated.", new JsonObject());
    }

    private BackendServer.Reply verifyOtp(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        if (!task.has("otp") || !task.get("otp").getAsString().equals(request.get("otp"))) {
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "The OTP is wrong.", null);
        }
        task.addProperty("is_otp_generated", 0);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "OTP verified.", new JsonObject());
    }

    /** Loading (pickup) or unloading starts, then ends: load_unload_status 0 → 1 → 2. */
    private BackendServer.Reply changeLoadTime(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        int load = task.has("load_unload_status") ? task.get("load_unload_status").getAsInt() : 0;
        boolean start = "1".equals(request.get("is_load_start_time")) || "1".equals(request.get("is_unload_start_time"));
        boolean end = "1".equals(request.get("is_load_end_time")) || "1".equals(request.get("is_unload_end_time"));
        if (!(start && load == 0) && !(end && load == 1)) {
            return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Loading can't " + (start ? "start" : "end") + " now.", null);
        }
        task.addProperty("load_unload_status", load + 1);
        history(task, start ? "load_started" : "load_ended", Instant.now().toString(), null);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Time recorded.", new JsonObject());
    }

    /** The task's invoice, as HTML and as the page the stand-in serves. */
    private BackendServer.Reply getExtras(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        String html = "<html><body><h1>Invoice " + task.get("order_id").getAsString() + "</h1><p>Fare "
                + (task.has("fare") ? task.get("fare").getAsString() : "0.00") + "</p></body></html>";
        String path = "/invoices/" + request.get("job_id");
        server.putFile(path, html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
        JsonObject extras = new JsonObject();
        extras.addProperty("invoice", server.url() + path.substring(1));
        extras.addProperty("invoice_html", html);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Invoice.", extras);
    }

    private BackendServer.Reply jobReport(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Report.", report(task));
    }

    private BackendServer.Reply addRating(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        reply[0] = server.require(request, "rating");
        if (reply[0] != null) return reply[0];
        task.addProperty("customer_rating", Float.parseFloat(request.get("rating")));
        task.addProperty("rating_comment", request.get("comment"));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Thanks for rating.", new JsonObject());
    }

    /** A note or barcode (text), an image (with its caption) or a signature joins the task's history. */
    private BackendServer.Reply addDetail(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        reply[0] = server.require(request, "type");
        if (reply[0] != null) return reply[0];
        String type = request.get("type");
        String id;
        if (request.files.containsKey("image")) {
            id = history(task, type, "", request.get("extra_fields"));
            historyEntry(task, id).addProperty("description", keep(request, "image", id));
        } else {
            reply[0] = server.require(request, "text");
            if (reply[0] != null) return reply[0];
            id = history(task, type, request.get("text"), null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("insertedID", Integer.parseInt(id));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Added.", data);
    }

    /** Replaces a history entry (the signature) with what is sent. */
    private BackendServer.Reply updateDetail(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        JsonObject entry = historyEntry(task, request.get("id"));
        if (entry == null) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such entry.", null);
        entry.addProperty("type", request.get("type"));
        entry.addProperty("description", request.files.containsKey("image") ? keep(request, "image", request.get("id")) : request.get("text"));
        JsonObject data = new JsonObject();
        data.addProperty("insertedID", Integer.parseInt(request.get("id")));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Updated.", data);
    }

    private BackendServer.Reply deleteDetail(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        JsonObject entry = historyEntry(task, request.get("id"));
        if (entry == null) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such entry.", null);
        task.getAsJsonArray("task_history").remove(entry);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Deleted.", new JsonObject());
    }

    /** A masked call: the number the driver dials, which the dispatch line connects to the customer. */
    private BackendServer.Reply masking(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        JsonObject data = new JsonObject();
        data.addProperty("phone", "+61 2 9000 0000");
        task.addProperty("masked_calls", task.has("masked_calls") ? task.get("masked_calls").getAsInt() + 1 : 1);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Your call is being connected.", data);
    }

    /** The fleet's tasks sharing the pickup-delivery relationship sent. */
    private BackendServer.Reply relatedTasks(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "pickup_delivery_relationship");
        if (missing != null) return missing;
        JsonArray tasks = new JsonArray();
        for (JsonElement task : fleet.getAsJsonArray("tasks")) {
            JsonElement relationship = task.getAsJsonObject().get("pickup_delivery_relationship");
            if (relationship != null && relationship.getAsString().equals(request.get("pickup_delivery_relationship"))) tasks.add(task);
        }
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, tasks.size() + " tasks.", tasks);
    }

    /** The task's custom field with this label; one the task lacks is made (text kept by label, as the taxi's destination). */
    private static JsonObject customField(JsonObject task, String label) {
        if (!task.has("fields")) task.add("fields", new JsonObject());
        JsonObject fields = task.getAsJsonObject("fields");
        if (!fields.has("custom_field")) fields.add("custom_field", new JsonArray());
        for (JsonElement field : fields.getAsJsonArray("custom_field")) {
            if (label.equals(field.getAsJsonObject().get("label").getAsString())) return field.getAsJsonObject();
        }
        JsonObject field = new JsonObject();
        field.addProperty("label", label);
        field.addProperty("data_type", "Text");
        fields.getAsJsonArray("custom_field").add(field);
        return field;
    }

    /**
     * Saves a custom field's value (data), adds an uploaded file to a file field's list (with its
     * caption) and answers its URL, or with status=delete takes the URL sent out of that list.
     */
    private BackendServer.Reply updateCustomField(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        reply[0] = server.require(request, "custom_field_label");
        if (reply[0] != null) return reply[0];
        JsonObject field = customField(task, request.get("custom_field_label"));
        if (!request.files.isEmpty() || "delete".equals(request.get("status"))) {
            JsonArray files = new JsonArray();
            JsonElement data = field.get("fleet_data");
            if (data != null && data.isJsonPrimitive() && data.getAsString().startsWith("[")) {
                files = new com.google.gson.JsonParser().parse(data.getAsString()).getAsJsonArray();
            }
            String answer;
            if ("delete".equals(request.get("status"))) {
                answer = request.get("data");
                files.remove(new com.google.gson.JsonPrimitive(answer));
            } else {
                String part = request.files.keySet().iterator().next();
                String name = request.get(part);
                String path = "/uploads/" + request.get("job_id") + "-" + (++lastId) + "-" + name;
                server.putFile(path, request.files.get(part), "application/octet-stream");
                answer = server.url() + path.substring(1);
                files.add(answer);
                if (request.get("caption") != null && !request.get("caption").isEmpty()) {
                    if (!field.has("caption")) field.add("caption", new JsonArray());
                    JsonObject caption = new JsonObject();
                    caption.addProperty("image_url", answer);
                    caption.addProperty("caption_data", request.get("caption"));
                    field.getAsJsonArray("caption").add(caption);
                }
            }
            field.addProperty("fleet_data", files.toString());
            field.addProperty("data", files.toString());
            return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Saved.", new com.google.gson.JsonPrimitive(answer));
        }
        reply[0] = server.require(request, "data");
        if (reply[0] != null && request.get("data") == null) return reply[0];
        field.addProperty("fleet_data", request.get("data"));
        field.addProperty("data", request.get("data"));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Saved.", new JsonObject());
    }

    /**
     * A table field's rows (flag=1: the whole body sent) or one cell (row, col: a row's status)
     * take the data sent; the table is kept as the field's fleet_data.
     */
    private BackendServer.Reply updateTableField(BackendServer.Request request) {
        BackendServer.Reply[] reply = new BackendServer.Reply[1];
        JsonObject task = task(request, reply);
        if (task == null) return reply[0];
        reply[0] = server.require(request, "custom_field_label", "data");
        if (reply[0] != null) return reply[0];
        JsonObject field = customField(task, request.get("custom_field_label"));
        JsonElement stored = field.get("fleet_data") != null && field.get("fleet_data").isJsonObject() ? field.get("fleet_data") : field.get("data");
        if (stored == null || !stored.isJsonObject()) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Not a table.", null);
        JsonObject table = stored.getAsJsonObject().deepCopy();
        if ("1".equals(request.get("flag"))) {
            table.add("body", new com.google.gson.JsonParser().parse(request.get("data")));
        } else {
            reply[0] = server.require(request, "row", "col");
            if (reply[0] != null) return reply[0];
            int row = Integer.parseInt(request.get("row")), col = Integer.parseInt(request.get("col"));
            JsonArray body = table.getAsJsonArray("body");
            if (row < 0 || row >= body.size() || col < 0 || col >= body.get(row).getAsJsonArray().size()) {
                return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such cell.", null);
            }
            body.get(row).getAsJsonArray().get(col).getAsJsonObject().addProperty("val", request.get("data"));
        }
        field.add("fleet_data", table);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Saved.", new JsonObject());
    }
}
