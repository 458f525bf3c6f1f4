package com.obvalin.model.opentok;

/**
 * A video-call session: the OpenTok session id, the token to join it, the API key, and the call
 * log id the server keeps for the call.
 */
public class OpentokData {

    private String session_id;
    private String token;
    private String api_key;
    private String call_log_id;

    public String getSessionId() {
        return session_id;
    }

    public void setSessionId(String sessionId) {
        this.session_id = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApiKey() {
        return api_key;
    }

    public void setApiKey(String apiKey) {
        this.api_key = apiKey;
    }

    public String getCallLogId() {
        return call_log_id;
    }
}
