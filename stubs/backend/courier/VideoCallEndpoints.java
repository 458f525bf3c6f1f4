/*
 * Keeps video calls in a JSON list that is also put into the server's seed, and answers four call
 * routes from that list; each route first requires a signed-in fleet and only finds calls
 * belonging to that fleet. The session_id and token it hands out are random strings, and api_key
 * is a fixed one. None of them are sessions or keys issued by the OpenTok service, so an OpenTok
 * client cannot join a call with them.
 */
package courier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Stand-in for the backend's video-call calls (OpenTok sessions, call status, recording), which can't be had here.
 * Keeps each call in the seed's "video_calls" list: call_log_id, job_id, fleet_id, session_id, token, api_key, status
 * (Constants.OpenTokConstants: 2 initiated by the driver, 3 by the customer, 4 accepted, 5 ended by the driver,
 * 7 declined by the driver, 10 missed, 11 disconnected...), call_duration and recording {video_id, archive_id, state}.
 */
class VideoCallEndpoints {

    private static final String API_KEY = "stand-in-api-key";

    private final BackendServer server;
    private final JsonArray calls = new JsonArray();

    VideoCallEndpoints(BackendServer server) {
        this.server = server;
        server.seed().add("video_calls", calls);
        server.on("/generate_fleet_to_customer_opentok_session", this::generateSession);
        server.on("/change_opentok_status", this::changeStatus);
        server.on("/record_opentok_video_call", this::record);
        server.on("/stop_recording", this::stopRecording);
    }

    /** A new call from the driver to the customer of one of the driver's tasks. */
    private BackendServer.Reply generateSession(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "user_id", "job_id");
        if (missing != null) return missing;
        if (server.taskOf(fleet, request.get("job_id")) == null) {
            return new BackendServer.Reply(BackendServer.TASK_DELETED, "This task has been deleted.", new JsonObject());
        }
        JsonObject call = new JsonObject();
        call.addProperty("call_log_id", String.valueOf(9000 + calls.size() + 1));
        call.addProperty("job_id", request.get("job_id"));
        call.addProperty("fleet_id", fleet.getAsJsonObject("fleet_info").get("fleet_id").getAsString());
        call.addProperty("session_id", "session-" + UUID.randomUUID());
        call.addProperty("token", "token-" + UUID.randomUUID());
        call.addProperty("api_key", API_KEY);
        call.addProperty("status", 2);
        calls.add(call);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Calling.", call);
    }

    private BackendServer.Reply changeStatus(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "call_log_id", "job_id", "opentok_status");
        if (missing != null) return missing;
        JsonObject call = callBy("call_log_id", request.get("call_log_id"), fleet);
        if (call == null) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such call.", null);
        int status;
        try {
            status = Integer.parseInt(request.get("opentok_status"));
        } catch (NumberFormatException e) {
            status = 0;
        }
        if (status < 2 || status > 11) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "Unknown call status.", null);
        call.addProperty("status", status);
        if (request.get("call_duration") != null) call.addProperty("call_duration", request.get("call_duration"));
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Call status changed.", new JsonObject());
    }

    private BackendServer.Reply record(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "session_id");
        if (missing != null) return missing;
        JsonObject call = callBy("session_id", request.get("session_id"), fleet);
        if (call == null) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such call.", null);
        JsonObject recording = new JsonObject();
        recording.addProperty("video_id", "video-" + call.get("call_log_id").getAsString());
        recording.addProperty("archive_id", UUID.randomUUID().toString());
        recording.addProperty("state", "recording");
        call.add("recording", recording);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Recording.", recording);
    }

    private BackendServer.Reply stopRecording(BackendServer.Request request) {
        JsonObject fleet = server.signedIn(request);
        if (fleet == null) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "video_id", "archive_id");
        if (missing != null) return missing;
        for (JsonElement element : calls) {
            JsonObject recording = element.getAsJsonObject().getAsJsonObject("recording");
            if (recording != null && isFleets(element.getAsJsonObject(), fleet)
                    && recording.get("video_id").getAsString().equals(request.get("video_id"))
                    && recording.get("archive_id").getAsString().equals(request.get("archive_id"))) {
                recording.addProperty("state", "saved");
                return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Recording saved.", recording);
            }
        }
        return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such recording.", null);
    }

    private JsonObject callBy(String key, String value, JsonObject fleet) {
        for (JsonElement call : calls) {
            if (value.equals(call.getAsJsonObject().get(key).getAsString()) && isFleets(call.getAsJsonObject(), fleet)) return call.getAsJsonObject();
        }
        return null;
    }

    private static boolean isFleets(JsonObject call, JsonObject fleet) {
        return call.get("fleet_id").getAsString().equals(fleet.getAsJsonObject("fleet_info").get("fleet_id").getAsString());
    }
}
