package com.obvalin.listener;

/**
 * Implemented by the activity hosting the Stripe custom field views; told of each field change.
 */
public interface OnStripeListener {

    void onCustomFieldUpdated(String key, String value);
}
