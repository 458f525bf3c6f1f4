package courier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the chat server's calls (the app's own server, under chat/), which can't be had here.
 * Signs requests in with a fleet's fugu_token; answers from the seed's "chat_users" (user_id, user_unique_key,
 * full_name, last_activity, phone_number, email) and keeps conversations in "chat_conversations" (channel_id,
 * status 1 open / 2 closed, agent_name, user_id of the other user, label, transaction_id and both users' keys).
 */
class ChatEndpoints {

    private final BackendServer server;
    private final JsonArray conversations = new JsonArray();

    ChatEndpoints(BackendServer server) {
        this.server = server;
        server.seed().add("chat_conversations", conversations);
        server.on("/chat/create_conversation", this::createConversation);
        server.on("/chat/get_user_details", this::getUserDetails);
        server.on("/chat/mark_conversation", this::markConversation);
    }

    /** The conversation about the transaction with the other user, opened if there is none yet. */
    private BackendServer.Reply createConversation(BackendServer.Request request) {
        if (!signedIn(request)) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "transaction_id", "user_unique_key", "other_user_unique_key");
        if (missing != null) return missing;
        for (JsonElement conversation : conversations) {
            JsonObject c = conversation.getAsJsonObject();
            if (c.get("transaction_id").getAsString().equals(request.get("transaction_id"))
                    && c.get("other_user_unique_key").getAsString().equals(request.get("other_user_unique_key"))) {
                return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Conversation found.", c);
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("channel_id", 3000 + conversations.size() + 1);
        c.addProperty("status", 1);
        c.addProperty("agent_name", request.get("full_name"));
        JsonObject other = user("user_unique_key", request.get("other_user_unique_key"));
        if (other != null) c.add("user_id", other.get("user_id"));
        c.addProperty("label", request.get("channel_name"));
        c.addProperty("transaction_id", request.get("transaction_id"));
        c.addProperty("user_unique_key", request.get("user_unique_key"));
        c.addProperty("other_user_unique_key", request.get("other_user_unique_key"));
        conversations.add(c);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "Conversation opened.", c);
    }

    private BackendServer.Reply getUserDetails(BackendServer.Request request) {
        if (!signedIn(request)) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "user_id");
        if (missing != null) return missing;
        JsonObject user = user("user_id", request.get("user_id"));
        if (user == null) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such user.", null);
        JsonArray data = new JsonArray();
        data.add(user);
        return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "User details.", data);
    }

    /** Opens (1) or closes (2) a conversation. */
    private BackendServer.Reply markConversation(BackendServer.Request request) {
        if (!signedIn(request)) return server.invalidToken();
        BackendServer.Reply missing = server.require(request, "channel_id", "status", "user_id");
        if (missing != null) return missing;
        if (!request.get("status").matches("[12]")) return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "status must be 1 or 2.", null);
        for (JsonElement conversation : conversations) {
            JsonObject c = conversation.getAsJsonObject();
            if (c.get("channel_id").getAsString().equals(request.get("channel_id"))) {
                c.addProperty("status", Integer.parseInt(request.get("status")));
                c.addProperty("marked_by", request.get("created_by"));
                return new BackendServer.Reply(BackendServer.ACTION_COMPLETE, "1".equals(request.get("status")) ? "Conversation reopened." : "Conversation closed.", new JsonObject());
            }
        }
        return new BackendServer.Reply(BackendServer.SHOW_ERROR_MESSAGE, "No such conversation.", null);
    }

    /** Whether the access token is a fleet's chat token (fleet_info.fugu_token). */
    private boolean signedIn(BackendServer.Request request) {
        for (JsonElement fleet : server.seed().getAsJsonArray("fleets")) {
            JsonElement token = fleet.getAsJsonObject().getAsJsonObject("fleet_info").get("fugu_token");
            if (token != null && token.getAsString().equals(request.get("access_token"))) return true;
        }
        return false;
    }

    private JsonObject user(String key, String value) {
        for (JsonElement user : server.seed().getAsJsonArray("chat_users")) {
            if (user.getAsJsonObject().get(key).getAsString().equals(value)) return user.getAsJsonObject();
        }
        return null;
    }
}
