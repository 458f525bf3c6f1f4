package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Form parameters of a request. Null values are left out (Retrofit rejects null @FieldMap values);
 * other values are sent as their text (a JSONObject/JSONArray as its JSON).
 */
public class CommonParams {

    private final HashMap<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {

        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (key != null && value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
