/*
 * Writes error lines to Android's log; a null message is logged as "null".
 */
package com.brivevik.utils;

import android.util.Log;

/**
 * The chat's log.
 */
public class Logger {

    private Logger() {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
