/*
 * Carries an error's status code and message, each resolved through fallbacks when read: the
 * status comes from statusCode, then code, then a fixed value, and the message from message,
 * error, error_message, then a fixed sentence.
 */
package com.obvalin.retrofit2;

public class APIError {
    private String error_message;
    private String error;
    private String message;
    private String status;
    private int statusCode;
    private int code;
    private Object data;

    public APIError(int code, String message) {
        this.message = message;
        this.statusCode = code;
    }

    /**
     * Example: with statusCode 0 and code 404 it returns 404 without storing it; with both 0 it
     * stores 900, which also makes isEmptyObject false afterwards.
     */
    public int getStatusCode() {
        if (this.statusCode == 0) {
            if (this.code != 0) {
                return code;
            } else {
                this.statusCode = 900; //Custom status code
            }
        }
        return this.statusCode;
    }

    public String getMessage() {
        if (this.message == null) {
            if (this.error != null) {
                return this.error;
            } else if (this.error_message != null) {
                return this.error_message;
            } else {
                return "Something went wrong. Please try again later";
            }
        }
        return this.message;
    }

    public boolean isEmptyObject() {
        return this.statusCode == 0
                && this.code == 0
                && this.message == null
                && this.error == null
                && this.error_message == null
                && this.status == null
                && this.data == null;
    }
}
