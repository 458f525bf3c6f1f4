/*
 * Builds Bayeux protocol messages as JSON strings: handshake, connect, disconnect, subscribe and
 * unsubscribe on the meta channels, and publish on any channel the caller names. A builder keeps
 * the client id, the protocol versions, the connection types and an ext and id string for each
 * meta message, and every build method reads these fields afresh. Each ext or id string goes
 * through the same conversion before it is added: text that parses as a JSON object or array is
 * embedded as structured JSON, and anything else is sent as a plain string.
 */
package bayeux.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BayeuxMessageBuilder {

    /**
     * Protocol version sent in every handshake.
     */
    private String version = "1.0";

    private String minimumVersion = "1.0beta";

    private String clientId;

    /**
     * Sent as connectionType in each connect message.
     */
    private String connectionType = "long-polling";

    /**
     * Stays null until the first handshake fills it with four defaults; the same array is then
     * reused by every later handshake.
     */
    private JSONArray connectionTypes;
    
    /**
     * The ext and id fields below hold raw strings, not parsed JSON; conversion happens each time
     * a message is built.
     */
    private String handshakeExt;
    
    private String handshakeId;
    
    private String connectExt;
    
    private String connectId;
    
    private String disconnectExt;
    
    private String disconnectId;
    
    private String subscribeExt;
    
    private String subscribeId;
    
    private String unsubscribeExt;
    
    private String unsubscribeId;
    

    /**
     * Builds the handshake that opens a session, so it carries versions and connection types but
     * no clientId.
     */
    public String handshake() throws JSONException {

        JSONObject object = new JSONObject();

        object.put("channel", "/meta/handshake")
                .put("minimumVersion", this.minimumVersion)
                .put("version", this.version);

        // Filling the defaults here rather than per call means a handshake after the first sends
        // the stored array again instead of building a new one.
        if (this.connectionTypes == null) {
            this.connectionTypes = new JSONArray();
            this.connectionTypes.put("long-polling");
            this.connectionTypes.put("callback-polling");
            this.connectionTypes.put("iframe");
            this.connectionTypes.put("websocket");
        }

        object.put("supportedConnectionTypes", this.connectionTypes);
        
        // The object parse is tried first, then the array parse, then the raw string. For example,
        // {"a":1} is nested as an object, [1,2] as an array, and token or the malformed {bad is
        // sent as a string. Both parses run each time, but at most one can succeed because they
        // need different first characters.
        if (this.handshakeExt != null) {
            JSONObject jsonObject = this.toJsonObject(this.handshakeExt);
            JSONArray jsonArray = this.toJsonArray(this.handshakeExt);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", this.handshakeExt);
            }
        }
        
        // The id follows the same object, array, then string rule as ext.
        if (this.handshakeId != null) {
            JSONObject jsonObject = this.toJsonObject(this.handshakeId);
            JSONArray jsonArray = this.toJsonArray(this.handshakeId);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", this.handshakeId);
            }
        }

        return object.toString();
    }

    /**
     * Stored for every later connect, disconnect, subscribe and unsubscribe; publish adds it only
     * when it is not null.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * The meta messages from here on put clientId unconditionally, so setClientId should be called
     * before them.
     */
    public String connect() throws JSONException {

        JSONObject object = new JSONObject();

        object.put("channel", "/meta/connect")
                .put("clientId", this.clientId)
                .put("connectionType", this.connectionType);
        
        // Same object, array, then string conversion as in handshake, using the connect-specific
        // fields.
        if (this.connectExt != null) {
            JSONObject jsonObject = this.toJsonObject(this.connectExt);
            JSONArray jsonArray = this.toJsonArray(this.connectExt);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", this.connectExt);
            }
        }
        
        if (this.connectId != null) {
            JSONObject jsonObject = this.toJsonObject(this.connectId);
            JSONArray jsonArray = this.toJsonArray(this.connectId);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", this.connectId);
            }
        }

        return object.toString();
    }

    /**
     * Carries only the channel and clientId besides the optional ext and id.
     */
    public String disconnect() throws JSONException {

        JSONObject object = new JSONObject();

        object.put("channel", "/meta/disconnect")
                .put("clientId", this.clientId);
        
        if (this.disconnectExt != null) {
            JSONObject jsonObject = this.toJsonObject(this.disconnectExt);
            JSONArray jsonArray = this.toJsonArray(this.disconnectExt);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", this.disconnectExt);
            }
        }
        
        if (this.disconnectId != null) {
            JSONObject jsonObject = this.toJsonObject(this.disconnectId);
            JSONArray jsonArray = this.toJsonArray(this.disconnectId);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", this.disconnectId);
            }
        }

        return object.toString();
    }

    /**
     * The subscription string is passed through unchanged as the subscription field.
     */
    public String subscribe(String subscription) throws JSONException {

        JSONObject object = new JSONObject();

        object.put("channel", "/meta/subscribe")
                .put("clientId", this.clientId)
                .put("subscription", subscription);
        
        if (this.subscribeExt != null) {
            JSONObject jsonObject = this.toJsonObject(this.subscribeExt);
            JSONArray jsonArray = this.toJsonArray(this.subscribeExt);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", this.subscribeExt);
            }
        }
        
        if (this.subscribeId != null) {
            JSONObject jsonObject = this.toJsonObject(this.subscribeId);
            JSONArray jsonArray = this.toJsonArray(this.subscribeId);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", this.subscribeId);
            }
        }

        return object.toString();
    }

    /**
     * The topic goes into the same subscription field that subscribe uses; only the channel name
     * differs.
     */
    public String unsubscribe(String topic) throws JSONException {
        
        JSONObject object = new JSONObject();

        object.put("channel", "/meta/unsubscribe")
                .put("clientId", this.clientId)
                .put("subscription", topic);
        
        if (this.unsubscribeExt != null) {
            JSONObject jsonObject = this.toJsonObject(this.unsubscribeExt);
            JSONArray jsonArray = this.toJsonArray(this.unsubscribeExt);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", this.unsubscribeExt);
            }
        }
        
        if (this.unsubscribeId != null) {
            JSONObject jsonObject = this.toJsonObject(this.unsubscribeId);
            JSONArray jsonArray = this.toJsonArray(this.unsubscribeId);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", this.unsubscribeId);
            }
        }

        return object.toString();
    }
    
    /**
     * Applies one ext value to all five meta messages but not to publish, which takes its
     * extension per call. Passing null removes ext from all of them.
     */
    public void setExtension(String ext) {
        this.handshakeExt = ext;
        this.connectExt = ext;
        this.disconnectExt = ext;
        this.subscribeExt = ext;
        this.unsubscribeExt = ext;
    }

    /**
     * Unlike the meta messages, the channel, ext and id all come from the arguments here, so
     * builder state contributes only the client id.
     */
    public String publish(String channel, JSONObject data, String extension, String id) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("channel", channel)
                .put("data", data);
        
        // The null check lets publish work before a client id is known.
        if (this.clientId != null) {
            object.put("clientId", this.clientId);
        }
        
        // The extension argument gets the same object, array, then string conversion as the stored
        // ext fields.
        if (extension != null) {
            JSONObject jsonObject = this.toJsonObject(extension);
            JSONArray jsonArray = this.toJsonArray(extension);
            if (jsonObject != null) {
                object.put("ext", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("ext", jsonArray);
            }
            else {
                object.put("ext", extension);
            }
        }
        
        // A null id leaves the id key out entirely.
        if (id != null) {
            JSONObject jsonObject = this.toJsonObject(id);
            JSONArray jsonArray = this.toJsonArray(id);
            if (jsonObject != null) {
                object.put("id", jsonObject);
            }
            else if (jsonArray != null) {
                object.put("id", jsonArray);
            }
            else {
                object.put("id", id);
            }
        }
        
        return object.toString();
    }
    
    // Returns the string parsed as a JSON object, or null if it is not one.
    private JSONObject toJsonObject(String str) {
        // Only a string whose first character is { is tried, so " {"a":1}" with a leading space is
        // not parsed and ends up sent as a plain string.
        if (str.startsWith("{")) {
            try {
                return new JSONObject(str);
            } catch (JSONException jsonException) {
                // A parse failure returns null instead of throwing, so callers fall back to the
                // array check and then the raw string.
                return null;
            }
        }
        return null;
    }
    
    // Returns the string parsed as a JSON array, or null if it is not one.
    private JSONArray toJsonArray(String str) {
        // The array check also requires the first character to be [; anything else skips parsing
        // and returns null.
        if (str.startsWith("[")) {
            try {
                return new JSONArray(str);
            } catch (JSONException jsonException) {
                // Malformed array text such as [1, is treated as a non-array, and callers send it
                // as a plain string.
                return null;
            }
        }
        return null;
    }
}
