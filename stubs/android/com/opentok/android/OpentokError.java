/* Stand-in for the OpenTok (Vonage Video) SDK OpentokError (com.opentok.android): the SDK and its video service are not available here. */
package com.opentok.android;

public class OpentokError {

    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OpentokError: " + message;
    }
}
