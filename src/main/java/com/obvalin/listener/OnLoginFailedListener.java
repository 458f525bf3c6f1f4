package com.obvalin.listener;

/**
 * Implemented by an activity that wants to hear about login errors from LoginDataParser.
 */
public interface OnLoginFailedListener {

    void onLoginFailed(int status, String response);
}
