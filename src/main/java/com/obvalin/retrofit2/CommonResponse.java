package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common response envelope; data and polylines are kept as Gson parsed them, and their content is
 * converted again on demand.
 */
public class CommonResponse {

    @SerializedName("app_id")
    @Expose
    private String appId;
    @SerializedName("data")
    @Expose
    private Object data;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("polylines")
    @Expose
    private Object polylines;

    public String getMessage() {
        return message;
    }

    /**
     * Serializes data back to JSON and parses it as classOfT, since Gson fills an Object field
     * with maps and lists.
     */
    public <T> T toResponseModel(Class<T> classOfT) {
        return new Gson().fromJson(new Gson().toJson(data), classOfT);
    }

    /**
     * Same round trip for polylines.
     */
    public <T> T toResponsePolyline(Class<T> classOfT) {
        return new Gson().fromJson(new Gson().toJson(this.polylines), classOfT);
    }

    @Override
    public String toString() {
        // A null data or message prints as "null".
        return "" + status + " " + message + "\n" + data;
    }

    public int getStatus() {
        return status;

    }

    /**
     * Returns null when data cannot be parsed as a JSON object, for example when it is an array.
     */
    public JSONObject getJson() {
        try {
            return new JSONObject(new Gson().toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws NullPointerException when data is absent.
     */
    public String getData(){
        return data.toString();
    }

    public String getAppId() {
        // Turns a missing app_id into an empty string.
        return appId != null && !appId.isEmpty() ? appId : "";
    }
}
