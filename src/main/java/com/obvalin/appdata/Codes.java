package com.obvalin.appdata;

/**
 * Status codes of the server envelope ({status, message, data}) and of local failures.
 */
public final class Codes {

    private Codes() {
    }

    public enum StatusCode {
        PARAMETER_MISSING(100),
        INVALID_ACCESS_TOKEN(101),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        TASK_DELETED(202),
        PICK_UP_INCOMPLETE(203),
        AVAIBALITY_STATUS_CHANGED(204),
        REQUEST_ERROR(400),
        NONE(900),
        NETWORK_ERROR(901),
        PARSING_ERROR(902);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @return the constant with the given code, or NONE when no constant has it (never null)
         */
        public static StatusCode get(int statusCode) {
            for (StatusCode code : values()) {
                if (code.statusCode == statusCode) return code;
            }
            return NONE;
        }
    }
}
