package courier;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend (*.courier.example), which can't be had here.
 * An in-memory server on the loopback interface, seeded from courier/seed.json (fleets, that is
 * drivers, with their tasks). It answers in the envelope that CommonResponse reads
 * ({"status", "message", "data"}) with the status values of Codes.StatusCode, and it parses
 * form, query and multipart bodies.
 * Start: {@code BackendServer.start(0)} (a free port) in tests, or from the README's command.
 */
public class BackendServer {

    /** Codes.StatusCode values, as the app reads them. */
    public static final int PARAMETER_MISSING = 100;
    public static final int INVALID_ACCESS_TOKEN = 101;
    public static final int ACTION_COMPLETE = 200;
    public static final int SHOW_ERROR_MESSAGE = 201;
    public static final int TASK_DELETED = 202;
    /** A reply sent as its data alone, outside the envelope (Google's web APIs answer so). */
    public static final int BARE = -1;

    /** One request: the path and every text parameter (query, form or multipart), and file parts by name. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String path) {
            this.path = path;
        }

        public String get(String key) {
            return params.get(key);
        }
    }

    /** One reply in the app's envelope. */
    public static class Reply {
        final int status;
        final String message;
        final JsonElement data;

        public Reply(int status, String message, JsonElement data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    public interface Endpoint {
        Reply handle(Request request);
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** The whole seed, as loaded; parts of the stand-in kept in their own files read their data from it. */
    private final JsonObject seed;
    /** The seeded fleets; each holds email, password, fleet_info, tasks and new_tasks (offers in linked groups). */
    private final JsonArray fleets;
    /** The side-menu pages every signed-in driver gets: header, page (its path under /pages/) and html. */
    private final JsonArray sideMenu;
    /** Files served as they are (GET by path): the side-menu pages, uploads, invoices; each {content type, body}. */
    private final Map<String, Object[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private final TaskEndpoints tasks;
    /** Every request received, in order, for whoever wants to see what the app sent. */
    public final java.util.List<Request> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            // Task dates in the seed are relative: ${today} and ${tomorrow} become this machine's
            // dates; ${url} is this server's address, for the images it serves.
            String text = new String(readAll(in), StandardCharsets.UTF_8)
                    .replace("${today}", LocalDate.now().toString())
                    .replace("${tomorrow}", LocalDate.now().plusDays(1).toString())
                    .replace("${url}", url());
            seed = new JsonParser().parse(text).getAsJsonObject();
        }
        fleets = seed.getAsJsonArray("fleets");
        sideMenu = seed.getAsJsonArray("side_menu");
        // The server answers every task with its history, an empty one included.
        for (JsonElement fleet : fleets) {
            for (JsonElement task : fleet.getAsJsonObject().getAsJsonArray("tasks")) {
                if (!task.getAsJsonObject().has("task_history")) task.getAsJsonObject().add("task_history", new JsonArray());
            }
        }
        // Each seeded image is a small square of its colour.
        for (Map.Entry<String, JsonElement> image : seed.getAsJsonObject("images").entrySet()) {
            java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = square.createGraphics();
            graphics.setColor(java.awt.Color.decode(image.getValue().getAsString()));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(square, "png", png);
            putFile("/images/" + image.getKey(), png.toByteArray(), "image/png");
        }
        endpoints.put("/fleet_login", this::fleetLogin);
        endpoints.put("/fleet_forgot_password_from_email", this::forgotPassword);
        endpoints.put("/update_fleet_consent", this::updateConsent);
        endpoints.put("/view_tasks_for_date", this::viewTasksForDate);
        endpoints.put("/change_fleet_status", this::changeFleetStatus);
        endpoints.put("/get_new_tasks", this::getNewTasks);
        endpoints.put("/change_job_status", this::changeJobStatus);
        endpoints.put("/fleet_logout", this::fleetLogout);
        endpoints.put("/view_task_via_id", this::viewTaskViaId);
        for (JsonElement page : sideMenu) {
            putFile("/pages/" + page.getAsJsonObject().get("page").getAsString(),
                    page.getAsJsonObject().get("html").getAsString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        tasks = TaskEndpoints.register(this);
        WeekEndpoints.register(this);
        new VideoCallEndpoints(this);
        new ChatEndpoints(this);
        OnboardingEndpoints.register(this);
        GoogleEndpoints.register(this);
        OfflineEndpoints.register(this);
    }

    /** Starts a server on the loopback interface; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    /** The seed (seed.json) with what requests have changed since. */
    public JsonObject seed() {
        return seed;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at (Prefs obvalin_app_manual_mode). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves a file at this path from now on. */
    public void putFile(String path, byte[] body, String type) {
        files.put(path, new Object[]{type, body});
    }

    /** The requests received at this path, in order. */
    public java.util.List<Request> received(String path) {
        java.util.List<Request> found = new java.util.ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    /** Answers a request as its endpoint does (an endpoint that applies others' requests). */
    Reply handle(Request request) {
        return endpoints.get(request.path).handle(request);
    }

    /** Adds or replaces an endpoint, by path. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    // ---- endpoints ----

    private Reply fleetLogin(Request request) {
        Reply missing = require(request, "email", "password");
        if (missing != null) return missing;
        JsonObject fleet = fleetBy("email", request.get("email"));
        if (fleet == null || !fleet.get("password").getAsString().equals(request.get("password"))) {
            return new Reply(SHOW_ERROR_MESSAGE, "Invalid email or password.", null);
        }
        JsonObject info = fleet.getAsJsonObject("fleet_info");
        info.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        String terms = info.get("tnc_url").getAsString();
        if (!terms.isEmpty() && !terms.startsWith("http")) info.addProperty("tnc_url", url() + terms);
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(info);
        data.add("fleet_info", list);
        data.add("popup", new JsonObject());
        JsonArray pages = new JsonArray();
        for (JsonElement page : sideMenu) {
            JsonObject entry = new JsonObject();
            entry.add("header", page.getAsJsonObject().get("header"));
            entry.addProperty("url", url() + "pages/" + page.getAsJsonObject().get("page").getAsString());
            pages.add(entry);
        }
        data.add("side_menu", pages);
        return new Reply(ACTION_COMPLETE, "Logged in successfully.", data);
    }

    private Reply forgotPassword(Request request) {
        Reply missing = require(request, "email");
        if (missing != null) return missing;
        if (fleetBy("email", request.get("email")) == null) {
            return new Reply(SHOW_ERROR_MESSAGE, "No account is registered with " + request.get("email") + ".", null);
        }
        return new Reply(ACTION_COMPLETE, "A link to reset your password has been sent to " + request.get("email") + ".", new JsonObject());
    }

    private Reply updateConsent(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        Reply missing = require(request, "terms_and_conditions");
        if (missing != null) return missing;
        fleet.getAsJsonObject("fleet_info").addProperty("terms_and_conditions", Integer.parseInt(request.get("terms_and_conditions")));
        return new Reply(ACTION_COMPLETE, "Consent recorded.", new JsonObject());
    }

    /** The fleet's tasks whose own date (delivery date for a delivery, else pickup date) is the date sent. */
    private Reply viewTasksForDate(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        Reply missing = require(request, "date");
        if (missing != null) return missing;
        JsonArray tasks = new JsonArray();
        for (JsonElement task : fleet.getAsJsonArray("tasks")) {
            JsonObject t = task.getAsJsonObject();
            JsonElement datetime = t.get("1".equals(t.get("job_type").getAsString()) ? "job_delivery_datetime" : "job_pickup_datetime");
            if (datetime != null && datetime.getAsString().startsWith(request.get("date"))) tasks.add(t);
        }
        return new Reply(ACTION_COMPLETE, tasks.size() + " tasks.", tasks);
    }

    /** On (is_available=1) or off duty. */
    private Reply changeFleetStatus(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        Reply missing = require(request, "is_available");
        if (missing != null) return missing;
        if (!request.get("is_available").matches("[01]")) return new Reply(SHOW_ERROR_MESSAGE, "is_available must be 0 or 1.", null);
        fleet.getAsJsonObject("fleet_info").addProperty("is_available", request.get("is_available"));
        return new Reply(ACTION_COMPLETE, "1".equals(request.get("is_available")) ? "You are on duty." : "You are off duty.", new JsonObject());
    }

    private Reply getNewTasks(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        JsonObject data = new JsonObject();
        data.add("new_tasks", fleet.getAsJsonArray("new_tasks"));
        return new Reply(ACTION_COMPLETE, fleet.getAsJsonArray("new_tasks").size() + " new tasks.", data);
    }

    /**
     * Moves one of the fleet's tasks to the status sent (TaskEndpoints.moveTask's rules). For a
     * new-task offer (job_id of a group's first task) the group leaves the offers: accepted (7) or
     * taken (12) it joins the fleet's tasks as accepted or assigned, otherwise it is dropped. An
     * unknown job is TASK_DELETED.
     */
    private Reply changeJobStatus(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        Reply missing = require(request, "job_id", "job_status");
        if (missing != null) return missing;
        int status;
        try {
            status = Integer.parseInt(request.get("job_status"));
        } catch (NumberFormatException e) {
            status = Integer.MIN_VALUE;
        }
        if (!TaskEndpoints.TASK_STATUSES.contains(status)) return new Reply(SHOW_ERROR_MESSAGE, "Unknown status " + request.get("job_status") + ".", null);
        String jobId = request.get("job_id");
        JsonObject task = taskOf(fleet, jobId);
        if (task != null) return tasks.moveTask(fleet, task, status, request);
        JsonArray offers = fleet.getAsJsonArray("new_tasks");
        for (int i = 0; i < offers.size(); i++) {
            JsonArray group = offers.get(i).getAsJsonArray();
            if (!jobId.equals(group.get(0).getAsJsonObject().get("job_id").getAsString())) continue;
            offers.remove(i);
            if (status == 7 || status == 12) {
                for (JsonElement offer : group) {
                    offer.getAsJsonObject().addProperty("job_status", status == 7 ? "7" : "0");
                    offer.getAsJsonObject().add("task_history", new JsonArray());
                    fleet.getAsJsonArray("tasks").add(offer);
                }
            }
            return new Reply(ACTION_COMPLETE, "Status changed.", group.get(0));
        }
        return new Reply(TASK_DELETED, "This task has been deleted.", new JsonObject());
    }

    /** The fleet's task with the job_id sent, as a one-task list; TASK_DELETED when it has none. */
    private Reply viewTaskViaId(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        Reply missing = require(request, "job_id");
        if (missing != null) return missing;
        JsonObject task = taskOf(fleet, request.get("job_id"));
        if (task == null) return new Reply(TASK_DELETED, "This task has been deleted.", new JsonArray());
        JsonArray tasks = new JsonArray();
        tasks.add(task);
        return new Reply(ACTION_COMPLETE, "Task found.", tasks);
    }

    /** Ends the access token. */
    private Reply fleetLogout(Request request) {
        JsonObject fleet = signedIn(request);
        if (fleet == null) return invalidToken();
        fleet.getAsJsonObject("fleet_info").remove("access_token");
        return new Reply(ACTION_COMPLETE, "Logged out.", new JsonObject());
    }

    // ---- helpers for endpoints ----

    /** PARAMETER_MISSING naming the first key that is absent or empty, else null. */
    public Reply require(Request request, String... keys) {
        for (String key : keys) {
            String value = request.get(key);
            if (value == null || value.isEmpty()) {
                return new Reply(PARAMETER_MISSING, "Parameter missing: " + key, null);
            }
        }
        return null;
    }

    /** The fleet whose current access token the request carries, or null. */
    public JsonObject signedIn(Request request) {
        String token = request.get("access_token");
        if (token == null) return null;
        for (JsonElement fleet : fleets) {
            JsonElement current = fleet.getAsJsonObject().getAsJsonObject("fleet_info").get("access_token");
            if (current != null && token.equals(current.getAsString())) return fleet.getAsJsonObject();
        }
        return null;
    }

    /** The fleet's task with this job id, or null. */
    public JsonObject taskOf(JsonObject fleet, String jobId) {
        for (JsonElement task : fleet.getAsJsonArray("tasks")) {
            if (task.getAsJsonObject().get("job_id").getAsString().equals(jobId)) return task.getAsJsonObject();
        }
        return null;
    }

    public Reply invalidToken() {
        return new Reply(INVALID_ACCESS_TOKEN, "Session expired. Please sign in again.", null);
    }

    public JsonObject fleetBy(String key, String value) {
        for (JsonElement fleet : fleets) {
            JsonElement field = fleet.getAsJsonObject().get(key);
            if (field != null && value != null && field.getAsString().equalsIgnoreCase(value)) return fleet.getAsJsonObject();
        }
        return null;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        try {
            parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), request.params);
            }
            received.add(request);
            Object[] file = files.get(request.path);
            if (file != null) {
                send(exchange, 200, (byte[]) file[1], (String) file[0]);
                return;
            }
            Endpoint endpoint = endpoints.get(request.path);
            if (endpoint == null) {
                send(exchange, 404, "{\"message\":\"No endpoint " + request.path + "\"}");
                return;
            }
            Reply reply = endpoint.handle(request);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("status", reply.status);
            envelope.addProperty("message", reply.message);
            // A request that names itself (app_id, a queued offline upload) gets its name back.
            if (request.get("app_id") != null) envelope.addProperty("app_id", request.get("app_id"));
            if (reply.data != null) envelope.add("data", reply.data);
            send(exchange, 200, gson.toJson(reply.status == BARE ? reply.data : envelope));
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"message\":\"" + e + "\"}");
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, json, "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the rest to params. */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) continue;
            String filename = attribute(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                request.files.put(name, bytes);
                request.params.put(name, filename);
            } else {
                request.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Runs the stand-in on its own: port from the first argument, else 8080. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + backend.url());
        Thread.currentThread().join();
    }
}
