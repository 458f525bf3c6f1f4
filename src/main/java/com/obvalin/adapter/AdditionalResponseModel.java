package com.obvalin.adapter;

/**
 * Additional history data: key/value rows, each with a type that tells how its value is shown
 * (see AdditionalHistoryAdapter.getValue).
 */
public class AdditionalResponseModel {

    /**
     * One row: the key as shown, the raw value and its type (1 status value, 2 fare amount,
     * anything else plain text).
     */
    public static class Datum {
        private String key;
        private String value;
        private int type;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public int getType() {
            return type;
        }
    }
}
