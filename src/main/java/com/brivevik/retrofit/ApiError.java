package com.brivevik.retrofit;

/**
 * A failed chat request: the HTTP or chat status code (0 when the server was not reached) and
 * the message to show.
 */
public class ApiError {

    private final int statusCode;
    private final String message;

    public ApiError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
