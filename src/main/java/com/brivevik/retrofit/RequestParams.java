package com.brivevik.retrofit;

import java.util.HashMap;

/**
 * Form fields of a chat request, built with {@link RequestParamsBuilder}.
 */
public class RequestParams {

    private final HashMap<String, String> map;

    private RequestParams(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class RequestParamsBuilder {

        private final HashMap<String, String> map = new HashMap<>();

        /**
         * Adds the value as text; a null value leaves the field out.
         */
        public RequestParamsBuilder add(String key, Object value) {
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public RequestParams build() {
            return new RequestParams(new HashMap<>(map));
        }
    }
}
